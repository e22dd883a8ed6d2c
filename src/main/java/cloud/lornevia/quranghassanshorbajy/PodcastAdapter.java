/*
 * Shows a Playlist in RecyclerView rows, taking each row's cache state and saved position from a
 * CacheSnapshot looked up by the item URL. RowHolder sends a row's tap and its context menu
 * creation back through the two listener interfaces, along with the row's adapter position.
 * setPlaylist and setCache swap in a new source and redraw every row with notifyDataSetChanged.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list: one row per playlist item with its title, its cache state, its saved play
 * position and a mark on the current track. A tap selects the episode; a long press opens a
 * context menu that the ContextMenuListener fills, and whose selection reaches the activity's
 * onContextItemSelected.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.RowHolder> {

    public interface EpisodeClickListener {
        void onEpisodeSelected(int position);
    }

    public interface ContextMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null. getItemCount then reports 0, so RecyclerView never reaches onBindViewHolder,
     * which reads the playlist without checking it.
     */
    private Playlist playlist;
    private CacheSnapshot cache;

    public PodcastAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, CacheSnapshot cache, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache the rows read their state and position from; null shows neither. */
    public void setCache(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The AudioItem of the row, null for none. */
    public Object getItem(int position) {
        // Only a null playlist is guarded here. The position goes to Playlist.getItem as it is.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // TextUtils.isEmpty treats both null and "" as empty, so either one shows the
        // track_has_no_title string.
        holder.title.setText(TextUtils.isEmpty(item.title) ? context.getString(R.string.track_has_no_title) : item.title);

        // With no cache the state counts as NONE, and NONE shows an empty status instead of a
        // label.
        CacheItem.CacheState state = cache != null ? cache.getStatus(item.url) : CacheItem.CacheState.NONE;
        holder.status.setText(state != CacheItem.CacheState.NONE ? state.getLabel(context) : "");
        // -1 marks a missing cache. Only a position above 0 is printed, so 0 and -1 both clear the
        // text. For example, 75000 ms prints "1:15".
        int savedPosition = cache != null ? cache.getProgress(item.url) : -1;
        holder.position.setText(savedPosition > 0 ? TimeFormat.formatTime(savedPosition) : "");
        // GONE, not INVISIBLE, so the mark takes up no space on rows that are not current.
        holder.nowPlaying.setVisibility(playlist.isCurrent(position) ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;
        final TextView position;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
            position = (TextView) row.findViewById(R.id.row_position);
            nowPlaying = row.findViewById(R.id.row_now_playing);
            row.setOnClickListener(this);
            // A long press shows the context menu (View.performLongClick), built here.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION when the row no longer matches the data, for
            // example while it is being removed. In that case, or when no listener was given, the
            // tap does nothing.
            int index = getAdapterPosition();
            if (index != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onEpisodeSelected(index);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same NO_POSITION and null-listener guard as onClick, so in those cases the
            // menu is left empty.
            int index = getAdapterPosition();
            if (index != RecyclerView.NO_POSITION && menuListener != null) {
                menuListener.buildContextMenu(menu, index);
            }
        }
    }
}
