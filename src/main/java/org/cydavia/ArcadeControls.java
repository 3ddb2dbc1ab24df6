/*
 * Builds a set of on-screen buttons from the kind string and splits each touch pointer between
 * those buttons and the game. A pointer that lands on a button owns it until it lifts or slides
 * off, and it becomes SDL key down and up calls. Any other pointer is forwarded as normalized SDL
 * touches. The owners map, the per-button hold counts and the remembered finger positions together
 * let releaseAll undo every pending press and touch. The view calls it on resize and cancel, and
 * GameActivity calls it on pause and focus loss.
 */
package org.cydavia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.libsdl.app.SDLActivity;

/**
 * On-screen arcade buttons sent to SDL as key presses; touches outside the buttons are forwarded
 * to the game as SDL touches.
 */
final class ArcadeControls extends View {
    /**
     * Owner value for a pointer whose touches go to the game. It equals the -1 that hit returns on
     * a miss, so a miss is stored directly. Button owners are list indices of 0 and up, and -2
     * marks a pointer that slid off its button and is ignored until it lifts.
     */
    private static final int GAME = -1;

    private static final class Control {
        final String label;
        final int key;
        final RectF rect;
        /**
         * Number of pointers pressing this button. The key goes down only when the count goes from
         * 0 to 1 and up only when it goes from 1 to 0, so two fingers on Gas send one press and
         * one release.
         */
        int held;

        Control(String label, int key, RectF rect) {
            this.label = label;
            this.key = key;
            this.rect = rect;
        }
    }

    private final String kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Control> buttons = new ArrayList<>();
    /**
     * Maps a pointer id to a button index, GAME or -2. Indices refer to the current buttons list,
     * so this map must be cleared whenever that list is rebuilt.
     */
    private final SparseIntArray owners = new SparseIntArray();
    /**
     * Last pixel position of each pointer forwarded to the game, kept so releaseAll can cancel it
     * at that spot.
     */
    private final SparseArray<float[]> fingers = new SparseArray<>();
    /**
     * Device id of the latest touch event, reused for the cancels that releaseAll sends later.
     */
    private int device;

    ArcadeControls(Context context, String kind) {
        super(context);
        this.kind = kind;
        setFocusable(false);
        setContentDescription("Arcade controls");
    }

    private void add(String label, int key, float x, float y, float width, float height) {
        buttons.add(new Control(label, key, new RectF(x, y, x + width, y + height)));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Releasing before the clear sends key-ups for the old buttons while their indices still
        // match; clearing first would leave keys held in the game.
        releaseAll();
        buttons.clear();
        // Sizes the unit so that thirteen fit across and six fit down. On a 1920 by 1080 view,
        // min(147.7, 180) gives 147.7, so the margin is about 17.7 and the text buttons are about
        // 214 by 92.
        float size = Math.min(width / 13f, height / 6f);
        float margin = size * .12f;
        float buttonWidth = size * 1.45f;
        float buttonHeight = size * .62f;
        if (!kind.equals("gun-vcop3"))
            add("Coin", KeyEvent.KEYCODE_DEL, margin, margin, buttonWidth, buttonHeight);
        // Without a Coin button, gun-vcop3 places Start in the top-left slot.
        float startX = kind.equals("gun-vcop3") ? margin : margin * 2 + buttonWidth;
        add("Start", KeyEvent.KEYCODE_ENTER, startX, margin, buttonWidth, buttonHeight);
        add("Settings", KeyEvent.KEYCODE_F10, width - buttonWidth - margin, margin,
                buttonWidth, buttonHeight);
        // Gun kinds get Reload at the bottom right, with Slow to its left for gun-vcop3. Every
        // other kind gets square Left and Right at the bottom left and Brake and Gas at the bottom
        // right.
        if (kind.startsWith("gun-")) {
            float y = height - buttonHeight - margin;
            add("Reload", KeyEvent.KEYCODE_X, width - buttonWidth - margin, y,
                    buttonWidth, buttonHeight);
            if (kind.equals("gun-vcop3"))
                add("Slow", KeyEvent.KEYCODE_A, width - buttonWidth * 2 - margin * 2, y,
                        buttonWidth, buttonHeight);
        } else {
            float y = height - size - margin;
            add("Left", KeyEvent.KEYCODE_DPAD_LEFT, margin, y, size, size);
            add("Right", KeyEvent.KEYCODE_DPAD_RIGHT, margin * 2 + size, y, size, size);
            add("Brake", KeyEvent.KEYCODE_Q, width - size * 2 - margin * 2, y,
                    size, size);
            add("Gas", KeyEvent.KEYCODE_W, width - size - margin, y, size, size);
        }
    }

