/*
 * Closes the track info wait dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev794332.app931159;

import android.widget.Toast;

final class Audio530024$19 implements Runnable {
	private final Audio530024 outer;

	Audio530024$19(final Audio530024 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio530024.DIALOG_WAIT_FOR_TRACK_INFO);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
