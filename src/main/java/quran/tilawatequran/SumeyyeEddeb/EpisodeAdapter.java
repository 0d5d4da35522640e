package quran.tilawatequran.SumeyyeEddeb;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows the episodes of the podcast screen's playlist. Each row holds the title, the publication
 * date and, while a cache is attached, the episode's cache state with its saved playback
 * position. A tap selects the episode; a long press opens a context menu that the menu listener
 * fills.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeHolder> {
    /**
     * Told when an episode row is tapped.
     */
    public interface PlaybackActionListener {
        /**
         * @param position the position of the tapped row, or -1 when it has none yet.
         */
        void onEpisodeSelected(int position);
    }

    /**
     * Fills the context menu of an episode row.
     */
    public interface ItemLongClickListener {
        /**
         * @param menu     the menu being opened.
         * @param position the position of the pressed row, or -1 when it has none yet.
         */
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * @param context          the context the rows are inflated and labelled with.
     * @param actionListener   told of taps on rows.
     * @param longClickListener fills the context menus of rows.
     * @param playlist         the episodes to show.
     * @param audioCache       the cache the states are read from, or null while none is bound.
     */
    public EpisodeAdapter(Context context, PlaybackActionListener actionListener,
                          ItemLongClickListener longClickListener, Playlist playlist,
                          AudioCacheContract audioCache) {
        this.context = context;
        this.actionListener = actionListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
    }

    /**
     * Shows another playlist, or the same one after it changed.
     *
     * @param playlist the episodes to show.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Attaches the cache whose states the rows show, or detaches it with null.
     *
     * @param audioCache the cache, or null.
     */
    public void setAudioCache(AudioCacheContract audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    /**
     * @param position the position of a row.
     * @return the episode shown in that row.
     */
    public AudioItem getItem(int position) {
        return this.playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return this.playlist.size();
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeHolder(LayoutInflater.from(this.context).inflate(R.layout.list_item_episode, parent, false));
    }

    /**
     * A pubDate that DateParser cannot read is shown as given. The saved position follows the
     * state label, for example "Paused 12:34".
     */
    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        String date = "";

        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date parsed = DateParser.parse(item.pubDate);

            date = parsed != null
                   ? DateUtils.formatDateTime(this.context, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
                   : item.pubDate;
        }
        String status = "";

        if (this.audioCache != null) {
            status = this.audioCache.getStatus(item.uri).getLabel(this.context);
            int savedPosition = this.audioCache.getProgress(item.uri);

            if (savedPosition > 0) {
                status = (status + " " + TimeFormatter.formatTime(savedPosition)).trim();
            }
        }
        holder.title.setText(item.title);
        holder.date.setText(date);
        holder.date.setVisibility(date.length() > 0 ? View.VISIBLE : View.GONE);
        holder.status.setText(status);
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * One episode row. It passes taps and long presses on to the adapter's listeners with its
     * current position.
     */
    final class EpisodeHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

        EpisodeHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.row_title);
            this.date = (TextView) itemView.findViewById(R.id.row_date);
            this.status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            EpisodeAdapter.this.actionListener.onEpisodeSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            EpisodeAdapter.this.longClickListener.populateContextMenu(menu, getAdapterPosition());
        }

        private final TextView title;
        private final TextView date;
        private final TextView status;
    }

    private final Context context;
    private final PlaybackActionListener actionListener;
    private final ItemLongClickListener longClickListener;
    private Playlist playlist;
    private AudioCacheContract audioCache;
}
