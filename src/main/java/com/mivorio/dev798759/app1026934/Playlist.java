package com.mivorio.dev798759.app1026934;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One screen's list of tracks, with its play order, current track and play modes. The items never
 * change once the list is built (they are read on other threads); the current index and the modes
 * do. A list is identified by its id, the class name of the screen that owns it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadPolicy { AUTOMATIC }

    /** Why the list moves on: a user's request, or the end of the track that was playing. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public String id;
    public String name;
    /** The asset folder that asset tracks are relative to; may be null or empty. */
    public String folder;
    public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** When the tracks were built or expanded; saved with the list so a re-save keeps its age. */
    long expandedAt;

    private final List<AudioItem> items;
    /** A random play order of list indices, drawn when the list is made; used while shuffleMode is SHUFFLE. */
    private volatile int[] order;
    private volatile int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        shuffle();
    }

    /** Whether the arrays hold an entry that only the playlist manager can resolve: a podcast. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before lists are compared; the comparisons need no preparation, so nothing is done. */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    /** The item at a list index, or null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The list index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The uri of the item at a list index, or null outside the list. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of this very item object, -1 when it is not in the list. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, -1 when there is none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other list is the same playlist, that is, has the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    /** Whether the other list is this one or plays its tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        return other == this || (other != null && Arrays.equals(playOrder(), other.playOrder()));
    }

    /** Draws a new random play order; the list indices of the items stay as they are. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        int[] newOrder = new int[shuffled.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = shuffled.get(i);
        }
        order = newOrder;
    }

    /**
     * Moves the current index to the next track of the play order. At the end of the order it
     * wraps round unless repeat is OFF; the end of a track under ONE_TRACK keeps the same track.
     * Without a current track the first of the order becomes current.
     *
     * @return whether there is a current track to play after the move
     */
    public boolean advance(AdvanceReason reason) {
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return step(1);
    }

    /** Moves the current index to the previous track of the play order, as advance does forward. */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int direction) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        int position = positionOf(playOrder, currentIndex);
        if (position < 0) {
            position = 0;
        } else if (position + direction >= 0 && position + direction < playOrder.length) {
            position += direction;
        } else if (repeatMode != RepeatMode.OFF) {
            position = (position + direction + playOrder.length) % playOrder.length;
        } else {
            return false;
        }
        currentIndex = playOrder[position];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a Playlist: from a screen's four resource arrays, as an empty template, or on the
     * playlist manager's worker thread by expanding the arrays' entries (addTracks), which can be
     * cancelled from another thread.
     */
    public static class PlaylistBuilder {
        /** Becomes the playlist's folder. */
        public String path;
        public String id;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;

        /** A builder for a screen's own list: fromResources fills it, or it stays an empty template. */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        /** A builder for the expansion of the list with this id and name. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Takes one track from each index of the four arrays, as they are. */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            String[] files = context.getResources().getStringArray(filesId);
            String[] titles = context.getResources().getStringArray(titlesId);
            String[] descriptions = context.getResources().getStringArray(descriptionsId);
            String[] types = context.getResources().getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * The expansion: each podcast entry is fetched and gives one file track per feed item with
         * an enclosure; other entries are copied. Blocks on the network, so it runs on a worker
         * thread; a cancel is seen between entries and between feed items.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                finish(State.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                finish(State.FAILED);
            }
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String title = null, description = null, enclosure = null;
                boolean inItem = false;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && state == State.RUNNING) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        title = description = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (enclosure != null) {
                            tracks.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.FILE));
                        }
                    }
                    event = parser.next();
                }
            } finally {
                connection.disconnect();
            }
        }

        // A cancel from another thread is never overwritten by the end of the run.
        private synchronized void finish(State end) {
            if (state == State.RUNNING) {
                state = end;
            }
        }

        /** The list, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(tracks);
            playlist.id = id;
            playlist.name = name;
            playlist.folder = path;
            playlist.loadPolicy = loadPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandedAt = System.currentTimeMillis();
            return playlist;
        }

        public synchronized void cancel() {
            if (state == State.PENDING || state == State.RUNNING) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Loads and saves a playlist as a JSON file in the app's files folder. The playlist manager
     * can cancel a load from another thread by setting state to CANCELLED.
     */
    public static class PlaylistFileLoader {
        public enum StoreState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.IDLE;
        /** After a load: when the saved tracks were expanded, not when the file was written. */
        public long lastModified;

        private Playlist playlist;

        /** A loader for load(). */
        public PlaylistFileLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistFileLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, an unreadable one IOException. */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    playlist = read(new JSONObject(bytes.toString("UTF-8")));
                    lastModified = playlist.expandedAt;
                    end(StoreState.DONE);
                }
            } catch (IOException e) {
                end(StoreState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                end(StoreState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        private static Playlist read(JSONObject file) throws JSONException {
            JSONArray tracks = file.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                    text(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.album = text(track, "album");
                item.artist = text(track, "artist");
                item.year = text(track, "year");
                items.add(item);
            }
            Playlist loaded = new Playlist(items);
            loaded.id = text(file, "id");
            loaded.name = text(file, "name");
            loaded.folder = text(file, "folder");
            loaded.loadPolicy = LoadPolicy.valueOf(file.getString("loadPolicy"));
            loaded.shuffleMode = ShuffleMode.valueOf(file.getString("shuffleMode"));
            loaded.repeatMode = RepeatMode.valueOf(file.getString("repeatMode"));
            loaded.setCurrentIndex(file.getInt("currentIndex"));
            loaded.expandedAt = file.getLong("expandedAt");
            return loaded;
        }

        public void save(Context context, String filename) throws IOException {
            state = StoreState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                JSONObject file = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("loadPolicy", playlist.loadPolicy.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("expandedAt", playlist.expandedAt)
                    .put("tracks", tracks);
                out.write(file.toString().getBytes("UTF-8"));
                end(StoreState.DONE);
            } catch (IOException e) {
                end(StoreState.FAILED);
                throw e;
            } catch (JSONException e) {
                end(StoreState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        /** The playlist that the last load read. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        // JSONObject.put drops a null value, so an absent key reads back as null.
        private static String text(JSONObject object, String key) throws JSONException {
            return object.isNull(key) ? null : object.getString(key);
        }

        // A cancel set from another thread is never overwritten by the end of the run.
        private void end(StoreState end) {
            if (state != StoreState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }
    }
}
