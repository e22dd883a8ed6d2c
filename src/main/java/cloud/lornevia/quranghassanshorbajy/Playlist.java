package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * <p>
 * An ordered list of {@link AudioItem}s with a current track, and the rules that move the current
 * track on (repeat and shuffle).
 * </p>
 * <p>
 * A list screen describes its tracks in four parallel string arrays (files, titles, descriptions,
 * types). A track of type {@link #TRACK_TYPE_FEED} is a podcast feed: {@link PlaylistExpander}
 * fetches it and turns its episodes into items. Type {@link #TRACK_TYPE_STREAM} is a live stream;
 * any other type is a file, played as it stands.
 * </p>
 */
public class Playlist {
	/** Track type of a podcast feed, expanded into its episodes. */
	public static final String TRACK_TYPE_FEED = "feed";
	/** Track type of a live stream. */
	public static final String TRACK_TYPE_STREAM = "stream";

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistType {
		/** Tracks listed by hand in the resources, feeds among them. */
		MANUAL
	}

	/** Why the player moves on, for {@link #advance(AdvanceReason)}. */
	public enum AdvanceReason {
		/** The listener asked for the next track. */
		MANUAL,
		/** The track played to its end. */
		COMPLETED
	}

	/** Same as {@code playlistPath}: "PodcastNNNNN/…". */
	public String id;
	public String title;
	public String author;
	public String imageUrl;
	public String description;
	public String link;
	public String category;
	/** Asset folder of the asset tracks; null or "" for the assets root. */
	public String folder;
	/** Class name of the episode screen that shows this playlist; never null. */
	public String className = "";
	/** The first path segment of the id, contained in that class name; never null. */
	public String classSuffix = "";
	public PlaylistType type = PlaylistType.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** State of the player on this playlist; never null. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** A permutation of the indexes, followed while shuffling; null until needed. */
	private int[] shuffleOrder;
	private final Random random = new Random();

	/**
	 * Kept for the callers that prepare the class before comparing playlists: the defaults are
	 * set where the fields are declared, so there is nothing left to do.
	 */
	public static void checkDefaults() {
	}

	/**
	 * @return {@code true} when a track type of the arrays is a feed with a file, so the list has
	 * to be expanded by a playlist manager.
	 */
	public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesRes);
		final String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TRACK_TYPE_FEED.equalsIgnoreCase(types[i]) && files[i] != null && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	/** @return The item, or {@code null} for an index out of range. */
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** @return The item's url, or {@code null} for an index out of range. */
	public String getUri(final int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** @return The current index, or -1 for none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Sets the current index; -1 clears it, other indexes out of range are ignored. Another track
	 * than the current one starts a new shuffled round from it.
	 */
	public void setCurrentIndex(final int index) {
		if (index == -1 || isValidIndex(index)) {
			if (index != currentIndex) {
				shuffleOrder = null;
			}
			currentIndex = index;
		}
	}

	public boolean isCurrent(final int index) {
		return index != -1 && index == currentIndex;
	}

	/** @return The current item, or {@code null} for none. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** @return The index of the first item that {@link AudioItem#isSameAs} the given one, or -1. */
	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/** @return The index of the first item with this url, or -1. */
	public int indexOfUrl(final String url) {
		for (int i = 0; url != null && i < items.size(); i++) {
			if (url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** @return {@code true} for the same playlist (same id), possibly another copy of it. */
	public boolean isSameAs(final Playlist other) {
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/** @return {@code true} only for this very object. */
	public boolean sameAs(final Object other) {
		return other == this;
	}

	/**
	 * <p>
	 * Moves the current index on, as a player does after a track.
	 * </p>
	 * <ul>
	 * <li>{@link AdvanceReason#COMPLETED} with {@link RepeatMode#ONE_TRACK} keeps the current
	 * track.</li>
	 * <li>Otherwise the next track follows: the next index when {@link ShuffleMode#SEQUENTIAL},
	 * the next one of a random order that visits every track once when
	 * {@link ShuffleMode#SHUFFLE}.</li>
	 * <li>After the last track, {@link RepeatMode#ALL_TRACKS} and a {@link AdvanceReason#MANUAL}
	 * move start again (with a new random order when shuffling); otherwise the index becomes -1:
	 * the playlist has ended.</li>
	 * </ul>
	 */
	public void advance(final AdvanceReason reason) {
		final int count = items.size();
		if (count == 0) {
			currentIndex = -1;
			return;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		final boolean startAgain = repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			final int[] order = getShuffleOrder();
			final int position = positionInOrder(order);
			if (position + 1 < count) {
				currentIndex = order[position + 1];
			}
			else if (startAgain) {
				final int last = currentIndex;
				shuffleOrder = newShuffleOrder(-1);
				// The new round does not start with the track just played.
				if (count > 1 && shuffleOrder[0] == last) {
					shuffleOrder[0] = shuffleOrder[count - 1];
					shuffleOrder[count - 1] = last;
				}
				currentIndex = shuffleOrder[0];
			}
			else {
				currentIndex = -1;
			}
		}
		else if (currentIndex + 1 < count) {
			currentIndex++;
		}
		else {
			currentIndex = startAgain ? 0 : -1;
		}
	}

	/**
	 * Moves the current index back: to the previous index, or the previous track of the random
	 * order when shuffling. The first track stays current, unless {@link RepeatMode#ALL_TRACKS}
	 * (not shuffling) goes round to the last one.
	 */
	public void previous() {
		final int count = items.size();
		if (count == 0) {
			currentIndex = -1;
		}
		else if (shuffleMode == ShuffleMode.SHUFFLE) {
			final int[] order = getShuffleOrder();
			final int position = positionInOrder(order);
			currentIndex = order[position > 0 ? position - 1 : 0];
		}
		else if (currentIndex > 0) {
			currentIndex--;
		}
		else {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? count - 1 : 0;
		}
	}

	private int[] getShuffleOrder() {
		if (shuffleOrder == null || shuffleOrder.length != items.size()) {
			shuffleOrder = newShuffleOrder(currentIndex);
		}
		return shuffleOrder;
	}

	/** A random order of all indexes; a valid {@code first} index is put first. */
	private int[] newShuffleOrder(final int first) {
		final List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes, random);
		if (isValidIndex(first)) {
			indexes.remove(Integer.valueOf(first));
			indexes.add(0, first);
		}
		final int[] order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
		return order;
	}

	/** @return The position of the current index in the order, -1 when there is none. */
	private int positionInOrder(final int[] order) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	/** @return The first path segment of a playlist id ("Podcast24228/…" gives "Podcast24228"). */
	private static String firstSegment(final String id) {
		if (id == null) {
			return "";
		}
		final int slash = id.indexOf('/');
		return slash < 0 ? id : id.substring(0, slash);
	}

	/**
	 * <p>
	 * Builds a {@link Playlist} from the four track arrays. {@link #build()} fetches each feed
	 * (over HTTP, so not on the main thread when there is one) and adds its episodes; the other
	 * tracks become items as they stand. {@link #cancel()} may be called from another thread.
	 * </p>
	 */
	public static class PlaylistExpander {
		private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		private static final int CONNECT_TIMEOUT_MS = 15000;
		private static final int READ_TIMEOUT_MS = 30000;

		/** The playlist's id. */
		public String playlistPath;
		public String title;
		public PlaylistType type = PlaylistType.MANUAL;
		public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeat = RepeatMode.OFF;
		/** Class name of the episode screen. */
		public String itemClassName;
		public String author;
		public String imageUrl;
		public String description;
		public String link;
		public String category;

		private final List<String[]> tracks = new ArrayList<String[]>();
		private volatile ExpanderState state = ExpanderState.PENDING;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(final Context context) {
		}

		public PlaylistExpander(final String id, final String title) {
			this.playlistPath = id;
			this.title = title;
		}

		/** Adds the tracks of four parallel string array resources. */
		public PlaylistExpander addTracks(final Context context, final int files, final int titles, final int descriptions, final int types) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types));
		}

		/** Adds the tracks of four parallel arrays; a missing title, description or type is "". */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			for (int i = 0; i < files.length; i++) {
				tracks.add(new String[] { files[i], at(titles, i), at(descriptions, i), at(types, i) });
			}
			return this;
		}

		private static String at(final String[] values, final int index) {
			return values != null && index < values.length && values[index] != null ? values[index] : "";
		}

		public boolean isPending() {
			return state == ExpanderState.PENDING;
		}

		public boolean isRunning() {
			return state == ExpanderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/** Stops the expansion: {@link #build()} then returns {@code null}. */
		public void cancel() {
			state = ExpanderState.CANCELLED;
			final HttpURLConnection open = connection;
			if (open != null) {
				open.disconnect();
			}
		}

		/**
		 * @return The playlist, or {@code null} when a feed cannot be fetched or read, or the
		 * expansion was cancelled.
		 */
		public Playlist build() {
			if (state == ExpanderState.CANCELLED) {
				return null;
			}
			state = ExpanderState.RUNNING;
			final Playlist playlist = new Playlist();
			playlist.id = playlistPath;
			playlist.title = title;
			playlist.type = type;
			playlist.shuffleMode = shuffle;
			playlist.repeatMode = repeat;
			playlist.className = itemClassName != null ? itemClassName : "";
			playlist.classSuffix = firstSegment(playlistPath);
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.link = link;
			playlist.category = category;
			try {
				for (final String[] track : tracks) {
					if (isCancelled()) {
						return null;
					}
					if (TRACK_TYPE_FEED.equalsIgnoreCase(track[3])) {
						playlist.items.addAll(fetchFeed(track[0]));
					}
					else {
						playlist.items.add(new AudioItem(track[0], track[1], track[2],
							TRACK_TYPE_STREAM.equalsIgnoreCase(track[3]) ? AudioItem.StreamType.LIVE : AudioItem.StreamType.FILE));
					}
				}
			}
			catch (IOException | XmlPullParserException | RuntimeException e) {
				e.printStackTrace();
				return null;
			}
			finally {
				if (state == ExpanderState.RUNNING) {
					state = ExpanderState.DONE;
				}
			}
			return isCancelled() ? null : playlist;
		}

		private List<AudioItem> fetchFeed(final String feedUrl) throws IOException, XmlPullParserException {
			final HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection = http;
			try {
				http.setConnectTimeout(CONNECT_TIMEOUT_MS);
				http.setReadTimeout(READ_TIMEOUT_MS);
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + http.getResponseCode() + " for " + feedUrl);
				}
				try (InputStream in = http.getInputStream()) {
					return parseFeed(in);
				}
			}
			finally {
				connection = null;
				http.disconnect();
			}
		}

		/**
		 * Reads the {@code item}s of an RSS feed: title, description (or itunes:summary), the
		 * enclosure's url, pubDate, itunes:duration and the author (itunes:author, author or
		 * dc:creator, else the channel's). The album is the channel's title. Items without an
		 * enclosure are left out.
		 */
		static List<AudioItem> parseFeed(final InputStream in) throws IOException, XmlPullParserException {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			final List<AudioItem> episodes = new ArrayList<AudioItem>();
			boolean isRss = false;
			String channelTitle = null, channelAuthor = null;
			AudioItem item = null;
			int depth = 0, itemDepth = -1;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					depth++;
					final String name = parser.getName();
					if (depth == 1) {
						isRss = "rss".equals(name);
					}
					else if ("item".equals(name)) {
						item = new AudioItem();
						itemDepth = depth;
					}
					else if (item == null) {
						if (depth == 3 && "title".equals(name)) {
							channelTitle = parser.nextText().trim();
							depth--;
						}
						else if (depth == 3 && "author".equals(name) && channelAuthor == null) {
							channelAuthor = parser.nextText().trim();
							depth--;
						}
					}
					else if (depth == itemDepth + 1) {
						if ("enclosure".equals(name)) {
							item.url = parser.getAttributeValue(null, "url");
						}
						else if ("title".equals(name) || "description".equals(name) || "summary".equals(name)
							|| "pubDate".equals(name) || "duration".equals(name) || "author".equals(name) || "creator".equals(name)) {
							final String text = parser.nextText().trim();
							depth--;
							if ("title".equals(name)) {
								item.title = text;
							}
							else if ("description".equals(name) || ("summary".equals(name) && item.description == null)) {
								item.description = text;
							}
							else if ("pubDate".equals(name)) {
								item.date = text;
							}
							else if ("duration".equals(name)) {
								item.duration = parseDuration(text);
							}
							else if (item.artist == null) {
								item.artist = text;
							}
						}
					}
				}
				else if (event == XmlPullParser.END_TAG) {
					if (item != null && depth == itemDepth) {
						if (item.url != null && item.url.length() > 0) {
							episodes.add(item);
						}
						item = null;
					}
					depth--;
				}
			}
			if (!isRss) {
				throw new XmlPullParserException("not an RSS feed");
			}
			for (final AudioItem episode : episodes) {
				if (episode.artist == null) {
					episode.artist = channelAuthor;
				}
				episode.album = channelTitle;
			}
			return episodes;
		}

		/** @return Seconds of "h:mm:ss", "m:ss" or "s"; 0 when unreadable. */
		static int parseDuration(final String text) {
			int seconds = 0;
			try {
				for (final String part : text.split(":")) {
					seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
				}
			}
			catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}

	/**
	 * <p>
	 * Reads and writes a playlist as a JSON file in the app's private storage. {@link #open}
	 * reads the file and its modification time, {@link #read} turns what was read into a
	 * {@code Playlist}; {@link #save} writes one. Another thread may set {@link #state} to
	 * {@link LoaderState#CANCELLED}.
	 * </p>
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/** Modification time of the opened file, in ms. */
		public long lastModified;
		public volatile LoaderState state = LoaderState.IDLE;

		private final Playlist playlist;
		private String json;

		public PlaylistLoader() {
			this(null);
		}

		/** @param playlist The playlist to save. */
		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		private void finish(final LoaderState end) {
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		/**
		 * Reads the file.
		 *
		 * @throws FileNotFoundException When there is no such file.
		 */
		public void open(final Context context, final String filename) throws IOException {
			final File file = context.getFileStreamPath(filename);
			if (!file.isFile()) {
				throw new FileNotFoundException(file.getPath());
			}
			state = LoaderState.READING;
			lastModified = file.lastModified();
			try (InputStream in = context.openFileInput(filename)) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				json = bytes.toString("UTF-8");
				finish(LoaderState.DONE);
			}
			catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** @return The playlist of the file read by {@link #open}. */
		public Playlist read(final Context context) throws IOException {
			if (json == null) {
				throw new IOException("no playlist file opened");
			}
			try {
				return fromJson(new JSONObject(json));
			}
			catch (JSONException | IllegalArgumentException e) {
				throw new IOException("unreadable playlist file", e);
			}
		}

		/** Writes the playlist given to the constructor. */
		public void save(final Context context, final String filename) throws IOException {
			state = LoaderState.WRITING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes("UTF-8"));
				finish(LoaderState.DONE);
			}
			catch (IOException | JSONException | RuntimeException e) {
				finish(LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		private static JSONObject toJson(final Playlist playlist) throws JSONException {
			final JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("author", playlist.author);
			json.put("imageUrl", playlist.imageUrl);
			json.put("description", playlist.description);
			json.put("link", playlist.link);
			json.put("category", playlist.category);
			json.put("folder", playlist.folder);
			json.put("className", playlist.className);
			json.put("classSuffix", playlist.classSuffix);
			json.put("type", playlist.type.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			final JSONArray items = new JSONArray();
			for (final AudioItem item : playlist.items) {
				final JSONObject entry = new JSONObject();
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("url", item.url);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("date", item.date);
				entry.put("duration", item.duration);
				entry.put("streamType", item.streamType.name());
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(final JSONObject json) throws JSONException {
			final Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.author = json.optString("author", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.description = json.optString("description", null);
			playlist.link = json.optString("link", null);
			playlist.category = json.optString("category", null);
			playlist.folder = json.optString("folder", null);
			playlist.className = json.optString("className", "");
			playlist.classSuffix = json.optString("classSuffix", firstSegment(playlist.id));
			playlist.type = PlaylistType.valueOf(json.optString("type", PlaylistType.MANUAL.name()));
			playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			final JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				final JSONObject entry = items.getJSONObject(i);
				final AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title", null), entry.optString("description", null),
					AudioItem.StreamType.valueOf(entry.optString("streamType", AudioItem.StreamType.FILE.name())));
				item.artist = entry.optString("artist", null);
				item.album = entry.optString("album", null);
				item.date = entry.optString("date", null);
				item.duration = entry.optInt("duration", 0);
				playlist.items.add(item);
			}
			return playlist;
		}
	}
}
