package com.mivorio.dev794332.app931159;

/**
 * Receives the tags of a file or asset track on the main thread; info is null when they could not be read.
 */
public interface InfoCallback {
	/**
	 * Implementations must accept a null info.
	 */
	void onInfoLoaded(TrackInfo info);
}
