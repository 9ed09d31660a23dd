/*
 * Captures the OpenGL framebuffer into one native RGBA buffer that is reused across calls, so
 * every method that reads pixels must run where the GL context is current. screenshot writes that
 * buffer straight to a PNG. toggleClip starts or stops an MP4 encoder. capture, called once per
 * rendered frame, samples the buffer at 20 fps and encodes a scaled-down copy. dispose finishes
 * any open clip and frees the native buffer.
 */
package com.cyverix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.lwjgl.opengl.GL11;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;

/** Screenshots (PNG via STB) and clip recording (H.264 .mp4 via JCodec). */
public final class Recorder {
    private ByteBuffer pixels;
    private int capW, capH;

    public boolean recording = false;
    public double recSeconds = 0;
    public int framesWritten = 0;
    private AWTSequenceEncoder encoder;
    private File clipFile;
    private double sinceLast = 0;
    private final double frameInterval = 1.0 / 20.0; // 20 fps source

    public File lastClip, lastShot;
    private final File outDir;

    public Recorder(File outDir) {
        this.outDir = outDir;
        outDir.mkdirs();
    }

    /**
     * Reallocates only when the size changes. The memory is off-heap and freed by hand here and in
     * dispose.
     */
    private void ensure(int w, int h) {
        if (pixels == null || capW != w || capH != h) {
            if (pixels != null) MemoryUtil.memFree(pixels);
            pixels = MemoryUtil.memAlloc(w * h * 4);
            capW = w; capH = h;
        }
    }

    /** Read the current framebuffer into pixels as RGBA. */
    private void readback(int w, int h) {
        ensure(w, h);
        pixels.clear();
        // Pack alignment 1 keeps rows tightly packed at w*4 bytes, which the PNG stride and
        // capture's index math rely on.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
    }

    public File screenshot(int w, int h) {
        readback(w, h);
        String name = "cairn-" + System.currentTimeMillis() + ".png";
        File f = new File(outDir, name);
        // OpenGL returns rows bottom-up, so the PNG is flipped as it is written.
        STBImageWrite.stbi_flip_vertically_on_write(true);
        STBImageWrite.stbi_write_png(f.getAbsolutePath(), w, h, 4, pixels, w * 4);
        lastShot = f;
        return f;
    }

    public void toggleClip(int w, int h) {
        if (recording) stopClip(); else startClip();
    }

    private void startClip() {
        try {
            String name = "clip-" + System.currentTimeMillis() + ".mp4";
            clipFile = new File(outDir, name);
            encoder = AWTSequenceEncoder.createSequenceEncoder(clipFile, 20);
            // Setting sinceLast to the full interval makes the first capture after starting write
            // a frame at once.
            recording = true; recSeconds = 0; framesWritten = 0; sinceLast = frameInterval;
        } catch (Exception e) {
            System.err.println("recorder start failed: " + e.getMessage());
            recording = false;
        }
    }

    public void stopClip() {
        if (!recording) return;
        recording = false;
        // lastClip is updated only if finish completes without throwing.
        try { if (encoder != null) encoder.finish(); lastClip = clipFile; }
        catch (Exception e) { System.err.println("recorder finish failed: " + e.getMessage()); }
        encoder = null;
    }

    /** Capture one frame if recording and the frame period has elapsed. */
    public void capture(int w, int h, double dt) {
        if (!recording) return;
        recSeconds += dt;
        sinceLast += dt;
        if (sinceLast < frameInterval) return;
        // Resetting to zero drops any overshoot, so at dt 0.02 a frame is written every third
        // call, about 16.7 per second, while recSeconds still counts all elapsed time.
        sinceLast = 0;
        readback(w, h);

        // downscale to <=720p, even dims for H.264
        int outH = Math.min(720, h);
        // Keeps the aspect ratio and then clears the low bit of each side. For 1366×768, outH is
        // 720 and outW rounds to 1281, which becomes 1280.
        int outW = (int) Math.round(w * ((double) outH / h));
        outW &= ~1; outH &= ~1;               // even
        if (outW < 2 || outH < 2) return;

        BufferedImage img = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < outH; y++) {
            // Nearest-neighbour sampling: output row 0 reads source row h-1, which undoes the
            // bottom-up order. The long cast keeps y*h from overflowing int.
            int sy = h - 1 - (int) ((long) y * h / outH); // flip
            for (int x = 0; x < outW; x++) {
                int sx = (int) ((long) x * w / outW);
                int i = (sy * w + sx) * 4;
                int r = pixels.get(i) & 0xFF, g = pixels.get(i + 1) & 0xFF, b = pixels.get(i + 2) & 0xFF;
                img.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        try { encoder.encodeImage(img); framesWritten++; }
        catch (Exception e) { System.err.println("encode error: " + e.getMessage()); }
    }

    public void dispose() {
        if (recording) stopClip();
        if (pixels != null) MemoryUtil.memFree(pixels);
    }
}
