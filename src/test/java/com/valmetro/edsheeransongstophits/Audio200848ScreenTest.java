/*
 * Drives the Audio200848 screen under Robolectric, with AudioService bound through Platform before
 * the activity is set up. Each helper that taps, picks a menu item or long-presses calls
 * platform.run() afterwards, and the assertions come only after that. The tests cover the playback
 * controls and the seek bar, shuffle and repeat carried into a new activity, sharing, the track
 * info dialog across recreation, the two permission steps for setting a sound, and the options
 * menu. The ManagedDialogs shadow is applied to every test in the class.
 */
package com.valmetro.edsheeransongstophits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The jobs of the Audio200848 screen, done by taps and menu choices as a user does them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Platform.ManagedDialogs.class)
public class Audio200848ScreenTest {
    private final Platform platform = new Platform();
    private AudioService service;
    private ActivityController<Audio200848> screen;
    private Audio200848 activity;

    @Before
    public void open() {
        // Tests read playback state straight from this service reference rather than only from the
        // screen.
        service = platform.bind(AudioService.class, "com.valmetro.edsheeransongstophits.audio.action.START");
        screen = Robolectric.buildActivity(Audio200848.class).setup();
        activity = screen.get();
        platform.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(View view) {
        view.performClick();
        platform.run();
    }

    private void tap(int id) {
        tap(activity.findViewById(id));
    }

    private View row(int index) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // gives a NullPointerException here.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private void choose(int id) {
        // Fires the options-menu item by its id.
        shadowOf(activity).clickMenuItem(id);
        platform.run();
    }

    /** Long-presses a row and picks the entry with that title in the context menu that opens. */
    private void contextChoice(int index, int entry) {
        row(index).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entries are matched by their displayed text, so entry is a string resource. Every
        // matching entry is clicked, and a title that is not found clicks nothing.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (activity.getString(entry).equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        platform.run();
    }

