package com.mivorio.dev794332.app931159;

final class Audio520075$17 implements InfoCallback
{
	final /* synthetic */ Audio520075		this$0;
	final /* synthetic */ AudioItem			val$audioItem;

	Audio520075$17(Audio520075 audio520075, AudioItem audioItem)
	{
		this.this$0 = audio520075;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is closed before dialog 2 opens. The track details are filled in before
		// showDialog(2) reads them.
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null; this.this$0.pendingItem = null;
		this.this$0.trackTitle = this.val$audioItem.title;
		if (trackInfo != null)
		{
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		}
		else
		{
			// Without track info, the fields are cleared to empty strings rather than left with
			// values from the previous track.
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		// The shoutcast field is always cleared. The title and description come from the audio
		// item, whether or not track info arrived.
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
