/*
 * Exercises the world and chunk layers against a temporary directory: seeded terrain generation,
 * block access by world coordinates, chunk file save and load, and unloading that waits for a
 * successful save. Every world comes from the world helper, which gives each one its own
 * subdirectory, so chunk files of different worlds never collide. The last test needs a hidden
 * GLFW window with an OpenGL 3.3 core context made current before update runs, and destroys it in
 * finally.
 */
package com.cyverix;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL;

class WorldTest {
    @TempDir Path dir;

    private World world(long seed, String name) { return new World(seed, dir.resolve(name).toFile(), 1); }

    @Test void seedGivesTheSameTerrainAndEveryBlockKindOccurs() {
        World a = world(7, "a"), b = world(7, "b"), other = world(8, "c");
        boolean[] seen = new boolean[Blocks.COUNT];
        int sea = 0, land = 0;
        // Covers 16 by 16 chunks, 256 in all; multiplying by 16 turns chunk coordinates into block
        // coordinates.
        for (int cx = -8; cx < 8; cx++)
            for (int cz = -8; cz < 8; cz++) {
                // surfaceY loads the column's chunk as the game does.
                a.surfaceY(cx * 16, cz * 16); b.surfaceY(cx * 16, cz * 16);
                Chunk c = a.chunkAt(cx, cz);
                assertArrayEquals(c.blocks, b.chunkAt(cx, cz).blocks);
                for (byte id : c.blocks) seen[id & 255] = true;
                // A chunk counts as sea when its block at local (0, Chunk.SEA, 0) is water, and
                // the final check demands over 40 of each kind among the 256.
                if (c.get(0, Chunk.SEA, 0) == Blocks.WATER) sea++;
                else land++;
            }
        other.surfaceY(0, 0);
        assertFalse(Arrays.equals(a.chunkAt(0, 0).blocks, other.chunkAt(0, 0).blocks));
        for (int id : new int[]{Blocks.GRASS, Blocks.DIRT, Blocks.STONE, Blocks.SAND, Blocks.WATER, Blocks.SNOW,
                Blocks.LOG, Blocks.LEAVES, Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.OBSIDIAN})
            assertTrue(seen[id], Blocks.NAME[id]);
        assertTrue(sea > 40 && land > 40, "sea " + sea + ", land " + land);
    }

    @Test void blockAccessAcrossNegativeChunksAndUnloadedOnes() {
        World w = world(7, "w");
        // Negative coordinates floor to the chunk below: x -1 is chunk -1 at local 15, and z -17
        // is chunk -2 at local 15, since -17 = -2 * 16 + 15.
        w.setBlock(-1, 100, -17, Blocks.BRICK);
        assertEquals(Blocks.BRICK, w.getBlock(-1, 100, -17));
        assertEquals(Blocks.BRICK, w.chunkAt(-1, -2).get(15, 100, 15));
        assertTrue(w.chunkAt(-1, -2).modified);
        // Only the chunk touched by setBlock was loaded, so chunk (0, 0) is still absent.
        assertNull(w.chunkAt(0, 0));
        assertEquals(Blocks.AIR, w.getBlock(5, 10, 5), "an unloaded chunk reads as air");
        assertEquals(Blocks.AIR, w.getBlock(-1, 128, -17));
        // y -1 lies below the column, so the write is dropped and the read gives air.
        w.setBlock(-1, -1, -17, Blocks.BRICK);
        assertEquals(Blocks.AIR, w.getBlock(-1, -1, -17));
    }

    @Test void chunkSaveLoadRoundTripAndBadFiles() throws IOException {
        File d = dir.toFile();
        Chunk c = new Chunk(2, -3);
        c.set(1, 2, 3, Blocks.BRICK);
        c.modified = true;
        c.save(d);
        assertFalse(c.modified);
        Chunk back = new Chunk(2, -3);
        assertTrue(back.load(d));
        assertArrayEquals(c.blocks, back.blocks);
        assertFalse(new Chunk(9, 9).load(d), "no file");
        // Each pair is the int marker written first and how many block bytes follow it; both files
        // overwrite chunk (2, -3)'s file, and each must make load return false.
        for (int[] bad : new int[][]{{0xBAD, c.blocks.length}, {0xCA12, 100}}) {
            try (var o = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(new File(d, "c.2.-3.dat"))))) {
                o.writeInt(bad[0]); o.write(c.blocks, 0, bad[1]);
            }
            assertFalse(new Chunk(2, -3).load(d), "marker " + bad[0] + ", " + bad[1] + " bytes");
        }
    }

    @Test void aChunkWhoseSaveFailsOnAFullDiskStaysLoaded() throws IOException {
        // update meshes the chunks it loads, so it runs in a hidden window's GL context.
        glfwInit();
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3); glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        long win = glfwCreateWindow(16, 16, "", 0, 0);
        glfwMakeContextCurrent(win);
        GL.createCapabilities();
        try {
            World w = world(7, "full");
            w.update(0, 0, 100);
            w.setBlock(1, 100, 1, Blocks.BRICK);
            Path file = dir.resolve("full/c.0.0.dat");
            // Linking the chunk file to /dev/full makes every write to it fail with no space left.
            Files.createSymbolicLink(file, Path.of("/dev/full"));
            // Moving the centre 160 blocks, ten chunks, away makes update try to save and unload
            // chunk (0, 0); the failed save keeps it loaded and modified.
            w.update(160, 0, 100);
            assertTrue(w.chunkAt(0, 0).modified, "kept when its save fails");
            assertThrows(IOException.class, w::saveAll);
            // With the link gone the next update writes a regular file, so the chunk is saved and
            // then unloaded.
            Files.delete(file);
            w.update(160, 0, 100);
            assertNull(w.chunkAt(0, 0), "unloaded once saved");
            Chunk back = new Chunk(0, 0);
            assertTrue(back.load(dir.resolve("full").toFile()));
            assertEquals(Blocks.BRICK, back.get(1, 100, 1));
        } finally {
            glfwDestroyWindow(win);
            glfwTerminate();
        }
    }
}
