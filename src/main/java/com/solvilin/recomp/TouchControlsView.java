/*
 * Draws a touch gamepad from asset sprites and turns multi-touch input into a button bitmask, a
 * left-stick pair in 0..255 and look deltas, all reported through Listener. recomputeGeometry
 * builds every hit and draw rectangle from the view size, density, HUD scale, cutout insets and
 * per-group offsets, and onDraw and the hit tests read those rectangles. onTouchEvent records a
 * target for each pointer id in pointerMap and updates pressed flags, dpadMask, the stick knob or
 * the look position from it. emitState then calls onTouchState only when the mask or stick values
 * differ from the last ones sent. In edit mode, touches drag whole groups instead, and offsets,
 * alpha, scale and sensitivity persist in SharedPreferences.
 */
package com.solvilin.recomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.io.IOException;
import java.io.InputStream;

/**
 * Controles touch desenhados com os sprites de assets/hud.
 * Toque no ícone MOD (casa) para abrir o menu.
 */
public class TouchControlsView extends View {

    /**
     * Callbacks for the host; the only onTouchState call in this view passes 0f for both
     * right-stick values.
     */
    public interface Listener {
        void onTouchState(int buttons, int lstickX, int lstickY, float rstickX, float rstickY);

        /**
         * Receives pixel deltas already multiplied by lookSens, and only when at least one of them
         * is non-zero.
         */
        void onTouchLook(float dx, float dy);

        void onOpenModMenu();
    }

    /**
     * Index into grpBounds, offX and offY; GRP_COUNT sizes those arrays and bounds the "ox_"/"oy_"
     * preference key suffixes.
     */
    private static final int GRP_L = 0;
    private static final int GRP_R = 1;
    private static final int GRP_BAR = 2;
    private static final int GRP_DPAD = 3;
    private static final int GRP_FACE = 4;
    private static final int GRP_COUNT = 5;

    /**
     * Bits ORed into the mask sent by emitState; the d-pad bits come from updateDpad, the others
     * from SpriteBtn.bit.
     */
    private static final int BTN_L = 1 << 8;
    private static final int BTN_R = 1 << 9;
    private static final int BTN_SELECT = 1 << 0;
    private static final int BTN_START = 1 << 3;
    private static final int BTN_TRIANGLE = 1 << 12;
    private static final int BTN_SQUARE = 1 << 15;
    private static final int BTN_CIRCLE = 1 << 13;
    private static final int BTN_CROSS = 1 << 14;
    private static final int BTN_UP = 1 << 4;
    private static final int BTN_DOWN = 1 << 6;
    private static final int BTN_LEFT = 1 << 7;
    private static final int BTN_RIGHT = 1 << 5;

    /**
     * Non-button targets stored in pointerMap; all of them are at or above buttons.length, so
     * "target < buttons.length" separates button indices from these ids, and ID_NONE is the
     * default returned for unmapped pointers.
     */
    private static final int ID_NONE = -1;
    private static final int ID_DPAD = 99;
    private static final int ID_LSTICK = 100;
    private static final int ID_LOOK = 101;
    private static final int ID_VISOR = 102;
    private static final int ID_MOD = 103;

    private final Listener listener;
    private final SharedPreferences prefs;

    /**
     * circle selects a radial hit test on cx, cy and r; rect is the draw destination for every
     * button and the hit box for non-circle ones.
     */
    private static class SpriteBtn {
        final int bit;
        final boolean circle;
        final Bitmap bmp;
        final RectF rect = new RectF();
        float cx;
        float cy;
        float r;
        boolean pressed;

        SpriteBtn(int bit, boolean circle, Bitmap bmp) {
            this.bit = bit;
            this.circle = circle;
            this.bmp = bmp;
        }
    }

    /**
     * Indices matter: recomputeGeometry positions entries 0..7 by index, and hitTest returns these
     * indices, which pointerMap stores as targets.
     */
    private final SpriteBtn[] buttons;
    private final Bitmap bmpDpad;
    private final Bitmap bmpVisor;
    private final Bitmap bmpMod;
    private final Bitmap bmpStickBase;
    private final Bitmap bmpStickKnob;

    private final RectF dpadRect = new RectF();
    private final RectF visorRect = new RectF();
    private final RectF modRect = new RectF();
    private final RectF barRect = new RectF();

