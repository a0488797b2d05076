package com.mivorio.dev794332.app931159;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure with a long toast.
 */
final class Audio520080$19 implements Runnable
{
  final Audio520080 owner;

  Audio520080$19(Audio520080 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
