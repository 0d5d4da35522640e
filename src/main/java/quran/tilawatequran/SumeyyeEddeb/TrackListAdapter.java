package quran.tilawatequran.SumeyyeEddeb;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of the audio screen's playlist, one title per row, with the playlist's current
 * track in bold. A tap reports the row to the click listener; a long press opens a context menu
 * that the menu listener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {
    /**
     * Told when a track row is tapped.
     */
    public interface EpisodeClickListener {
        /**
         * @param index the position of the tapped row, or -1 when it has none yet.
         */
        void onEpisodeClick(int index);
    }

    /**
     * Fills the context menu of a track row.
     */
    public interface ContextMenuListener {
        /**
         * @param menu  the menu being opened.
         * @param index the position of the pressed row, or -1 when it has none yet.
         */
        void onEpisodeContextMenu(ContextMenu menu, int index);
    }

    /**
     * @param context       the context the rows are inflated with.
     * @param clickListener told of taps on rows.
     * @param menuListener  fills the context menus of rows.
     * @param playlist      the tracks to show.
     */
    public TrackListAdapter(Context context, EpisodeClickListener clickListener,
                            ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist, or the same one after it changed.
     *
     * @param playlist the tracks to show.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @param index the position of a row.
     * @return the track shown in that row.
     */
    public AudioItem getItem(int index) {
        return this.playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return this.playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(this.inflater.inflate(R.layout.list_item_track, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        holder.title.setText(this.playlist.getItem(position).title);
        holder.title.setTypeface(null, this.playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * One track row. It passes taps and long presses on to the adapter's listeners with its
     * current position.
     */
    final class TrackHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

        TrackHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            TrackListAdapter.this.clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            TrackListAdapter.this.menuListener.onEpisodeContextMenu(menu, getAdapterPosition());
        }

        private final TextView title;
    }

    private final LayoutInflater inflater;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private Playlist playlist;
}
