/*
 * Shows a list of audio tracks above a bar of music controls. It drives playback by sending action
 * intents to a bound AudioService, and it learns the player's state back through broadcasts.
 * onCreate either builds the playlist directly from resource arrays or, when the list is
 * expandable, asks Audio200848_PlaylistManager to load or expand it; the answer arrives later in
 * PlaylistManagerReceiver. onStart binds the player and registers the receivers, and onStop undoes
 * both, so the controls only follow the service between those two calls. Shuffle and repeat modes
 * live in a shared preferences file and are copied into this activity's playlist and the service's
 * playlist whenever they change. Per-track context menu entries lead through permission steps to
 * SetRingtoneService, to share intents, to track info dialogs filled by background tasks, or to
 * the cache service.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons. It is also the adapter's item-click
 * listener and context menu listener, so taps and long presses on rows come back to
 * onTrackSelected and populateContextMenu.
 */
public class Audio200848 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares it. isParentReachable asks it whether a
     * parent activity of the "material" kind can be reached.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" so the title survives
     * recreation, and it is compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Reloaded from PodcastPreferences on every onStart, so the STREAM default only holds until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Kept only when onToolbarSwatchReady receives a real color; -1 means no toolbar color was
     * supplied.
     */
    private int toolbarColor;

    /**
     * Sound kind of a ringtone request that is waiting on a permission step: 1 ringtone, 2
     * notification, 3 alarm, -1 for none. It also serves as the permission request code, so
     * onRequestPermissionsResult and onActivityResult can resume the request after the system
     * screens return.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the track index (the context menu item id) for the pending
     * sound request, not a RingtoneManager type. It is -1 when nothing is pending, and every
     * cancel or deny path resets it together with pendingRequestCode.
     */
    private int pendingSoundType = -1;

    // Audio playlist objects
    private Playlist playlist;
    private CacheJob cacheJob;

    // Audio playback objects
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Only cacheConnection assigns it. While it is null, the cache and delete actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop, so a scan never reports into an activity that is no longer
     * started.
     */
    private CacheStateTask cacheStateTask;

    // Toast objects
    private Toast toast = null;

    /**
     * True from onServiceConnected until onStop or a disconnect. Together with bindPending, it
     * decides whether onStop must call unbindService.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService is called, so a second onStart or playTrackAt does not bind
     * again while the first connection is still on its way. onStop clears it.
     */
    private boolean bindPending = false;

    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     * The class only reads them, so as written every action is offered.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Saved across recreation. It decides whether the tracks come through the playlist manager,
     * whether a refresh action appears, and whether onRestart reloads and onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList call starts playback at track 0
     * and then clears the flag. onCreate resets it on every creation.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    // UI views and objects
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible row is saved as "listIndex" by savePlaylistState, and
     * refreshTrackList scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Keeps the refresh item in the options menu. It is only true for expandable playlists,
     * because only those can be re-expanded.
     */
    private boolean needRefreshAction;
    /**
     * Records a request for the refresh spinner that came before the options menu existed.
     * onCreateOptionsMenu replays it once the refresh item is found, and the flag is saved across
     * recreation.
     */
    private boolean progressStartPending;

    /**
     * Control views are looked up lazily and cached. onStop clears seekBar and trackTitleView, so
     * the next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;

    // Context menu and dialogs
    private View trackInfoView;

    /**
     * The track info fields hold the contents of dialog 2. They are written into the instance
     * state bundle and read back in onCreate, so the dialog can be shown again with the same text
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog(3)
     * reads it to start the fetch, and it is saved as "GettingTrackInfo" so a fetch still running
     * at recreation can be restarted.
     */
    AudioItem pendingTrackItem;

    /**
     * Resource id of the app name, resolved once. Share texts fall back to this name when there is
     * no track text.
     */
    int appNameId = -1;

    /**
     * True while dialog 2 is on screen. The dialog's OK and cancel handlers clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it, and each result or error callback drops it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL whose status query failed with code -1 or -3. A later info request for the same
     * URL skips the query and shows an empty status instead. It is saved across recreation.
     */
    volatile String lastBadHtml;

    // Theme and UI colors
    private int highlightColor = 0xDFFFFFFF;
    private int themeIconColor = 0xDFFFFFFF;

    /**
     * Visibility phase of the blinking current-time label, flipped on each tick of the blinker.
     */
    private boolean blinkOn = false;
    /**
     * Used to post dialog changes from the info fetch callbacks onto the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkHandler blinker = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows the time if blinkOn was set and hides it otherwise, then flips the
            // flag, so consecutive ticks alternate. The stop, play and prepare paths in
            // AudioServiceReceiver force the label visible again after stopping the blinker.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Context menu groups
    private static final int ITEM_SET_RINGTONE = 1;
    private static final int ITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int ITEM_SET_ALARM_SOUND = 3;
    private static final int ITEM_SHARE = 4;

    private static final int ITEM_TRACK_INFO = 6;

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
     * Colors the music controls with the toolbar color, if one is given, and
     * applies the theme color to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
    {
        // -1 stands for no toolbar color, so the music control background stays as the layout set
        // it and only the theme colors are applied.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlLayout = findViewById(R.id.music_controls);
            if (musicControlLayout != null)
            {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // A themeColor of -1 makes applyThemeColors derive the highlight from the toolbar theme
        // instead.
        applyThemeColors(themeColor);
    }

    /**
     * Sets the text and icon colors of the music controls.
     * @param color The text color, or -1 to derive it from the toolbar theme
     */
    private void applyThemeColors(int color)
    {
        // With no color given, the highlight comes from the toolbar theme's text color. If the
        // theme attribute is unset (resource id 0), the previous highlightColor stays, which is
        // 0xDFFFFFFF at first.
        if (color == -1)
        {
            int toolbarIconTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarIconTheme != 0)
            {
                highlightColor = ThemeUtils.toPrimaryColor(ThemeUtils.getTextColor(this,toolbarIconTheme));
            }
        }
        else
        {
            highlightColor = color;
        }

        // themeIconColor starts equal to the highlight, then is replaced by a secondary color
        // derived from the theme text and the highlight. The shuffle and repeat icons use it for
        // their off state, so on and off look different.
        themeIconColor = highlightColor;
        int toolbarIconTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarIconTheme != 0)
        {
            themeIconColor = ThemeUtils.toSecondaryColor(ThemeUtils.getTextColor(this, toolbarIconTheme), highlightColor);
        }

        // Play, pause, prev, next, the title and both time labels get the highlight. Every view
        // may be absent from the layout, hence the separate null checks.
        ImageView image = findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }

        image = findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }
    }

    /**
     * Before API 23 (M) there is no separate grant for writing system settings, so the answer is
     * true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the sound request, then asks the user to open the system screen for writing
     * settings. onActivityResult, with request code 50, resumes the request on return. Declining
     * or cancelling the dialog clears both pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneRequestCode, int tag)
    {
        pendingRequestCode = ringtoneRequestCode;
        pendingSoundType = tag;

        int message = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.valmetro.edsheeransongstophits"));
                        startActivityForResult(intent, 50);
                        break;
                    // showConfirmDialog passes the same listener to both buttons, so Cancel
                    // arrives here as BUTTON_NEGATIVE.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showConfirmDialog(getString(message), listener, cancelListener);
    }

    /**
     * Assumes telephony unless the TelephonyManager reports PHONE_TYPE_NONE; with no manager at
     * all the answer is true. It hides the ringtone menu entry and refuses ringtone requests on
     * devices without a phone.
     */
    private boolean hasTelephony()
    {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * ringtoneRequestCode is 1, 2 or 3 for ringtone, notification or alarm, and tag is the track
     * index. If write-external-storage is already granted, the sound is set at once. Otherwise the
     * permission is requested, after a rationale dialog when the system says one is due, and
     * onRequestPermissionsResult finishes the job under the same code.
     */
    private void requestSetSoundPermission(int ringtoneRequestCode, int tag)
    {
        pendingRequestCode = ringtoneRequestCode;
        pendingSoundType = tag;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // Provide reason for displaying dialog and handle the responses
                int message = R.string.file_save_permission_request;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Display permission dialog
                                int pendingRequestCode = Audio200848.this.pendingRequestCode;
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Audio200848.this, permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio200848.this.pendingRequestCode = -1;
                                Audio200848.this.pendingSoundType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

                showConfirmDialog(getString(message), listener, cancelListener);
            }
            else
            {
                // Display permission dialog
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The request code equals the sound kind, so cases 1 to 3 in
                // onRequestPermissionsResult map the grant back to the right RingtoneManager type.
                ActivityCompat.requestPermissions(this, permissions, ringtoneRequestCode);
            }
        }
        else
        {
            // Codes outside 1 to 3 set nothing, but the pending values are still cleared.
            switch (ringtoneRequestCode)
            {
                case 1:
                    setAsSound(tag, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(tag, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(tag, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Pending values are cleared here only on the direct path. When a permission request
            // is in flight, onRequestPermissionsResult clears them.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Shows a confirmation dialog. The same listener handles both buttons.
     * @param message The message to display
     * @param okListener The button listener
     * @param cancelListener The listener which should be notified if the dialog
     * is canceled
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button only shows when the service is playing this activity's own playlist. A
        // service playing another activity's list leaves play visible here. In every case, exactly
        // one of the two buttons is visible.
        isPlaying = isPlaying && isCurrentPlaylistActive();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the refresh action with an indeterminate spinner. Before onCreateOptionsMenu has
     * run there is no item yet, so the request is kept in progressStartPending and replayed later.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the highlight to read as on. SEQUENTIAL
     * and any other mode reset the drawable and use the dimmer themeIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, and only the highlight tint tells ALL_TRACKS apart from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Also clears progressStartPending, so a menu created later does not restart a spinner whose
     * work has already finished.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    private void setTrackTitle(String trackTitle)
    {
        // Recorded even when no view exists, so onSaveInstanceState can still carry the text.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Finds the label once and caches it. The text is dropped when the layout has no such view,
     * and setCurrentTime below works the same way.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Shows the activity title
        setToolbarTitle(R.string.Audio200848_activity_title);

        // Inflate the music controls
        final ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Listeners go on every control that exists; onClick then dispatches on the view id.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Initialize RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which spares it a relayout on adapter
        // updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and reused by both share paths as their fallback text.
        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the info dialog was showing or an info fetch was still pending. In that case
        // the playlist load uses no age limit, see maxAge below.
        boolean restoreTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restore the retained state
            restoreTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Spinner and refresh-action flags are restored before any menu exists, so
            // onCreateOptionsMenu can rebuild the same state.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the playlist manager is already busy, for instance with a load started before
        // recreation, no new request is made and its broadcast is awaited instead. The spinner is
        // shown only while expanding, not while loading.
        refreshPending = false;
        if (Audio200848_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // On a fresh start the manager may already be busy for this list, so expandability
                // is derived from the resource arrays rather than from saved state.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio200848_track_types,
                        R.array.Audio200848_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio200848_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio200848_track_types,
                    R.array.Audio200848_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Only reload a playlist older than 24 hours when no track info is being restored
                long maxAge = !showingTrackInfo && !restoreTrackInfo? DateUtils.DAY_IN_MILLIS: 0L;
                // The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
                // PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
                loadPlaylist(maxAge);
            }
            else
            {
                // A fixed playlist is built synchronously from the four resource arrays, using the
                // saved shuffle and repeat modes, and the list is shown at once. The same id
                // string is used by expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio200848/playlist_675601_612854_200848";
                Playlist.PlaylistExpander loaded = expander.loadTracks(
                        this,
                        R.array.Audio200848_track_files,
                        R.array.Audio200848_track_titles,
                        R.array.Audio200848_track_descriptions,
                        R.array.Audio200848_track_types);
                loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes the controls take their colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    // Receives state, position, text and error broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String command = intent.getAction();

            // Broadcasts for another activity's playlist are ignored
            if (!isCurrentPlaylistActive())
            {
                return;
            }

            if ("com.valmetro.edsheeransongstophits.broadcast.STATE_CHANGED".equals(command))
            {
                String stateString = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.STATE");

                // The STATE extra must hold a State constant name; Enum.valueOf rejects anything
                // else by throwing.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state)
                {
                    // A new track is loading. The title comes from the service, pause shows,
                    // blinking stops with the time left visible, and the bar resets to 0:00.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Set playbar defaults
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:

                        // onStop may have cleared seekBar, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title unless it shows that there is no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar sets max and position and restarts the one-second progress
                    // poll, which only runs while the service plays.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A paused player makes the current time blink until a play, prepare or stop
                    // broadcast stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Notify the adapter so that track items may be updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            // The media playback position has changed
            else if ("com.valmetro.edsheeransongstophits.broadcast.POSITION_CHANGED".equals(command))
            {
                // The position uses the same units as the seek bar's max, which updateSeekBar sets
                // from getDuration. TimeFormatter renders it as the current-time text.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.valmetro.edsheeransongstophits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }

            // The now playing text has changed
            else if ("com.valmetro.edsheeransongstophits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(command))
            {
                String nowPlayingText = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the title currently reads no_track. So a stopped player that
                // still reports a track name leaves the title line empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }

            // There was a playback error
            else if ("com.valmetro.edsheeransongstophits.broadcast.ERROR".equals(command))
            {
                String errorMessage = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.ERROR_MESSAGE");
                // A null message leaves the title as it was; any other message replaces the title
                // line.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Code 50 is the return from the write-settings screen. If the grant now holds, the saved
        // request moves on to the storage permission step; otherwise it is dropped. Both pending
        // values must still be set, and the dialog's cancel paths reset them to -1.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                int ringtoneRequestCode = pendingRequestCode;
                int tag = pendingSoundType;
                if (ringtoneRequestCode != -1 && tag != -1)
                {
                    requestSetSoundPermission(ringtoneRequestCode, tag);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Connection to the audio playback service
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is a ServiceBinder, and the service instance comes from its reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service already paused on this list gets the blinking time straight away, because
            // the pause may have happened before this activity was listening for broadcasts.
            if (isCurrentPlaylistActive() && audioService.getState() == AudioService.State.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // There are three cases. A service with no tracks adopts this playlist. A service
            // holding the same playlist keeps its own instance, which this activity and the
            // adapter then share, so index changes the service makes show up here. A service on a
            // different playlist is left alone, so that playback continues.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    // The audio service does not have a valid playlist so set it to the current one
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    // The audio service has the same playlist so use its instance
                    playlist = serviceList;

                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A pending refresh starts playback only now that the service exists to receive
                // the play intent.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Update the indicator icons with the current state
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service instance comes from its ServiceBinder reference, and it is immediately
            // asked to queue the named cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueCache("Audio200848_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // cacheService keeps its last value, so the cache actions still call it directly after
            // a disconnect.
            cacheServiceBound = false;
            cacheJob = null;
        }
    };

    /**
     * Creates the "listening to" text for a track, including its artist,
     * album, year and, if it has one, its link; empty when the track has neither title nor uri
     */
    private String formatNowPlaying(AudioItem track)
    {
        String result = "";

        if (track != null)
        {
            if (track.title != null && track.title.length() > 0)
            {
                result = track.title;

                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "Song", artist "A" and year "Y" give "Song (A, Y)"; an album "B"
                // alone gives "Song (B)"; with none of the three the text stays "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    result += " (";
                    if (hasArtist)
                    {
                        result += artist;
                        if (hasAlbum)
                        {
                            result += ", " + album;
                        }
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        result += album;
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        result += year;
                    }
                    result += ")";
                }

                // Link tracks get their URI appended after a space, so a shared message carries
                // both the name and the address.
                if (track.hasLink())
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += track.uri;
                }
            }
            else if (track.uri != null && track.uri.length() > 0)
            {
                result = track.uri;
            }
        }

        // An empty result stays empty rather than being wrapped in listening_to, so callers can
        // tell nothing was found and substitute the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Fills the track info fields from a track and its stream status
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastStatus status)
    {
        // A status identical to ShoutcastStatus.empty() counts as no status. The != here compares
        // references, so only that shared instance is caught.
        if (status != null && status != ShoutcastStatus.empty())
        {
            String separator = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0)
            {
                // The stream's current song goes under the track title, separated by a blank line,
                // because the system line separator is added twice.
                trackInfoTitle = item.title + separator + separator + status.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // A nonzero serverStatus reads as online. Current, unique, peak and maximum listener
            // counts and the bitrate follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(status.serverStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            status.currentListeners, status.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, status.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, status.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, status.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied, so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for a track and its stream status
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastStatus status)
    {
        // The fetch state is cleared at once. The dialog swap is posted to the handler, so it
        // happens on the handler's thread whatever thread calls this.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next info
                    // request builds a fresh one and starts a new fetch in onPrepareDialog.
                    removeDialog(3);
                    setShoutcastTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private boolean differsFromLastBadHtml(String url)
    {
        // A null URL also returns false, so a stream without a URI skips the query and gets the
        // empty status.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String uri)
    {
        // Needs the cache service to map a URI to its cache path. A missing service or an empty
        // URI count as not present.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCachePath(uri)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected in it
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // When the service still holds this activity's previous list (matches), no track
                // is re-selected. Otherwise the new list is taken only if it is the same playlist;
                // a foreign one returns early and the service keeps its own list.
                if (!serviceList.matches(this.playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service list's index is reused in the new list if it still points at the
                    // service's current item. Otherwise that item is found in the new list, first
                    // by identity and then by URI. With no current item the index is -1.
                    if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        // Select the track the service is playing
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1 when the track is absent from the new list,
                    // leaves the new list's own selection as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, which savePlaylistState
                // later stores as "playerState".
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running info fetch is cancelled with interruption so it stops reporting into a
        // destroyed activity. The service binding itself is released in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            // Handle playbar play button tap
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service, even if the service was playing
                    // another list, and starts at the current index, or at 0 with no playlist.
                    // PLAYER_TYPE 0 matches the value onStart binds with.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.valmetro.edsheeransongstophits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.valmetro.edsheeransongstophits.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }

            // Handle playbar pause button tap
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }

            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }

            // Handle skip back (prev) button tap
            else if (viewId == R.id.prev)
            {
                // When the service plays this list, the service moves the track. Otherwise only
                // this list's selection moves and the rows are redrawn, without starting playback.
                // A true isCurrentPlaylistActive implies audioService is set.
                if (isCurrentPlaylistActive())
                {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            // Handle the skip forward (next) button tap
            else if (viewId == R.id.next)
            {
                // Mirrors prev. MANUAL marks the advance as the user's, as opposed to one made
                // when a track ends.
                if (isCurrentPlaylistActive())
                {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            // Handle the shuffle indicator tap
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes. Any mode other than SEQUENTIAL counts as
                // on, so a tap turns it off.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            // Handle the repeat indicator tap
            else if (viewId == R.id.indicator_repeat)
            {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }



    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets up the recyclerView which displays the list of tracks and restores
     * the saved scroll position.
     */
    private void refreshTrackList()
    {
        if (recyclerView != null)
        {
            // The first call creates the adapter, with this activity as click and context menu
            // listener. Later calls only swap the playlist, so existing rows and scroll state are
            // kept.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio200848
                ));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // Row saved by savePlaylistState on pause; 0 when nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist; a service paused on this same list is left to resume. The
            // flag is cleared only once both playlist and service exist, so a later call or the
            // connection can still act on it.
            if (refreshPending)
            {
                if (playlist != null && audioService != null)
                {
                    boolean playNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playNewPlaylist))
                    {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent(
                "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.action.LOAD",
                null,
                this,
                Audio200848_PlaylistManager.class);
        loadIntent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILENAME", "Audio200848_playlist.json");
        // The age limit is passed through to the manager unchanged; onCreate passes 0 while track
        // info is being restored and a day otherwise.
        loadIntent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void expandPlaylist()
    {
        // A template playlist with the id and saved modes is handed to the manager through a
        // static setter before the EXPAND service starts. On PLAYLIST_EXPANDED the receiver reads
        // the result back through getCurrentPlaylist. The application context keeps the request
        // independent of this activity instance.
        Intent expandIntent = new Intent(
                "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio200848_PlaylistManager.class);

        // Create a playlist to specify information about the dataset and user preferences
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio200848/playlist_675601_612854_200848";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio200848_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio200848_track_files);
        expandIntent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio200848_track_titles);
        expandIntent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio200848_track_descriptions);
        expandIntent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio200848_track_types);
        // The result is saved to the same JSON file that loadPlaylist and savePlaylist use, so a
        // later load finds the expanded list.
        expandIntent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILENAME",
                              "Audio200848_playlist.json");
        expandIntent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        showRefreshProgress();
    }

    /**
     * Updates the seekbar and times from the audio service
     */
    private void updateSeekBar()
    {
        // Looked up again on every call, because onStop clears the field and the layout may have
        // been rebuilt.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Only update the audio service UI if the service's playlist matches
            if (audioService != null && isCurrentPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.isMediaLoaded())
                {
                    // The max comes from the duration, so progress values and POSITION_CHANGED
                    // positions share one scale.
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means playTrackAt or onStop cleared it, so the title is
                    // refreshed from the service.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar then shows 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // The poll is only started while playing; progressUpdater reschedules itself
                    // each second until playback stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call, so only the latest one is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Seek only if the current playlist belongs to this activity
                            boolean sameList = isCurrentPlaylistActive();
                            if (sameList)
                            {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the drag even when nothing seeks, as when
                            // another playlist owns the service.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            }
            else
            {
                // The bar is disabled while no service is bound or the service plays a different
                // list, so the user cannot seek someone else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service once a second while it plays and stops rescheduling as soon as playback
     * stops. Nothing happens after onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // While playing, update again in a second
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Determines if the audio service plays this activity's playlist
     */
    private boolean isCurrentPlaylistActive()
    {
        boolean result = false;
        if (audioService != null && this.playlist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            // True only when a service exists and holds the same playlist as this activity. Every
            // UI update from the service goes through this check.
            result = this.playlist.isSamePlaylist(serviceList);
        }
        return result;
    }

    // Receives broadcasts from the service for setting the ringtone, notification sound, or alarm sound
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.valmetro.edsheeransongstophits.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.valmetro.edsheeransongstophits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public void onTrackSelected(int trackIndex)
    {
        // Negative indices, such as a row with no adapter position, are ignored.
        if (trackIndex >= 0)
        {
            playTrackAt(trackIndex);
        }
    }

    /**
     * position is a track index. Each entry carries the action as group and the index as item ID,
     * which onContextItemSelected relies on. For an invalid index nothing is added, not even a
     * header.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
                // Set the name of the track item as the title of the context menu
                menu.setHeaderTitle(selectedItem.title);
                // The track info entry is only offered when the row's item exists, since the info
                // request needs that item.
                menu.add(ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without telephony the ringtone entry is hidden, matching the refusal in setAsSound.
            if (allowRingtone && hasTelephony())
            {
                menu.add(ITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound)
            {
                menu.add(ITEM_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound)
            {
                menu.add(ITEM_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare)
            {
                menu.add(ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Sends the track at position to SetRingtoneService as the given RingtoneManager type. It
     * needs mounted external storage and a track that is not a live stream, and a ringtone also
     * needs telephony. Each refusal shows a toast instead. ringtoneType must be one of the three
     * RingtoneManager types, or getSoundTypeName throws while building the message.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        String message;

        // Check if external storage is available; no point in continuing if it isn't
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {

            // Ensure the playlist exists
            if (playlist != null)
            {
                // Get the selected audio item
                AudioItem audioItem;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {
                    // A live stream has no fixed file that could be stored as a sound, so the
                    // request is refused with a toast.
                    if (audioItem.type.isLiveStream())
                    {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder and the sound type.
                        // Its RINGTONE_SET and ERROR broadcasts are the actions
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valmetro.edsheeransongstophits.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.valmetro.edsheeransongstophits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valmetro.edsheeransongstophits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        String result;

        // Only the three RingtoneManager types used by this class have names; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Plays the audio track at the specified index
     * @param trackIndex Index of track to be played
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            // The selection moves even when playback cannot start, so the list shows the chosen
            // row.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row is read through the adapter, which holds the same playlist. A missing adapter or
        // row means nothing is sent to the service.
        AudioItem selectedItem = adapter != null? adapter.getItem(trackIndex): null;

        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valmetro.edsheeransongstophits.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // The title view is looked up again on the next title update
            trackTitleView = null;

            // If the service is not bound yet, the play intent itself is used to bind, and
            // onServiceConnected then refreshes the seek bar. bindPending stops onStart from
            // binding a second time.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {

            // Show the share option
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh action so that pending progress can be shown on it
        if (needRefreshAction)
        {
            // The item is kept so showRefreshProgress can put the spinner on it. A spinner
            // requested before the menu existed is started here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the saved modes each time the menu opens, since
        // the control buttons can change the modes in between.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int resourceId;
                // Every mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    resourceId = R.id.shuffle_mode_off;
                }
                else
                {
                    resourceId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = subMenu.findItem(resourceId);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int resourceId;
                switch (repeatMode)
                {

                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        resourceId = R.id.repeat_mode_off;
                }
                MenuItem repeatItem = subMenu.findItem(resourceId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Dialog id 2 is the track info and 3 the progress shown while info is fetched. showDialog
        // builds each through this method and then calls onPrepareDialog. removeDialog(3) discards
        // the progress dialog, so every request builds and prepares a new one.
        switch (id)
        {
            case 2:
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // OK and cancel both clear the flag, so the saved state no longer
                                // marks the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the fetch and drops its item, so no
                        // result opens dialog 2 afterwards.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each optional field shows its heading, divider line and text only when it is
            // non-empty, and hides all three otherwise. Views missing from the layout are skipped.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing or empty title shows track_has_no_title rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted, so it runs after the dialog has laid out its
                            // text; before layout there is no scroll range. The position is the
                            // one saved in onSaveInstanceState, or 0 for a new dialog.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Start fetching the info of the selected track
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams are queried for their stream status; other tracks have their
                // metadata read by a TrackInfoTask.
                if (item.type.isLiveStream())
                {
                    // A URL that failed before with code -1 or -3 is not queried again; the dialog
                    // opens at once with an empty status.
                    if (differsFromLastBadHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        ShoutcastStatusTask task = new ShoutcastStatusTask(new ShoutcastStatusTask.Listener()
                        {
                            @Override
                            public void onStatusReceived(ShoutcastStatus status)
                            {
                                // showShoutcastInfo clears the fetch state and swaps the dialogs
                                // on the handler.
                                showShoutcastInfo(item, status);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // Codes -3 and -1 (the server answered without a status line)
                                // keep the URL in lastBadHtml, so it is not queried again; other
                                // codes are dropped.
                                switch (errorCode)
                                {
                                    case -3:
                                    case -1:
                                        lastBadHtml = url;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        // The task is kept in trackInfoTask, so cancelling the progress dialog or
                        // destroying the activity can stop it.
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showShoutcastInfo(item, ShoutcastStatus.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        // An empty title or description from the track falls back to the
                        // playlist's own. Artist, album and year are shown as returned, and the
                        // stream section is emptied.
                        @Override
                        public void onTrackInfoReceived(String title, String artist, String album, String year, String description)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        @Override
                        public void onTrackInfoError(Exception e)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Closes dialog 3 and tells the user in a long toast.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    Toast.makeText(Audio200848.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    };
                    // Assets are opened as file descriptors under the playlist folder. Example:
                    // folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
                    // uses the URI alone.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        setShoutcastTrackInfo(item, ShoutcastStatus.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other track has its metadata fetched by URI in a
                        // RemoteTrackInfoTask, reporting to the same listener.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next handler turn instead of from inside onPrepareDialog.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean result = true;
        // The item id is the track index and the group id the action, exactly as
        // populateContextMenu set them. Items with id -1 and unknown groups go to the superclass.
        int menuItemIndex = menuItem.getItemId();
        if (menuItemIndex != -1)
        {
            int menuItemType = menuItem.getGroupId();
            switch (menuItemType)
            {

                case ITEM_SHARE:
                    if (allowShare)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem nowPlaying = playlist.getItem(menuItemIndex);
                            if (nowPlaying != null)
                            {
                                String nowPlayingText = formatNowPlaying(nowPlaying);
                                if (nowPlayingText.length() == 0)
                                {
                                    // When a track yields no text, the share falls back to
                                    // "listening to" followed by the app name.
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case ITEM_SET_RINGTONE:
                    if (allowRingtone)
                    {
                        // The settings must be writable before the sound can be set
                        if (canWriteSettings())
                        {
                            requestSetSoundPermission(1, menuItemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, menuItemIndex);
                        }
                    }
                    break;
                case ITEM_SET_NOTIFICATION_SOUND:
                    if (allowNotificationSound)
                    {
                        // The settings must be writable before the sound can be set
                        if (canWriteSettings())
                        {
                            requestSetSoundPermission(2, menuItemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, menuItemIndex);
                        }
                    }
                    break;
                case ITEM_SET_ALARM_SOUND:
                    if (allowAlarmSound)
                    {
                        // The settings must be writable before the sound can be set
                        if (canWriteSettings())
                        {
                            requestSetSoundPermission(3, menuItemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, menuItemIndex);
                        }
                    }
                    break;
                case ITEM_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            // The item is stored first, because showDialog(3) runs
                            // onPrepareDialog, which reads pendingTrackItem to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Only downloadable tracks that are not live streams are cached. Without a bound
                // cache service, the DOWNLOAD intent starts it with the AUTOPLAY extra; otherwise
                // the download is queued directly. The last download argument matches that
                // extra, true here and false for cache-only.
                case ITEM_CACHE_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem nowPlaying = playlist.getItem(menuItemIndex);
                        if (nowPlaying != null && nowPlaying.isDownloadable() && !nowPlaying.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                Intent intent = new Intent(
                                        "com.valmetro.edsheeransongstophits.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI", nowPlaying.uri);
                                intent.putExtra("com.valmetro.edsheeransongstophits.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.download(nowPlaying.uri, false, true);
                            }
                        }
                    }
                    break;
                case ITEM_CACHE_ONLY:
                    if (playlist != null)
                    {
                        AudioItem nowPlaying = playlist.getItem(menuItemIndex);
                        if (nowPlaying != null && nowPlaying.isDownloadable() && !nowPlaying.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                Intent intent = new Intent(
                                        "com.valmetro.edsheeransongstophits.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI", nowPlaying.uri);
                                intent.putExtra("com.valmetro.edsheeransongstophits.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.download(nowPlaying.uri, false, false);
                            }
                        }
                    }
                    break;
                case ITEM_STOP_CACHING:
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem nowPlaying = playlist.getItem(menuItemIndex);
                        if (nowPlaying != null)
                        {
                            cacheService.cancelDownload(nowPlaying.uri);
                        }
                    }
                    break;
                case ITEM_PLAY_FROM_BEGINNING:
                    playTrackAt(menuItemIndex);
                    break;
                case ITEM_RESUME_PLAYBACK:
                    playTrackAt(menuItemIndex);
                    break;
                case ITEM_PAUSE_PLAYBACK:
                    // Pause only acts when the chosen row is the current track of the list the
                    // service is playing; any other row is ignored.
                    if (audioService != null && playlist != null)
                    {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playTrack = sameList && playlist.isCurrentIndex(menuItemIndex);
                        if (playTrack)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case ITEM_STOP_PLAYBACK:
                    // Stop only acts on the current track of the active list, like pause above.
                    if (audioService != null && playlist != null)
                    {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playTrack = sameList && playlist.isCurrentIndex(menuItemIndex);
                        if (playTrack)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case ITEM_REWIND:
                    // The service seeks to 0 only for the current track of the active list. The
                    // saved position is reset for any track when a cache service is bound. The
                    // rows are redrawn if either happened.
                    if (audioService != null && playlist != null)
                    {
                        boolean resetList = false;
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playTrack = sameList && playlist.isCurrentIndex(menuItemIndex);

                        if (playTrack)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            resetList = true;
                        }

                        // Reset the saved position of the track
                        if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.getUri(menuItemIndex), 0);
                            resetList = true;
                        }

                        if (resetList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ITEM_DELETE_CACHED:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            // Without a bound cache service, the delete goes out as a DELETE
                            // intent that starts AudioCacheService; otherwise the service deletes
                            // directly.
                            if (cacheService == null)
                            {
                                Intent intent = new Intent(
                                        "com.valmetro.edsheeransongstophits.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true. The mode items set result to false, which also passes them to
        // the superclass, as do unknown ids.
        boolean result = true;
        switch (item.getItemId())
        {

            case R.id.refresh:
                // The scroll position is saved before expansion rebuilds the list, so
                // refreshTrackList can return to the same row.
                savePlaylistState();
                expandPlaylist();
                break;
            // Stop audio
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                // The share text comes from the service when media is loaded, with its link
                // appended, and otherwise from this list's current track. When both are empty it
                // falls back to the app name. Example: now-playing text "Song" with a link track
                // gives listening_to("Song") followed by a space and the URI.
                String nowPlaying = "";
                if (audioService != null && audioService.isMediaLoaded())
                {
                    String statusString = audioService.getNowPlayingText();

                    if (statusString != null && statusString.length() > 0 && !statusString.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, statusString);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasLink())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one they are passed to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
                break;
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll row, player state and current track are written on every pause, so
        // refreshTrackList can restore the row when the activity returns.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from requestSetSoundPermission. A grant sets the remembered track's
        // sound, and a denial drops it. The pending values are cleared after every result,
        // including unrelated codes handed to the superclass.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists refresh on restart. An EXPANDED status reruns the expansion, and a
        // SAVED one is reloaded with a one-day age limit.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio200848_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. bindPending keeps playTrackAt or a repeated onStart from binding
        // again before onServiceConnected runs.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.valmetro.edsheeransongstophits.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 matches the extra sent with the play button's intent.
            intent.putExtra("com.valmetro.edsheeransongstophits.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered only when absent, and onStop unregisters and nulls them, so
        // each start and stop pair registers exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valmetro.edsheeransongstophits.broadcast.STATE_CHANGED");
            filter.addAction("com.valmetro.edsheeransongstophits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmetro.edsheeransongstophits.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmetro.edsheeransongstophits.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmetro.edsheeransongstophits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valmetro.edsheeransongstophits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmetro.edsheeransongstophits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start the service is not bound yet, so the bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding; expansions are requested
        // with SAVE_AFTER_EXPANDING, so they save their own result.
        if (playlistExpandable && !Audio200848_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // A binding still in progress is released as well, so no connection outlives the stop.
        if (serviceBound || bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so the next start looks them up in whatever layout is current.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.action.SAVE",
                null,
                this,
                Audio200848_PlaylistManager.class);
        saveIntent.putExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILENAME", "Audio200848_playlist.json");
        // The playlist reaches the manager through a static setter before the SAVE service starts;
        // only the file name travels in the intent.
        Audio200848_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is the value returned when no row is fully visible, as with an empty
            // list. The saved row is then 0.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Store the play state and current track
                    if (playlist != null)
                    {
                        // playerState is saved by enum name and currentTrack as the list's index,
                        // which may be -1 when nothing is selected.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the row is stored before the activity can be
                    // stopped.
                    editor.commit();
                }
            }
        }
    }



    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
    {
        // The mode is applied to this playlist and to the service's playlist. The service list is
        // reshuffled only when its order differs from this list's; when both are the same
        // instance, one shuffle serves both.
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist)))
            {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        // The choice is persisted, since every read of the mode comes from the shared preferences
        // file.
        savePlaylistMode(playlistMode);

        if (message != null && message.length() > 0)
        {
            // Menu selections pass a null message, so only the control buttons produce a toast.
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The repeat mode goes to the service and to this list separately, then is persisted like
        // the shuffle mode.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        saveRepeatMode(repeatMode);

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void savePlaylistMode(Playlist.ShuffleMode playlistMode)
    {
        SharedPreferences prefs = getSharedPreferences("com.valmetro.edsheeransongstophits.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name. loadShuffleMode parses it back with valueOf, so renaming a
                // ShuffleMode constant would make old saved values unreadable.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
    }

    private void saveRepeatMode(Playlist.RepeatMode repeatMode)
    {
        SharedPreferences prefs = getSharedPreferences("com.valmetro.edsheeransongstophits.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.valmetro.edsheeransongstophits.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            // With a preferences object present, the saved name or SEQUENTIAL is returned. The
            // fallback chain below only runs when no preferences object comes back.
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(playlistMode);
        }

        // Revert to the playlist's shuffle mode if it has one
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.valmetro.edsheeransongstophits.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            // Same rule as the shuffle mode, with OFF as the default and the same fallback chain.
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }

        // Revert to the playlist's repeat mode if it has one
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    // Handles the broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced. The service is synced afterwards only
                // if it had no playlist or held this activity's previous one.
                boolean syncAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedList = Audio200848_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;
                    // The saved modes override whatever modes the loaded list carries, so the
                    // controls and the list agree.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list, now carrying the saved modes, is written back to the
                    // playlist file.
                    savePlaylist();
                    if (syncAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    // A service already paused on this list gets the blinking time, just as
                    // onServiceConnected does.
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.State.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is built by expansion, which also shows the
                // refresh spinner.
                expandPlaylist();
            }
            else if ("com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean syncAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedList = Audio200848_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Unlike a load, an expansion is not saved here; the manager saves it itself,
                    // as requested with SAVE_AFTER_EXPANDING.
                    refreshTrackList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (syncAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returns no list, so it never stays
                // after the expansion ends.
                hideRefreshProgress();
            }
            else if ("com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.valmetro.edsheeransongstophits.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING acts,
                    // by ending the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch runs. onCreate uses its presence to restart
        // the fetch state and to load the playlist without an age limit.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // These key strings must match the ones read in onCreate, including "LastBad7Html" exactly
        // as spelled.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is only read while dialog 2 shows. Otherwise the key is left out and
        // onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }



    /**
     * Brings the cache states of the playlist's tracks in line with the
     * cached files and the player's state
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and services
         * through it.
         */
        Audio200848 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dataSetChanged;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.none() stands in as the
                    // current item, so no track here counts as current.
                    AudioItem currentItem = sameList? activity.audioService.getCurrentItem(): AudioItem.none();
                    int playlistSize = activity.playlist.size();
                    dataSetChanged = false;
                    // The loop checks isCancelled on each track, so a cancel from onStop ends the
                    // scan early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.cacheService.contains(filename))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);

                                // Clear the downloaded flag if the cached file can't be used
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFilePresent(filename)))
                                {
                                    activity.cacheService.setCached(filename, false);
                                    dataSetChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;

                                // With auto-download on, a queued downloadable file is started in
                                // the background as cache-only. Live streams are never downloaded.
                                if (autoDownload && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }

                                // Only the current track of the active playlist may be playing
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!sameList || !isCurrentItem))
                                {
                                    activity.cacheService.setStatus(filename, CacheItem.Status.STOPPED);
                                    dataSetChanged = true;
                                }
                            }

                            // Set the current track's status from the player
                            if (sameList && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(filename, CacheItem.Status.STREAMING);
                                        dataSetChanged = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(filename, CacheItem.Status.PLAYING);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(filename, CacheItem.Status.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service only the downloaded flags are checked, since there is
                    // no player state to compare.
                    int playlistSize = activity.playlist.size();
                    dataSetChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;

                            if (activity.cacheService.contains(filename)
                                    && activity.cacheService.getItem(filename).downloaded
                                    && !(storageAvailable && activity.isCachedFilePresent(filename)))
                            {
                                activity.cacheService.setCached(filename, false);
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                dataSetChanged = false;
            }
            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return dataSetChanged;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dataSetChanged = (Boolean)result;
            // Rows are redrawn only when some cache state changed and the task was not cancelled.
            if (!isCancelled() && dataSetChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    // Receiver for broadcasts from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private void showToast(String message)
    {
        // One Toast is reused, so rapid mode taps replace its text instead of queueing a string of
        // toasts.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