    private View button(int which) {
        // The cast works only for dialogs built with the support AlertDialog class.
        return ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    private long showing() {
        // Counts dialogs that were shown and are still showing, so a dismissed dialog does not
        // count.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    private String shared() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Action and type are compared as one string, so a mismatch shows both.
        assertEquals(Intent.ACTION_SEND + " text/plain", sent.getAction() + " " + sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** MediaStore's stand-in, mounted storage, and settings that may not be written yet. */
    private void soundSetup() {
        // rows is static, so it is cleared to keep one test's inserts out of the next.
        MediaStandIn.rows.clear();
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED is the write-settings switch turned off, so the screen must first send the
        // user to the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
    }

    /** The user's switch in the system screen for modifying settings. */
    private void writeSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private ShadowActivity.PermissionsRequest storageRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fails here if the last request was for any permission other than storage.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
        return request;
    }

    private void idle(int millis) {
        // Advances the main looper's clock, running the delayed messages that fall due within
        // millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tapsPlayTracksAndTheControlsFollowTheService() {
        // The list holds three tones: A, C and E in rows 0, 1 and 2.
        assertEquals("Top Hits", activity.getTitle().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone E", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));

        tap(row(1));
        assertEquals(AudioService.State.Playing, service.getState());
        // Tone C lasts two seconds, so after idle(1000) the position reads 0:01.
        assertEquals("Tone C 0:02", text(R.id.track_title) + " " + text(R.id.time_total));
        assertTrue(!shows(R.id.play) && shows(R.id.pause));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        // While paused, the current-time label blinks: it is hidden at 500 ms and shown again at
        // 1000 ms, and both samples must hold.
        idle(500);
        boolean hidden = !shows(R.id.time_current);
        idle(500);
        assertTrue(hidden && shows(R.id.time_current));

        tap(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // x lies three quarters of the way along the track between the paddings. On the two-second
        // Tone C this seeks to 1500 ms, checked within 50 ms, which shows as 0:01.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        platform.run();
        assertEquals(1500, service.getCurrentPosition(), 50);
        assertEquals("0:01", text(R.id.time_current));

        // Next from Tone C gives Tone E; two taps on prev then step back through C to A, and the
        // title label follows.
        tap(R.id.next);
        assertEquals("Tone E", service.getCurrentItem().title);
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("Tone A Tone A", service.getCurrentItem().title + " " + text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenusReachTheServiceAndAreRemembered() {
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle), repeat = activity.findViewById(R.id.indicator_repeat);
        // off is the filter of an inactive indicator. After the tap the shuffle view takes a
        // different filter, on, and an active repeat indicator takes that same on filter.
        ColorFilter off = shuffle.getColorFilter();
        tap(shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        tap(repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(on, repeat.getColorFilter());

        // The menu items set the same modes as the indicators, and turning shuffle off puts the
        // filter back to off.
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals(off, shuffle.getColorFilter());
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        // A second activity shows both indicators lit and both menu items checked. So the modes
        // set in the first activity carry over, and repeat ALL_TRACKS lights the indicator just as
        // ONE_TRACK did.
        Audio200848 again = Robolectric.buildActivity(Audio200848.class).setup().get();
        platform.run();
        assertEquals(on, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
        Menu menu = ((Toolbar) again.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        // With nothing tapped yet, the share text names Tone A, the first track.
        choose(R.id.share);
        assertEquals("Listening to Tone A", shared());
        tap(row(2));
        choose(R.id.share);
        assertEquals("Listening to Tone E", shared());
        // The context menu shares the long-pressed row, Tone C, not the playing Tone E.
        contextChoice(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C", shared());
    }

    @Test
    public void trackInfoShowsTheTrackAndSurvivesARotation() {
        contextChoice(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(1, showing());
        // Visibility 8 is View.GONE, so for Tone A the artist line is hidden.
        assertEquals("Tone A|A short tone in A|8", ((TextView) info.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) info.findViewById(R.id.description_text)).getText() + "|" + info.findViewById(R.id.artist_text).getVisibility());

        // After recreation the dialog is a new object, yet exactly one dialog shows, so the old
        // one is no longer showing.
        activity = screen.recreate().get();
        platform.run();
        assertNotSame(info, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && showing() == 1);
        assertEquals("Tone A", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setAsNotificationSoundWalksBothPermissionStepsAndSetsTheTrack() {
        soundSetup();
        // Picking the notification sound opens a dialog whose positive button starts the system
        // write-settings screen for this package.
        contextChoice(1, R.string.audio_context_menu_notification_sound);
        tap(button(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + activity.getPackageName(), settings.getAction() + " " + settings.getData());

        // The user turns the switch on and comes back with RESULT_CANCELED. The flow still goes on
        // to the storage request, so it depends on the switch, not on the result code.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = storageRequest();
        // The permission is granted in the shadow before onRequestPermissionsResult is called, so
        // any later check agrees with the result passed in.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        platform.run();

        // Exactly one row is written, for Tone C under Notifications, and the notification setting
        // holds that row's URI.
        assertEquals(1, MediaStandIn.rows.size());
        ContentValues row = MediaStandIn.rows.values().iterator().next();
        assertTrue(row.getAsString(MediaStore.MediaColumns.DATA).endsWith("Notifications/tone_c.wav"));
        // The stored setting has 0@ ahead of the URI, which is removed before the compare.
        assertEquals(MediaStandIn.rows.keySet().iterator().next().toString(),
                Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND).replace("0@", ""));
    }

    @Test
    public void gotoCurrentTrackAndStopFromTheOptionsMenu() {
        // Before any track is current, this menu item only shows a toast.
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tap(row(0));
        // Stopping brings back the play button, resets the title to No track and the time to 0:00.
        choose(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        assertEquals("No track|0:00", text(R.id.track_title) + "|" + text(R.id.time_current));
    }

    @Test
    public void declinedStepsSetNoSound() {
        soundSetup();
        contextChoice(0, R.string.audio_context_menu_alarm_sound);
        // Declining the dialog starts no settings screen.
        tap(button(DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        contextChoice(0, R.string.audio_context_menu_alarm_sound);
        tap(button(DialogInterface.BUTTON_POSITIVE));
        // Coming back with the switch still off ends the flow before any storage request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // With the switch already on, the dialog is skipped and the storage request comes at once;
        // denying it writes no row and sets no alarm sound.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        contextChoice(0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = storageRequest();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        platform.run();
        assertTrue(MediaStandIn.rows.isEmpty());
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void anotherListOnTheServiceLeavesPrevAndNextToTheMarkUntilPlay() {
        // The service gets a one-track list from another folder, so the screen's list no longer
        // matches the service's.
        service.setPlaylist(new Playlist.PlaylistExpander("Audio200958/other", "Other")
                .addTracks(new String[] { "tone_a.wav" }, new String[] { "Other" }, new String[] { "" }, new String[] { "asset" }).build());
        // Two taps on next move only the screen's mark: the service stays stopped, and the row
        // icon leaves row 0 for row 2.
        tap(R.id.next);
        tap(R.id.next);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.INVISIBLE + " " + View.VISIBLE, row(0).findViewById(R.id.row_icon).getVisibility() + " "
                + row(2).findViewById(R.id.row_icon).getVisibility());

        // Play then starts the marked Tone E on the service in place of the other list.
        tap(R.id.play);
        assertEquals("Tone E Tone E", service.getCurrentItem().title + " " + text(R.id.track_title));
    }
}
