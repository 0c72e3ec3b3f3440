/*
 * Shows a RecyclerView list of playlist cards. Each card has fixed title and description strings,
 * up to four cover images loaded with Picasso, and listen and pause buttons. Card position is both
 * the index into a list of song lists and the view type, so each position can inflate its own
 * layout. Binding checks the CCPlayer singleton and the activity's current source to decide which
 * button shows. Clicks go back to MainActivity, which opens or plays the playlist for that
 * position through PlaylistSource.valueOf.
 */
package com.zensalia.zensalia.project.adapters;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Positions 0, 1 and 2 get hard-coded content in onBindViewHolder. Every other position only gets
 * a layout.
 */
public class PlaylistsAdapter extends RecyclerView.Adapter<PlaylistsAdapter.PlaylistViewHolder> {
    /**
     * variables
     */
    private MainActivity activity;
    /**
     * The outer index matches the card position. Each inner list holds the songs whose first
     * covers appear on that card.
     */
    private ArrayList<ArrayList<Song>> dataSource;
    /**
     * constructor
     * @param activity
     * @param dataSource
     */
    public PlaylistsAdapter(Activity activity, ArrayList<ArrayList<Song>> dataSource) {
        this.dataSource = dataSource;
        // The cast throws ClassCastException unless the activity is a MainActivity. The adapter
        // later calls showPlaylist, pause, getSource and onClickPlaySongFromPlaylists on it.
        this.activity = (MainActivity) activity;
    }

