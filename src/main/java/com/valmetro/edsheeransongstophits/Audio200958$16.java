package com.valmetro.edsheeransongstophits;

final class Audio200958$16 implements MetadataFetchTask.DownloadCallback {
	Audio200958$16(Audio200958 audio200958, AudioItem audioItem) {
		this.this$0 = audio200958;
		this.audioItem = audioItem;
	}

	final Audio200958 this$0;
	final AudioItem audioItem;

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastinfo) {
		this$0.showTrackInfo(audioItem, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
		case -3:
		// Only codes -3 and -1 keep the message in lastBad7Html. Other codes are ignored.
		case -1:
			this$0.lastBad7Html = s;
			break;
		default:
			break;
		}
	}
}
