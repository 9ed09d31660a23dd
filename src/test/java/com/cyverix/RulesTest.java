/*
 * Checks game rules by calling Main, Player, World, Blocks and DayNight directly, with no window.
 * A Main is assembled by hand with a small world, sound and stream state, and the player stands on
 * a stone floor. Input comes from setting Input fields, and aim() writes a target straight into
 * the player, so mining and placing run without a ray cast. Each step is then called with a fixed
 * time step, and the world and the counters are checked.
 */
package com.cyverix;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_W;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, through the game's own methods without a window. */
class RulesTest {
    @TempDir Path dir;

    /** A Main with what mining and placing use, the player on a stone floor at y 99, far above the terrain. */
    private Main game() {
        Main m = new Main();
        m.world = new World(1, dir.toFile(), 1);
        m.sound = new Sound();
        m.stream = new StreamState(dir.toFile());
        // The floor spans -3..3 in x and z, 7 by 7 blocks, so a player centred at 0.5,0.5 stands
        // well inside its edges.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) m.world.setBlock(x, 99, z, Blocks.STONE);
        // Feet at y 100 rest on top of the floor block at y 99.
        m.player.pos.set(0.5, 100, 0.5);
        return m;
    }

    /**
     * Sets the target directly, skipping the ray cast that update would do; the placement cell
     * px,py,pz is left as it was.
     */
    private static void aim(Player p, int x, int y, int z) { p.hasTarget = true; p.tx = x; p.ty = y; p.tz = z; }

    @Test void facesShowAgainstAirAndTranslucentBlocksButNotTheirOwnKind() {
        assertTrue(Blocks.faceVisible(Blocks.STONE, Blocks.AIR));
        assertFalse(Blocks.faceVisible(Blocks.STONE, Blocks.DIRT));
        assertTrue(Blocks.faceVisible(Blocks.STONE, Blocks.WATER));
        assertTrue(Blocks.faceVisible(Blocks.WATER, Blocks.GLASS));
        // A face between two blocks of the same translucent kind is hidden, and so is a
        // translucent block's face against an opaque one.
        assertFalse(Blocks.faceVisible(Blocks.WATER, Blocks.WATER));
        assertFalse(Blocks.faceVisible(Blocks.GLASS, Blocks.GLASS));
        assertFalse(Blocks.faceVisible(Blocks.WATER, Blocks.STONE));
    }

    @Test void dayNightPhasesLightAndClockAtTheirBorders() {
        DayNight d = new DayNight(0.25);
        assertEquals("12:00", d.clockString());
        // With a 1200-unit day where 0 is 06:00 and 900 is 00:00, every 50 units is one hour; 600,
        // for example, gives 18:00. The constructor's 0.25 is a quarter of the day, 300 units,
        // which is 12:00.
        Object[][] rows = { // time, phase, clock (where whole minutes), sky light
                {0.0, "Day", "06:00", 1.0f}, {600.0, "Dusk", "18:00", 1.0f}, {690.0, "Night", null, 0.45f},
                {900.0, "Night", "00:00", 0.22f}, {1110.0, "Dawn", null, 0.22f}, {1200.0, "Day", "06:00", 1.0f}};
        for (Object[] r : rows) {
            d.time = (double) r[0];
            assertEquals(r[1], d.phaseName(), "phase at " + r[0]);
            if (r[2] != null) assertEquals(r[2], d.clockString(), "clock at " + r[0]);
            assertEquals((float) r[3], d.skyLight(), 1e-4f, "light at " + r[0]);
        }
        // The last row set the time to 1200, the start of the second day, so dayNumber counts days
        // from 1.
        assertEquals(2, d.dayNumber());
        d.time = 900;
        assertArrayEquals(new float[]{0.04f, 0.06f, 0.14f}, d.skyColor());
    }

    @Test void playerLandsOnBlocksAndWallsStopIt() {
        Main m = game();
        Player p = m.player;
        Input in = new Input();
        p.pos.y = 103;
        // Forty steps of 0.05 s give two seconds to fall the three blocks and settle.
        for (int i = 0; i < 40; i++) p.update(0.05, in, m.world);
        assertTrue(p.onGround);
        assertEquals(100, p.pos.y, 0.13);
        m.world.setBlock(0, 100, -2, Blocks.STONE);
        in.keyDown[GLFW_KEY_W] = true;
        for (int i = 0; i < 40; i++) p.update(0.05, in, m.world);
        // The wall block spans z -2..-1, so the player's front edge, pos.z minus the half-width
        // HW, must stop at or behind -1 after moving from 0.5.
        assertTrue(p.pos.z < 0.5 && p.pos.z - Player.HW >= -1, "stopped at the wall, z " + p.pos.z);
    }

