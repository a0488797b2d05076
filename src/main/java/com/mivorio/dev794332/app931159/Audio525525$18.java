package com.mivorio.dev794332.app931159;

final class Audio525525$18 implements Runnable
{
   final AudioItem item;
   final Audio525525 audio;

   Audio525525$18(Audio525525 audio, AudioItem item)
   {
     this.audio = audio;
     this.item = item;
   }

   @Override
   public final void run()
   {
     audio.removeDialog(3);
     audio.clearProgress();
     audio.refreshAds();
     audio.trackInfoTitle = item.title;
     audio.trackInfoArtist = "";
     audio.trackInfoAlbum = "";
     audio.trackInfoYear = "";
     audio.trackInfoShoutcast = "";
     audio.trackInfoDescription = item.description;
     audio.hideBlink();
     audio.refreshMenu = true;
     audio.showDialog(2);
   }
}
