package com.valmetro.edsheeransongstophits;

final class Audio200848$17 implements TrackInfoListener {
	@Override
	public final void onInfoLoaded(final TrackInfo info) {
		baseActivity.removeDialog(3);
		baseActivity.clearTrackInfo();
		baseActivity.trackInfoTitle = item.title;
		// Without info, artist, album and year are blank strings and only the item's own title and
		// description are shown.
		if (info != null) {
			baseActivity.trackInfoArtist = info.artist;
			baseActivity.trackInfoAlbum = info.album;
			baseActivity.trackInfoYear = info.year;
		} else {
			baseActivity.trackInfoArtist = "";
			baseActivity.trackInfoAlbum = "";
			baseActivity.trackInfoYear = "";
		}
		baseActivity.trackInfoShoutcast = "";
		baseActivity.trackInfoDescription = item.description;
		// The fields are filled before showDialog(2) so the dialog opens with this track's data.
		baseActivity.updateTrackInfoFields();
		baseActivity.showingTrackInfo = true;

		baseActivity.prepareTrackInfoDialog();

		baseActivity.showDialog(2);
	}

	Audio200848$17(Audio200848 baseActivity, AudioItem item) {
		this.baseActivity = baseActivity;
		this.item = item;
	}

	private final Audio200848 baseActivity;
	private final AudioItem item;
}
