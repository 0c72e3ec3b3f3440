/*
 * Replacement for AndroidVideoCache's HttpProxyCacheServer. It runs no proxy: a url counts as
 * cached when its file is in the cache folder (a download puts it at getCacheFile(url)), and
 * getProxyUrl then answers the file:// address of that file.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpProxyCacheServer {

    private final File cacheDir;

    public HttpProxyCacheServer(Context context) {
        this.cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public boolean isCached(String url) {
        return getCacheFile(url).exists();
    }

    /**
     * The file:// address of the cached copy of url, or url itself when it is not cached.
     */
    public String getProxyUrl(String url) {
        File file = getCacheFile(url);
        if (file.exists()) {
            return Uri.fromFile(file).toString();
        }
        return url;
    }

    /**
     * Where the downloaded copy of url belongs: the md5 hex of url, plus the extension of its
     * last path segment when it has one.
     */
    public File getCacheFile(String url) {
        String name = md5(url);
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot != -1 && dot < segment.length() - 1) {
                name = name + segment.substring(dot);
            }
        }
        return new File(cacheDir, name);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