    /**
     * Returns the first button in list order that contains the point, or -1 if none does. Where
     * rectangles overlap, the button added earlier wins.
     */
    private int hit(float x, float y) {
        for (int i = 0; i < buttons.size(); i++)
            if (buttons.get(i).rect.contains(x, y))
                return i;
        return -1;
    }

    private void key(int index, boolean down) {
        if (index < 0)
            return;
        Control button = buttons.get(index);
        if (down && button.held++ == 0)
            SDLActivity.onNativeKeyDown(button.key);
        // A release only decrements a positive count, so an extra up never drives held below zero
        // or sends a second key-up.
        if (!down && button.held > 0 && --button.held == 0)
            SDLActivity.onNativeKeyUp(button.key);
        invalidate();
    }

    private void touch(int pointer, int action, float x, float y, float pressure) {
        // Divides by the last pixel index, so on a 1920-wide view x 1919 maps to 1.0. The max(1,
        // ...) guard keeps a view that is zero or one pixel wide from dividing by zero or a
        // negative number.
        float normalizedX = x / Math.max(1, getWidth() - 1);
        float normalizedY = y / Math.max(1, getHeight() - 1);
        SDLActivity.onNativeTouch(device, pointer, action, normalizedX, normalizedY,
                Math.min(1, pressure));
        // Down and move events store the position for a later cancel. Any other action ends the
        // pointer, so its entry is dropped.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float[] state = fingers.get(pointer);
            if (state == null)
                fingers.put(pointer, new float[] { x, y });
            else {
                state[0] = x;
                state[1] = y;
            }
        } else
            fingers.remove(pointer);
    }

    /**
     * Any input still pressed or tracked is ended here, so the next touch starts from an empty
     * state.
     */
    void releaseAll() {
        for (Control button : buttons) {
            if (button.held > 0)
                SDLActivity.onNativeKeyUp(button.key);
            button.held = 0;
        }
        for (int i = 0; i < fingers.size(); i++) {
            float[] state = fingers.valueAt(i);
            SDLActivity.onNativeTouch(device, fingers.keyAt(i), MotionEvent.ACTION_CANCEL,
                    state[0] / Math.max(1, getWidth() - 1), state[1] / Math.max(1, getHeight() - 1),
                    0);
        }
        fingers.clear();
        owners.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Mouse input is returned unconsumed. Only the tool type of the first pointer is checked.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE)
            return false;
        device = event.getDeviceId();
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        if (action == MotionEvent.ACTION_CANCEL) {
            releaseAll();
            return true;
        }
        // A pointer's owner is fixed when it lands. Sliding onto a button later never presses that
        // button.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int pointer = event.getPointerId(index);
            int control = hit(event.getX(index), event.getY(index));
            owners.put(pointer, control);
            if (control >= 0)
                key(control, true);
            else
                touch(pointer, MotionEvent.ACTION_DOWN, event.getX(index), event.getY(index),
                        event.getPressure(index));
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                int pointer = event.getPointerId(i);
                // An unknown pointer reads as -2 and is skipped.
                int owner = owners.get(pointer, -2);
                if (owner == GAME)
                    touch(pointer, MotionEvent.ACTION_MOVE, event.getX(i), event.getY(i),
                            event.getPressure(i));
                else if (owner >= 0 && !buttons.get(owner).rect.contains(event.getX(i), event.getY(i))) {
                    // A finger dragged off its button releases the key and is parked at -2, so it
                    // neither presses the key again nor starts sending game touches.
                    key(owner, false);
                    owners.put(pointer, -2);
                }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            int pointer = event.getPointerId(index);
            int owner = owners.get(pointer, -2);
            // A button pointer releases its key, and a game pointer sends a final up with zero
            // pressure. A parked pointer does nothing.
            if (owner >= 0)
                key(owner, false);
            else if (owner == GAME)
                touch(pointer, MotionEvent.ACTION_UP, event.getX(index), event.getY(index), 0);
            // Removing the entry lets a later touch reuse the same pointer id.
            owners.delete(pointer);
            performClick();
            return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Control button : buttons) {
            paint.setColor(button.held > 0 ? 0xcc397bc1 : 0x99202938);
            canvas.drawRoundRect(button.rect, 12, 12, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(button.rect.height() * .28f);
            // Ascent is negative and descent is positive, so subtracting half of their sum centers
            // the text vertically in the rectangle.
            canvas.drawText(button.label, button.rect.centerX(),
                    button.rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
