package com.valmetro.edsheeransongstophits;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// PLACEHOLDER until the playback-service issue lands: only the State enum that Playlist needs.
public class AudioService extends Service {
    public enum State { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
