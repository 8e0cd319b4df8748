/*
 * Shows a list of audio tracks and drives a separate AudioService. It binds to that service and
 * sends it play, pause, stop, previous and next requests as start intents, and mirrors its state
 * in a control bar with a seek bar, time labels and shuffle and repeat indicators. The playlist is
 * built at once from resource arrays, or it is loaded or expanded by the playlist manager service
 * and delivered later through PlaylistManagerReceiver, then reconciled with the playlist the audio
 * service already holds. Broadcasts from the audio service update the controls only while both
 * sides hold the same playlist. Long-press entries fetch track info in background tasks, share
 * text, manage cached downloads, or set a track as a system sound after a write-settings and
 * storage permission chain. Shuffle and repeat modes are stored in shared preferences and read
 * back whenever a playlist or menu is built.
 */
package com.valmetro.edsheeransongstophits;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetro.edsheeransongstophits.Playlist.RepeatMode;
import com.valmetro.edsheeransongstophits.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener, track-selection listener and context-menu listener, so
 * refreshPlaylistView passes this activity to the adapter three times and every row tap or long
 * press comes back to the methods below.
 */
public class Audio200958 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * True while the track info dialog (id 2) is up. Its OK button and cancel both clear it. It is
     * saved with the instance state so that, after recreation, onCreate asks the playlist manager
     * for a load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it from the
     * view, onPrepareDialog reapplies it, and each newly fetched info resets it to 0 so a new
     * track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The strings from here through trackInfoDescription are filled by setTrackInfoFields or by
     * the TrackInfoTask listener and read only by onPrepareDialog. A null or empty value hides
     * that row's heading, divider and text. All six are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, set before progress dialog 3 is shown and cleared when
     * the fetch ends or is cancelled. While it is non-null, onSaveInstanceState stores it under
     * "GettingTrackInfo", and onCreate treats its presence as a sign that a fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, held so that cancelling the progress dialog or destroying the
     * activity can cancel it. Each listener path sets it back to null when it finishes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the stream URL whose status fetch last reported an error. differsFromLastBad compares
     * against it, so a second request for that same stream skips the network and shows the empty
     * status at once. The field is declared volatile and is saved with the instance state.
     */
    volatile String lastBad7Html;

    /**
     * True when the resource arrays call for expansion through the playlist manager rather than a
     * direct build. onRestart and onStop act only when it is set, and onCreate restores it from
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle. It is saved with the instance state and shown again
     * in onCreate. The receivers also compare it with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * When true, the next service connection or playlist refresh starts playback at track 0, after
     * which the flag is cleared so that happens only once. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Records a request for the refresh spinner made before refreshItem existed.
     * onCreateOptionsMenu shows the spinner when it sees the flag, and showing or hiding the
     * spinner clears it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. It follows playlistExpandable, so a
     * playlist built straight from the arrays gets no refresh action.
     */
    private boolean needRefreshAction;
    /**
     * The value -1 means the app name resource is not resolved yet. onCreate resolves it once, and
     * share messages use it for their fallback text.
     */
    int appNameId = -1;
    /**
     * The pending sound action (1 ringtone, 2 notification, 3 alarm) and, on the next field, its
     * playlist position. Both stay set while the user visits the write-settings screen or answers
     * the permission dialog, and both go back to -1 after any result, denial or cancel.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean pendingFlag = true;
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * A single Toast is created once and reused by showToast. A new message replaces the text of
     * the one on screen instead of queueing another popup.
     */
    private Toast toast = null;
    /**
     * The content view of info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Tint for enabled controls. It starts equal to inactiveColor, and applyColorTheme replaces
     * both from the toolbar theme or a swatch color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * audioServiceBound becomes true in onServiceConnected. audioServiceStarting becomes true as
     * soon as bindService is called. Either flag stops onStart from binding a second time, and
     * either one makes onStop unbind.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * These switches gate the context-menu and share entries. onContextItemSelected tests them
     * again, so an entry that is turned off does nothing even if it is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while the menu holds one. It is null before the menu is created or
     * when refresh is removed, and then showProgressIndicator only sets startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * The activity's playlist. After a service connection it may be replaced by the service's own
     * instance when both describe the same playlist, so the current index and player state are
     * then shared between the two.
     */
    private Playlist playlist;
    /**
     * Set when cacheConnection connects. While it is null, download and delete requests are sent
     * to AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private CacheJob cacheJob;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A null value tells updateSeekBar to fetch the title again from the service. playTrackAt and
     * onStop clear it so a new track or a returning activity gets a fresh title.
     */
    private TextView trackTitleView;
    /**
     * updateSeekBar looks this view up again on each call. onStop sets it to null, and
     * progressUpdater then stops scheduling itself because it checks for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioService audioService;
    private boolean cacheBound;
    private boolean blinkOn = false;
    /**
     * Created when the activity object is constructed and tied to that thread's looper. Task
     * callbacks post their dialog and field changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    protected RecyclerView recyclerView;

    // Context menu groups
    private static final int ITEM_SET_RINGTONE = 1;
    private static final int ITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int ITEM_SET_ALARM_SOUND = 3;
    private static final int ITEM_SHARE = 4;

    private static final int ITEM_TRACK_INFO = 6;

    /**
     * For every group, the menu item id holds the playlist position, which onContextItemSelected
     * reads back. Groups 11 to 13 act on the download cache and groups 14 to 19 on playback.
     */
    private static final int ITEM_CACHE_AND_PLAY = 11;
    private static final int ITEM_CACHE_ONLY = 12;
    private static final int ITEM_STOP_CACHING = 13;

    private static final int ITEM_PLAY_FROM_BEGINNING = 14;
    private static final int ITEM_RESUME_PLAYBACK = 15;
    private static final int ITEM_PAUSE_PLAYBACK = 16;
    private static final int ITEM_STOP_PLAYBACK = 17;
    private static final int ITEM_REWIND = 18;
    private static final int ITEM_DELETE_CACHED = 19;

    /**
     * Handles the binding made in onStart and playTrackAt. It reconciles the activity's playlist
     * with the one the service holds and then refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and that reference is dereferenced
            // here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // Called at once so that a track already playing when the activity comes back shows
            // its position, duration and title.
            updateSeekBar();
            // If the service is paused on this playlist, the current time starts blinking, as it
            // does when a Paused broadcast arrives.
            if (isPlaylistCurrent() && (audioService.getState() == AudioService.State.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist equal to ours, the activity adopts the
                // service's instance and gives it to the adapter, so both sides share the index
                // and state. If it holds a different non-empty playlist, nothing is changed and
                // that playback continues.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If the service has no playlist or an empty one, it receives the activity's
                    // playlist, with the retry count and auto-resume reset.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A deferred playback request is served now that the service exists, and the flag
                // is cleared so it runs once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are read from the stored preferences, not from the service, so both
            // buttons show the saved modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Once bound, the cache service is told to queue the activity's cache data file.
            cacheService.queueCache("Audio200958_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheJob = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the label between visible and invisible, so two ticks make one
                // on-off cycle. The tick rate is set by BlinkHandler.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the position each time it runs and posts itself again one second later only while the
     * service reports playing. A pause or stop therefore ends the updates without any removal
     * call. A position of -1 shows the label 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio200958.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Routes each control-bar button by its view id to a service request or a local playlist
     * change.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before each play request, so the
                    // service plays this list even if it held another one. The track index is the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valmetro.edsheeransongstophits.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valmetro.edsheeransongstophits.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service as start intents that carry only the
                    // action. Without a bound service they are ignored.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves the track. Otherwise
                // only the local selection moves and the list is redrawn, and nothing starts
                // playing.
                if (isPlaylistCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button switches between the two modes, and the toast text names the new
                // state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap steps the mode in a cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // and ALL_TRACKS back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are dropped here.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry depends on hasTelephony(), which is true when the device reports
            // any phone radio or has no telephony service. setAsSound applies the same test again
            // before setting a ringtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(ITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(ITEM_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ITEM_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted, the stored action continues to the storage step.
        // Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionItemIndex != -1)) {
                    requestStoragePermissionForItem(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts true, so every handled group consumes the event. Unknown groups, and item ids of
        // -1 that carry no position, go to the base class instead.
        boolean stopPropagation = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case ITEM_SET_RINGTONE:
                    // Each sound group follows the same chain. With write-settings access it goes
                    // straight to the storage permission step; without it, it asks for write
                    // settings first. The codes 1, 2 and 3 passed along map to the ringtone,
                    // notification and alarm types in requestStoragePermissionForItem and
                    // onRequestPermissionsResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForItem(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case ITEM_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForItem(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case ITEM_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForItem(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case ITEM_SHARE:
                    if (shareMenuEnabled) {
                        // The shared text comes from formatTrackTitle for this row. An item with
                        // no title and no URI falls back to "listening to" plus the app name. A
                        // missing playlist or item shows a toast and starts no chooser.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = formatTrackTitle(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                // Both branches store the item and show progress dialog 3. onPrepareDialog for id
                // 3 then starts the fetch that suits a stream, an asset or a remote file.
                case ITEM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            } else {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // ITEM_CACHE_AND_PLAY and ITEM_CACHE_ONLY both download the item's media, differing
                // only in the autoplay flag, true for the first and false for the second. Streams are
                // skipped. When the cache service is not bound, the request goes through an intent
                // instead, which also starts that service.
                case ITEM_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable()) {
                            if (audioItem.type.isLiveStream()) {
                                break;
                            }

                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.valmetro.edsheeransongstophits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valmetro.edsheeransongstophits.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case ITEM_CACHE_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable()) {
                            if (audioItem.type.isLiveStream()) {
                                break;
                            }

                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.valmetro.edsheeransongstophits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valmetro.edsheeransongstophits.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case ITEM_STOP_CACHING:
                    // Cancelling a download needs the bound cache service. There is no intent
                    // fallback, so without it the entry does nothing.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                case ITEM_PLAY_FROM_BEGINNING:
                    // Playing from the beginning and resuming both go through playTrackAt for this
                    // position.
                    playTrackAt(position);
                    break;

                case ITEM_RESUME_PLAYBACK:
                    playTrackAt(position);
                    break;

                case ITEM_PAUSE_PLAYBACK:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track. Any other row is ignored without a message.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }

                    break;

                case ITEM_STOP_PLAYBACK:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }

                    break;

                case ITEM_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        boolean success = false;
                        // For the current track, the service seeks to 0 and the stored cache
                        // position is reset as well. For any other track, only the stored position
                        // is reset, which needs the cache service. For example, rewinding row 3
                        // while row 1 plays changes only row 3's saved position. The list is
                        // redrawn only if something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            success = true;
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            success = true;
                        }

                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case ITEM_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // The bound cache service deletes the file directly. Otherwise a
                                // DELETE intent carries the URI and starts that service.
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.valmetro.edsheeransongstophits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    stopPropagation = super.onContextItemSelected(item);
                    break;
            }
        } else {
            stopPropagation = super.onContextItemSelected(item);
        }

        return stopPropagation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio200958_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout file instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView can skip relayout of its
        // bounds when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when a track info fetch was pending at save time. It is one of the two
        // conditions that make the playlist load use max age 0.
        boolean savedInstanceRecreated = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                savedInstanceRecreated = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When nothing is loading, an expandable playlist is loaded through the playlist manager
        // service and arrives later by broadcast. A fixed one is built right away from the
        // resource arrays.
        if (!Audio200958_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio200958_track_types, R.array.Audio200958_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age passed to the manager is 0 when an info dialog was showing or a
                // fetch was pending at save time, and DateUtils.DAY_IN_MILLIS otherwise.
                if (showingTrackInfo || savedInstanceRecreated) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                // A fixed playlist gets the same id string that expandPlaylist uses, its tracks
                // from the four resource arrays, automatic update mode, the stored shuffle and
                // repeat modes, and this activity's class name. It is shown right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio200958/playlist_675601_612854_200958";
                builder = builder.loadTracks(this, R.array.Audio200958_track_files, R.array.Audio200958_track_titles, R.array.Audio200958_track_descriptions, R.array.Audio200958_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already loading, a fresh start works out expandability again,
            // while a recreated activity keeps its restored flags. The spinner is shown only
            // during expansion and waits for the menu if the menu does not exist yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio200958_track_types, R.array.Audio200958_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio200958_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The value -1 asks applyColorTheme for colors derived from the toolbar theme. A later
        // swatch may replace them.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2:
                // The view is kept in a field because onPrepareDialog fills it on each show and
                // onSaveInstanceState reads its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both ways of closing the dialog clear showingTrackInfo, so a
                                // later recreation does not bring it back.
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears the item, so
                // it is not saved for a restart, and removes the managed dialog. The cleanup runs
                // only while a task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share entry is forced into the toolbar with its icon. When
        // it is disabled, the entry is removed.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only when needRefreshAction is set. A spinner requested
        // earlier is shown now that refreshItem exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = true;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // Sharing prefers the service's current track: its now-playing title, unless it is
                // empty or the no-track text, followed by the media URL when the item has a
                // source. Without a current track, the local selection is used. Empty text falls
                // back to the app name.
                if ((audioService != null) && audioService.isMediaLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = formatTrackTitle(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                break;

            // These entries apply the mode but leave eventConsumed false, so the base class also
            // gets the event.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                eventConsumed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                eventConsumed = false;
                break;

            // The repeat entries need a playlist. Without one they go to the base class and the
            // mode is left unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    eventConsumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    eventConsumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    eventConsumed = false;
                }
                break;

            case R.id.goto_current_track:
                // Selecting this entry only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                eventConsumed = false;
                break;
        }

        // Any item not consumed above goes to the base class.
        if (!eventConsumed) {
            eventConsumed = super.onOptionsItemSelected(item);
        }

        return eventConsumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position, the player state and the current track are written to the
        // activity's private preferences each time the activity pauses.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView t = trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        // An empty or null title shows the no-title placeholder instead of a blank
                        // line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            t.setText(trackInfoTitle);
                        } else {
                            t.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album, year, stream-status and description rows each show their
                    // heading, divider and text together, or hide all three when the value is
                    // empty.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    t = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    t = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    t = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    t = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);

                            // The saved scroll offset is restored only when a description is
                            // shown. It is posted to the view's queue, so it runs after this setup
                            // returns.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // Reads the item into a final local so the listeners below keep it even after the
            // field is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Streams query their status unless this URL is the last one that failed. A
                    // repeated failure, or a null URL, goes straight to the info dialog with the
                    // empty status.
                    if (differsFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastStatusTask.Listener trackInfoListener = new ShoutcastStatusTask.Listener() {
                            @Override
                            public void onStatusReceived(ShoutcastStatus info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Remembering the failing URL stops later requests for the same
                                // stream from trying again. The progress dialog is then replaced
                                // by info built from the item alone.
                                lastBad7Html = url;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, ShoutcastStatus.empty());
                                        }
                                    });
                                }
                            }
                        };

                        ShoutcastStatusTask task = new ShoutcastStatusTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastStatus.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReceived(final String title, final String artist, final String album, final String year, final String description) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfoError(final Exception ex) {
                            // A failed fetch shows no info dialog. A toast appears only when the
                            // exception has a non-empty message.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (ex != null) {
                                            String message = ex.getMessage();
                                            if ((message != null) && (message.length() > 0)) {
                                                Toast.makeText(Audio200958.this, message, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        try {
                            String assetFilename = item.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3". An empty or null folder uses uri unchanged.
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder)) {
                                assetFilename = folder + '/' + assetFilename;
                            }

                            // If the asset cannot be opened, the IOException path shows info built
                            // from the item's own title and description, because
                            // setTrackInfoFields treats a null status like the empty one.
                            AssetFileDescriptor assetFd = getAssets().openFd(assetFilename);
                            task.execute(assetFd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other file is queried through its URI by the remote task.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // A dialog 3 shown with no pending item, for example once a fetch has already
                // finished, is removed on the next handler turn.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    modeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                MenuItem modeItem;
                int resId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                modeItem = repeatMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio200958_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change. onPause sets the flag
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the info dialog is showing. Otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action with BIND_AUTO_CREATE creates the service if needed.
        // audioServiceStarting covers the gap before onServiceConnected, so another onStart in
        // that window does not bind twice.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent startIntent = new Intent("com.valmetro.edsheeransongstophits.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.valmetro.edsheeransongstophits.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmetro.edsheeransongstophits.broadcast.STATE_CHANGED");
            filter.addAction("com.valmetro.edsheeransongstophits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmetro.edsheeransongstophits.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmetro.edsheeransongstophits.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmetro.edsheeransongstophits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmetro.edsheeransongstophits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmetro.edsheeransongstophits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from the service. On a first start the service is usually not
        // connected yet, and the connection callback refreshes them again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio200958_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        // A toolbar color of -1 means no swatch color, so the controls keep their background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The theme color may be -1, which makes applyColorTheme fall back to the toolbar theme
        // colors.
        applyColorTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)", keeping only the parts present, appends the URI when
     * the item has a link, and wraps the result in the listening_to string. For example, title
     * "T", artist "A", album "B" and no year gives "T (A, B)". With no title the URI alone is
     * used, and with neither the result is empty.
     */
    private String formatTrackTitle(AudioItem item) {
        String title = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }

                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }

                title += ")";
            }

            if (item.hasLink()) {
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
            }
        } else {
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
                title = item.uri;
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Records the pending action first so every callback path can use it. Without storage
     * permission the user either sees a rationale dialog or is asked directly, using the action as
     * the request code. With permission, the sound is set at once and the pending values are
     * cleared.
     */
    private void requestStoragePermissionForItem(int action, final int itemIndex) {
        boolean hasPermission;
        permissionRequestCode = action;
        permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        } else {
            hasPermission = true;
        }

        if (!hasPermission) {
            boolean shouldShowRationale;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                shouldShowRationale = true;
            } else {
                shouldShowRationale = false;
            }

            if (shouldShowRationale) {
                String description = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request reuses the stored action as its code, so
                                // onRequestPermissionsResult can map it to a sound type.
                                ActivityCompat.requestPermissions(Audio200958.this, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            // The negative button and any other button abandon the request the
                            // same way a cancel does.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };

                showConfirmDialog(description, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            switch (action) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    private void setAsSound(int itemIndex, int soundType) {
        // External storage must be mounted. Streams cannot be set as sounds. A ringtone also needs
        // hasTelephony() to be true. The service receives the item, its playlist folder and the
        // RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valmetro.edsheeransongstophits.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valmetro.edsheeransongstophits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valmetro.edsheeransongstophits.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given max age. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.action.LOAD", null, this, Audio200958_PlaylistManager.class);
        intent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILENAME", "Audio200958_playlist.json");
        intent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A null status, or the shared empty instance (compared by identity), gives the item title and
     * no stream block. Otherwise the song title follows the item title after a blank line, and the
     * stream block lists online or offline (online when serverStatus is non-zero), listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are always cleared.
     */
    private void setTrackInfoFields(AudioItem item, ShoutcastStatus shoutcast) {
        if ((shoutcast == null) || (shoutcast == ShoutcastStatus.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String crlf = System.getProperty("line.separator");
            if (shoutcast.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + shoutcast.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = "";
            if (shoutcast.serverStatus != 0) {
                trackInfoShoutcast += getString(R.string.metadata_status_online);
            } else {
                trackInfoShoutcast += getString(R.string.metadata_status_offline);
            }

            trackInfoShoutcast += crlf;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners);
            trackInfoShoutcast += crlf;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcast.peakListeners);
            trackInfoShoutcast += crlf;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcast.maxListeners);
            trackInfoShoutcast += crlf;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcast.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once and then, on the handler's thread, replaces the progress
     * dialog with a freshly filled dialog 2 that starts scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus shoutcast) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFields(item, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Sequential mode, and any unknown mode, set the shuffle icon with the inactive tint. Shuffle
     * mode only changes the tint and keeps the current icon.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleToggleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleToggleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleToggleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleToggleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleToggleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and shuffles it when the new mode is shuffle. The
     * service's playlist is shuffled only if its order differs from the local one, so a shared
     * instance that was just shuffled is not shuffled a second time. The mode is then stored with
     * a synchronous commit.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean differentOrder = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        differentOrder = false;
                    }
                }

                if (differentOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.valmetro.edsheeransongstophits.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Only ONE_TRACK uses the repeat-one icon. ALL_TRACKS uses the plain repeat icon and differs
     * from OFF by its active tint.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        ImageView repeatToggleButton = findViewById(R.id.indicator_repeat);
        if (repeatToggleButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatToggleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggleButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatToggleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, the local playlist and the indicator, then stores its name
     * under REPEAT_MODE so getRepeatMode returns it.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.valmetro.edsheeransongstophits.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument. Back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean differsFromLastBad(String url) {
        // A null URL returns false, so a stream without a URI never starts a status fetch.
        return (url != null) && !url.equals(lastBad7Html);
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this playlist. Exactly one of
        // the two buttons is visible after each call.
        boolean playing = (isPlaying && isPlaylistCurrent());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlaylistCurrent() {
        boolean isCurrent = false;
        // Playlists are compared with isSamePlaylist, so a different instance of the same playlist
        // still counts as current.
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
            isCurrent = true;
        }

        return isCurrent;
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android 6.0 the write-settings permission is granted at install, so the check
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Stores the pending action, then asks the user to open the system screen for this package.
     * That screen returns through onActivityResult with code 50, which continues the chain.
     */
    private void requestWriteSettingsPermission(int action, int itemIndex) {
        permissionRequestCode = action;
        permissionItemIndex = itemIndex;
        String description = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valmetro.edsheeransongstophits"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };

        showConfirmDialog(description, onClickListener, onCancelListener);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no telephony manager counts as having telephony. Only a reported phone
        // type of NONE hides the ringtone entry.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Puts the indeterminate spinner in the refresh item's place. If the menu is not ready yet,
     * the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * When the service's playlist does not match ours but is the same playlist, this finds the
     * service's current track in currentPlaylist. It trusts the service's index if that row holds
     * the service's current item, and otherwise searches by item and then by URI. For example, if
     * the service reports index 4 but row 4 is another track, the item search decides. A different
     * playlist in the service returns early and is left alone.
     */
    private void syncWithService(Playlist currentPlaylist) {
        if ((audioService != null) && (currentPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }

                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    boolean isIndexVerified = false;
                    if (selectedIndex != -1) {
                        if (AudioItem.areSameTrack(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                            isIndexVerified = true;
                        }
                    }

                    if (!isIndexVerified) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedIndex = currentPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }

                    if (currentPlaylist.isValidIndex(selectedIndex)) {
                        currentPlaylist.setCurrentIndex(selectedIndex);
                    }
                }

                // The player state is copied so the list can show it, then the service receives
                // the playlist with its retry count reset.
                currentPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * With -1, the active color comes from the toolbar theme's text color. The inactive color is
     * derived from that theme text color and the active color, and stays equal to it when the
     * theme attribute is missing. Play, pause, previous, next and the text labels get the active
     * tint, and the shuffle and repeat indicators get the inactive one.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.toPrimaryColor(ThemeUtils.getTextColor(this, themeResId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.toSecondaryColor(ThemeUtils.getTextColor(this, toolbarThemeId), activeColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types used by setAsSound are accepted. Any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * The stored name defaults to OFF when nothing was saved. The fallback to the playlist, the
     * service and finally OFF runs only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.valmetro.edsheeransongstophits.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.valmetro.edsheeransongstophits.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistState() {
        // The first completely visible row is stored, or 0 when none is fully visible. The player
        // state and current track are stored only when a playlist exists.
        if (layoutManager != null) {
            int currentFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentFirst == RecyclerView.NO_POSITION) {
                currentFirst = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentFirst);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved row. With pendingRefresh set, track 0 starts if the service is preparing, or if it
     * is paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio200958));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * The current index changes even when nothing can play. The item comes from the adapter, so
     * the list must already have one. If the service is bound, only the seek bar is refreshed.
     * Otherwise the same play intent is used to bind, and the connection callback does the
     * refresh.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valmetro.edsheeransongstophits.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes the next updateSeekBar fetch the new track's title
            // from the service.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The seek bar is enabled only while the service holds this playlist. When media is loaded it
     * is sized to the duration and the position and labels are set, and progressUpdater is
     * scheduled while playing. A new change listener is attached on each call.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isMediaLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on the current playlist. The time label
                        // follows the drag in both cases.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistCurrent()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the title survives recreation
     * even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Gives the manager a playlist descriptor with the same id, modes and class name as the fixed
     * build, but no tracks. The intent carries the four array resource ids and asks for a save
     * after expansion. The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio200958_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio200958/playlist_675601_612854_200958";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio200958_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio200958_track_files);
        intent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio200958_track_titles);
        intent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio200958_track_descriptions);
        intent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio200958_track_types);
        intent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILENAME", "Audio200958_playlist.json");
        intent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, so the manager writes this instance to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.action.SAVE", null, this, Audio200958_PlaylistManager.class);
        intent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILENAME", "Audio200958_playlist.json");
        Audio200958_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * buttons, the seek bar and the blinking, then redraw the list. The other actions update the
     * position, the title or the error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistCurrent()) {
                if ("com.valmetro.edsheeransongstophits.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.STATE");
                    // The state extra is a State constant name, converted with valueOf.
                    switch (AudioService.State.valueOf(state)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Stopping clears a real title but keeps the no-track text.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }

                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Preparing counts as playing for the buttons, so pause is shown while
                            // the track loads.
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valmetro.edsheeransongstophits.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.valmetro.edsheeransongstophits.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.valmetro.edsheeransongstophits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. If the service is stopped while a
                    // real title is shown, the new text is replaced by an empty title.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.valmetro.edsheeransongstophits.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.valmetro.edsheeransongstophits.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title and stays until another title update
                    // arrives.
                    String error = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmetro.edsheeransongstophits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valmetro.edsheeransongstophits.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the local one
     * and are reconciled with the service. NOT_LOADED triggers an expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceHasPlaylist = false;
                // This is checked before the local playlist is replaced, so it compares the
                // service with the old playlist. It is true when the service has no playlist or
                // holds the same one, and false when there is no service.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceHasPlaylist = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio200958_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored modes, is synced with the service and
                    // shown, then is saved back through the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        // serviceHasPlaylist can only be true when audioService is non-null, so
                        // this call has a service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    if ((audioService != null) && isPlaylistCurrent() && (audioService.getState() == AudioService.State.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceHasPlaylist = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio200958_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This follows the loaded case, except there is no save here, because the
                    // expand request already asked the manager to save.
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden even when the manager delivered no playlist.
                hideProgressIndicator();
            } else if ("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra is a PlaylistStatus constant name. Only ERROR_EXPANDING
                    // changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A background pass that brings cache records in line with storage and playback for each
     * playlist item. Downloads whose file is gone or whose storage is unavailable lose their
     * cached mark, queued items resume when auto-download is on, stale playing marks become
     * stopped, and the service's current item gets its live status. It returns whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * All playlist and service state is read through this reference.
         */
        Audio200958 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean didChange = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Storage availability and the auto-download setting are read once for the whole
                // pass.
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameAsAudioPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioServiceItem;
                    if (sameAsAudioPlaylist) {
                        audioServiceItem = activity.audioService.getCurrentItem();
                    } else {
                        // With another playlist in the service, a sentinel item is used so no row
                        // counts as the current track.
                        audioServiceItem = AudioItem.none();
                    }

                    int cacheItemCount = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // the pass partway through the list.
                    for (int cacheIndex = 0; (cacheIndex < cacheItemCount) && !isCancelled(); cacheIndex++) {
                        AudioItem cacheAudioItem = activity.playlist.getItem(cacheIndex);
                        if (cacheAudioItem != null) {
                            String url = cacheAudioItem.uri;
                            boolean isCurrentItem = cacheAudioItem.isSameTrack(audioServiceItem);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry is kept only when storage is available,
                                    // the URL is non-empty and the cache file exists on disk.
                                    boolean keep = storageAvailable;
                                    if (keep) {
                                        if (activity.cacheService != null) {
                                            if (url != null) {
                                                if (url.length() > 0) {
                                                    keep = new File(activity.cacheService.getCachePath(url)).exists();
                                                } else {
                                                    keep = false;
                                                }
                                            } else {
                                                keep = false;
                                            }
                                        } else {
                                            keep = false;
                                        }
                                    }

                                    if (!keep) {
                                        activity.cacheService.setCached(url, false);
                                        didChange = true;
                                    }
                                }

                                CacheItem.Status cacheItemStatus = cacheItem.status;
                                // Queued entries restart only when auto-download is on and the
                                // item is downloadable and not a live stream.
                                if (resumeQueued && (cacheItemStatus == CacheItem.Status.QUEUED)) {
                                    if (cacheAudioItem.isDownloadable() && !cacheAudioItem.type.isLiveStream()) {
                                        activity.cacheService.download(cacheAudioItem.uri, false, false);
                                    }
                                } else if ((cacheItemStatus == CacheItem.Status.PLAYING) || (cacheItemStatus == CacheItem.Status.STREAMING)) {
                                    // A playing or streaming mark on anything other than the
                                    // service's current track is reset to stopped.
                                    if (!sameAsAudioPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        didChange = true;
                                    }
                                }
                            }

                            if (sameAsAudioPlaylist) {
                                if (isCurrentItem) {
                                    // The current track's status follows the service: streaming or
                                    // playing while it plays, paused while paused, and unchanged
                                    // otherwise.
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                            didChange = true;
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                            didChange = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                        didChange = true;
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // Without a service, only the on-disk check runs, and playback statuses are
                    // left as they are.
                    int cacheItemCount = activity.playlist.size();
                    for (int cacheIndex = 0; (cacheIndex < cacheItemCount) && !isCancelled(); cacheIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(cacheIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keep = storageAvailable;
                                    if (keep) {
                                        if (activity.cacheService != null) {
                                            if (url != null) {
                                                if (url.length() > 0) {
                                                    keep = new File(activity.cacheService.getCachePath(url)).exists();
                                                } else {
                                                    keep = false;
                                                }
                                            } else {
                                                keep = false;
                                            }
                                        } else {
                                            keep = false;
                                        }
                                    }

                                    if (!keep) {
                                        activity.cacheService.setCached(url, false);
                                        didChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return didChange;
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean didChange = (Boolean) result;
            // The list is redrawn only when the pass changed a record and was not cancelled.
            if (!isCancelled() && didChange) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
