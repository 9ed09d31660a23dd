package com.cyverix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Manages loaded chunks around a center point, meshing dirty ones. */
public final class World {
    public final long seed;
    private final Noise land, detail;
    private final HashMap<Long, Chunk> chunks = new HashMap<>();
    public final File saveDir;
    public int renderDistance;      // in chunks

    public World(long seed, File saveDir, int renderDistance) {
        this.seed = seed;
        this.land = new Noise(seed);
        this.detail = new Noise(seed ^ 0x9e3779b97f4a7c15L);
        this.saveDir = saveDir;
        this.renderDistance = renderDistance;
        saveDir.mkdirs();
    }

    private static long key(int cx, int cz) {
        // cx is masked so a negative value does not sign-extend into the cz half; cx=-1, cz=0
        // gives 0x00000000FFFFFFFF, and cx=0, cz=-1 gives 0xFFFFFFFF00000000.
        return ((long) cx & 0xffffffffL) | ((long) cz << 32);
    }

    public static int floorDiv(int a, int b) { return Math.floorDiv(a, b); }
    public static int floorMod(int a, int b) { return Math.floorMod(a, b); }

    public Chunk chunkAt(int cx, int cz) { return chunks.get(key(cx, cz)); }

    private Chunk ensure(int cx, int cz) {
        long k = key(cx, cz);
        Chunk c = chunks.get(k);
        if (c != null) return c;
        c = new Chunk(cx, cz);
        if (!c.load(saveDir)) c.generate(land, detail, seed);
        chunks.put(k, c);
        return c;
    }

    // ---- block access ----
    public int getBlock(int wx, int wy, int wz) {
        if (wy < 0 || wy >= Chunk.SY) return Blocks.AIR;
        Chunk c = chunkAt(floorDiv(wx, Chunk.SX), floorDiv(wz, Chunk.SZ));
        // Reading never loads a chunk, so an unloaded chunk reads as air. Writing loads or
        // generates it.
        if (c == null) return Blocks.AIR;
        return c.get(floorMod(wx, Chunk.SX), wy, floorMod(wz, Chunk.SZ));
    }

    public void setBlock(int wx, int wy, int wz, int id) {
        if (wy < 0 || wy >= Chunk.SY) return;
        int cx = floorDiv(wx, Chunk.SX), cz = floorDiv(wz, Chunk.SZ);
        Chunk c = ensure(cx, cz);
        int lx = floorMod(wx, Chunk.SX), lz = floorMod(wz, Chunk.SZ);
        c.set(lx, wy, lz, id);
        c.dirty = true;
        c.modified = true;
        // mark neighbors dirty if on a border (their mesh culls against us)
        if (lx == 0)  markDirty(cx - 1, cz);
        if (lx == Chunk.SX - 1) markDirty(cx + 1, cz);
        if (lz == 0)  markDirty(cx, cz - 1);
        if (lz == Chunk.SZ - 1) markDirty(cx, cz + 1);
    }

    private void markDirty(int cx, int cz) {
        Chunk c = chunkAt(cx, cz);
        if (c != null) c.dirty = true;
    }

    /** Stream chunks around (playerX,playerZ) and mesh a few dirty ones per call. */
    public int update(int playerX, int playerZ, int maxMeshPerCall) {
        int pcx = floorDiv(playerX, Chunk.SX), pcz = floorDiv(playerZ, Chunk.SZ);
        int r = renderDistance;
        // Loads one ring beyond the meshing radius so that chunks at distance r see real neighbors
        // when meshing, rather than air from an unloaded chunk.
        for (int dz = -r - 1; dz <= r + 1; dz++)
            for (int dx = -r - 1; dx <= r + 1; dx++)
                ensure(pcx + dx, pcz + dz);

        int built = 0;
        // mesh nearest dirty chunks first
        ArrayList<int[]> order = new ArrayList<>();
        for (int dz = -r; dz <= r; dz++)
            for (int dx = -r; dx <= r; dx++)
                order.add(new int[]{dx, dz});
        // Sorts by squared distance, which gives the same order as true distance without needing
        // sqrt.
        order.sort(Comparator.comparingInt(a -> a[0] * a[0] + a[1] * a[1]));
        for (int[] d : order) {
            Chunk c = chunkAt(pcx + d[0], pcz + d[1]);
            if (c == null || !c.dirty) continue;
            if (c.mesh == null) c.mesh = new ChunkMesh();
            c.mesh.build(c, this::getBlock);
            c.mesh.upload();
            c.dirty = false;
            // Chunks left over stay dirty and are picked up nearest-first by later calls.
            if (++built >= maxMeshPerCall) break;
        }

        // unload + save chunks beyond r+2
        Iterator<Map.Entry<Long, Chunk>> it = chunks.entrySet().iterator();
        while (it.hasNext()) {
            Chunk c = it.next().getValue();
            // Chunks are loaded out to r+1 but only dropped beyond r+2, so chunks in that one-ring
            // band are neither loaded nor unloaded here.
            if (Math.abs(c.cx - pcx) > r + 2 || Math.abs(c.cz - pcz) > r + 2) {
                // A chunk whose save fails stays loaded and modified, so a later call or saveAll
                // tries again.
                try { if (c.modified) c.save(saveDir); } catch (IOException e) { continue; }
                if (c.mesh != null) c.mesh.dispose();
                it.remove();
            }
        }
        return built;
    }

    public Collection<Chunk> loaded() { return chunks.values(); }

    /** Saves every modified chunk; throws the last failure once all have been tried. */
    public void saveAll() throws IOException {
        IOException failed = null;
        for (Chunk c : chunks.values())
            if (c.modified) try { c.save(saveDir); } catch (IOException e) { failed = e; }
        if (failed != null) throw failed;
    }

    /** Surface height (top solid block + 1) at world column, or 47 if none found. */
    public int surfaceY(int wx, int wz) {
        // Loads the column first so the scan below reads generated blocks instead of air.
        ensure(floorDiv(wx, Chunk.SX), floorDiv(wz, Chunk.SZ));
        for (int y = Chunk.SY - 1; y > 0; y--) {
            int b = getBlock(wx, y, wz);
            if (b != Blocks.AIR && b != Blocks.WATER) return y + 1;
        }
        return 47;
    }
}
