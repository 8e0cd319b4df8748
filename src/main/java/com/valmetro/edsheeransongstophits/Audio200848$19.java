package com.valmetro.edsheeransongstophits;

import android.widget.Toast;

final class Audio200848$19 implements Runnable {
	@Override
	public final void run() {
		baseActivity.removeDialog(3);
		// Used when track info cannot be fetched: closes dialog 3 and shows a long toast.
		Toast.makeText(baseActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio200848$19(Audio200848 baseActivity) {
		this.baseActivity = baseActivity;
	}

	private final Audio200848 baseActivity;
}
