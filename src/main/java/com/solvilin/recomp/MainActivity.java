/*
 * Hosts the game screen. A TouchControlsView fills the window, and its listener callbacks pass pad
 * state and look deltas straight to the Game instance. The MOD menu builds a dialog whose buttons
 * and sliders read and write the pad's own settings. An input-device listener is registered in
 * onCreate and removed in onDestroy. On every add, remove or change it rescans all devices and
 * tells the pad whether any gamepad or joystick is present.
 */
package com.solvilin.recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * Tela do jogo: o pad touch por cima do jogo, o menu do MOD e o controle físico.
 */
public class MainActivity extends Activity
        implements TouchControlsView.Listener, InputManager.InputDeviceListener {

    /**
     * Package-private, so code in the same package can read the pad and look state it holds.
     */
    final Game game = new Game();
    private TouchControlsView pad;
    private InputManager inputManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window reaches into display cutouts, so the pad gets them in onApplyWindowInsets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // The activity is both the context and the listener, so every touch result lands in the
        // callbacks below.
        pad = new TouchControlsView(this, this);
        setContentView(pad);
        inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        // A null handler means the callbacks run on the calling thread's looper, here the main
        // thread, the same thread that touches the pad.
        inputManager.registerInputDeviceListener(this, null);
        // The listener only reports later changes, so a controller already plugged in at launch is
        // found by this first scan.
        updateController();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super, so a device change after destruction cannot reach a pad that
        // is no longer shown.
        inputManager.unregisterInputDeviceListener(this);
        super.onDestroy();
    }

    @Override
    public void onTouchState(int buttons, int lstickX, int lstickY, float rstickX, float rstickY) {
        game.setPadState(buttons, lstickX, lstickY, rstickX, rstickY);
    }

    @Override
    public void onTouchLook(float dx, float dy) {
        game.addLook(dx, dy);
    }

    /**
     * Only the pad's own settings: edit mode (or save and leave it), opacity, size, look
     * sensitivity, reset, close.
     */
    @Override
    public void onOpenModMenu() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Menu")
                .setView(box)
                .setNegativeButton("Fechar", null)
                .create();
        // Read once when the menu opens. The first button's label and action both use this value,
        // so one tap toggles from the state the menu saw.
        boolean editing = pad.isEditMode();
        addButton(box, dialog, editing ? "Salvar layout e sair da edição" : "Editar layout", () -> {
            // The layout is saved only when leaving edit mode; entering it saves nothing.
            if (editing) pad.saveLayoutPrefs();
            pad.setEditMode(!editing);
        });
        // Each slider range matches its setter's limits, so the full 0..100 travel covers the
        // allowed values.
        addSlider(box, "Opacidade do HUD", 0.35f, 1f, pad.getHudAlpha(), pad::setHudAlpha);
        addSlider(box, "Tamanho do HUD", 0.75f, 1.30f, pad.getHudScale(), pad::setHudScale);
        addSlider(box, "Sensibilidade da câmera", 0.30f, 2.50f, pad.getLookSens(), pad::setLookSens);
        addButton(box, dialog, "Restaurar padrão", pad::resetLayout);
        dialog.show();
    }

    private void addButton(LinearLayout box, AlertDialog dialog, String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        // Every menu button closes the dialog after its action, so the next menu is rebuilt from
        // fresh pad state.
        b.setOnClickListener(v -> {
            action.run();
            dialog.dismiss();
        });
        box.addView(b);
    }

    /** The slider's 0..100 steps span min..max; each step is applied through the setter. */
    private void addSlider(LinearLayout box, String label, float min, float max, float value,
                           Consumer<Float> setter) {
        TextView t = new TextView(this);
        t.setText(label);
        box.addView(t);
        SeekBar bar = new SeekBar(this);
        bar.setMax(100);
        // This sets the starting position before the listener is attached, so it calls no setter.
        // For example, opacity 0.9 in 0.35..1 gives (0.55 / 0.65) * 100 = 84.6, which rounds to
        // 85.
        bar.setProgress(Math.round((value - min) / (max - min) * 100f));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for code-driven changes as well as user drags, since fromUser is not
                // checked. Progress 85 on opacity gives 0.35 + 0.65 * 0.85 = 0.9025.
                setter.accept(min + (max - min) * progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        box.addView(bar);
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        updateController();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        updateController();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        updateController();
    }

    private void updateController() {
        boolean connected = false;
        // There is no early exit; connected stays true once any device matches.
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice d = inputManager.getInputDevice(id);
            // getInputDevice can return null for an id whose device went away between the two
            // calls.
            if (d != null && (d.supportsSource(InputDevice.SOURCE_GAMEPAD)
                    || d.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
                connected = true;
            }
        }
        pad.setExternalControllerConnected(connected);
    }
}
