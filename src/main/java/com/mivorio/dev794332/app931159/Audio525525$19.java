package com.mivorio.dev794332.app931159;

import android.widget.Toast;

final class Audio525525$19 implements Runnable
{
   final Audio525525 audio;

   Audio525525$19(Audio525525 audio)
   {
     this.audio = audio;
   }

   @Override
   public final void run()
   {
     audio.removeDialog(3);
     // Only the progress dialog is dismissed and no info dialog is shown.
     Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
