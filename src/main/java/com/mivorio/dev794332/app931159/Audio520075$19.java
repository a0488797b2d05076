package com.mivorio.dev794332.app931159;

import android.widget.Toast;

final class Audio520075$19
	implements
		Runnable
{
	final Audio520075 outer;

	Audio520075$19(Audio520075 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// The dialog-3 progress dialog is closed before the error message is shown.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
