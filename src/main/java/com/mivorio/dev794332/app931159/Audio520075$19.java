package com.mivorio.dev794332.app931159;

import android.widget.Toast;

final class Audio520075$19
	implements
		Runnable
{
	final /* synthetic */ Audio520075 this$0;

	Audio520075$19(Audio520075 audio520075)
	{
		this.this$0 = audio520075;
	}

	@Override
	public final void run()
	{
		// The dialog-3 progress dialog is closed before the error message is shown. Duration 1 is
		// the long toast length.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
