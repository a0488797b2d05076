package com.mivorio.dev794332.app931159;

final class Audio520075$18 implements Runnable
{
	final /* synthetic */ Audio520075		this$0;
	final /* synthetic */ AudioItem			val$audioItem;

	Audio520075$18(Audio520075 audio520075, AudioItem audioItem)
	{
		this.this$0 = audio520075;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// This fallback is used when no track info is available. It shows the item's own title and
		// description, with every other field emptied.
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null; this.this$0.pendingItem = null;
		this.this$0.trackTitle = this.val$audioItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
