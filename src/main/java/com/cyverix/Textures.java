/*
 * Paints a 128x64 RGBA block atlas of 16x16 tiles and a 160x16 strip of ten crack overlay stages
 * into native buffers, all while the constructor runs. Per-pixel noise comes from h, an integer
 * hash of pixel coordinates plus a salt, so every run gives identical pixels. tile turns a tile
 * index into an atlas cell and asks a painter lambda to fill a four-int RGBA array for each pixel.
 * paintCracks writes into its strip directly. Both buffers are native memory owned here until free
 * is called.
 */
package com.cyverix;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

import org.lwjgl.system.MemoryUtil;

/**
 * Procedural 16x16 texture atlas. Every tile is painted in code.
 * Tiles are deterministic (seeded by position).
 */
public final class Textures {

    /**
     * Tile edge in pixels; the atlas is 8 columns by 4 rows, so tile indices run 0 to 31.
     */
    public static final int TILE = 16;
    public static final int COLS = 8;
    public static final int ATLAS_W = TILE * COLS; // 128
    public static final int ATLAS_H = TILE * 4;    // 64

    /**
     * Number of damage stages, each one tile wide in the cracks strip.
     */
    public static final int CRACK_STAGES = 10;

    /** RGBA atlas, flipped for upload. */
    public final ByteBuffer atlas;
    /** RGBA crack overlay strip: CRACK_STAGES tiles wide, one tile tall. */
    public final ByteBuffer cracks;

    public Textures() {
        atlas = MemoryUtil.memAlloc(ATLAS_W * ATLAS_H * 4);
        cracks = MemoryUtil.memAlloc(TILE * TILE * CRACK_STAGES * 4);
        paintAtlas();
        paintCracks();
        atlas.flip();
        cracks.flip();
    }

    // ---------------------------------------------------------------- helpers

    private static int h(int x, int y, int s) {
        // Mixes x, y and the salt s into 8 bits; equal inputs always give equal values, and
        // different salts give unrelated patterns.
        int n = x * 374761393 + y * 668265263 + s * 0x7fffffff;
        n = (n ^ (n >>> 13)) * 1274126177;
        n = n ^ (n >>> 16);
        return n & 0xFF; // 0..255
    }

    private void px(ByteBuffer b, int x, int y, int stride, int r, int g, int bl, int a) {
        // Byte offset of a pixel; for example (5, 2) with stride 128 is (2 * 128 + 5) * 4 = 1044.
        // The absolute puts leave the buffer position unchanged.
        int i = (y * stride + x) * 4;
        b.put(i, (byte) r); b.put(i + 1, (byte) g); b.put(i + 2, (byte) bl); b.put(i + 3, (byte) a);
    }

