/*
 * Holds one 16x128x16 column of block ids in a flat byte array. It fills the array from two noise
 * fields plus a hash-seeded tree pass, or reads it back from a gzip cache file named after the
 * chunk coordinates. generate and load both write into the same blocks array. The dirty and
 * modified flags mark when the column needs remeshing or saving, and save clears modified.
 */
package com.cyverix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A 16x128x16 column of blocks, stored as raw byte block ids.
 */
public final class Chunk {
    public static final int SX = 16, SZ = 16, SY = 128;

    public final int cx, cz;
    public final byte[] blocks = new byte[SX * SY * SZ];
    public boolean dirty = true;     // needs remeshing
    public boolean modified = false; // needs saving
    ChunkMesh mesh;

    public Chunk(int cx, int cz) { this.cx = cx; this.cz = cz; }

    /**
     * Stacks layers of 256 blocks by y, with z rows inside a layer: (1, 2, 3) maps to 1 + 16 * (3
     * + 16 * 2) = 561. x and z must be 0..15; only y is range-checked, in get and set.
     */
    public static int idx(int x, int y, int z) { return x + SX * (z + SZ * y); }

    public int get(int x, int y, int z) {
        if (y < 0 || y >= SY) return Blocks.AIR;
        return blocks[idx(x, y, z)] & 0xFF;
    }

    public void set(int x, int y, int z, int id) {
        if (y < 0 || y >= SY) return;
        blocks[idx(x, y, z)] = (byte) id;
    }

    public static final int SEA = 46;

    /** Procedural base terrain, ores and trees. */
    public void generate(Noise land, Noise detail, long seed) {
        for (int z = 0; z < SZ; z++) {
            for (int x = 0; x < SX; x++) {
                int wx = cx * SX + x, wz = cz * SZ + z;
                double e = land.fbm(wx * 0.012, wz * 0.012, 5, 2.0, 0.5);
                double r = detail.fbm(wx * 0.05, wz * 0.05, 3, 2.0, 0.5);
                // Example: e = 0 and r = 0 give h = 48, above the beach limit of 47, so the column
                // is grass at 48, dirt at 45..47 and stone below.
                int h = (int)(48 + e * 26 + r * 4);
                boolean beach = h <= SEA + 1;
                boolean high = h >= 68;
                // Looping up to SEA fills water above low ground; heights at or over SY are
                // dropped by set.
                for (int y = 0; y <= Math.max(h, SEA); y++) {
                    int b;
                    if (y > h) b = (y <= SEA) ? Blocks.WATER : Blocks.AIR;
                    else if (y == h) b = beach ? Blocks.SAND : (high ? Blocks.SNOW : Blocks.GRASS);
                    else if (y >= h - 3) b = beach ? Blocks.SAND : Blocks.DIRT;
                    else {
                        b = Blocks.STONE;
                        double cav = detail.noise2(wx * 0.17 + 100, (wz + y * 3) * 0.17);
                        double cav2 = detail.noise2(wx * 0.21 - 40, (wz - y * 2) * 0.21 + 9);
                        // Ore checks run in order, so a block passing both the coal and iron tests
                        // becomes coal.
                        if (y < 40 && cav > 0.72) b = Blocks.COAL_ORE;
                        else if (y < 34 && cav2 > 0.8) b = Blocks.IRON_ORE;
                        else if (y < 6 && cav2 > 0.6) b = Blocks.OBSIDIAN;
                    }
                    // Only non-air ids are written, so the array must still be all air beforehand.
                    if (b != Blocks.AIR) set(x, y, z, b);
                }
                // trees: deterministic from world coords and seed
                if (!beach && !high && h > SEA) {
                    long ch = wx * 73856093L ^ wz * 19349663L ^ seed * 83492791L;
                    if (Math.floorMod(ch, 71) == 0) placeTree(x, h + 1, z, ch);
                }
            }
        }
    }

    private void placeTree(int x, int base, int z, long ch) {
        // Trunk height is 4 to 6, taken from further bits of the same hash.
        int th = 4 + Math.floorMod(ch >> 4, 3);
        for (int i = 0; i < th; i++) if (base + i < SY) set(x, base + i, z, Blocks.LOG);
        int top = base + th;
        for (int dy = -2; dy <= 1; dy++)
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    int lx = x + dx, ly = top + dy, lz = z + dz;
                    if (lx < 0 || lx >= SX || lz < 0 || lz >= SZ || ly < 0 || ly >= SY) continue;
                    // Leaves form a diamond around the trunk top and fill only air, so logs stay.
                    // They are cut at chunk edges rather than spilling into neighbours.
                    if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy) <= 4 && get(lx, ly, lz) == Blocks.AIR)
                        set(lx, ly, lz, Blocks.LEAVES);
                }
    }

    /** Persist to the per-chunk cache file. */
    public void save(File dir) throws IOException {
        File f = new File(dir, "c." + cx + "." + cz + ".dat");
        try (var o = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(f)))) {
            o.writeInt(0xCA12); o.write(blocks);
        }
        // Reached only if writing and closing the gzip stream succeeded; on an exception, modified
        // stays true.
        modified = false;
    }

    public boolean load(File dir) {
        File f = new File(dir, "c." + cx + "." + cz + ".dat");
        if (!f.exists()) return false;
        try (var in = new DataInputStream(new GZIPInputStream(new FileInputStream(f)))) {
            // A missing file, a wrong header, or a short or broken stream all give false.
            if (in.readInt() != 0xCA12) return false;
            in.readFully(blocks); return true;
        } catch (IOException e) { return false; }
    }
}
