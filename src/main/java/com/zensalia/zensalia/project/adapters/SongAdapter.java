package com.zensalia.zensalia.project.adapters;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.Network.Constants;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.interfaces.PlaylistSource;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.player.CCPlayer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Song list for one PlaylistSource. CHARTS rows show a rank, PLAYLIST adds a trailing load-more
 * row, and FAVORITES greys out unavailable songs.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
    /**
     * variables
     */
    private MainActivity activity;
    private ArrayList<Song> dataSource;
    private PlaylistSource source;
    /**
     * -1 means no row is selected, since no bound position can match it.
     */
    private int selectedIndex = -1;

    /**
     * Constructor
     * @param activity
     * @param dataSource
     * @param source
     */
    public SongAdapter(Activity activity, ArrayList<Song> dataSource, PlaylistSource source) {
        this.dataSource = dataSource;
        this.activity = (MainActivity) activity;
        this.source = source;
    }

    /**
     * get the desired song inside the RecyclerView
     * @param index
     * @return the song (or the first song in the RecyclerView)
     */
    public Song getItem(int index) {
        // An out-of-range index falls back to the first song. The result is null only when the
        // list is null or empty.
        if (index >= 0 && dataSource != null && index < dataSource.size()) {
            return dataSource.get(index);
        } else if (dataSource != null && dataSource.size() > 0) {
            return dataSource.get(0);
        }
        return null;
    }

    public void resetIndex() {
        selectedIndex = -1;
    }

    /**
     * set the index of the selected row
     * @param index
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }


    /**
     * asks the activity to refresh its content
     */
    public void refreshContent() {
        activity.refreshContent(false);
    }

    /**
     * Create a view to be displayed in a new row
     * @param parent
     * @param viewType
     * @return SongViewHolder ready to be bound in onBindViewHolder method
     */
    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view with the adequate design
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View v;

        // CHARTS is checked first, so a chart list never gets the load-more layout.
        if (source == PlaylistSource.CHARTS) {
            v = layoutInflater.inflate(R.layout.layout_charts_cell, parent, false);
        } else if (source == PlaylistSource.PLAYLIST && viewType == Integer.MAX_VALUE) {
            // This is the extra row at index dataSource.size(). With 20 songs, rows 0 to 19 are
            // songs and row 20 loads more. It returns without the row click listener.
            v = layoutInflater.inflate(R.layout.layout_playlist_load_more, parent, false);
            return new SongViewHolder(v);
        } else {
            v = layoutInflater.inflate(R.layout.layout_song_cell, parent, false);
        }


        // Trigger what will happen when the user will click on a row
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // viewType is the position, so the click reports the row this holder was created
                // for.
                activity.onClickPlaySong(SongAdapter.this, viewType);
            }
        });

        SongViewHolder pvh = new SongViewHolder(v);
        return pvh;
    }

    /**
     * specify the content of each row, inside the RecyclerView
     * @param holder
     * @param pos
     */
    @Override
    public void onBindViewHolder(SongViewHolder holder, final int pos) {
        // Skips the load-more row, which has no song.
        if (pos < dataSource.size()) {
            Song song = dataSource.get(pos);

            String url = Constants.coverUrl.concat(song.getCoverPicture());

            Picasso
                    .with(activity)
                    .load(url)
                    .fit()
                    .placeholder(R.drawable.cover_placeholder)
                    .fit()
                    .into(holder.cover);

            if (holder.pauseCell != null) {
                // The pause button shows only on the selected row and only while the player is
                // playing.
                if (pos == selectedIndex && CCPlayer.getInstance().isPlaying()) {

                    holder.pauseCell.setVisibility(View.VISIBLE);
                } else {
                    holder.pauseCell.setVisibility(View.GONE);
                }
            }

            holder.title.setText(song.getTrackTitle());
            holder.artist.setText(song.getArtistName());

            // Both branches set the color and the overlay, so a rebind after availability changes
            // leaves nothing stale.
            if (!song.getAvailable() && source == PlaylistSource.FAVORITES) {
                int color = ContextCompat.getColor(activity, R.color.cc_medium_gray);
                holder.title.setTextColor(color);
                holder.artist.setTextColor(color);

                if (holder.opacityLayer != null)
                    holder.opacityLayer.setVisibility(View.VISIBLE);

            } else {
                int color = ContextCompat.getColor(activity, R.color.cc_black);
                holder.title.setTextColor(color);
                holder.artist.setTextColor(color);

                if (holder.opacityLayer != null)
                    holder.opacityLayer.setVisibility(View.GONE);
            }

            // The rank is 1-based with two trailing spaces: position 0 shows "#1  ".
            if (source == PlaylistSource.CHARTS && holder.chartsPos != null)
                holder.chartsPos.setText("#".concat(String.valueOf(pos + 1)).concat("  "));
        }
    }

    /**
     * specify the number of rows in the RecyclerView
     * @return the song list count (if the song list is displayed in a playlist, we add an additional row
     * in order to display a cell to load more data)
     */
    @Override
    public int getItemCount() {
        if (source == PlaylistSource.PLAYLIST) {
            // One extra row for the load-more cell.
            return dataSource.size() + 1;
        } else {
            return dataSource.size();
        }
    }

    public int getSongsCount() {
        return dataSource.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The load-more row gets a type that no song row can have, so when the list grows its
        // holder is never bound to the song now at its former position.
        if (source == PlaylistSource.PLAYLIST && position == dataSource.size()) {
            return Integer.MAX_VALUE;
        }
        return position;
    }

    public ArrayList<Song> getDataSource() {
        return dataSource;
    }

    public void setDataSource(ArrayList<Song> dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * public class which defines the content of a given row
     */
    public class SongViewHolder extends RecyclerView.ViewHolder {
        /**
         * variables
         */
        public TextView title;
        public TextView artist;
        public ImageView cover;
        public TextView chartsPos;
        public ImageButton more;
        public ImageButton pauseCell;
        public View opacityLayer;

        /**
         * constructor
         * @param v
         */
        public SongViewHolder(View v) {
            super(v);

            title = v.findViewById(R.id.song_title);
            artist = v.findViewById(R.id.song_artist);
            cover = v.findViewById(R.id.song_cover);
            // more_info, pause_cell and opacity_layer can be absent from a layout. findViewById
            // then returns null, which the checks below and in binding handle.
            more = v.findViewById(R.id.more_info);
            pauseCell = v.findViewById(R.id.pause_cell);
            opacityLayer = v.findViewById(R.id.opacity_layer);

            // chartsPos stays null for other sources, hence the null check when binding.
            if (source == PlaylistSource.CHARTS) {
                chartsPos = v.findViewById(R.id.charts_position);
            }

            // Behaviour when pauseCell is clicked
            if (pauseCell != null)
                pauseCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onClickPlayPause(v);
                        activity.notifyDataSetChanged();
                    }
                });

            // Behaviour when more option is clicked
            if (more != null)
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read at click time. It can be RecyclerView.NO_POSITION (-1) while the
                        // row is being removed, and is passed on as is.
                        int position = getAdapterPosition();
                        activity.onClickMoreCell(position, SongAdapter.this);
                    }
                });
        }
    }

    public PlaylistSource getPlaylistSource() {
        return source;
    }
}
