package com.zensalia.zensalia.project.Network;

/**
 * Addresses of the API server. The base address is read once, when the class is loaded, from the
 * system property "zensalia.api.url". coverUrl and trackUrl end with a slash, because the paths
 * they are joined with (Song.getCoverPicture(), Song.getSongFile()) don't start with one.
 */
public class Constants {

    public static final String baseUrl = System.getProperty("zensalia.api.url", "http://127.0.0.1:8080");

    public static final String userUrl = baseUrl + "/api/user";
    public static final String registerUrl = baseUrl + "/api/register";
    public static final String basicInfoUrl = baseUrl + "/api/user/basic";
    public static final String checkEmail = baseUrl + "/api/password/check";
    public static final String sendEmail = baseUrl + "/api/password/reset";
    public static final String fbLogin = baseUrl + "/api/facebook";
    public static final String versionsUrl = baseUrl + "/versions";
    public static final String stylesUrl = baseUrl + "/api/styles";
    public static final String tagsUrl = baseUrl + "/api/tags";
    public static final String playlistsUrl = baseUrl + "/api/playlists";
    public static final String playlistUrl = baseUrl + "/api/playlist";
    public static final String chartsUrl = baseUrl + "/api/charts";
    public static final String digestUrl = baseUrl + "/api/digest";
    public static final String favoritesUrl = baseUrl + "/api/favorites";
    public static final String ratingUrl = baseUrl + "/api/rating";
    public static final String statsUrl = baseUrl + "/api/stats";
    public static final String listeningDataUrl = baseUrl + "/api/listening";
    public static final String shareUrl = baseUrl + "/api/share";
    public static final String challengeSucceedUrl = baseUrl + "/api/challenge";

    public static final String coverUrl = baseUrl + "/covers/";
    public static final String trackUrl = baseUrl + "/tracks/";
}