    /**
     * Create the correct view (depending on position) to display in new rows
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Create a new view with the adequate design
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View playlistCell;

        // viewType equals the position, because getItemViewType returns it unchanged. So position
        // 0 uses the single-playlist layout, position 3 the rating layout, and every other
        // position the shared playlists layout.
        if (viewType == 0) {
            playlistCell = layoutInflater.inflate(R.layout.layout_playlist_cell, parent, false);
        } else if (viewType == 3) {
            playlistCell = layoutInflater.inflate(R.layout.layout_playlists_rating_cell, parent, false);
        } else {
            playlistCell = layoutInflater.inflate(R.layout.layout_playlists_cell, parent, false);
        }

        // Any view id that the inflated layout lacks leaves the matching holder field null.
        PlaylistViewHolder pvh = new PlaylistViewHolder(playlistCell);
        return pvh;
    }

    /**
     * specify the content of each row, inside the RecyclerView, as well as the click behaviour for
     * each row
     * @param holder
     * @param pos
     */
    @Override
    public void onBindViewHolder(PlaylistViewHolder holder, final int pos) {

        // Each case sets the card's strings and then fills as many cover slots as it handles: four
        // for position 0, three for positions 1 and 2. A size check guards each slot. For example,
        // a group of two songs fills only cover1 and cover2, and the remaining slots keep their
        // layout content.
        switch (pos) {
            case 0:
                holder.smallTitle.setText(R.string.playlist_small_title);
                holder.bigTitle.setText(R.string.playlist_big_title);
                holder.description.setText(R.string.playlist_description);

                if (dataSource.get(pos).size() >= 1) {

                    String tmpCover = dataSource.get(pos).get(0).getCoverPicture();
                    // The small cover variant is swapped for the large one before the path is
                    // appended to Constants.coverUrl. For example, "x/cover_small.jpg" becomes
                    // coverUrl + "x/cover_large.jpg". String.replace changes every occurrence in
                    // the path.
                    tmpCover = tmpCover.replace("cover_small", "cover_large");
                    String url1 = Constants.coverUrl.concat(tmpCover);


                    // Picasso shows cover_placeholder until the download completes. fit() scales
                    // the image to the ImageView's measured size.
                    Picasso
                            .with(activity)
                            .load(url1)
                            .fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit()
                            .into(holder.cover1);

                }

                if (dataSource.get(pos).size() >= 2) {

                    String tmpCover = dataSource.get(pos).get(1).getCoverPicture();
                    tmpCover = tmpCover.replace("cover_small", "cover_large");
                    String url2 = Constants.coverUrl.concat(tmpCover);

                    Picasso
                            .with(activity)
                            .load(url2)
                            .fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit()
                            .into(holder.cover2);

                }

                if (dataSource.get(pos).size() >= 3) {

                    String tmpCover = dataSource.get(pos).get(2).getCoverPicture();
                    tmpCover = tmpCover.replace("cover_small", "cover_large");
                    String url3 = Constants.coverUrl.concat(tmpCover);

                    Picasso
                            .with(activity)
                            .load(url3)
                            .fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit()
                            .into(holder.cover3);

                }

                if (dataSource.get(pos).size() >= 4) {

                    String tmpCover = dataSource.get(pos).get(3).getCoverPicture();
                    tmpCover = tmpCover.replace("cover_small", "cover_large");
                    String url4 = Constants.coverUrl.concat(tmpCover);

                    Picasso
                            .with(activity)
                            .load(url4)
                            .fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit()
                            .into(holder.cover4);

                }

                break;
            case 1:
                holder.smallTitle.setText(R.string.playlist_small_title);
                holder.bigTitle.setText(R.string.charts_big_title);
                // Only the charts card recolours its small title. Each position has its own view
                // type, so this holder is never reused for another card, and the red colour cannot
                // leak into one.
                holder.smallTitle.setTextColor(ContextCompat.getColor(activity, R.color.cc_red));
                holder.description.setText(R.string.charts_description);

                if (dataSource.get(pos).size() >= 1) {

                    String tmpCover = dataSource.get(pos).get(0).getCoverPicture();
                    tmpCover = tmpCover.replace("cover_small", "cover_large");
                    String url1 = Constants.coverUrl.concat(tmpCover);


                    Picasso
                            .with(activity)
                            .load(url1)
                            .fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit()
                            .into(holder.cover1);

                }

                if (dataSource.get(pos).size() >= 2) {

                    String tmpCover = dataSource.get(pos).get(1).getCoverPicture();
                    tmpCover = tmpCover.replace("cover_small", "cover_large");
                    String url2 = Constants.coverUrl.concat(tmpCover);

                    Picasso
                            .with(activity)
                            .load(url2)
                            .fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit()
                            .into(holder.cover2);

                }

                // The charts card fills at most three covers, so a fourth song in this group is
                // never shown.
                if (dataSource.get(pos).size() >= 3) {

                    String tmpCover = dataSource.get(pos).get(2).getCoverPicture();
                    tmpCover = tmpCover.replace("cover_small", "cover_large");
                    String url3 = Constants.coverUrl.concat(tmpCover);

                    Picasso
                            .with(activity)
                            .load(url3)
                            .fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit()
                            .into(holder.cover3);

                }
                break;
            case 2:
                holder.smallTitle.setText(R.string.digest_small_title);
                holder.bigTitle.setText(R.string.digest_big_title);
                holder.description.setText(R.string.digest_description);

                if (dataSource.get(pos).size() >= 1) {

                    String tmpCover = dataSource.get(pos).get(0).getCoverPicture();
                    tmpCover = tmpCover.replace("cover_small", "cover_large");
                    String url1 = Constants.coverUrl.concat(tmpCover);


                    Picasso
                            .with(activity)
                            .load(url1)
                            .fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit()
                            .into(holder.cover1);

                }

                if (dataSource.get(pos).size() >= 2) {

                    String tmpCover = dataSource.get(pos).get(1).getCoverPicture();
                    tmpCover = tmpCover.replace("cover_small", "cover_large");
                    String url2 = Constants.coverUrl.concat(tmpCover);

                    Picasso
                            .with(activity)
                            .load(url2)
                            .fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit()
                            .into(holder.cover2);

                }

                // The third card, like the charts card, stops at three covers whatever the group
                // size.
                if (dataSource.get(pos).size() >= 3) {

                    String tmpCover = dataSource.get(pos).get(2).getCoverPicture();
                    tmpCover = tmpCover.replace("cover_small", "cover_large");
                    String url3 = Constants.coverUrl.concat(tmpCover);

                    Picasso
                            .with(activity)
                            .load(url3)
                            .fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit()
                            .into(holder.cover3);

                }
                break;
            default:
                // Positions above 2 return here, including the extra row that getItemCount adds.
                // They get no text, no images and no click listeners.
                return;

        }

        // Tapping anywhere on the card opens the playlist for this position without starting
        // playback.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showPlaylist(PlaylistSource.valueOf(pos));
            }
        });

        // Show the pause button only for the playlist currently being played
        if (CCPlayer.getInstance().getPlayMode() && activity.getSource().getValue() == pos) {
            holder.pauseButton.setVisibility(View.VISIBLE);
            // The listen button is made INVISIBLE so it keeps its space. The pause button uses
            // GONE in the other branch so it takes no space when hidden.
            holder.listeningButton.setVisibility(View.INVISIBLE);
        } else {
            holder.listeningButton.setVisibility(View.VISIBLE);
            holder.pauseButton.setVisibility(View.GONE);
        }
        holder.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing goes through the activity. This adapter swaps the two buttons back only
                // when the row is bound again.
                activity.pause();
            }
        });

        // This click will trigger playback
        holder.listeningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the playlist first, then asks the activity to start playback of the group
                // at the same position.
                activity.showPlaylist(PlaylistSource.valueOf(pos));
                activity.onClickPlaySongFromPlaylists(pos);
            }
        });
    }

    /**
     * specify the number of rows in the RecyclerView
     * @return
     */
    @Override
    public int getItemCount() {
        // Returns one row more than there are groups. With three groups the count is 4, and
        // position 3 gets the rating layout while binding leaves it empty.
        return dataSource.size() + 1;
    }

    /**
     * specify a specific row in the RecyclerView
     * @param position
     * @return
     */
    public ArrayList<Song> getItemAt(int position) {
        // Position dataSource.size(), the extra last row, has no entry, so get throws
        // IndexOutOfBoundsException for it.
        return dataSource.get(position);
    }

    /**
     * sets the adapter data source which will be displayed in the RecyclerView
     * @param dataSource
     */
    public void setDataSource(ArrayList<ArrayList<Song>> dataSource) {
        // Only the reference is replaced. The RecyclerView redraws only after the caller notifies
        // the adapter of the change.
        this.dataSource = dataSource;
    }

    /**
     * uses the position as view type, so that each row can get its own layout
     * @param position
     * @return The position in the RecyclerView
     */
    @Override
    public int getItemViewType(int position) {
        // Holders are recycled only between rows at the same position, so each card keeps its own
        // layout and its per-position styling.
        return position;
    }

    /**
     * One holder class serves all three layouts.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder {

        /**
         * variables
         */
        public TextView smallTitle;
        public TextView bigTitle;
        public TextView description;
        public ImageView cover1;
        public ImageView cover2;
        public ImageView cover3;
        public ImageView cover4;
        public Button listeningButton;
        public Button pauseButton;
        public LinearLayout container;

        /**
         * constructor where the content of each row is implemented
         * @param v either the recycler view layout or the first row layout
         */
        public PlaylistViewHolder(View v) {
            super(v);

            // findViewById returns null for ids the layout lacks. This holder never null-checks
            // its fields, so binding relies on positions 0 to 2 using layouts that contain every
            // view they touch.
            smallTitle = v.findViewById(R.id.playlist_small_title);
            bigTitle = v.findViewById(R.id.playlist_big_title);
            cover1 = v.findViewById(R.id.playlist_cover1);
            cover2 = v.findViewById(R.id.playlist_cover2);
            cover3 = v.findViewById(R.id.playlist_cover3);
            cover4 = v.findViewById(R.id.playlist_cover4);
            listeningButton = v.findViewById(R.id.listen_button);
            pauseButton = v.findViewById(R.id.pause_button);
            // The container is the click target for opening the playlist. The listen and pause
            // buttons inside it get their own listeners.
            container = v.findViewById(R.id.playlist_container);
            description = v.findViewById(R.id.playlist_description);
        }
    }
}
