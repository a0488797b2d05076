package com.mivorio.dev794332.app931159;

import android.content.Context;
import android.content.res.Resources;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its modes, current index and playlist-level metadata. The list
 * order is the order shown; the play order differs from it only after shuffle().
 */
public class Playlist {
    public String id, title, folder;
    public String author, artist, album, year, genre, description, imageUrl, baseUrl;
    /** Metadata that only one screen's manager carries over. */
    public String trackOrder;
    public int defaultAlbumArtResId;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Always the same size as order; add keeps the two in step.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in shuffled play order, used while shuffleMode is SHUFFLE. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no track is selected.
     */
    private int currentIndex = -1;

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    void add(AudioItem item) {
        // A new item is appended at the end of the shuffled order as well; it is only mixed in by
        // the next shuffle().
        order.add(items.size());
        items.add(item);
    }

    public AudioItem getItem(int i) {
        // Any out-of-range index, -1 included, gives null.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // Not range-checked; an invalid value simply reads as no current item.
        currentIndex = i;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    /** Looks the item up first by identity, then by uri. */
    public int indexOf(AudioItem item) {
        int i = items.indexOf(item);
        // AudioItem does not override equals, so items.indexOf matches the same object. A null
        // item returns the index of a null entry, or -1, without a uri lookup.
        return (i >= 0 || item == null) ? i : indexOfUri(item.uri);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    /** Same id: two objects may describe the same playlist. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** The same object, or the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Only the uris are compared, so titles and types may differ. Two empty playlists count as
        // the same order.
        return this == other || (other != null && playOrderUris().equals(other.playOrderUris()));
    }

    private List<String> playOrderUris() {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            uris.add(items.get(playOrder().get(i)).uri);
        return uris;
    }

    private List<Integer> playOrder() {
        // In SEQUENTIAL mode a fresh 0..size-1 list is built on every call.
        if (shuffleMode == ShuffleMode.SHUFFLE)
            return order;
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            sequential.add(i);
        return sequential;
    }

    /** Makes a new random play order; the list order of the items is kept. */
    public void shuffle() {
        // The new order is used only while shuffleMode is SHUFFLE. Shuffling in SEQUENTIAL mode
        // takes effect once the mode is switched.
        Collections.shuffle(order);
    }

    public void previous() {
        move(-1, AdvanceType.MANUAL);
    }

    public void next(AdvanceType type) {
        move(1, type);
    }

    /**
     * ONE_TRACK repeats the track only when it ended by itself; ALL_TRACKS wraps at both ends;
     * otherwise previous stops at the first track, a manual next at the last one, and an automatic
     * next past the last track leaves no track selected.
     */
    private void move(int step, AdvanceType type) {
        // Nothing moves on an empty list. An automatic advance under ONE_TRACK keeps a valid
        // index, so the track replays; a manual one moves as usual.
        if (items.isEmpty() || (repeatMode == RepeatMode.ONE_TRACK && type == AdvanceType.AUTOMATIC && isValidIndex(currentIndex)))
            return;
        List<Integer> playOrder = playOrder();
        // pos is the position in the play order, not the item index. Order [2,0,1] with current
        // item 0 gives pos 1+1 = 2, which is item 1.
        int pos = playOrder.indexOf(currentIndex) + step;
        // With no current track, next starts at the first entry of the play order and previous at
        // the last.
        if (!isValidIndex(currentIndex))
            pos = step > 0 ? 0 : items.size() - 1;
        // With 3 items, a next from pos 2 gives pos 3. ALL_TRACKS wraps it to 0, a manual next
        // keeps 2, and an automatic next clears the selection.
        if (pos < 0 || pos >= items.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS)
                pos = pos < 0 ? items.size() - 1 : 0;
            else if (type == AdvanceType.AUTOMATIC) {
                currentIndex = -1;
                return;
            } else
                pos = pos < 0 ? 0 : items.size() - 1;
        }
        // Maps the play-order position back to an item index.
        currentIndex = playOrder.get(pos);
    }

    /** True if the playlist has to be expanded by the playlist manager: it names a podcast feed. */
    public static boolean isExpandable(Context c, int typesArrayId, int filesArrayId) {
        for (String type : c.getResources().getStringArray(typesArrayId)) {
            // An unknown type string throws IllegalArgumentException out of this method.
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.FEED)
                return true;
        }
        return false;
    }

    /** Called before the playlist comparisons of a sync; nothing to prepare. */
    public static void checkState() {
    }

    /**
     * Builds a playlist from its fields and the four track arrays, fetching podcast feeds. An
     * activity fills it from its resources; a playlist manager expands it on its worker thread,
     * where it can be cancelled from the main thread.
     */
    public static class PlaylistExpander {
        public String path, id, title;
        public String author, artist, album, year, genre, description, imageUrl, baseUrl;
        public String trackOrder;
        public int defaultAlbumArtResId;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile: written on the worker thread, read and cancelled from the main thread.
         */
        private volatile boolean cancelled, started, running, failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context ctx, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources r = ctx.getResources();
            return expand(r.getStringArray(filesId), r.getStringArray(titlesId),
                    r.getStringArray(descriptionsId), r.getStringArray(typesId));
        }

