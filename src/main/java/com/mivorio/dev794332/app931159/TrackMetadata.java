package com.mivorio.dev794332.app931159;

/**
 * Status counters and song title of a live stream, as its server's status page gives them.
 */
public class TrackMetadata {
	// The "no data" result; callers compare with it by identity.
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int currentListeners;
	public int streamStatus;	// 0 offline, any other value online
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	/**
	 * Package-private, so only code in this package sets the title; other code reads it through
	 * getSongTitle.
	 */
	String songTitle = "";

	/**
	 * This is always the same shared instance, so writing its public fields would change every
	 * later empty result.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
