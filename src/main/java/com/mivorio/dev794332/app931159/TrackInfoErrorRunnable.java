/*
 * Closes dialog 3 on the activity and shows a long toast saying that track information could not
 * be retrieved.
 */
package com.mivorio.dev794332.app931159;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio496111 activity;

	TrackInfoErrorRunnable(final Audio496111 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
