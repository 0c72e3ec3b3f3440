/*
 * Commands a player offers for starting, pausing and moving between songs.
 */
package com.zensalia.zensalia.project.interfaces;

public interface PlayerControllerInterface {
    void play();
    void pause();
    void nextSong();
    void prevSong();
}