    /**
     * Offsets are fractions of the view width and height, so a moved group keeps its relative
     * place after a resize; offX 0.1 on a 2000 px wide view shifts the group 200 px.
     */
    private final RectF[] grpBounds = new RectF[GRP_COUNT];
    private final float[] offX = new float[GRP_COUNT];
    private final float[] offY = new float[GRP_COUNT];

    private boolean hudVisible = true;
    private boolean externalPad = false;
    private boolean editMode = false;
    private float hudAlpha = 0.90f;
    private float hudScale = 1.0f;
    private float lookSens = 1.0f;

    /**
     * Stick travel radius in pixels, set by recomputeGeometry; it stays 0 until the first layout.
     */
    private float lRad;
    private float safeLeft = 0f;
    private float safeRight = 0f;

    /**
     * -1 while no group is being dragged in edit mode.
     */
    private int dragGrp = -1;
    private float dragLastX;
    private float dragLastY;

    /**
     * lCx and lCy are where the stick finger first landed; the knob is kept within lRad of that
     * point.
     */
    private float lCx;
    private float lCy;
    private float lKnobX;
    private float lKnobY;

    /**
     * -1 means free, so at most one stick pointer and one look pointer are tracked at a time.
     */
    private int lPointerId = -1;
    private int lookPointerId = -1;
    private float lookLastX;
    private float lookLastY;

    private int dpadMask = 0;

    private final SparseIntArray pointerMap = new SparseIntArray();

    private final Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint editPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Starts at no buttons and centre 128, so an emitState with nothing held sends nothing until
     * something changes.
     */
    private int lastButtons = 0;
    private int lastLx = 128;
    private int lastLy = 128;

