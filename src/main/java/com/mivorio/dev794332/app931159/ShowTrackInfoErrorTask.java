/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev794332.app931159;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	
	private final Audio525526 owner;

	ShowTrackInfoErrorTask(Audio525526 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
