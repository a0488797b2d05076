package com.mivorio.dev794332.app931159;

final class Audio530024$17 implements TrackInfoCallback {
	private final Audio530024 outer;
	private final AudioItem item;
	
	Audio530024$17(final Audio530024 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 shows the details. A null trackInfo blanks artist,
		// album and genre instead of leaving earlier values.
		this.outer.removeDialog(3);
		Audio530024.access$4500(this.outer);
		this.outer.trackTitle = item.title;
		if (trackInfo != null) {
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackGenre = trackInfo.genre;								
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";	
		}
		
		this.outer.trackComment = "";
		this.outer.trackDescription = item.description;

		Audio530024.access$4300(this.outer);
		this.outer.showTrackInfo = true;
		Audio530024.access$4700(this.outer);
		this.outer.showDialog(2);
	}
}