    public TouchControlsView(Context ctx, Listener listener) {
        super(ctx);
        this.listener = listener;
        this.prefs = ctx.getSharedPreferences("cti_touch_layout", Context.MODE_PRIVATE);
        for (int i = 0; i < GRP_COUNT; i++) {
            grpBounds[i] = new RectF();
        }
        // Must run before any geometry is computed, because recomputeGeometry reads offX, offY and
        // hudScale.
        loadLayoutPrefs();
        AssetManager am = ctx.getAssets();
        // The order here fixes the indices used throughout the class.
        buttons = new SpriteBtn[]{
                new SpriteBtn(BTN_L, false, loadBmp(am, "hud/btn_l.png")),
                new SpriteBtn(BTN_R, false, loadBmp(am, "hud/btn_r.png")),
                new SpriteBtn(BTN_SELECT, true, loadBmp(am, "hud/btn_select.png")),
                new SpriteBtn(BTN_START, true, loadBmp(am, "hud/btn_start.png")),
                new SpriteBtn(BTN_TRIANGLE, true, loadBmp(am, "hud/btn_tri.png")),
                new SpriteBtn(BTN_SQUARE, true, loadBmp(am, "hud/btn_sq.png")),
                new SpriteBtn(BTN_CIRCLE, true, loadBmp(am, "hud/btn_cir.png")),
                new SpriteBtn(BTN_CROSS, true, loadBmp(am, "hud/btn_cross.png")),
        };
        // loadBmp yields null for a missing asset; drawBmp skips null sprites, while the hit areas
        // still work.
        bmpDpad = loadBmp(am, "hud/dpad.png");
        bmpVisor = loadBmp(am, "hud/btn_visor.png");
        bmpMod = loadBmp(am, "hud/btn_mod.png");
        bmpStickBase = loadBmp(am, "hud/stick_base.png");
        bmpStickKnob = loadBmp(am, "hud/stick_knob.png");

        // Aumenta contraste no filtro “pressionado” (toque no botão / dpad).
        ColorMatrix cm = new ColorMatrix(new float[]{
                1.35f, 0, 0, 0, 28,
                0, 1.35f, 0, 0, 28,
                0, 0, 1.35f, 0, 28,
                0, 0, 0, 1, 0,
        });
        // Scales each colour channel by 1.35 and adds 28, leaving alpha unchanged; a channel value
        // of 100 becomes 163.
        pressedPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        editPaint.setStyle(Paint.Style.STROKE);
        editPaint.setPathEffect(new DashPathEffect(new float[]{12f, 8f}, 0f));
        editPaint.setColor(0xCCFB7185);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    /**
     * The stream is closed by try-with-resources, and an IOException yields null instead of
     * propagating.
     */
    private static Bitmap loadBmp(AssetManager am, String path) {
        try (InputStream in = am.open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Acts only on a change; connecting a pad releases every held touch input, so the host is not
     * left with stuck buttons.
     */
    public void setExternalControllerConnected(boolean connected) {
        if (this.externalPad != connected) {
            this.externalPad = connected;
            if (connected) clearAllInputs();
            invalidate();
        }
    }

    /**
     * Entering edit mode forces the HUD visible so all groups can be dragged, and releases held
     * inputs; leaving it does not restore an earlier hidden state.
     */
    public void setEditMode(boolean on) {
        this.editMode = on;
        if (on) {
            hudVisible = true;
            clearAllInputs();
        }
        invalidate();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public float getHudAlpha() {
        return hudAlpha;
    }

    public float getHudScale() {
        return hudScale;
    }

    public float getLookSens() {
        return lookSens;
    }

    public void setHudAlpha(float a) {
        // Clamped to 0.35..1, so 0.2 is stored as 0.35.
        hudAlpha = Math.max(0.35f, Math.min(1f, a));
        prefs.edit().putFloat("alpha", hudAlpha).apply();
        invalidate();
    }

    public void setHudScale(float s) {
        // Clamped to 0.75..1.30; geometry is rebuilt at once because most sizes depend on
        // hudScale, and before layout the zero size makes recomputeGeometry return early.
        hudScale = Math.max(0.75f, Math.min(1.30f, s));
        prefs.edit().putFloat("scale", hudScale).apply();
        recomputeGeometry(getWidth(), getHeight());
        invalidate();
    }

    public void setLookSens(float s) {
        // Clamped to 0.30..2.50; it only scales later look deltas, so no redraw is needed.
        lookSens = Math.max(0.30f, Math.min(2.50f, s));
        prefs.edit().putFloat("look_sens", lookSens).apply();
    }

    /**
     * Restores the same defaults that loadLayoutPrefs falls back to, then persists and relayouts.
     */
    public void resetLayout() {
        for (int i = 0; i < GRP_COUNT; i++) {
            offX[i] = 0f;
            offY[i] = 0f;
        }
        hudAlpha = 0.90f;
        hudScale = 1f;
        lookSens = 1f;
        saveLayoutPrefs();
        recomputeGeometry(getWidth(), getHeight());
        invalidate();
    }

    /**
     * Writes all settings in one batch with keys "ox_0".."ox_4" and "oy_0".."oy_4".
     */
    public void saveLayoutPrefs() {
        SharedPreferences.Editor e = prefs.edit();
        e.putFloat("alpha", hudAlpha);
        e.putFloat("scale", hudScale);
        e.putFloat("look_sens", lookSens);
        for (int i = 0; i < GRP_COUNT; i++) {
            e.putFloat("ox_" + i, offX[i]);
            e.putFloat("oy_" + i, offY[i]);
        }
        e.apply();
    }

    private void loadLayoutPrefs() {
        hudAlpha = prefs.getFloat("alpha", 0.90f);
        hudScale = prefs.getFloat("scale", 1.0f);
        lookSens = prefs.getFloat("look_sens", 1.0f);
        for (int i = 0; i < GRP_COUNT; i++) {
            offX[i] = prefs.getFloat("ox_" + i, 0f);
            offY[i] = prefs.getFloat("oy_" + i, 0f);
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Display cutout insets exist from Android P; on older versions safeLeft and safeRight
        // stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout dc = insets.getDisplayCutout();
            if (dc != null) {
                safeLeft = dc.getSafeInsetLeft();
                safeRight = dc.getSafeInsetRight();
                recomputeGeometry(getWidth(), getHeight());
                invalidate();
            }
        }
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recomputeGeometry(w, h);
    }

    private void recomputeGeometry(int w, int h) {
        // Before layout getWidth and getHeight are 0, so calls from setters made that early do
        // nothing.
        if (w <= 0 || h <= 0) return;
        // dp includes hudScale and sizes the L/R buttons, stick, d-pad and face buttons; s is
        // plain density and is used for margins, the centre bar and anchor offsets, so these do
        // not grow with scale.
        float dp = getResources().getDisplayMetrics().density * hudScale;
        float s = getResources().getDisplayMetrics().density;
        float pad = 16f * s;
        // Side margins clear the cutout by 8 dp; with density 2 and an 80 px left inset, padL =
        // max(32, 96) = 96.
        float padL = Math.max(pad, safeLeft + 8f * s);
        float padR = Math.max(pad, safeRight + 8f * s);
        float padT = 12f * s;

        // At scale 1 and density 2 the stick radius is 108 px.
        lRad = 54f * dp;

        // L/R no topo, seguindo offX/offY do editor.
        float lrW = 96f * dp;
        float lrH = 48f * dp;
        float lbx = padL + offX[GRP_L] * w;
        float lby = padT + offY[GRP_L] * h;
        buttons[0].rect.set(lbx, lby, lbx + lrW, lby + lrH);
        grpBounds[GRP_L].set(buttons[0].rect);

        // R is anchored to the right margin, so its offset moves it away from that edge.
        float rbx = w - padR - lrW + offX[GRP_R] * w;
        float rby = padT + offY[GRP_R] * h;
        buttons[1].rect.set(rbx, rby, rbx + lrW, rby + lrH);
        grpBounds[GRP_R].set(rbx, rby, rbx + lrW, rby + lrH);

        float sz = 38f * s;
        float gap = 10f * s;
        // Four slots of sz with three gaps (SELECT, visor, MOD, START); at density 2 this is 4*76
        // + 3*20 = 364 px.
        float barW = sz * 4f + gap * 3f;
        // Centred horizontally before the group offset is added.
        float bx = w * 0.5f - barW * 0.5f + offX[GRP_BAR] * w;
        float by = padT + offY[GRP_BAR] * h;
        setCircleBtn(buttons[2], bx + sz * 0.5f, by + sz * 0.5f, sz * 0.5f);           // SELECT
        visorRect.set(bx + sz + gap, by, bx + sz * 2f + gap, by + sz);                  // tela / olho
        modRect.set(bx + (sz + gap) * 2f, by, bx + (sz + gap) * 2f + sz, by + sz);        // casa → menu
        setCircleBtn(buttons[3], bx + (sz + gap) * 3f + sz * 0.5f, by + sz * 0.5f, sz * 0.5f);   // START
        barRect.set(bx, by, bx + barW, by + sz);
        grpBounds[GRP_BAR].set(barRect);

        float dSz = 112f * dp;
        // The d-pad centre sits 68 dp inside the left margin and at 44% of the height.
        float dCx = padL + 68f * s + offX[GRP_DPAD] * w;
        float dCy = h * 0.44f + offY[GRP_DPAD] * h;
        dpadRect.set(dCx - dSz * 0.5f, dCy - dSz * 0.5f, dCx + dSz * 0.5f, dCy + dSz * 0.5f);
        grpBounds[GRP_DPAD].set(dpadRect);

        float fRad = 27f * dp;
        float fSpread = 52f * dp;
        // The face cluster centre is anchored to the bottom-right corner.
        float fCx = w - padR - 88f * s + offX[GRP_FACE] * w;
        float fCy = h - pad - 86f * s + offY[GRP_FACE] * h;
        // Indices 4..7 go above, left, right and below the centre, each fSpread away.
        setCircleBtn(buttons[4], fCx, fCy - fSpread, fRad);
        setCircleBtn(buttons[5], fCx - fSpread, fCy, fRad);
        setCircleBtn(buttons[6], fCx + fSpread, fCy, fRad);
        setCircleBtn(buttons[7], fCx, fCy + fSpread, fRad);

        // Bounds enclose all four circles, which is the box edit mode draws and drags.
        grpBounds[GRP_FACE].set(fCx - fSpread - fRad, fCy - fSpread - fRad, fCx + fSpread + fRad,
                fCy + fSpread + fRad);
    }

    /**
     * Sets both the circle used by hitTest and the rect used for drawing.
     */
    private static void setCircleBtn(SpriteBtn b, float cx, float cy, float r) {
        b.cx = cx;
        b.cy = cy;
        b.r = r;
        b.rect.set(cx - r, cy - r, cx + r, cy + r);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = getResources().getDisplayMetrics().density;
        // hudAlpha 0.90 gives round(229.5) = 230.
        imgPaint.setAlpha(Math.round(hudAlpha * 255f));
        // Pressed sprites are always drawn fully opaque, whatever hudAlpha is.
        pressedPaint.setAlpha(255);

        // Ícone MOD: desenhado mesmo com pad físico conectado (senão o menu fica inacessível).
        drawBmp(canvas, bmpMod, modRect, false);

        // With a pad connected and not editing, MOD is the only sprite drawn.
        if (externalPad && !editMode) return;

        drawBmp(canvas, bmpVisor, visorRect, false);

        if (!hudVisible && !editMode) {
            // Quando oculto, só MOD e a tela (olho) ficam visíveis
            return;
        }

        drawBmp(canvas, bmpDpad, dpadRect, dpadMask != 0);
        for (SpriteBtn b : buttons) {
            drawBmp(canvas, b.bmp, b.rect, b.pressed);
        }

        // The stick is drawn only while a finger holds it, centred at the touch origin, with a
        // knob half the base radius.
        if (lPointerId >= 0) {
            RectF sb = new RectF(lCx - lRad, lCy - lRad, lCx + lRad, lCy + lRad);
            float kr = lRad * 0.50f;
            RectF kn = new RectF(lKnobX - kr, lKnobY - kr, lKnobX + kr, lKnobY + kr);
            drawBmp(canvas, bmpStickBase, sb, false);
            drawBmp(canvas, bmpStickKnob, kn, true);
        }

        if (editMode) {
            // Group boxes are drawn 6 px outside their bounds.
            editPaint.setStrokeWidth(2f * s);
            for (RectF r : grpBounds) {
                canvas.drawRoundRect(r.left - 6f, r.top - 6f, r.right + 6f, r.bottom + 6f, 10f * s,
                        10f * s, editPaint);
            }
            textPaint.setTextSize(12f * s);
            textPaint.setColor(0xFFFDA4AF);
            canvas.drawText("MODO EDIÇÃO: Arraste os botões • Toque no ícone Casa (MOD) para salvar",
                    getWidth() * 0.5f, barRect.bottom + 20f * s, textPaint);
        }
    }

    /**
     * Scales the whole bitmap into dst; null sprites are skipped.
     */
    private void drawBmp(Canvas c, Bitmap bmp, RectF dst, boolean pressed) {
        if (bmp == null) return;
        c.drawBitmap(bmp, null, dst, pressed ? pressedPaint : imgPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // idx identifies the pointer that went down or up for DOWN, POINTER_DOWN, UP and
        // POINTER_UP events.
        int action = ev.getActionMasked();
        int idx = ev.getActionIndex();
        int pid = ev.getPointerId(idx);

        // Edit mode handles a single dragging finger: MOVE reads the first pointer, and
        // POINTER_DOWN reaches the final return true without effect.
        if (editMode) {
            float x = ev.getX(idx);
            float y = ev.getY(idx);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (modRect.contains(x, y)) {
                        listener.onOpenModMenu();
                        return true;
                    }
                    dragGrp = hitGroup(x, y);
                    dragLastX = x;
                    dragLastY = y;
                    // Returning false when no group is hit means the view gets no further events
                    // of that gesture.
                    return dragGrp >= 0;
                case MotionEvent.ACTION_MOVE:
                    if (dragGrp < 0 || getWidth() <= 0 || getHeight() <= 0) return false;
                    // Finger movement is converted to a fraction of the view size; 50 px on a 1000
                    // px wide view adds 0.05.
                    offX[dragGrp] += (ev.getX() - dragLastX) / getWidth();
                    offY[dragGrp] += (ev.getY() - dragLastY) / getHeight();
                    dragLastX = ev.getX();
                    dragLastY = ev.getY();
                    recomputeGeometry(getWidth(), getHeight());
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Offsets are persisted once, when the drag ends.
                    if (dragGrp >= 0) {
                        saveLayoutPrefs();
                        dragGrp = -1;
                    }
                    return true;
            }
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                float x = ev.getX(idx);
                float y = ev.getY(idx);
                // MOD é sempre tocável (senão não há como abrir o menu com pad).
                if (modRect.contains(x, y)) {
                    pointerMap.put(pid, ID_MOD);
                    // Every held input is released before the menu opens.
                    clearAllInputs();
                    listener.onOpenModMenu();
                    return true;
                }
                // With a pad connected, touches other than MOD are not consumed.
                if (externalPad) return false;
                // The visor toggles the HUD; hiding it also releases every held input.
                if (visorRect.contains(x, y)) {
                    pointerMap.put(pid, ID_VISOR);
                    hudVisible = !hudVisible;
                    if (!hudVisible) clearAllInputs();
                    invalidate();
                    return true;
                }
                if (!hudVisible) return false;

                // Priority order is buttons, then d-pad, then the stick zone, then look.
                int hit = hitTest(x, y);
                if (hit >= 0) {
                    pointerMap.put(pid, hit);
                    // updatePressedFromMap emits the new state itself.
                    updatePressedFromMap();
                    invalidate();
                    return true;
                }

                if (dpadRect.contains(x, y)) {
                    pointerMap.put(pid, ID_DPAD);
                    updateDpad(x, y);
                    emitState();
                    invalidate();
                    return true;
                }
                // Floating stick: a touch in the left 48% starts it at the finger, so on a 2000 px
                // wide view x must be below 960.
                if (x < getWidth() * 0.48f && lPointerId < 0) {
                    lPointerId = pid;
                    pointerMap.put(pid, ID_LSTICK);
                    lCx = x;
                    lCy = y;
                    lKnobX = x;
                    lKnobY = y;
                    emitState();
                    invalidate();
                    return true;
                }
                // The remaining touches become the look pointer if it is free; a further one
                // returns false.
                if (lookPointerId < 0) {
                    lookPointerId = pid;
                    pointerMap.put(pid, ID_LOOK);
                    lookLastX = x;
                    lookLastY = y;
                    // No callback on touch-down; look deltas are reported only from moves.
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // MOVE carries every active pointer, so each one is routed by its mapped target.
                if (!hudVisible) return false;
                boolean changed = false;
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    int p = ev.getPointerId(i);
                    int target = pointerMap.get(p, ID_NONE);
                    if (target == ID_LSTICK) {
                        updateStick(ev.getX(i), ev.getY(i));
                        changed = true;
                    } else if (target == ID_DPAD) {
                        updateDpad(ev.getX(i), ev.getY(i));
                        changed = true;
                    } else if (target == ID_LOOK) {
                        float nx = ev.getX(i);
                        float ny = ev.getY(i);
                        // A 10 px move with lookSens 1.5 reports 15.
                        float dx = (nx - lookLastX) * lookSens;
                        float dy = (ny - lookLastY) * lookSens;
                        lookLastX = nx;
                        lookLastY = ny;
                        if (dx != 0f || dy != 0f) listener.onTouchLook(dx, dy);
                    } else if (target >= 0 && target < buttons.length) {
                        // Deslizar entre botões sem soltar
                        int nh = hitTest(ev.getX(i), ev.getY(i));
                        // Only a slide onto a different button switches the target; sliding into
                        // empty space keeps the old button pressed.
                        if (nh >= 0 && nh != target) {
                            pointerMap.put(p, nh);
                            updatePressedFromMap();
                            changed = true;
                        }
                    }
                }
                // Stick, d-pad and button changes emit one state per event; look deltas were
                // already sent directly.
                if (changed) {
                    emitState();
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // For UP and POINTER_UP, pid is the pointer that lifted. Pointers never mapped
                // return false here. CANCEL ends the whole gesture, so every held input is
                // released.
                if (action == MotionEvent.ACTION_CANCEL) {
                    clearAllInputs();
                    invalidate();
                    return true;
                }
                int target = pointerMap.get(pid, ID_NONE);
                pointerMap.delete(pid);
                // Recentring the knob makes the following emitState report 128, 128.
                if (target == ID_LSTICK) {
                    lPointerId = -1;
                    lKnobX = lCx;
                    lKnobY = lCy;
                } else if (target == ID_DPAD) {
                    dpadMask = 0;
                } else if (target == ID_LOOK) {
                    lookPointerId = -1;
                } else if (target >= 0) {
                    updatePressedFromMap();
                } else if (target == ID_NONE) {
                    return false;
                }
                emitState();
                invalidate();
                return true;
            }
        }
        // Any other action falls through to View's handling.
        return super.onTouchEvent(ev);
    }

    /**
     * Dead zone is 14% of the d-pad width, and an axis counts only when it is at least 0.55 of the
     * other, which allows diagonals. With width 224 (dead 31.36), dx 60 and dy -40 give UP and
     * RIGHT, while dx 60 and dy -30 give only RIGHT.
     */
    private void updateDpad(float x, float y) {
        float dx = x - dpadRect.centerX();
        float dy = y - dpadRect.centerY();
        float dead = dpadRect.width() * 0.14f;
        int m = 0;
        if (Math.abs(dx) > dead || Math.abs(dy) > dead) {
            if (dy < -dead && Math.abs(dy) >= Math.abs(dx) * 0.55f) m |= BTN_UP;
            if (dy > dead && Math.abs(dy) >= Math.abs(dx) * 0.55f) m |= BTN_DOWN;
            if (dx < -dead && Math.abs(dx) >= Math.abs(dy) * 0.55f) m |= BTN_LEFT;
            if (dx > dead && Math.abs(dx) >= Math.abs(dy) * 0.55f) m |= BTN_RIGHT;
        }
        dpadMask = m;
    }

    /**
     * The first group in index order wins when enlarged bounds overlap; the margin is a fixed 14
     * px, not scaled by density.
     */
    private int hitGroup(float x, float y) {
        for (int i = 0; i < GRP_COUNT; i++) {
            RectF r = grpBounds[i];
            if (x >= r.left - 14f && x <= r.right + 14f && y >= r.top - 14f && y <= r.bottom + 14f) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Leaves every input neutral and emits that state, so the host sees the release.
     */
    private void clearAllInputs() {
        pointerMap.clear();
        lPointerId = -1;
        lookPointerId = -1;
        dpadMask = 0;
        lKnobX = lCx;
        lKnobY = lCy;
        for (SpriteBtn b : buttons) b.pressed = false;
        emitState();
    }

    /**
     * Circles accept touches up to 1.18 times their radius, rectangles up to 8 px outside; the
     * first matching index wins.
     */
    private int hitTest(float x, float y) {
        for (int i = 0; i < buttons.length; i++) {
            SpriteBtn b = buttons[i];
            if (b.circle) {
                if (Math.hypot(x - b.cx, y - b.cy) <= b.r * 1.18f) return i;
            } else {
                if (x >= b.rect.left - 8f && x <= b.rect.right + 8f && y >= b.rect.top - 8f
                        && y <= b.rect.bottom + 8f) {
                    return i;
                }
            }
        }
        return ID_NONE;
    }

    /**
     * Rebuilds the flags from scratch, so a button held by two fingers stays pressed until both
     * lift.
     */
    private void updatePressedFromMap() {
        for (SpriteBtn b : buttons) b.pressed = false;
        for (int i = 0; i < pointerMap.size(); i++) {
            int t = pointerMap.valueAt(i);
            if (t >= 0 && t < buttons.length) buttons[t].pressed = true;
        }
        emitState();
    }

    /**
     * Clamps the knob to lRad along the drag direction; with lRad 54, a drag 108 px right puts the
     * knob 54 px right.
     */
    private void updateStick(float x, float y) {
        float dx = x - lCx;
        float dy = y - lCy;
        float d = (float) Math.hypot(dx, dy);
        if (d > lRad) {
            dx = dx / d * lRad;
            dy = dy / d * lRad;
        }
        lKnobX = lCx + dx;
        lKnobY = lCy + dy;
    }

    private void emitState() {
        int mask = dpadMask;
        for (SpriteBtn b : buttons) {
            if (b.pressed) mask |= b.bit;
        }
        int lx = 128, ly = 128;
        if (lPointerId >= 0) {
            // The stick offset maps to 0..255 with 128 as centre. With lRad 54, a knob 54 px right
            // gives 1*127+128 = 255, 54 px left gives 1, and 27 px left gives round(64.5) = 65.
            // Math.max(1f, lRad) keeps the divisor positive while lRad is still 0 before the first
            // layout.
            lx = Math.max(0, Math.min(255, Math.round((lKnobX - lCx) / Math.max(1f, lRad) * 127f + 128f)));
            ly = Math.max(0, Math.min(255, Math.round((lKnobY - lCy) / Math.max(1f, lRad) * 127f + 128f)));
        }
        // Listener calls are deduplicated against the last values sent.
        if (mask != lastButtons || lx != lastLx || ly != lastLy) {
            lastButtons = mask;
            lastLx = lx;
            lastLy = ly;
            listener.onTouchState(mask, lx, ly, 0f, 0f);
        }
    }
}
