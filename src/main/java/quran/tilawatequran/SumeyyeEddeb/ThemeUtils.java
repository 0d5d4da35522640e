package quran.tilawatequran.SumeyyeEddeb;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources out of the current theme, and out of the theme overlay given to the
 * toolbar, so screens can colour their own controls to match.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Resolves a colour attribute of the context's theme. The attribute may hold a colour or a
     * reference to a colour resource.
     *
     * @param context the themed context.
     * @param attr    the attribute, such as R.attr.colorPrimary.
     * @return the colour, or 0 when the theme does not set the attribute.
     */
    static int resolveColorAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * Resolves an attribute of the context's theme that refers to a resource, such as a style.
     *
     * @param context the themed context.
     * @param attr    the attribute, such as R.attr.toolbar_theme.
     * @return the resource id, or 0 when the theme does not set the attribute.
     */
    static int resolveResourceAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();

        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Wraps the context in a theme, so the colours of that theme can be read from it.
     *
     * @param context  the base context.
     * @param themeRes the theme or theme overlay, such as the toolbar theme.
     * @return a context whose theme is the base theme with themeRes applied on top.
     */
    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Returns the primary text colour of a themed context, the colour of text and icons drawn on
     * that theme's background.
     *
     * @param themed a context from getThemedContext.
     * @return the primary text colour.
     */
    static int getTextColor(Context themed) {
        return ThemeUtils.resolveColorAttribute(themed, android.R.attr.textColorPrimary);
    }

    /**
     * Returns the secondary text colour of a themed context, used for controls that are switched
     * off.
     *
     * @param themed       a context from getThemedContext.
     * @param primaryColor the colour returned when the theme sets no secondary text colour.
     * @return the secondary text colour, or primaryColor.
     */
    static int getSecondaryColor(Context themed, int primaryColor) {
        int color = ThemeUtils.resolveColorAttribute(themed, android.R.attr.textColorSecondary);

        return color != 0 ? color : primaryColor;
    }

    /**
     * Returns the app's name, as shared when there is nothing more specific to share.
     *
     * @param context a context of the app.
     * @param themeId the theme the screen uses; the name is the same under every theme.
     * @return the application label.
     */
    static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Returns the theme the app declares in its manifest.
     *
     * @param context a context of the app.
     * @return the theme resource id, or 0 when none is declared.
     */
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
