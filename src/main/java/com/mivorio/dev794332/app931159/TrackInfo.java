package com.mivorio.dev794332.app931159;

/**
 * Tags of a file or asset track; a missing tag is an empty string.
 */
public class TrackInfo {
	/**
	 * Fields start empty, so an unset tag reads as "" rather than null.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
}
