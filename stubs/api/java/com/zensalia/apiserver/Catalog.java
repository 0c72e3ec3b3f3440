/*
 * Stand-in replacement for the app's API server (not the real service): the songs, styles, tags
 * and settings it serves, read from its data file (stubs/api/catalog.txt, format described at the
 * top of that file), and the generated media: solid-colour PNG covers and WAV sine tones.
 */
package com.zensalia.apiserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Catalog {

    public static final int SAMPLE_RATE = 8000;

    /** A style or a tag. */
    public static class Item {
        public int id;
        public int order;
        public String en;
        public String fr;
    }

    public static class Song {
        public int id;
        public String artist;
        public String title;
        public List<Integer> styles = new ArrayList<>();
        public List<Integer> tags = new ArrayList<>();
        public String uploadDate;
        /** null when the song has no end date. */
        public String endDate;
        public int seconds;
        public int startTimer;
        public int colour;
        public int toneHz;

        public String coverPicture() {
            return id + "/cover_small.png";
        }

        public String songFile() {
            return id + ".wav";
        }
    }

    public final Map<String, String> settings = new LinkedHashMap<>();
    public final List<Item> styles = new ArrayList<>();
    public final List<Item> tags = new ArrayList<>();
    public final List<Song> songs = new ArrayList<>();

    private final Map<String, byte[]> media = new HashMap<>();

    public static Catalog load(Path file) throws IOException {
        Catalog catalog = new Catalog();
        int lineNumber = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNumber++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            try {
                switch (f[0]) {
                    case "setting":
                        catalog.settings.put(f[1], f[2]);
                        break;
                    case "style":
                        catalog.styles.add(item(f));
                        break;
                    case "tag":
                        catalog.tags.add(item(f));
                        break;
                    case "song":
                        catalog.songs.add(song(f));
                        break;
                    default:
                        throw new IOException("unknown record " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNumber + ": bad line: " + line, e);
            }
        }
        return catalog;
    }

    private static Item item(String[] f) {
        Item item = new Item();
        item.id = Integer.parseInt(f[1]);
        item.order = Integer.parseInt(f[2]);
        item.en = f[3];
        item.fr = f[4];
        return item;
    }

    private static Song song(String[] f) {
        Song song = new Song();
        song.id = Integer.parseInt(f[1]);
        song.artist = f[2];
        song.title = f[3];
        song.styles = ids(f[4]);
        song.tags = ids(f[5]);
        song.uploadDate = f[6];
        song.endDate = "-".equals(f[7]) ? null : f[7];
        song.seconds = Integer.parseInt(f[8]);
        song.startTimer = Integer.parseInt(f[9]);
        song.colour = Integer.parseInt(f[10], 16);
        song.toneHz = Integer.parseInt(f[11]);
        return song;
    }

    private static List<Integer> ids(String field) {
        List<Integer> ids = new ArrayList<>();
        for (String id : field.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Integer.parseInt(id.trim()));
            }
        }
        return ids;
    }

    public Song song(int id) {
        for (Song song : songs) {
            if (song.id == id) {
                return song;
            }
        }
        return null;
    }

    public String setting(String name, String defaultValue) {
        String value = settings.get(name);
        return value != null ? value : defaultValue;
    }

    public int intSetting(String name) {
        return Integer.parseInt(setting(name, "0"));
    }

    /** The cover of a song: 300 px when the name holds "cover_large", else 64 px. */
    public synchronized byte[] cover(Song song, boolean large) throws IOException {
        String key = "cover-" + song.id + "-" + large;
        byte[] png = media.get(key);
        if (png == null) {
            int size = large ? 300 : 64;
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    image.setRGB(x, y, song.colour);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            media.put(key, png);
        }
        return png;
    }

    /** The track of a song: a WAV sine tone, 8 kHz mono 8-bit PCM, song.seconds long. */
    public synchronized byte[] track(Song song) {
        String key = "track-" + song.id;
        byte[] wav = media.get(key);
        if (wav == null) {
            int samples = SAMPLE_RATE * song.seconds;
            wav = new byte[44 + samples];
            ascii(wav, 0, "RIFF");
            int32(wav, 4, 36 + samples);
            ascii(wav, 8, "WAVE");
            ascii(wav, 12, "fmt ");
            int32(wav, 16, 16);
            int16(wav, 20, 1);
            int16(wav, 22, 1);
            int32(wav, 24, SAMPLE_RATE);
            int32(wav, 28, SAMPLE_RATE);
            int16(wav, 32, 1);
            int16(wav, 34, 8);
            ascii(wav, 36, "data");
            int32(wav, 40, samples);
            for (int i = 0; i < samples; i++) {
                double value = Math.sin(2 * Math.PI * song.toneHz * i / SAMPLE_RATE);
                wav[44 + i] = (byte) (128 + (int) Math.round(60 * value));
            }
            media.put(key, wav);
        }
        return wav;
    }

    private static void ascii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void int32(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void int16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }
}
