package com.valmetro.edsheeransongstophits;

final class Audio200848$16 implements MetadataFetchTask.DownloadCallback {
	@Override
	public final void onDownloaded(final ShoutcastInfo info) {
		baseActivity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String bad_html, final int errorCode) {
		// Only codes -3 and -1 keep the returned HTML on the activity; other codes are dropped.
		switch (errorCode) {
			case -3:
			case -1:
				baseActivity.lastBadHtml = bad_html;
				break;
			default:
				break;
		}
	}

	Audio200848$16(Audio200848 baseActivity, AudioItem item) {
		this.baseActivity = baseActivity;
		this.item = item;
	}

	private final Audio200848 baseActivity;
	private final AudioItem item;
}
