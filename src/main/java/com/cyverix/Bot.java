package com.cyverix;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_A;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_D;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_W;

/**
 * Autopilot that drives the player's input, for unattended demo recording.
 */
public final class Bot {
    public double elapsed = 0;

    /**
     * Writes the key state directly; k is used as an index into keyDown.
     */
    private static void key(Input in, int k, boolean v) { in.keyDown[k] = v; }

    /**
     * For the first five seconds it looks down and holds the mouse button; after
     * that it turns slowly with a gently swaying tilt, keeps mining, walks now and
     * then, places blocks and cycles the selected slot. Near the end of a recording
     * it switches to cinematic mode.
     */
    public void drive(Main m, double dt) {
        elapsed += dt;
        var in = m.input; var p = m.player;
        if (elapsed < 5) {
            p.pitch = -34f;
            in.leftDown = true;
            key(in, GLFW_KEY_W, false);
            return;
        }
        p.yaw = (float)(p.yaw + dt * 7);                         // slow turn
        // Pitch swings between -38 and -22 degrees, one full sway every 4π ≈ 12.6 s.
        p.pitch = (float)(-30 + Math.sin(elapsed * 0.5) * 8);    // wide aerial tilt
        in.leftDown = true;                                      // hold = keep mining

        // walk for two seconds out of every five
        boolean walk = ((int) elapsed) % 5 < 2;
        key(in, GLFW_KEY_W, walk); key(in, GLFW_KEY_A, false); key(in, GLFW_KEY_D, false);
        // True for the first half second of every three seconds, and rightJust is set on every
        // frame inside that window.
        if (Math.floor(elapsed * 2) % 6 == 0) in.rightJust = true;   // occasional place
        // Changes slot every 2.5 s, going through slots 0..9 once every 25 s.
        p.sel = (int)(elapsed / 2.5) % 10;
        // Only recordings of at least 9 s switch, in their last 3 s. Cinematic mode is never
        // cleared here.
        if (m.recordSecs >= 9 && elapsed > m.recordSecs - 3 && !m.cinematic) m.cinematic = true;
    }
}
