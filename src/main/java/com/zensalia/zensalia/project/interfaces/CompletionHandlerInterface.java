/*
 * Base class for network and download callbacks. Every method has an empty body, so a caller
 * overrides only the overloads it needs and the rest do nothing. The overloads differ only by
 * parameter types, so an override must match them exactly.
 */
package com.zensalia.zensalia.project.interfaces;

import com.androidnetworking.error.ANError;
import com.zensalia.zensalia.project.models.Song;

import java.io.IOException;
import java.util.ArrayList;

public class CompletionHandlerInterface {
    public void handleRequest(Boolean success, ANError error) throws IOException {}

    public void handle(Boolean success, ANError error) {}

    public void handleData(ArrayList<ArrayList<Song>> data, ANError error) {}

    public void handle(ArrayList<Song> songs, ANError error) {}

    public void handle(Song song, ANError error) {}

    public void handle(String token, ANError error){}

    public void handle(Boolean success, com.downloader.Error error){}

    public void handle(Boolean success, ANError error, String username, String password){}
}