        /** Adds one track per entry; a feed entry adds one remote track per audio enclosure. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set as soon as expansion begins, so isPending turns false even if it is then
            // cancelled.
            started = true;
            running = true;
            try {
                // The four arrays are read by the same index, so titles, descriptions and types
                // need at least as many entries as files. A cancel stops after the current entry
                // and keeps the tracks added so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // An unknown type throws IllegalArgumentException, which is not caught here.
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.FEED)
                        readFeed(files[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            } catch (IOException | XmlPullParserException e) {
                // One feed failure ends the whole expansion, and build then returns null.
                e.printStackTrace();
                failed = true;
            } finally {
                // Cleared in finally, so running is false even when an exception escapes.
                running = false;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // Null for text events; the "item".equals checks are then false.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        inItem = true;
                        // Reset on each item, so a missing title or enclosure does not carry over
                        // from the previous one.
                        itemTitle = itemDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                        // nextText leaves the parser on the closing title tag.
                        itemTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                        itemDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                        String type = parser.getAttributeValue(null, "type");
                        // Only audio enclosures count. If an item has several, the last one wins.
                        if (type != null && type.startsWith("audio/"))
                            enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // Items without an audio enclosure are dropped.
                        if (enclosure != null)
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.REMOTE));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            // Only a failure gives null; a cancelled expansion still builds a playlist from the
            // tracks read so far.
            if (failed)
                return null;
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            // The asset folder is the screen's own: the directory of its path or, for a manager's
            // expander, which has no path, the simple name of the screen class that is its id.
            int slash = path == null ? -1 : path.lastIndexOf('/');
            // Path "music/Audio3/list" gives "music/Audio3". A slash at index 0 falls back to the
            // id: "com.mivorio.dev794332.app931159.Audio3" gives "Audio3", and an id without a dot
            // is used whole.
            p.folder = slash > 0 ? path.substring(0, slash) : id == null ? null : id.substring(id.lastIndexOf('.') + 1);
            p.author = author;
            p.artist = artist;
            p.album = album;
            p.year = year;
            p.genre = genre;
            p.description = description;
            p.imageUrl = imageUrl;
            p.baseUrl = baseUrl;
            p.trackOrder = trackOrder;
            p.defaultAlbumArtResId = defaultAlbumArtResId;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // add builds the order in list order. In SHUFFLE mode, play follows list order until
            // shuffle() is called.
            for (AudioItem item : items)
                p.add(item);
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files and loads it back. A new store is made
     * for every load and every save; setting state to CANCELLED from another thread stops a load.
     */
    public static class PlaylistStore {
        public enum FileState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, because another thread sets CANCELLED while a load runs.
         */
        public volatile FileState state = FileState.IDLE;
        /** Save time of the file, epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context ctx, String filename) throws IOException {
            // A store cancelled before load reads nothing, and its playlist stays null.
            if (state == FileState.CANCELLED)
                return;
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = ctx.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel during reading returns at once: the state stays CANCELLED and the
                // playlist stays unchanged.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (state == FileState.CANCELLED)
                        return;
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // org.json's put with a null value leaves the key out on save, so missing keys
                // come back as the null fallback.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.author = json.optString("author", null);
                p.artist = json.optString("artist", null);
                p.album = json.optString("album", null);
                p.year = json.optString("year", null);
                p.genre = json.optString("genre", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.baseUrl = json.optString("baseUrl", null);
                p.trackOrder = json.optString("trackOrder", null);
                // A missing key gives 0.
                p.defaultAlbumArtResId = json.optInt("defaultAlbumArtResId");
                // A missing key throws JSONException and an unknown name throws
                // IllegalArgumentException; both end in FAILED and an IOException. Renaming a mode
                // constant makes older files fail to load.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.add(item);
                }
                // Taken as saved, -1 included; it is not checked against the item count.
                p.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                // Assigned only after the whole file has parsed, so a failed load leaves the
                // playlist unchanged.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            // A cancel that arrives after parsing keeps CANCELLED even though the playlist is set.
            if (state != FileState.CANCELLED)
                state = FileState.DONE;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context ctx, String filename) throws IOException {
            state = FileState.SAVING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("author", playlist.author).put("artist", playlist.artist).put("album", playlist.album)
                        .put("year", playlist.year).put("genre", playlist.genre).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("baseUrl", playlist.baseUrl)
                        .put("trackOrder", playlist.trackOrder).put("defaultAlbumArtResId", playlist.defaultAlbumArtResId)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("timestamp", timestamp);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.write(json.put("items", array).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                state = FileState.FAILED;
                // IOExceptions are rethrown as they are; JSONExceptions are wrapped, so callers
                // catch one type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            if (state != FileState.CANCELLED)
                state = FileState.DONE;
        }

        /** The playlist read by load(), or the one given to save. */
        public Playlist getPlaylist(Context ctx) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }
    }
}