    @Test void placingRoomAndTheRayThroughWater() {
        Main m = game();
        Player p = m.player;
        World w = m.world;
        // The player at 0.5,100,0.5 fills cells y 100 and 101 of column 0,0, so both are refused,
        // and y 99 is already stone.
        assertFalse(p.canPlaceAt(w, 0, 100, 0), "feet");
        assertFalse(p.canPlaceAt(w, 0, 101, 0), "head");
        assertFalse(p.canPlaceAt(w, 0, 99, 0), "taken");
        assertTrue(p.canPlaceAt(w, 1, 100, 0), "touching a side only");
        assertTrue(p.canPlaceAt(w, 0, 102, 0), "above the head");
        // Water sits in front of the head with stone behind it: placing into the water is allowed,
        // and the look ray must pass through the water to hit the stone.
        w.setBlock(0, 101, -1, Blocks.WATER);
        w.setBlock(0, 101, -2, Blocks.STONE);
        assertTrue(p.canPlaceAt(w, 0, 101, -1), "water gives way");
        p.pitch = 0;
        p.update(0.001, new Input(), w);
        assertTrue(p.hasTarget);
        // The target is the stone at 0,101,-2, and the placement cell is the water cell before it,
        // at 0,101,-1.
        assertArrayEquals(new int[]{0, 101, -2, 0, 101, -1}, new int[]{p.tx, p.ty, p.tz, p.px, p.py, p.pz});
    }

    @Test void miningTakesHardnessTimesThirtyAndNeverWater() {
        Main m = game();
        m.input.leftDown = true;
        m.world.setBlock(1, 100, 0, Blocks.WATER);
        aim(m.player, 1, 100, 0);
        // Fifty steps on water leave it whole, and breakStage stays at -1, meaning no crack.
        for (int i = 0; i < 50; i++) m.mining(0.1);
        assertEquals(Blocks.WATER, m.world.getBlock(1, 100, 0));
        assertEquals(-1, m.breakStage);
        aim(m.player, 0, 99, 0); // stone, hardness 1.5: 45 damage at 2 a step
        // Twenty-two steps stay short of breaking: the stone still stands at the last crack stage,
        // 9, and the next step breaks it.
        for (int i = 0; i < 22; i++) m.mining(0.1);
        assertEquals(Blocks.STONE, m.world.getBlock(0, 99, 0));
        assertEquals(9, m.breakStage);
        m.mining(0.1);
        assertEquals(Blocks.AIR, m.world.getBlock(0, 99, 0));
        assertEquals(1, m.stream.blocksMined);
        // Element 6 of the dropped item holds the id of the mined block.
        assertEquals(Blocks.STONE, (int) m.items.get(0)[6]);
    }

    @Test void placingNeedsACountAndRoomOutsideThePlayer() {
        Main m = game();
        Player p = m.player;
        m.input.rightJust = true;
        aim(p, 0, 99, 0);
        // First a cell inside the player is refused; then a free cell at x 2 is refused while the
        // held count is 0, and filled once the count is 1.
        p.px = 0; p.py = 100; p.pz = 0;
        m.placing();
        assertEquals(Blocks.AIR, m.world.getBlock(0, 100, 0), "inside the player");
        p.px = 2; p.counts[0] = 0;
        m.placing();
        assertEquals(Blocks.AIR, m.world.getBlock(2, 100, 0), "none left");
        p.counts[0] = 1;
        m.placing();
        assertEquals(Blocks.GRASS, m.world.getBlock(2, 100, 0));
        assertEquals(0, p.counts[0]);
        assertEquals(1, m.stream.blocksPlaced);
    }

    @Test void levelReadingFallsBackOnMissingKeys() throws Exception {
        // num reads the number after the key, so 12.50 gives 12.5, while a missing key or a value
        // that is not a number gives 0.
        assertEquals(12.5, Main.num("{\"yaw\":12.50,\"x\":1}", "yaw"));
        assertEquals(0, Main.num("{\"x\":1}", "yaw"));
        assertEquals(0, Main.num("{\"x\":abc}", "x"));
        Main m = new Main();
        m.worldDir = dir.toFile();
        m.day = new DayNight(0.2);
        m.stream = new StreamState(dir.toFile());
        // The level file has a position and a mined count, but no time or counts keys.
        Files.writeString(dir.resolve("level.json"), "{\"x\":3.5,\"y\":70,\"z\":-2.25,\"mined\":4}");
        m.loadLevel();
        assertEquals(-2.25, m.player.pos.z);
        assertEquals(4, m.stream.blocksMined);
        // DayNight started at 0.2, yet time reads 0: a missing time key overwrites the time with
        // the fallback.
        assertEquals(0, m.day.time);
        assertEquals(64, m.player.counts[9], "no counts: the start stacks stay");
    }
}
