package com.mivorio.dev794332.app931159;

final class Audio530024$18 implements Runnable {
	private final Audio530024 outer;
	private final AudioItem item;
	
	Audio530024$18(final Audio530024 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio530024.access$4500(this.outer);
		Audio530024.access$4700(this.outer);
		this.outer.trackTitle = item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";									
		this.outer.trackComment = "";
		this.outer.trackDescription = item.description;

		Audio530024.access$4300(this.outer);
		this.outer.showTrackInfo = true;
		this.outer.showDialog(2);
	}
}
