/*
 * Draws the 2D overlay on top of the rendered world each frame: begin sets the screen size and a
 * top-left-origin orthographic projection, then draw lays out the crosshair, hotbar, info panel,
 * badges and controls hint. Rectangles are queued in a shared float list and sent as one triangle
 * batch by flushQuads, but text and icons are drawn at once. Each queue of backgrounds is
 * therefore flushed before the text or icons meant to sit above it. The color pass and text share
 * one vertex array and buffer, icons use a second pair, and dispose releases both pairs, the
 * shaders and the native font buffer.
 */
package com.cyverix;

import static org.lwjgl.opengl.GL30.*;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.joml.Matrix4f;
import org.lwjgl.stb.STBEasyFont;
import org.lwjgl.system.MemoryUtil;

/**
 * 2D overlay drawn with its own tiny shaders:
 *  - a colored-triangle pass (crosshair, panels, hotbar swatches, REC dot)
 *  - a textured-quad pass that samples the same atlas as the world so block
 *    icons are the terrain tiles
 *  - stb_easy_font for text
 * Everything depth-tests off and alpha-blends on.
 */
public final class Hud {
    private final ShaderProgram color, tex;
    /**
     * The color VAO and VBO are shared by flushQuads and text, and the textured pair is used by
     * icon; each call re-uploads its buffer with GL_STREAM_DRAW and re-declares the attribute
     * layout.
     */
    private final int cVao, cVbo, tVao, tVbo;
    private final int atlas;
    private final Matrix4f ortho = new Matrix4f();
    private int W, H;
    /**
     * Filled by rect and emptied by begin and flushQuads, so rectangles only appear once a flush
     * follows them.
     */
    private final ArrayList<Float> quads = new ArrayList<>(); // x,y,r,g,b,a  (6 per quad)
    /**
     * Native memory reused by every text call; it is not garbage collected, so it is freed only in
     * dispose.
     */
    private final ByteBuffer fontBuf = MemoryUtil.memAlloc(16 * 1024 * 5);

    private static final String C_VS = """
            #version 330 core
            layout(location=0) in vec2 aPos; layout(location=1) in vec4 aCol;
            uniform mat4 uOrtho; out vec4 vCol;
            void main(){ gl_Position=uOrtho*vec4(aPos,0,1); vCol=aCol; }""";
    private static final String C_FS = """
            #version 330 core
            in vec4 vCol; out vec4 frag; void main(){ frag=vCol; }""";
    private static final String T_VS = """
            #version 330 core
            layout(location=0) in vec2 aPos; layout(location=1) in vec2 aUV;
            uniform mat4 uOrtho; out vec2 vUV;
            void main(){ gl_Position=uOrtho*vec4(aPos,0,1); vUV=aUV; }""";
    /**
     * Texels with alpha below 0.3 are discarded and the rest are written fully opaque, giving
     * icons hard edges.
     */
    private static final String T_FS = """
            #version 330 core
            in vec2 vUV; out vec4 frag; uniform sampler2D uTex;
            void main(){ vec4 t=texture(uTex,vUV); if(t.a<0.3) discard; frag=vec4(t.rgb,1.0); }""";

    public Hud(int atlasTex) {
        atlas = atlasTex;
        color = new ShaderProgram(C_VS, C_FS);
        tex = new ShaderProgram(T_VS, T_FS);
        cVao = glGenVertexArrays(); cVbo = glGenBuffers();
        tVao = glGenVertexArrays(); tVbo = glGenBuffers();
    }

    public void begin(int w, int h) {
        W = w; H = h;
        // The y range runs from h at the bottom to 0 at the top, so y grows downward in pixels;
        // for example y = H is the bottom edge.
        ortho.identity().ortho(0, w, h, 0, -1, 1);
        quads.clear();
    }

