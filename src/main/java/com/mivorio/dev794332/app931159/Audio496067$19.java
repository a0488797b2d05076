/*
 * Posted when the progress dialog is prepared with no pending track: it closes that dialog and
 * shows an error toast.
 */
package com.mivorio.dev794332.app931159;

import android.widget.Toast;

final class Audio496067$19
  implements Runnable
{
  final Audio496067 outer;

  Audio496067$19(Audio496067 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
