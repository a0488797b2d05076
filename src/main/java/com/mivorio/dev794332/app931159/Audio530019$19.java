package com.mivorio.dev794332.app931159;

import android.widget.Toast;

/**
 * Shown when track info could not be retrieved.
 */
final class Audio530019$19 implements Runnable {
	final Audio530019 owner;

	Audio530019$19(final Audio530019 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Hide waiting dialog
		owner.removeDialog( 3 );
		// Show toast and leave track info hidden
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
