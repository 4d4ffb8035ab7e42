package com.solvilin.recomp;

import android.util.Log;

/**
 * STAND-IN for the recompiled game, which is an engine and is not rebuilt here. It keeps and
 * logs the pad state and the look that the app hands it; nothing more.
 */
final class Game {
    int buttons;
    int lstickX = 128;
    int lstickY = 128;
    float rstickX;
    float rstickY;
    float lookX;
    float lookY;

    void setPadState(int buttons, int lstickX, int lstickY, float rstickX, float rstickY) {
        this.buttons = buttons;
        this.lstickX = lstickX;
        this.lstickY = lstickY;
        this.rstickX = rstickX;
        this.rstickY = rstickY;
        Log.i("Game", "pad " + this);
    }

    void addLook(float dx, float dy) {
        lookX += dx;
        lookY += dy;
        Log.i("Game", "look " + dx + "," + dy);
    }

    @Override
    public String toString() {
        return String.format("buttons=0x%04x lstick=%d,%d rstick=%.1f,%.1f look=%.1f,%.1f",
                buttons, lstickX, lstickY, rstickX, rstickY, lookX, lookY);
    }
}
