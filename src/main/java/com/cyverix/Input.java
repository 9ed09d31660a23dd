/*
 * Stores GLFW callback events as held-key flags, per-frame edge flags and summed mouse and scroll
 * deltas. Gameplay reads these during a frame, and endFrame clears the edges and deltas. Key codes
 * outside 0 to 511 are ignored.
 */
package com.cyverix;

import static org.lwjgl.glfw.GLFW.*;

import java.util.Arrays;

/** GLFW input state. Just records events; gameplay reads the snapshot. */
public final class Input {
    /**
     * Indexed by GLFW key code; keyJust marks presses since the last endFrame.
     */
    final boolean[] keyDown = new boolean[512];
    final boolean[] keyJust = new boolean[512];
    public boolean shift, jumpPressed;
    public boolean leftDown, rightDown, leftJust, rightJust;
    public double mdx, mdy, scroll;
    boolean mouseCaptured = true;

    public boolean down(char c) {
        // Letters are uppercased because GLFW letter key codes equal the uppercase ASCII codes.
        int k = switch (c) { case ' ' -> GLFW_KEY_SPACE; default -> Character.toUpperCase(c); };
        return k >= 0 && k < 512 && keyDown[k];
    }
    public boolean pressed(int glfwKey) { return glfwKey >= 0 && glfwKey < 512 && keyJust[glfwKey]; }

    void onKey(int key, int action) {
        if (key < 0 || key >= 512) return;
        if (action == GLFW_PRESS) { keyDown[key] = true; keyJust[key] = true; }
        else if (action == GLFW_RELEASE) keyDown[key] = false;
        // Shift is recomputed on each key event from either shift key.
        shift = keyDown[GLFW_KEY_LEFT_SHIFT] || keyDown[GLFW_KEY_RIGHT_SHIFT];
        if (key == GLFW_KEY_SPACE && action == GLFW_PRESS) jumpPressed = true;
    }
    void onMouseButton(int button, int action) {
        boolean pressed = action == GLFW_PRESS;
        // leftJust is set only on a transition from up to down, so repeated press events while the
        // button is held do not set it again.
        if (button == GLFW_MOUSE_BUTTON_LEFT) { if (pressed && !leftDown) leftJust = true; leftDown = pressed; }
        if (button == GLFW_MOUSE_BUTTON_RIGHT) { if (pressed && !rightDown) rightJust = true; rightDown = pressed; }
    }
    void onScroll(double dy) { scroll += dy; }
    /**
     * Deltas build up across events until endFrame.
     */
    void onCursor(double dx, double dy) { mdx += dx; mdy += dy; }

    /** Call once per frame after consuming edges. */
    public void endFrame() {
        // Held state persists, and only edges and deltas reset.
        Arrays.fill(keyJust, false);
        jumpPressed = false; leftJust = false; rightJust = false;
        mdx = 0; mdy = 0; scroll = 0;
    }
}
