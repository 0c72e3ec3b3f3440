package com.zensalia.zensalia.project.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensalia.zensalia.R;

/**
 * Tab that switches between playlists and charts inside R.id.frag_container, using the child
 * fragment manager. Both children are created once and reused.
 */
public class DiscoverFragment extends Fragment {

    private ChartsFragment chartsFragment;
    private PlaylistsFragment playlistsFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so refreshContent, showPlaylist and notifyDataChanged have
        // instances to work with before any view exists. A playlists child restored from saved
        // state (see onAttachFragment) is kept, and not added again.
        chartsFragment = new ChartsFragment();
        if (playlistsFragment == null) {
            playlistsFragment = new PlaylistsFragment();

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            // Playlists is the first child shown in the container.
            fragmentTransaction.add(R.id.frag_container, playlistsFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * When the activity is recreated, the child fragment manager restores its own instance of the
     * playlists child, so the field follows it. A restored list has no songs (setData is not
     * saved), so chartsFragment stays the one that showPlaylist sets up.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (childFragment instanceof PlaylistsFragment) {
            playlistsFragment = (PlaylistsFragment) childFragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_discover, container, false);
    }

    /**
     * Refreshes the charts child whether or not it is the one currently shown.
     */
    public void refreshContent() {
        chartsFragment.refreshButtonStatus();
        chartsFragment.fetchCharts();
    }

    /**
     * Returns true when playlists is already the current child, leaving back handling to the
     * caller. Otherwise it swaps playlists back in and returns false.
     */
    public Boolean onBackPressed() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.frag_container);//current frag

        if (fragment instanceof PlaylistsFragment) {
            return true;
        } else {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.frag_container, playlistsFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            return false;
        }

    }

    public void notifyDataChanged() {
        if (playlistsFragment != null) {
            playlistsFragment.notifyDataChanged();
        }
        if (chartsFragment != null) {
            chartsFragment.notifyDataChanged();
        }
    }

    /**
     * Adds the charts fragment on top of the current child without removing it. The instance is
     * returned so the caller can configure it.
     */
    public ChartsFragment showPlaylist() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_enter_right, android.R.anim.slide_out_right);
        fragmentTransaction.add(R.id.frag_container, chartsFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        return chartsFragment;
    }
}
