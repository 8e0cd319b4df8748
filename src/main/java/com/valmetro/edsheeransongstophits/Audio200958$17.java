package com.valmetro.edsheeransongstophits;

final class Audio200958$17 implements TrackInfoListener {
	Audio200958$17(Audio200958 audio200958, AudioItem audioItem) {
		this.this$0 = audio200958;
		this.audioItem = audioItem;
	}

	final Audio200958 this$0;
	final AudioItem audioItem;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.trackInfoTitle = audioItem.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			// With no track info, these fields are blanked so values from an earlier track do not
			// show.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		// All fields are set before the text is built and dialog 2 is shown.
		this$0.updateTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
