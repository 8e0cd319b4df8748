package com.valmetro.edsheeransongstophits;

import android.widget.Toast;

final class Audio200958$19 implements Runnable {
	Audio200958$19(Audio200958 audio200958) {
		this.this$0 = audio200958;
	}

	final Audio200958 this$0;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