    /** Paints one tile into the atlas buffer. pos = {x,y}, out = RGBA. */
    private void tile(int idx, BiConsumer<int[], int[]> f) {
        // Example: index 9 is column 1, row 1, with its origin at pixel (16, 16).
        int col = idx % COLS, row = idx / COLS;
        int ox = col * TILE, oy = row * TILE;
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                int[] pos = { x, y };
                // Pixels start opaque black; a painter only needs to set o[3] for transparency.
                int[] out = { 0, 0, 0, 255 };
                f.accept(pos, out);
                px(atlas, ox + x, oy + y, ATLAS_W, out[0], out[1], out[2], out[3]);
            }
        }
    }

    /**
     * Clamps a channel to 0..255 so noise offsets never wrap the byte.
     */
    private static int cl(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

    // --------------------------------------------------------------- the atlas

    private void paintAtlas() {
        // 0 grass top
        tile(Blocks.T_GRASS_TOP, (p, o) -> {
            // Dividing by 16 and subtracting 8 gives a variation of -8 to +7 per channel.
            int n = h(p[0], p[1], 1) / 16 - 8;
            o[0] = cl(106 + n); o[1] = cl(155 + n); o[2] = cl(63 + n / 2);
        });
        // 1 grass side: dirt with grass band
        tile(Blocks.T_GRASS_SIDE, (p, o) -> {
            int n = h(p[0], p[1], 2) / 16 - 8;
            // Each column's grass band is 4 to 6 pixels deep, giving a ragged edge.
            int band = 4 + (h(p[0], 0, 7) % 3);
            if (p[1] < band) { o[0] = cl(99 + n); o[1] = cl(147 + n); o[2] = cl(58 + n / 2); }
            else { o[0] = cl(131 + n); o[1] = cl(100 + n); o[2] = cl(63 + n); }
        });
        // 2 dirt
        tile(Blocks.T_DIRT, (p, o) -> {
            int n = h(p[0], p[1], 3) / 12 - 10;
            o[0] = cl(131 + n); o[1] = cl(100 + n); o[2] = cl(63 + n);
        });
        // 3 stone (grey)
        tile(Blocks.T_STONE, (p, o) -> {
            int n = h(p[0], p[1], 4) / 14 - 9;
            o[0] = cl(135 + n); o[1] = cl(135 + n); o[2] = cl(135 + n);
        });
        // 4 cobblestone (grid)
        tile(Blocks.T_COBBLE, (p, o) -> {
            // Alternates shade on a 4x4 grid; cell edges are darkened by 24 more.
            int b = ((p[0] / 4) + (p[1] / 4)) & 1;
            int n = h(p[0] / 2, p[1] / 2, 5) / 10 - 12;
            int base = b == 0 ? 122 : 106;
            boolean edge = (p[0] % 4) == 0 || (p[1] % 4) == 0;
            if (edge) base -= 24;
            o[0] = cl(base + n); o[1] = cl(base + n); o[2] = cl(base + n);
        });
        // 5 sand
        tile(Blocks.T_SAND, (p, o) -> {
            int n = h(p[0], p[1], 6) / 22 - 6;
            o[0] = cl(220 + n); o[1] = cl(210 + n); o[2] = cl(154 + n);
        });
        // 6 log top  (rings)
        tile(Blocks.T_LOG_TOP, (p, o) -> {
            double cx = p[0] - 7.5, cy = p[1] - 7.5;
            double r = Math.sqrt(cx * cx + cy * cy);
            // Rings alternate about every 0.71 pixels of radius from the tile centre.
            int ring = ((int) (r * 1.4)) & 1;
            int base = ring == 0 ? 138 : 111;
            int n = h(p[0], p[1], 8) / 24 - 5;
            o[0] = cl(base + n); o[1] = cl(base - 34 + n); o[2] = cl(54 + n);
        });
        // 7 log side (vertical bark)
        tile(Blocks.T_LOG_SIDE, (p, o) -> {
            int bark = (p[0] % 5 == 0) ? -22 : 0;
            int n = h(p[0], p[1], 9) / 20 - 6;
            o[0] = cl(111 + bark + n); o[1] = cl(88 + bark + n); o[2] = cl(54 + bark + n);
        });
        // 8 planks
        tile(Blocks.T_PLANKS, (p, o) -> {
            int line = (p[1] % 5 == 4) ? -30 : 0;
            // Each 5-row board puts its dark seam at x = 7 or x = 3 in turn, staggering the
            // joints.
            int seam = ((p[1] / 5) & 1) == 0 ? (p[0] == 7 ? -30 : 0) : (p[0] == 3 ? -30 : 0);
            int n = h(p[0], p[1], 10) / 26 - 5;
            o[0] = cl(160 + line + seam + n); o[1] = cl(124 + line + seam + n); o[2] = cl(70 + line + seam + n);
        });
        // 9 leaves (transparent cutout)
        tile(Blocks.T_LEAVES, (p, o) -> {
            int n = h(p[0], p[1], 11) / 8 - 16;
            // Hash values above 232, about 9% of pixels, become fully transparent holes.
            boolean hole = h(p[0], p[1], 12) > 232;
            o[0] = cl(79 + n); o[1] = cl(122 + n); o[2] = cl(52 + n);
            o[3] = hole ? 0 : 255;
        });
        // 10 glass (thin frame, transparent middle)
        tile(Blocks.T_GLASS, (p, o) -> {
            // The frame plus both diagonals are drawn near-opaque; the rest is mostly see-through.
            boolean border = p[0] == 0 || p[1] == 0 || p[0] == 15 || p[1] == 15
                    || p[0] == p[1] || p[0] == 15 - p[1];
            if (border) { o[0] = 214; o[1] = 240; o[2] = 246; o[3] = 225; }
            else        { o[0] = 196; o[1] = 232; o[2] = 239; o[3] = 96; }
        });
        // 11 ore (stone with dark specks)
        tile(Blocks.T_COAL, (p, o) -> {
            // Salt 4 matches the stone tile, so the background between specks is the same stone.
            int n = h(p[0], p[1], 4) / 14 - 9;
            int base = 135;
            // A speck needs a bright hash on its 3x3 block and on the pixel itself, which clusters
            // specks.
            boolean speck = h(p[0] / 3, p[1] / 3, 20) > 150 && h(p[0], p[1], 21) > 90;
            if (speck) { o[0] = cl(42 + h(p[0], p[1], 22) / 20); o[1] = o[0]; o[2] = o[0]; }
            else       { o[0] = cl(base + n); o[1] = cl(base + n); o[2] = cl(base + n); }
        });
        // 12 ore (stone with tan specks)
        tile(Blocks.T_IRON, (p, o) -> {
            int n = h(p[0], p[1], 4) / 14 - 9;
            int base = 135;
            boolean speck = h(p[0] / 3, p[1] / 3, 30) > 150 && h(p[0], p[1], 31) > 90;
            if (speck) { o[0] = cl(200); o[1] = cl(162); o[2] = cl(122); }
            else       { o[0] = cl(base + n); o[1] = cl(base + n); o[2] = cl(base + n); }
        });
        // 13 gravel (chunky)
        tile(Blocks.T_GRAVEL, (p, o) -> {
            int peb = h(p[0] / 2, p[1] / 2, 40) / 8 - 16;
            int n = h(p[0], p[1], 41) / 16 - 8;
            o[0] = cl(130 + peb + n); o[1] = cl(128 + peb + n); o[2] = cl(126 + peb + n);
        });
        // 14 snow
        tile(Blocks.T_SNOW, (p, o) -> {
            int n = h(p[0], p[1], 50) / 32 - 4;
            o[0] = cl(243 + n); o[1] = cl(247 + n); o[2] = cl(251 + n);
        });
        // 15 water (translucent)
        tile(Blocks.T_WATER, (p, o) -> {
            // Halving y stretches the noise vertically.
            int n = h(p[0], p[1] / 2, 60) / 20 - 6;
            o[0] = cl(47 + n); o[1] = cl(95 + n); o[2] = cl(200 + n); o[3] = 170;
        });
        // 16 bricks
        tile(Blocks.T_BRICK, (p, o) -> {
            int row = p[1] / 4;
            int off = (row & 1) * 4;
            // Mortar is every 4th row plus every 8th column, shifted by 4 on odd rows for a
            // running bond.
            boolean mortar = (p[1] % 4 == 3) || (((p[0] + off) % 8) == 0);
            int n = h(p[0], p[1], 70) / 24 - 5;
            if (mortar) { o[0] = 0xB8; o[1] = 0xB0; o[2] = 0xA6; }
            else { o[0] = cl(154 + n); o[1] = cl(91 + n); o[2] = cl(74 + n); }
        });
        // 17 obsidian
        tile(Blocks.T_OBSIDIAN, (p, o) -> {
            int n = h(p[0], p[1], 80) / 24 - 5;
            // Only hash values above 238, about 7% of pixels, get the lighter sheen.
            boolean sheen = h(p[0], p[1], 81) > 238;
            o[0] = cl((sheen ? 74 : 26) + n); o[1] = cl((sheen ? 58 : 22) + n); o[2] = cl((sheen ? 90 : 38) + n);
        });
    }

    private void paintCracks() {
        for (int s = 0; s < CRACK_STAGES; s++) {
            int ox = s * TILE;
            // Stage 0 has density 0.1 and stage 9 has 1.0.
            double density = (s + 1) / (double) CRACK_STAGES;
            for (int y = 0; y < TILE; y++) {
                for (int x = 0; x < TILE; x++) {
                    double cx = x - 7.5, cy = y - 7.5;
                    double a = Math.atan2(cy, cx);
                    // Per-pixel jitter in [-1.1, 1.1) that bends the crack lines.
                    double jag = ((h(x, y, 90) / 255.0) - 0.5) * 2.2;
                    double r = Math.sqrt(cx * cx + cy * cy);
                    boolean crack = false;
                    // Five radial lines whose reach grows with damage.
                    for (int k = 0; k < 5; k++) {
                        // Spacing of 1.256 spreads the five lines round the circle; since |sin| is
                        // zero at both ang and ang + pi, each line runs through the centre.
                        double ang = k * 1.256 + jag * 0.5;
                        double d = Math.abs(Math.sin(a - ang));
                        // Crack length grows from 0.85 pixels at stage 0 to 8.5 at stage 9.
                        double reach = density * 8.5;
                        double width = 0.045 + 0.02 * Math.sin(r * 1.7 + k);
                        if (d < width && r < reach && r > 0.6) crack = true;
                    }
                    // Crack pixels are black with alpha 102 at stage 0, rising to 210 at stage 9;
                    // everything else is fully transparent.
                    int alpha = crack ? (int) (90 + 120 * density) : 0;
                    // The row stride is the full strip width of 160 pixels.
                    int i = (y * (TILE * CRACK_STAGES) + ox + x) * 4;
                    cracks.put(i, (byte) 0); cracks.put(i + 1, (byte) 0);
                    cracks.put(i + 2, (byte) 0); cracks.put(i + 3, (byte) alpha);
                }
            }
        }
    }

    /**
     * Both buffers are unusable after this call.
     */
    public void free() { MemoryUtil.memFree(atlas); MemoryUtil.memFree(cracks); }
}
