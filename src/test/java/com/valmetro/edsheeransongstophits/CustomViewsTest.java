/*
 * Checks two custom views with Robolectric: the sliding panel's fade when hidden and the
 * visibility it saves, and the image view's tint from a colour state list or a plain colour. Each
 * test inflates a real layout under the app theme, changes visibility or pressed state, and reads
 * the result through the main looper or the colour filter's shadow.
 */
package com.valmetro.edsheeransongstophits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPorterDuffColorFilter;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * Wrapped in AppTheme so that theme attributes used by the inflated layouts resolve against
     * it.
     */
    private final Context ctx = new ContextThemeWrapper(
            RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private FrameLayout inflate(int layout) {
        FrameLayout parent = new FrameLayout(ctx);
        // With attach set to true, the layout's views join the parent, and the save-and-restore
        // test needs that parent's hierarchy state.
        LayoutInflater.from(ctx).inflate(layout, parent, true);
        return parent;
    }

    private static int colorOf(TintableImageView v) {
        // Assumes the tint was applied as a PorterDuffColorFilter, so any other filter fails the
        // cast; the shadow exposes the colour the filter was built with.
        ShadowPorterDuffColorFilter f = Shadow.extract((PorterDuffColorFilter) v.getColorFilter());
        return f.getColor();
    }

    @Test
    public void hiddenPanelFadesForItsXmlDurationThenIsGone() {
        SlidingPanel panel = inflate(R.layout.music_controls).findViewById(R.id.music_controls);
        panel.setVisibility(View.GONE);
        // The 500 ms comes from the layout XML; the view reports VISIBLE while the fade runs and
        // becomes GONE only when it ends, so 600 ms of looper time is enough.
        assertEquals(500, panel.getAnimation().getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());

        // Shown again once the fade has begun, it stays shown.
        panel.setVisibility(View.VISIBLE);
        panel.setVisibility(View.GONE);
        // Running one task lets the fade start, so the next VISIBLE call hits the mid-fade case;
        // 1100 ms covers two fade lengths, after which no animation may be left.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(panel.getAnimation().hasStarted());
        panel.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNull(panel.getAnimation());
    }

    @Test
    public void panelHiddenMidFadeComesBackHiddenAfterSaveAndRestore() {
        FrameLayout first = inflate(R.layout.music_controls);
        first.findViewById(R.id.music_controls).setVisibility(View.GONE);
        SparseArray<Parcelable> state = new SparseArray<>();
        // Saved while the fade is still running and the panel still reports VISIBLE, yet the
        // restored copy must come back GONE.
        first.saveHierarchyState(state);

        FrameLayout second = inflate(R.layout.music_controls);
        // Restore matches saved entries by view id, so a second inflation of the same layout
        // receives the first panel's state.
        second.restoreHierarchyState(state);
        assertEquals(View.GONE, second.findViewById(R.id.music_controls).getVisibility());
    }

    @Test
    public void stateListTintFollowsPressedState() {
        TintableImageView icon = inflate(R.layout.audio_list_row_audio200848).findViewById(R.id.row_icon);
        int normal = ctx.getColor(R.color.control), pressed = ctx.getColor(R.color.control_pressed);
        assertEquals(normal, colorOf(icon));
        icon.setPressed(true);
        assertEquals(pressed, colorOf(icon));
        icon.setPressed(false);
        assertEquals(normal, colorOf(icon));
    }

    @Test
    public void plainColourTintsAndNullClears() {
        TintableImageView icon = new TintableImageView(ctx, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#FF112233").build());
        assertEquals(0xFF112233, colorOf(icon));
        icon.setImageTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(icon.getColorFilter());
    }
}
