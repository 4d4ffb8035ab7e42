/*
 * Replays touch, controller, cutout and menu steps against MainActivity under Robolectric. It
 * either reads them from a steps file in run() or takes calls from tests through its
 * package-private helpers. Held pointers are kept in a map, so every touch event carries all of
 * them.
 */
package com.solvilin.recomp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the device (the host's part), not a test: surefire's default run leaves it out.
 * It starts MainActivity under Robolectric as a launcher would, on the landscape phone screen of
 * robolectric.properties, plays the steps of the file named by -Dsteps (see README), prints what
 * the game stand-in holds after each one and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    private static final int PAD_ID = 42;

    MainActivity activity;
    private final Map<Integer, float[]> pointers = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("com.solvilin.recomp")).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps", "stubs/steps.txt")))) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            String rest = line.trim().substring(w[0].length()).trim();
            switch (w[0]) {
                case "down":
                case "move":
                case "up":
                    touch(w[0], Integer.parseInt(w[1]), w.length > 2 ? Float.parseFloat(w[2]) : 0f,
                            w.length > 3 ? Float.parseFloat(w[3]) : 0f);
                    break;
                case "controller":
                    controller(w[1].equals("connect"));
                    break;
                case "cutout":
                    cutout(w[1].equals("left"), Integer.parseInt(w[2]));
                    break;
                case "menu":
                    choose(rest);
                    break;
                case "slider":
                    slider(rest.substring(0, rest.lastIndexOf(' ')), Integer.parseInt(w[w.length - 1]));
                    break;
                default:
                    throw new IllegalArgumentException("step? " + line);
            }
            System.out.println(line.trim() + "  ->  " + activity.game);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** down, move or up of pointer id at x, y (pixels); the other held pointers go along. */
    void touch(String verb, int id, float x, float y) {
        if (!verb.equals("up")) pointers.put(id, new float[]{x, y});
        List<Integer> ids = new ArrayList<>(pointers.keySet());
        int n = ids.size();
        int index = ids.indexOf(id);
        int action = verb.equals("move") ? MotionEvent.ACTION_MOVE
                : (verb.equals("down") ? (n == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN)
                : (n == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP));
        if (n > 1 && action != MotionEvent.ACTION_MOVE) action |= index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids.get(i);
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers.get(ids.get(i))[0];
            coords[i].y = pointers.get(ids.get(i))[1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        long now = SystemClock.uptimeMillis();
        // The down time is set to now on every event, unlike Android, where it stays at the time
        // of the gesture's first ACTION_DOWN.
        MotionEvent ev = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(ev);
        ev.recycle();
        if (verb.equals("up")) pointers.remove(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plugs in or pulls out a gamepad and tells the registered listeners, as the system does. */
    void controller(boolean connect) {
        InputManager im = activity.getSystemService(InputManager.class);
        if (connect) {
            shadowOf(im).addInputDevice(new InputDevice.Builder().setId(PAD_ID).setName("Gamepad")
                    .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        } else {
            shadowOf(im).removeInputDevice(PAD_ID);
        }
        List<?> delegates = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners");
        for (Object d : delegates) {
            InputManager.InputDeviceListener l = ReflectionHelpers.getField(d, "mListener");
            // Each listener is called at once on this thread, while Android posts these callbacks
            // to the handler or looper given at registration.
            if (connect) l.onInputDeviceAdded(PAD_ID);
            else l.onInputDeviceRemoved(PAD_ID);
        }
    }

    /** Gives the display a cutout of px on the left or right edge, dispatched to the window. */
    void cutout(boolean left, int px) {
        View root = activity.getWindow().getDecorView();
        Rect r = left ? new Rect(0, 0, px, px) : new Rect(root.getWidth() - px, 0, root.getWidth(), px);
        DisplayCutout dc = new DisplayCutout(Insets.of(left ? px : 0, 0, left ? 0 : px, 0),
                left ? r : null, null, left ? null : r, null);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(dc).build());
    }

    /** Clicks the entry with that label in the open menu. */
    void choose(String label) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the slider under that label to a position from 0 to 100. */
    void slider(String label, int position) {
        View t = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        ViewGroup box = (ViewGroup) t.getParent();
        ((SeekBar) box.getChildAt(box.indexOfChild(t) + 1)).setProgress(position);
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }
}
