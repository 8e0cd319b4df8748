package com.valmetro.edsheeransongstophits;

final class Audio200958$18 implements Runnable {
	Audio200958$18(Audio200958 audio200958, AudioItem audioItem) {
		this.this$0 = audio200958;
		this.audioItem = audioItem;
	}

	final Audio200958 this$0;
	final AudioItem audioItem;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		// Here the dialog is prepared before the fields are filled. updateTrackInfoText then
		// refreshes the text.
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = audioItem.title;
		// No lookup result exists on this path, so only title and description are kept.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.updateTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
