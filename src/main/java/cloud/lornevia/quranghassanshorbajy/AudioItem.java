package cloud.lornevia.quranghassanshorbajy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: a remote file or live stream (an http or https url), a local
 * file (an absolute path or a file: url), or a file in the assets (a name relative to the
 * playlist's folder).
 */
public class AudioItem implements Parcelable {
	/** How the track is played: a file with an end, or a live stream. */
	public enum StreamType {
		FILE,
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	public String title;
	public String description;
	public String url;
	public String artist;
	public String album;
	/** Publish date as the feed gives it; {@link DateParser} reads it. */
	public String date;
	/** Length in seconds; 0 when unknown. */
	public int duration;
	public StreamType streamType = StreamType.FILE;

	public AudioItem() {
	}

	public AudioItem(final String url, final String title, final String description, final StreamType streamType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.streamType = streamType != null ? streamType : StreamType.FILE;
	}

	/**
	 * @return An item that matches no other item: its url is empty.
	 */
	public static AudioItem none() {
		return new AudioItem("", "", "", StreamType.FILE);
	}

	/** @return {@code true} for an http or https url. */
	public boolean isRemoteFile() {
		return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
	}

	/** @return {@code true} for an absolute path or a file: url. */
	public boolean isLocalFile() {
		return url != null && (url.startsWith("/") || url.regionMatches(true, 0, "file:", 0, 5));
	}

	/** @return {@code true} for a name relative to the playlist's asset folder. */
	public boolean isAsset() {
		return url != null && url.length() > 0 && !isRemoteFile() && !isLocalFile() && url.indexOf(':') < 0;
	}

	/**
	 * @param other Another item; may be null.
	 * @return {@code true} when both items name the same track (the same non-empty url).
	 */
	public boolean isSameAs(final AudioItem other) {
		return other != null && url != null && url.length() > 0 && url.equals(other.url);
	}

	/** Null-safe {@link #isSameAs(AudioItem)}. */
	public static boolean isSame(final AudioItem a, final AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(streamType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final AudioItem item = new AudioItem();
			item.title = in.readString();
			item.description = in.readString();
			item.url = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			item.streamType = StreamType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
