/*
 * Drives MainActivity under Robolectric with native drawing. Each test gets a fresh activity from
 * launch and feeds it multi-touch, menu clicks, controller and cutout changes through Device. It
 * then checks what activity.game holds, the saved preferences, the count of Game log lines, the
 * latest dialog and drawn pixels. Positions come from at(), which rebuilds button centres from
 * density-scaled layout numbers. Any change to the pad's layout must be mirrored there.
 */
package com.solvilin.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Runs the app as the launcher starts it; touches, menu, controller and cutout go through Device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * NAMES and BITS are parallel: NAMES[i] must set exactly BITS[i], e.g. L gives 1 << 8 = 256
     * and SELECT gives 1.
     */
    private static final String[] NAMES = {"L", "R", "SELECT", "START", "TRI", "SQ", "CIR", "CROSS"};
    private static final int[] BITS = {1 << 8, 1 << 9, 1, 1 << 3, 1 << 12, 1 << 15, 1 << 13, 1 << 14};

    private final Device device = new Device();
    private MainActivity activity;
    private TouchControlsView pad;
    /**
     * Display density, used to turn the layout's dp values into the pixels that touches and
     * bitmaps use.
     */
    private float s;
    private float w;
    private float h;

    @Before
    public void launch() {
        // setup() runs create, start, resume and the first layout, so the pad's width and height
        // read below are already non-zero.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Device must point at the current activity. A second launch() call inside a test
        // re-points it while the saved preferences stay.
        device.activity = activity;
        // setContentView(pad) makes the pad the only child of the content frame.
        pad = (TouchControlsView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        s = activity.getResources().getDisplayMetrics().density;
        w = pad.getWidth();
        h = pad.getHeight();
    }

    /** Centres from the pad's layout rules: scale 1, no offsets, no cutout. */
    private float[] at(String name) {
        // The four top centres sit 48 dp apart at 19, 67, 115 and 163 dp from bx. Their midpoint
        // is 91 dp, so the row is centred on w / 2.
        float bx = w / 2 - 91 * s;
        // The face diamond is centred 104 dp from the right and 102 dp from the bottom; each
        // button sits 52 dp from that centre.
        float fx = w - 104 * s;
        float fy = h - 102 * s;
        float f = 52 * s;
        switch (name) {
            case "L": return new float[]{64 * s, 36 * s};
            case "R": return new float[]{w - 64 * s, 36 * s};
            case "SELECT": return new float[]{bx + 19 * s, 31 * s};
            case "VISOR": return new float[]{bx + 67 * s, 31 * s};
            case "MOD": return new float[]{bx + 115 * s, 31 * s};
            case "START": return new float[]{bx + 163 * s, 31 * s};
            case "TRI": return new float[]{fx, fy - f};
            case "SQ": return new float[]{fx - f, fy};
            case "CIR": return new float[]{fx + f, fy};
            case "CROSS": return new float[]{fx, fy + f};
            default: return new float[]{84 * s, 0.44f * h}; // DPAD
        }
    }

    private void down(int id, float x, float y) {
        device.touch("down", id, x, y);
    }

    private void down(int id, String name) {
        device.touch("down", id, at(name)[0], at(name)[1]);
    }

    private void move(int id, float x, float y) {
        device.touch("move", id, x, y);
    }

    private void up(int id) {
        // Device keeps a pointer's last down or move position and sends that on up, so these
        // coordinates are never used.
        device.touch("up", id, 0, 0);
    }

    private void tap(String name) {
        // Id 9 keeps a tap apart from the ids 0 to 2 that tests hold down.
        down(9, name);
        up(9);
    }

    private int buttons() {
        return activity.game.buttons;
    }

    private int reports() {
        // Every setPadState and addLook writes one Game log line, so an unchanged count means the
        // pad sent nothing.
        return ShadowLog.getLogsForTag("Game").size();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. This is the file where the pad stores offsets, opacity, scale
        // and sensitivity.
        return activity.getSharedPreferences("cti_touch_layout", 0);
    }

    private int pixel(float x, float y) {
        // The whole pad is redrawn into a new bitmap on each call, so the pixel reflects the state
        // at that moment.
        Bitmap b = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(b));
        return b.getPixel((int) x, (int) y);
    }

    private boolean menuShowing() {
        // getLatestDialog is null before any dialog has been shown, hence the null check.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void launcherStartsFullScreenLandscapePadAndTouchReachesGame() throws Exception {
        // Reads the manifest entry that the launcher intent resolves to, checking orientation
        // there rather than in code.
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getPackageManager()
                .getLaunchIntentForPackage("com.solvilin.recomp").getComponent(), 0);
        assertEquals(MainActivity.class.getName(), info.name);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, info.screenOrientation);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(activity.getActionBar());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        down(0, "CROSS");
        assertEquals(1 << 14, buttons());
    }

    @Test
    public void buttonsReportTheirBitsTogetherSlideAndRelease() {
        for (int i = 0; i < NAMES.length; i++) {
            down(0, NAMES[i]);
            assertEquals(NAMES[i], BITS[i], buttons());
            up(0);
            assertEquals(0, buttons());
        }
        down(0, "L");
        down(1, "CROSS");
        assertEquals(1 << 8 | 1 << 14, buttons());
        // Sliding finger 1 from CROSS onto CIR moves the press with it, from bit 14 to bit 13.
        move(1, at("CIR")[0], at("CIR")[1]);
        assertEquals(1 << 8 | 1 << 13, buttons());
        // Sliding off every button into the right-hand area keeps CIR held rather than releasing
        // it.
        move(1, w * 0.7f, h * 0.5f);
        assertEquals(1 << 8 | 1 << 13, buttons());
        up(0);
        up(1);
        assertEquals(0, buttons());

        down(0, "L");
        down(1, "CROSS");
        down(2, w * 0.3f, h * 0.8f);
        move(2, w * 0.3f + 200 * s, h * 0.8f);
        // A cancel releases every button and recentres the left stick to 128, even with three
        // fingers down.
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(0, buttons());
        assertEquals(128, activity.game.lstickX);
    }

    @Test
    public void buttonSlopAndSharedPressReportedOnce() {
        float[] c = at("CROSS");
        // CROSS has a 27 dp radius: a touch 1.15 radii below the centre hits it and 1.25 radii
        // misses.
        down(0, c[0], c[1] + 27 * s * 1.15f);
        assertEquals(1 << 14, buttons());
        up(0);
        down(0, c[0], c[1] + 27 * s * 1.25f);
        assertEquals(0, buttons());
        up(0);
        // L's left edge is at 16 dp: a touch 7 px beyond it still hits and 9 px beyond misses.
        down(0, 16 * s - 7, 36 * s);
        assertEquals(1 << 8, buttons());
        up(0);
        down(0, 16 * s - 9, 36 * s);
        assertEquals(0, buttons());
        up(0);

        // Two fingers on one button keep it pressed until both lift. Neither the small move nor
        // the second press nor the first lift changes the state, so no report is sent.
        down(0, "CROSS");
        int n = reports();
        move(0, c[0] + 5, c[1]);
        down(1, c[0] - 5, c[1]);
        up(0);
        assertEquals(1 << 14, buttons());
        assertEquals(n, reports());
        up(1);
        assertEquals(0, buttons());
    }

    @Test
    public void dpadDirectionsDiagonalDeadZoneAndRelease() {
        float[] c = at("DPAD");
        // 15 dp from the D-pad centre lies inside the dead zone, so nothing is pressed yet.
        down(0, c[0] + 15 * s, c[1]);
        assertEquals(0, buttons());
        // Right, left, up and down give bits 5, 7, 4 and 6. (40, -30) dp is a diagonal that sets
        // up and right. (40, -10) dp is only about 14 degrees off the axis, so it counts as plain
        // right.
        float[][] to = {{40, 0}, {-40, 0}, {0, -40}, {0, 40}, {40, -30}, {40, -10}};
        int[] bits = {1 << 5, 1 << 7, 1 << 4, 1 << 6, 1 << 4 | 1 << 5, 1 << 5};
        for (int i = 0; i < to.length; i++) {
            move(0, c[0] + to[i][0] * s, c[1] + to[i][1] * s);
            assertEquals(bits[i], buttons());
        }
        up(0);
        assertEquals(0, buttons());
    }

    @Test
    public void stickClampsRecentresAndOnlyOneOnTheLeft() {
        // The stick's origin is wherever the finger lands in the lower-left area. A drag of 200 dp
        // clamps to 255.
        float x = w * 0.3f;
        float y = h * 0.8f;
        down(0, x, y);
        move(0, x + 200 * s, y);
        assertEquals(255, activity.game.lstickX);
        assertEquals(128, activity.game.lstickY);
        // 27 dp left of the origin reads 65, roughly halfway from 128 toward the floor of 1
        // reached below.
        move(0, x - 27 * s, y);
        assertEquals(65, activity.game.lstickX);
        move(0, x, y + 200 * s);
        assertEquals(255, activity.game.lstickY);
        move(0, x - 200 * s, y);
        assertEquals(1, activity.game.lstickX);

        // A second finger on the left acts as look, not as a second stick: 10 px gives lookX 10 at
        // the default sensitivity of 1 and leaves the stick alone.
        down(1, w * 0.1f, h * 0.9f);
        move(1, w * 0.1f + 10, h * 0.9f);
        assertEquals(10f, activity.game.lookX, 0.001f);
        assertEquals(1, activity.game.lstickX);
        up(1);
        up(0);
        assertEquals(128, activity.game.lstickX);
        assertEquals(128, activity.game.lstickY);

        // At half width the touch is look, not stick. Its -10 px cancels the earlier +10, bringing
        // lookX to 0 while the stick stays at 128.
        down(0, w * 0.5f, y);
        move(0, w * 0.5f - 10, y);
        assertEquals(0f, activity.game.lookX, 0.001f);
        assertEquals(128, activity.game.lstickX);
    }

    @Test
    public void lookReportsScaledDeltasAndNoZeroMoves() {
        // At sensitivity 2, a move of (10, -5) px reports (20, -10).
        pad.setLookSens(2f);
        down(0, w * 0.7f, h * 0.5f);
        move(0, w * 0.7f + 10, h * 0.5f - 5);
        assertEquals(20f, activity.game.lookX, 0.001f);
        assertEquals(-10f, activity.game.lookY, 0.001f);
        int n = reports();
        // Moving to the same point gives a zero delta, and the unchanged log count shows it is not
        // passed to the game.
        move(0, w * 0.7f + 10, h * 0.5f - 5);
        assertEquals(n, reports());
    }

    @Test
    public void modOpensMenuAndClearsHeldInput() {
        down(0, "CROSS");
        // Opening the menu with MOD clears CROSS, which is still held.
        down(1, "MOD");
        assertTrue(menuShowing());
        assertEquals(0, buttons());
    }

    @Test
    public void visorHidesHudReleasesAndIgnoresTouchesUntilTappedAgain() {
        down(0, "CROSS");
        // VISOR clears held buttons and makes later touches do nothing until VISOR is tapped
        // again. While hidden, CROSS draws nothing but MOD is still drawn.
        down(1, "VISOR");
        assertEquals(0, buttons());
        up(1);
        up(0);
        down(0, "CROSS");
        assertEquals(0, buttons());
        up(0);
        assertEquals(0, Color.alpha(pixel(at("CROSS")[0], at("CROSS")[1])));
        assertNotEquals(0, Color.alpha(pixel(at("MOD")[0], at("MOD")[1])));
        tap("VISOR");
        down(0, "CROSS");
        assertEquals(1 << 14, buttons());
    }

    @Test
    public void editModeDragsGroupsSavesOnLiftAndMenuLeavesIt() {
        tap("MOD");
        device.choose("Editar layout");
        assertTrue(pad.isEditMode());
        // In edit mode, a drag that starts on no control moves nothing and writes no offset.
        down(0, w * 0.5f, h * 0.6f);
        move(0, w * 0.6f, h * 0.6f);
        up(0);
        assertFalse(prefs().contains("ox_3"));

        // Dragging the D-pad by a tenth of the width stores 0.1 under ox_3, an offset in fractions
        // of the width.
        float[] c = at("DPAD");
        down(0, c[0], c[1]);
        move(0, c[0] + w * 0.1f, c[1]);
        up(0);
        assertEquals(0.1f, prefs().getFloat("ox_3", 0f), 0.001f);
        tap("MOD");
        assertTrue(menuShowing());
        device.choose("Salvar layout e sair da edição");
        assertFalse(pad.isEditMode());

        // After a relaunch the saved offset applies: 40 dp right of the moved centre presses right
        // (bit 5).
        launch();
        down(0, c[0] + w * 0.1f + 40 * s, c[1]);
        assertEquals(1 << 5, buttons());
    }

    @Test
    public void settingsClampSaveComeBackAndReset() {
        // Out-of-range values are clamped to the slider ranges: opacity 0.35..1, size 0.75..1.30,
        // sensitivity 0.30..2.50.
        pad.setHudAlpha(5f);
        assertEquals(1f, pad.getHudAlpha(), 0f);
        pad.setHudScale(0f);
        assertEquals(0.75f, pad.getHudScale(), 0f);
        pad.setLookSens(9f);
        assertEquals(2.50f, pad.getLookSens(), 0f);
        pad.setHudAlpha(0f);
        pad.setHudScale(9f);
        pad.setLookSens(0f);
        // Each setter writes to preferences at once, with no menu or relaunch needed.
        assertEquals(0.35f, prefs().getFloat("alpha", 0f), 0f);
        assertEquals(1.30f, prefs().getFloat("scale", 0f), 0f);
        assertEquals(0.30f, prefs().getFloat("look_sens", 0f), 0f);
        // ox_0 is written directly, so the reset below has an offset to clear.
        prefs().edit().putFloat("ox_0", 0.2f).commit();

        launch();
        assertEquals(0.35f, pad.getHudAlpha(), 0f);
        assertEquals(1.30f, pad.getHudScale(), 0f);
        assertEquals(0.30f, pad.getLookSens(), 0f);
        tap("MOD");
        // Position 100 maps to the top of the opacity range, 1.0.
        device.slider("Opacidade do HUD", 100);
        assertEquals(1f, pad.getHudAlpha(), 0.001f);
        // Reset restores opacity 0.90, size 1 and sensitivity 1.
        device.choose("Restaurar padrão");
        assertEquals(0.90f, pad.getHudAlpha(), 0f);
        assertEquals(1f, pad.getHudScale(), 0f);
        assertEquals(1f, pad.getLookSens(), 0f);
        // A default of 1 reading back as 0 shows that reset stores a zero offset rather than
        // removing the key. L then works at its default place.
        assertEquals(0f, prefs().getFloat("ox_0", 1f), 0f);
        down(0, "L");
        assertEquals(1 << 8, buttons());
    }

    @Test
    public void controllerDropsTouchLeavesModAndRemovalBringsHudBack() {
        down(0, "CROSS");
        // Connecting a controller releases the held CROSS at once.
        device.controller(true);
        assertEquals(0, buttons());
        up(0);
        // With a controller connected, touch buttons press nothing and CROSS is no longer drawn.
        down(0, "L");
        assertEquals(0, buttons());
        up(0);
        assertEquals(0, Color.alpha(pixel(at("CROSS")[0], at("CROSS")[1])));
        // MOD still opens the menu with a controller connected.
        tap("MOD");
        assertTrue(menuShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Removing the controller brings touch input back.
        device.controller(false);
        down(0, "CROSS");
        assertEquals(1 << 14, buttons());
    }

    @Test
    public void leftCutoutPushesLInward() {
        // L spans 16 to 112 dp. This point is 8 px tolerance plus 20 px beyond its right edge, so
        // it misses L at first.
        float x = 16 * s + 96 * s + 8 + 20;
        down(0, x, 36 * s);
        assertEquals(0, buttons());
        up(0);
        // A 100 px left cutout pushes L inward far enough to cover that point.
        device.cutout(true, 100);
        down(0, x, 36 * s);
        assertEquals(1 << 8, buttons());
    }

    @Test
    public void hudDrawsEverySpriteAtOpacityAndPressedBrighter() {
        for (String name : new String[]{"L", "R", "SELECT", "VISOR", "MOD", "START", "TRI", "SQ", "CIR",
                "CROSS", "DPAD"}) {
            assertNotEquals(name, 0, Color.alpha(pixel(at(name)[0], at(name)[1])));
        }
        float[] c = at("CROSS");
        // This point is 19 dp left of the CROSS centre, inside its sprite. At the default opacity
        // of 0.90, alpha is about 0.90 * 255 = 229.5, checked as 230 within 2.
        int plain = pixel(c[0] - 19 * s, c[1]);
        assertEquals(230, Color.alpha(plain), 2);
        down(0, "CROSS");
        // Pressed, the sprite draws fully opaque and more than 20 levels redder.
        int pressed = pixel(c[0] - 19 * s, c[1]);
        assertEquals(255, Color.alpha(pressed));
        assertTrue(Color.red(pressed) > Color.red(plain) + 20);
        up(0);

        // A stick appears only once touched, drawn at its origin and reaching at least 40 dp to
        // the right.
        down(0, w * 0.3f, h * 0.8f);
        assertNotEquals(0, Color.alpha(pixel(w * 0.3f, h * 0.8f)));
        assertNotEquals(0, Color.alpha(pixel(w * 0.3f + 40 * s, h * 0.8f)));
    }
}