    /** Queue a colored rectangle (drawn later, batched). */
    private void rect(float x, float y, float w, float h, float r, float g, float b, float a) {
        // Two triangles share the diagonal from (x,y) to (x+w,y+h), giving six vertices per
        // rectangle.
        float[] v = { x, y, x + w, y, x + w, y + h, x, y, x + w, y + h, x, y + h };
        for (int i = 0; i < 6; i++) { quads.add(v[i * 2]); quads.add(v[i * 2 + 1]); quads.add(r); quads.add(g); quads.add(b); quads.add(a); }
    }

    private void flushQuads() {
        if (quads.isEmpty()) return;
        // The boxed floats are copied into a temporary native buffer, which is freed right after
        // the draw.
        FloatBuffer fb = MemoryUtil.memAllocFloat(quads.size());
        for (float f : quads) fb.put(f);
        fb.flip();
        color.use(); color.set("uOrtho", ortho);
        glBindVertexArray(cVao);
        glBindBuffer(GL_ARRAY_BUFFER, cVbo);
        glBufferData(GL_ARRAY_BUFFER, fb, GL_STREAM_DRAW);
        // The stride is 24 bytes (6 floats): position at byte 0, color at byte 8.
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 6 * 4, 0);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 4, GL_FLOAT, false, 6 * 4, 2 * 4L);
        glEnableVertexAttribArray(1);
        glDrawArrays(GL_TRIANGLES, 0, quads.size() / 6);
        MemoryUtil.memFree(fb);
        quads.clear();
    }

    /** Scalable text using stb_easy_font. */
    public void text(float x, float y, String s, float scale, float r, float g, float b) {
        fontBuf.clear();
        // Glyphs are generated at the origin, and the returned quad count drives the loop; the
        // offset and scale are applied per vertex below.
        int q = STBEasyFont.stb_easy_font_print(0, 0, s, null, fontBuf);
        // each quad = 2 triangles; easyfont emits vertices as x,y,z,color (16 bytes each)
        ArrayList<Float> tris = new ArrayList<>();
        for (int i = 0; i < q; i++) {
            float[][] p = new float[4][2];
            for (int v = 0; v < 4; v++) {
                // Each vertex is 16 bytes with x at +0 and y at +4; z and the packed color are
                // ignored because color comes from the arguments. For example, quad 2, vertex 1
                // starts at (2*4+1)*16 = 144.
                int base = (i * 4 + v) * 16;
                p[v][0] = x + fontBuf.getFloat(base) * scale;
                p[v][1] = y + fontBuf.getFloat(base + 4) * scale;
            }
            // The quad corners are split into triangles 0-1-2 and 0-2-3 so that they fit the same
            // GL_TRIANGLES pipeline as rect.
            int[] idx = { 0, 1, 2, 0, 2, 3 };
            for (int k : idx) { tris.add(p[k][0]); tris.add(p[k][1]); tris.add(r); tris.add(g); tris.add(b); tris.add(1f); }
        }
        FloatBuffer fb = MemoryUtil.memAllocFloat(tris.size());
        for (float f : tris) fb.put(f);
        fb.flip();
        // This bypasses the quads batch, so a rectangle meant to sit behind the text must be
        // flushed before this call.
        color.use(); color.set("uOrtho", ortho);
        glBindVertexArray(cVao);
        glBindBuffer(GL_ARRAY_BUFFER, cVbo);
        glBufferData(GL_ARRAY_BUFFER, fb, GL_STREAM_DRAW);
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 6 * 4, 0);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 4, GL_FLOAT, false, 6 * 4, 2 * 4L);
        glEnableVertexAttribArray(1);
        glDrawArrays(GL_TRIANGLES, 0, tris.size() / 6);
        MemoryUtil.memFree(fb);
    }

    public float textW(String s, float scale) {
        // An estimate rather than a measurement; for example, "REC" at scale 1.6 gives 3*6*1.6 =
        // 28.8 px.
        return s.length() * 6f * scale; // easy_font ≈ 6px/char incl. advance
    }

    /** Draw a tile icon (textured) inside a square. */
    private void icon(float x, float y, float sz, int block) {
        // The icon always uses the block's top-face tile.
        int tile = Blocks.TOP[block];
        // atlas is 8 tiles wide, 16px tiles on a 128x64 texture
        int col = tile % Textures.COLS, row = tile / Textures.COLS;
        // A tile spans 16/128 = 0.125 in u and 16/64 = 0.25 in v; for example, col 3, row 1 gives
        // u 0.375 to 0.5 and v 0.25 to 0.5.
        float u0 = col * 16 / 128f, u1 = u0 + 0.125f;
        float v0 = row * 16 / 64f, v1 = v0 + 0.25f;
        float[] v = { // pos2, uv2
                x,      y,      u0, v0,
                x + sz, y,      u1, v0,
                x + sz, y + sz, u1, v1,
                x,      y,      u0, v0,
                x + sz, y + sz, u1, v1,
                x,      y + sz, u0, v1 };
        FloatBuffer fb = MemoryUtil.memAllocFloat(v.length);
        fb.put(v).flip();
        // The sampler is set to unit 0 to match the glActiveTexture call below.
        tex.use(); tex.set("uOrtho", ortho); tex.set("uTex", 0);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, atlas);
        glBindVertexArray(tVao);
        glBindBuffer(GL_ARRAY_BUFFER, tVbo);
        glBufferData(GL_ARRAY_BUFFER, fb, GL_STREAM_DRAW);
        // The stride is 16 bytes (4 floats): position at byte 0, UV at byte 8.
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 4 * 4, 0);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, 4 * 4, 2 * 4L);
        glEnableVertexAttribArray(1);
        glDrawArrays(GL_TRIANGLES, 0, 6);
        MemoryUtil.memFree(fb);
    }

    public void draw(Player p, World w, DayNight day, Recorder rec, StreamState ss, double fps, boolean cinematic) {
        // With depth testing off, the overlay is drawn over the world no matter its depth; both
        // states are restored at the end.
        glDisable(GL_DEPTH_TEST);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        float cx = W / 2f, cy = H / 2f;

        // Cinematic mode hides everything except the badges.
        if (!cinematic) {
            // Crosshair
            rect(cx - 9, cy - 1.5f, 18, 3, 0.96f, 0.96f, 0.98f, 0.9f);
            rect(cx - 1.5f, cy - 9, 3, 18, 0.96f, 0.96f, 0.98f, 0.9f);

            // Hotbar
            int slots = 10;
            // With 10 slots, bw = 10*(48+6)+6 = 546 px, and the bar is centered on cx.
            float sz = 48, pad = 6, bw = slots * (sz + pad) + pad;
            // The slot tops sit 72 px (48 + 24) above the bottom edge.
            float bx = cx - bw / 2f, by = H - sz - 24;
            rect(bx, by - pad, bw, sz + pad * 2, 0.08f, 0.08f, 0.10f, 0.55f);
            for (int i = 0; i < slots; i++) {
                float x = bx + pad + i * (sz + pad), y = by;
                boolean selected = i == p.sel;
                // The border is 2 px larger on each side: warm and opaque for the selected slot,
                // grey and translucent for the others.
                rect(x - 2, y - 2, sz + 4, sz + 4, selected ? 0.98f : 0.35f, selected ? 0.86f : 0.35f,
                        selected ? 0.42f : 0.38f, selected ? 1f : 0.6f);
                rect(x, y, sz, sz, 0.15f, 0.15f, 0.17f, 0.85f);
            }
            // The bar and slot backgrounds must reach the screen before the icons and numbers
            // drawn over them.
            flushQuads();
            for (int i = 0; i < slots; i++) {
                float x = bx + pad + i * (sz + pad), y = by;
                // An inset of 6 px leaves a 36 px icon centered in the 48 px slot.
                icon(x + 6, y + 6, sz - 12, p.hotbar[i]);
            }
            for (int i = 0; i < slots; i++) {
                float x = bx + pad + i * (sz + pad), y = by;
                text(x + 3, y + sz - 12, String.valueOf(p.counts[i]), 1.1f, 0.95f, 0.95f, 0.98f);
                // (i+1)%10 labels the tenth slot 0, which matches the 1-0 key row.
                text(x + 3, y + 3, String.valueOf((i + 1) % 10), 1.0f, 0.7f, 0.7f, 0.75f);
            }

            // Info panel (top-left)
            int ix = (int) Math.floor(p.pos.x), iy = (int) Math.floor(p.pos.y), iz = (int) Math.floor(p.pos.z);
            String biome = StreamState.biome(w, ix, iz);
            String[] lines = {
                    "CAIRN  v0.9",
                    "XYZ  " + ix + " / " + iy + " / " + iz,
                    "Biome  " + biome,
                    day.phaseName() + "  " + day.clockString() + "   Day " + day.dayNumber(),
                    "Held  " + Blocks.NAME[p.held()],
                    "Mined " + ss.blocksMined + "   Placed " + ss.blocksPlaced,
                    String.format("%.0f fps", fps),
            };
            // The height is 20 + 7*20 = 160 px for the seven lines.
            rect(16, 16, 236, 20 + lines.length * 20, 0.06f, 0.06f, 0.09f, 0.50f);
            flushQuads();
            for (int i = 0; i < lines.length; i++) text(28, 34 + i * 20, lines[i], 1.55f, 0.92f, 0.94f, 0.98f);
        }

        // REC indicator + cinematic tag draw in every mode
        drawBadges(cx, rec, cinematic);

        // Controls hint
        if (!cinematic) {
            String hint = "WASD move   SPACE jump   L-click MINE   R-click PLACE   1-0 select   F2 photo   "
                    + "F9 clip   F8 cinematic   F5 fly   ESC menu";
            // The hint is centered using the estimated width from textW.
            text(cx - textW(hint, 1.1f) / 2f, H - 6, hint, 1.1f, 0.82f, 0.84f, 0.88f);
            flushQuads();
        }

        glDisable(GL_BLEND);
        glEnable(GL_DEPTH_TEST);
    }

    private void drawBadges(float cx, Recorder rec, boolean cinematic) {
        // Badges stack from y = 18, and a REC badge pushes the next one down by 36.
        float y = 18;
        if (rec.recording) {
            // For example, recSeconds 75.4 gives "1:15", since %02d pads the seconds.
            String t = String.format("REC  %d:%02d  %df", (int) (rec.recSeconds / 60), (int) (rec.recSeconds % 60), rec.framesWritten);
            // The extra 40 px leaves room for the red dot and the margins.
            float pw = textW(t, 1.6f) + 40;
            rect(cx - pw / 2, y, pw, 30, 0.10f, 0.05f, 0.06f, 0.60f);
            rect(cx - pw / 2 + 14, y + 11, 10, 10, 0.92f, 0.20f, 0.22f, 1f);
            flushQuads();
            text(cx - pw / 2 + 32, y + 8, t, 1.6f, 0.98f, 0.86f, 0.86f);
            y += 36;
        }
        if (cinematic) {
            String t = "CINEMATIC";
            // The badge goes at 18 when not recording; otherwise y has already moved to 54.
            rect(cx - textW(t, 1.6f) / 2 - 16, rec.recording ? y : 18, textW(t, 1.6f) + 32, 26, 0.05f, 0.07f, 0.10f, 0.60f);
            flushQuads();
            text(cx - textW(t, 1.6f) / 2, (rec.recording ? y : 18) + 7, t, 1.6f, 0.7f, 0.86f, 0.98f);
        }
    }

    public void dispose() {
        color.delete(); tex.delete();
        glDeleteVertexArrays(cVao); glDeleteVertexArrays(tVao); glDeleteBuffers(cVbo); glDeleteBuffers(tVbo);
        MemoryUtil.memFree(fontBuf);
    }
}
