package com.valmetro.edsheeransongstophits;

/**
 * Shows the track info dialog from the item alone. Artist, album, year and Shoutcast text are
 * always blank here.
 */
final class Audio200848$18 implements Runnable {
	@Override
	public final void run() {
		baseActivity.removeDialog(3);
		baseActivity.clearTrackInfo();
		// Runs before the fields are filled, unlike the info-loaded path.
		baseActivity.prepareTrackInfoDialog();
		baseActivity.trackInfoTitle = item.title;
		baseActivity.trackInfoArtist = "";
		baseActivity.trackInfoAlbum = "";
		baseActivity.trackInfoYear = "";
		baseActivity.trackInfoShoutcast = "";
		baseActivity.trackInfoDescription = item.description;
		baseActivity.updateTrackInfoFields();
		baseActivity.showingTrackInfo = true;
		baseActivity.showDialog(2);
	}

	Audio200848$18(Audio200848 baseActivity, AudioItem item) {
		this.baseActivity = baseActivity;
		this.item = item;
	}

	private final Audio200848 baseActivity;
	private final AudioItem item;
}
