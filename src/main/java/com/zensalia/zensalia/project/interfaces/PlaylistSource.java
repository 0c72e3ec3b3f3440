/*
 * Gives each song source a fixed int, so the source can be stored as a number and turned back into
 * the enum.
 */
package com.zensalia.zensalia.project.interfaces;

import java.util.HashMap;
import java.util.Map;

public enum PlaylistSource {
    PLAYLIST(0), CHARTS(1), DIGEST(2), FAVORITES(3), RATING(4);

    private int value;
    private static Map map = new HashMap<>();

    private PlaylistSource(int value) {
        this.value = value;
    }

    static {
        for (PlaylistSource playlistSource : PlaylistSource.values()) {
            map.put(playlistSource.value, playlistSource);
        }
    }

    /**
     * This returns null for a number with no source, such as 5; the number 2 gives DIGEST.
     */
    public static PlaylistSource valueOf(int source) {
        return (PlaylistSource) map.get(source);
    }

    public int getValue() {
        return value;
    }


}
