package com.cyverix;

import static org.junit.jupiter.api.Assertions.fail;
import static org.lwjgl.glfw.GLFW.glfwSetWindowShouldClose;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test helper: the real game as its users run it. {@link #run} plays a whole run in this thread;
 * a {@code new Game(...)} opens the window on a thread of its own and is driven with xdotool,
 * so keys and the mouse arrive through GLFW's callbacks as a user's do.
 */
final class Game implements AutoCloseable {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    private static PrintStream tee(PrintStream console) {
        return new PrintStream(new OutputStream() {
            @Override public void write(int b) { console.write(b); synchronized (OUT) { OUT.write(b); } }
        }, true);
    }

    final Main m = new Main();
    private final Thread thread;
    private volatile Throwable failure;

    Game(Path dir, String... args) {
        System.setProperty("cairn.dir", dir.toString());
        thread = new Thread(() -> m.run(args));
        thread.setUncaughtExceptionHandler((t, e) -> failure = e);
        thread.start();
        await("the game to run", () -> m.stream != null && m.stream.playtime > 0.5);
        // The first cursor event only sets the start point, so this one gives no look delta.
        xdo("mousemove_relative", "1", "0");
        sleep(0.2);
    }

    /** One whole run in this thread, with cairn.dir at dir. */
    static Main run(Path dir, String... args) {
        System.setProperty("cairn.dir", dir.toString());
        Main m = new Main();
        m.run(args);
        return m;
    }

    /** Everything printed so far, on stdout and stderr. */
    static String printed() { synchronized (OUT) { return OUT.toString(); } }

    static BufferedImage image(File f) throws IOException { return ImageIO.read(f); }

    /** Pixels within 3 of r,g,b in each channel. */
    static int count(BufferedImage img, int r, int g, int b) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, y);
                if (Math.abs((c >> 16 & 255) - r) <= 3 && Math.abs((c >> 8 & 255) - g) <= 3 && Math.abs((c & 255) - b) <= 3) n++;
            }
        return n;
    }

    void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 40_000;
        while (!cond.getAsBoolean()) {
            if (failure != null) fail("the game failed", failure);
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(0.02);
        }
    }

    static void xdo(String... args) {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        try { new ProcessBuilder(cmd).inheritIO().start().waitFor(); }
        catch (IOException | InterruptedException e) { fail(e); }
    }

    void hold(String key, double secs) { xdo("keydown", key); sleep(secs); xdo("keyup", key); sleep(0.2); }

    /** Mouse motion in a few steps, each short enough to stay on the screen. */
    void look(int dx, int dy) {
        for (int i = 0; i < 6; i++) { xdo("mousemove_relative", "--", "" + dx / 6, "" + dy / 6); sleep(0.05); }
    }

    static void sleep(double secs) {
        try { Thread.sleep((long) (secs * 1000)); } catch (InterruptedException e) { fail(e); }
    }

    /** Closes the window as a user does, then waits for the run to save and end. */
    @Override public void close() throws InterruptedException {
        glfwSetWindowShouldClose(m.win, true);
        thread.join(60_000);
        if (failure != null) fail("the game failed", failure);
    }
}
