/*
 * Holds a fixed list of tracks plus a current index, and moves that index with next() and
 * previous() according to the shuffle and repeat modes; when shuffled, move() walks a separate
 * order array that shuffle() builds with the current track first. PlaylistExpander collects tracks
 * from resource arrays or passed arrays, optionally downloading M3U lists on the calling thread,
 * and build() turns them into a Playlist. PlaylistLoader saves a Playlist as JSON in private app
 * storage and reads it back; both helpers expose volatile pending, running and cancel state so
 * another thread can watch or stop them.
 */
package com.valmetro.edsheeransongstophits;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a current track and the modes that move it. The display order never
 * changes; shuffling makes a separate play order that next and previous follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String image;
    public String creator;
    public String date;
    /** Assets sub-folder of the asset tracks: the part of the id before "/". */
    public String folder;
    public String activityClassName;
    public UpdateMode updateMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped; nothing in this class changes it.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Fixed at construction and never altered here, so display indices stay valid for the
     * playlist's life.
     */
    private final List<AudioItem> items;
    /** Play order while shuffled (display indices), null until shuffle() makes one. */
    private int[] order;
    /**
     * -1 means no current track, which happens for an empty list, an out-of-range setCurrentIndex
     * or an ended last track.
     */
    private int currentIndex;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // For id "rock/hits" the folder is "rock"; an id without "/" or starting with it gives
        // null.
        folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when an entry of the track arrays is an M3U list that expansion must download.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array, so unmatched trailing entries are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An empty file entry does not count as expandable.
            if ("playlist".equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getItem(int index) {
        // Null, not an exception, for any index out of range, including -1 for no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Entries without a uri are skipped, and a null argument never matches, giving -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical list: same id. Null gives false.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists that both lack an id are not the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same list with the same tracks in the same display order.
     */
    public boolean matches(Playlist other) {
        // Different sizes end the check before any track comparison.
        if (!isSamePlaylist(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks, played in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Two lists never shuffled both have a null order, and Arrays.equals treats those as
        // equal.
        return matches(other) && Arrays.equals(order, other.order);
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        // Randomises all indices before the current track is pulled to the front.
        Collections.shuffle(indices);
        // With no current track the shuffled order is kept as is, so the first next() starts at a
        // random track.
        if (currentIndex != -1) {
            // Integer.valueOf makes this remove the value rather than the element at that
            // position. Example: four tracks, current 2, shuffled [3, 0, 2, 1] becomes [3, 0, 1]
            // and then [2, 3, 0, 1].
            indices.remove(Integer.valueOf(currentIndex));
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /**
     * Moves to the next track in play order. A track that ends (AUTOMATIC) under ONE_TRACK is
     * played again. Past the last track, ALL_TRACKS starts over, an ended track leaves no current
     * track, and a MANUAL step stays on the last one.
     */
    public void next(AdvanceType type) {
        // The current track stays current so the caller replays it; with no current track the
        // normal step applies.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        // Only an ended track may leave the playlist without a current track at the end.
        move(1, type == AdvanceType.AUTOMATIC);
    }

    /**
     * Moves to the previous track in play order. Before the first track, ALL_TRACKS goes to the
     * last one; otherwise it stays on the first.
     */
    public void previous() {
        move(-1, false);
    }

    private void move(int step, boolean endAtLast) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A list switched to SHUFFLE without a call to shuffle() gets its order here on the first
        // move.
        if (shuffled && order == null) {
            shuffle();
        }
        // With no current track the step is not applied: next and previous both land on the first
        // track of the play order.
        int position = 0;
        if (currentIndex != -1) {
            // In shuffle the step is taken in the order array, then mapped back to a display index
            // below.
            position = (shuffled ? positionInOrder(currentIndex) : currentIndex) + step;
        }
        if (position < 0 || position >= size) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                // Wraps both ways; with five tracks, position -1 gives (-1 + 5) % 5 = 4 and
                // position 5 gives 0.
                position = (position + size) % size;
            } else if (endAtLast) {
                currentIndex = -1;
                return;
            } else {
                // Clamps to the nearest end, so previous() on the first track stays there.
                position = position < 0 ? 0 : size - 1;
            }
        }
        currentIndex = shuffled ? order[position] : position;
    }

    private int positionInOrder(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // Falls back to position 0 if the index is missing from the order.
        return 0;
    }

    /**
     * Builds a playlist from the four track arrays. An entry of type "playlist" is an M3U list,
     * which addTracks downloads and replaces with its entries; loadTracks takes entries as they
     * are, without network.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String image;
        public String creator;
        public String date;
        public String activityClassName;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Accumulates over every loadTracks and addTracks call on this builder, in call order.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * pending is true until addTracks starts and running is true while it works; both are
         * volatile so another thread can poll them.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private boolean failed;

        /**
         * The playlist takes the title of the activity that builds it.
         */
        public PlaylistExpander(Context context) {
            // Any other Context leaves the title null, and the id is always null here.
            this(null, context instanceof Activity ? ((Activity) context).getTitle().toString() : null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                // Each array must be at least as long as files, and a type name not in TrackType
                // throws IllegalArgumentException. A "playlist" entry is kept as one PLAYLIST
                // track, not expanded.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        TrackType.valueOf(types[i].toUpperCase(Locale.ROOT))));
            }
            return this;
        }

        /**
         * Adds the tracks, downloading each M3U entry. A failed download makes build() return
         * null; cancel() stops between entries and lines.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            // Network reads happen on the calling thread, which Android does not allow to be the
            // main thread.
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType type = TrackType.valueOf(types[i].toUpperCase(Locale.ROOT));
                    if (type == TrackType.PLAYLIST) {
                        // The entry's own title is dropped, and its description is given to every
                        // track the list yields.
                        addM3uEntries(files[i], descriptions[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Tracks added before the failure stay in the list, but build() will return null.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private void addM3uEntries(String m3uUrl, String description) throws IOException {
            URL base = new URL(m3uUrl);
            // Kept in the volatile field so cancel() on another thread can disconnect it and
            // unblock a pending read.
            connection = (HttpURLConnection) base.openConnection();
            // A server that stays silent for 15 s fails the expansion with a timeout IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String entryTitle = null;
                TrackType entryType = TrackType.URL;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:215,Artist - Song" gives the title "Artist - Song"; with no
                        // comma indexOf gives -1 and the whole line becomes the title.
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                        // A length of -1 marks an entry of unknown length: a live stream.
                        entryType = line.startsWith("#EXTINF:-1") ? TrackType.STREAM : TrackType.URL;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the list's URL, so an entry such as
                        // "b.mp3" takes the place of the list's file name in that URL.
                        String uri = new URL(base, line).toString();
                        // A URI without a preceding #EXTINF is titled with its own text.
                        tracks.add(new AudioItem(uri, entryTitle != null ? entryTitle : line, description, entryType));
                        // Reset so an #EXTINF line applies only to the next URI.
                        entryTitle = null;
                        entryType = TrackType.URL;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Returns null after a failed or cancelled expansion.
         */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            // A copy, so tracks added to the builder later do not change the built playlist.
            Playlist playlist = new Playlist(id, title, new ArrayList<>(tracks));
            playlist.description = description;
            playlist.image = image;
            playlist.creator = creator;
            playlist.date = date;
            playlist.activityClassName = activityClassName;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The current index is 0 here for a non-empty list, so the play order starts with
                // the first track.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            // Read once into a local, since the expanding thread may replace the field between the
            // check and the call.
            HttpURLConnection active = connection;
            if (active != null) {
                // Disconnecting makes a blocked read throw, which ends addTracks through its
                // catch; build() returns null either way.
                active.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. A read is stopped by
     * setting stopReason from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderStopReason { NONE, CANCELLED }

        /**
         * Set to CANCELLED from any thread to stop readFrom between 4096-char chunks; the file
         * contents then go unused.
         */
        public volatile LoaderStopReason stopReason = LoaderStopReason.NONE;
        /** When the file was written, in ms since the epoch. */
        public long savedAt;

        /**
         * Given to the constructor for writing, or replaced by a successful read.
         */
        private Playlist playlist;
        private volatile boolean pending = true;
        private volatile boolean running;
        private boolean invalid;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is not a playlist
         * makes isInvalid() true.
         */
        public void readFrom(Context context, String fileName) throws IOException {
            // A FileNotFoundException from openFileInput still passes through the finally, so
            // running returns to false and the exception reaches the caller.
            pending = false;
            running = true;
            try (Reader reader = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                if (!isCancelled()) {
                    JSONObject json = new JSONObject(text.toString());
                    // A missing or non-numeric savedAt throws JSONException, which marks the file
                    // invalid.
                    savedAt = json.getLong("savedAt");
                    playlist = fromJson(json);
                }
            } catch (JSONException | IllegalArgumentException e) {
                invalid = true;
            } finally {
                running = false;
            }
        }

        public void writeTo(Context context, String fileName) throws IOException {
            pending = false;
            running = true;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // Taken before writing, so savedAt changes even if the write then fails.
                savedAt = System.currentTimeMillis();
                out.write(toJson(playlist, savedAt).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        /**
         * Returns the constructor's playlist or the last one read; a cancelled or invalid read
         * leaves it unchanged, and it is null if neither happened.
         */
        public Playlist buildPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return stopReason == LoaderStopReason.CANCELLED;
        }

        public boolean isInvalid() {
            return invalid;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // Null fields drop out, since org.json's put removes the key for a null value, and
                // the optString defaults in fromJson read them back as null; the type is stored by
                // name for valueOf.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("savedAt", savedAt).put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("image", playlist.image)
                    .put("creator", playlist.creator).put("date", playlist.date).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // Modes, activity class and current index are not saved, so a loaded playlist starts
            // SEQUENTIAL, with repeat OFF and at track 0, or -1 when empty.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
            playlist.description = json.optString("description", null);
            playlist.image = json.optString("image", null);
            playlist.creator = json.optString("creator", null);
            playlist.date = json.optString("date", null);
            return playlist;
        }
    }
}
