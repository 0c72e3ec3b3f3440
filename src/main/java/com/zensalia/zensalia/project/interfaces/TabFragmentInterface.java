/*
 * Lets a tab fragment receive its scrolling view and start a song picked from an adapter position.
 */
package com.zensalia.zensalia.project.interfaces;

import android.view.View;

import com.zensalia.zensalia.project.adapters.SongAdapter;

public interface TabFragmentInterface {

    void setScrollableContent(View scrollableContent);

    void playSong(int position, SongAdapter adapter);
}
