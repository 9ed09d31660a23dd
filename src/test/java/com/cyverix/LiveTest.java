/*
 * Drives the windowed game as a user would. Each test opens a Game on its own thread with seed 141
 * at 640 by 360, sends keys, clicks and mouse motion through xdotool, and polls the game's own
 * fields with await until the effect shows. Leaving the try-with-resources block closes the
 * window, which makes the game save and end, so checks that depend on the save come after the
 * block. Photos are taken with F2 and read back from the recorder's last shot.
 */
package com.cyverix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that start at a key or the mouse, in the windowed game. Seed 141 spawns on grass at
 * column 8,8 (surface 53) with flat ground for six blocks toward -Z, where the player looks.
 */
class LiveTest {
    /**
     * The field is not static, so every test gets a fresh directory and a world with no saves from
     * other tests.
     */
    @TempDir Path dir;

    private Game game() { return new Game(dir, "--seed", "141", "--size", "640", "360"); }

    /** F2's newest photo. */
    private BufferedImage photo(Game g) throws Exception {
        // Counts the occurrences of "photo cairn-" in the output so far; split with limit -1 keeps
        // trailing empty pieces, so n matches always give n+1 pieces, even when the text ends with
        // one.
        int before = Game.printed().split("photo cairn-", -1).length;
        Game.xdo("key", "F2");
        // Waits for one more photo line than was there before the key press, so an earlier photo
        // is never taken for this one.
        g.await("a photo", () -> Game.printed().split("photo cairn-", -1).length > before);
        File last = g.m.recorder.lastShot;
        return Game.image(last);
    }

    @Test void moveAndLook() throws Exception {
        try (Game g = game()) {
            Player p = g.m.player;
            double y0 = p.pos.y, z0 = p.pos.z;
            g.hold("w", 1.0);
            // The spawn faces -Z, so holding W for a second must lower z by more than one block.
            assertTrue(z0 - p.pos.z > 1, "W walks toward -Z");
            assertEquals(y0, p.pos.y, 0.15, "the ground holds the player");
            Game.xdo("key", "space");
            g.await("a jump", () -> p.pos.y > y0 + 0.5);
            g.await("the landing", () -> p.onGround && Math.abs(p.pos.y - y0) < 0.15);
            g.look(120, 0);
            g.await("mouse look", () -> p.yaw > -85);
            Game.xdo("key", "F5");
            // In F5 flight, holding space rises, and after 0.6 s the player must be more than two
            // blocks above the ground height.
            g.hold("space", 0.6);
            assertTrue(p.flying && p.pos.y > y0 + 2, "F5 flies and SPACE rises");
            double y1 = p.pos.y;
            g.hold("shift", 0.3);
            assertTrue(p.pos.y < y1 - 1, "SHIFT sinks");
        }
    }

    @Test void mineBreaksTheBlockAndPicksUpItsDrop() throws Exception {
        try (Game g = game()) {
            Main m = g.m;
            // This is a large downward move; the await needs pitch under -89, which is looking
            // almost straight down at the grass under the spawn.
            g.look(0, 900);
            g.await("looking down", () -> m.player.pitch < -89);
            assertEquals(Blocks.GRASS, m.world.getBlock(8, 52, 8));
            Game.xdo("mousedown", "1");
            // A breakStage of 3 or more shows the crack advancing while the button is held; the
            // break itself shows as blocksMined reaching 1.
            g.await("a crack", () -> m.breakStage >= 3);
            g.await("the break", () -> m.stream.blocksMined == 1);
            Game.xdo("mouseup", "1");
            assertEquals(Blocks.AIR, m.world.getBlock(8, 52, 8));
            // Slot 0 holds grass, so the start stack of 64 plus this one drop makes 65.
            g.await("the pick-up into the grass slot", () -> m.player.counts[0] == 65);
            // A full disk when the window closes: both saves say they failed.
            Path world = dir.resolve("saves/world");
            // Both save targets are linked to a device on which every write fails for lack of
            // space, so when close() makes the game save, both saves must report a failure.
            Files.createSymbolicLink(world.resolve("level.json"), Path.of("/dev/full"));
            Files.createSymbolicLink(world.resolve("c.0.0.dat"), Path.of("/dev/full"));
        }
        // The two saves report differently: the level's message names its file, while the chunk's
        // carries the system's no-space message.
        assertTrue(Game.printed().contains("save level: java.io.IOException: level.json not written"));
        assertTrue(Game.printed().contains("save world: java.io.IOException: No space left on device"));
    }

    @Test void placePutsTheHeldBlockInFront() throws Exception {
        try (Game g = game()) {
            Main m = g.m; Player p = m.player;
            g.look(0, 250);
            // Pitch below -35 aims at the ground a little ahead; px, py and pz then hold the empty
            // cell in front of the targeted face, where the placed block goes.
            g.await("a target on the ground ahead", () -> p.hasTarget && p.pitch < -35);
            int x = p.px, y = p.py, z = p.pz;
            Game.xdo("click", "3");
            g.await("the placing", () -> m.stream.blocksPlaced == 1);
            assertEquals(Blocks.GRASS, m.world.getBlock(x, y, z));
            // Placing takes one from the grass stack of 64.
            assertEquals(63, p.counts[0]);
        }
    }

    @Test void selectBySlotKeysAndWheel() throws Exception {
        try (Game g = game()) {
            Player p = g.m.player;
            Game.xdo("key", "3");
            // Key 3 selects slot 2 and key 0 selects slot 9, so the digit row maps 1..9 and then 0
            // to slots 0..9.
            g.await("slot 2", () -> p.sel == 2);
            Game.xdo("key", "0");
            g.await("slot 9", () -> p.sel == 9);
            Game.xdo("click", "5");
            // In xdotool, buttons 5 and 4 are the wheel: down from slot 9 wraps to 0, and up from
            // 0 wraps back to 9.
            g.await("the wheel down wrapping to slot 0", () -> p.sel == 0);
            Game.xdo("click", "4");
            g.await("the wheel up wrapping to slot 9", () -> p.sel == 9);
            File state = new File(dir.toFile(), "stream/state.json");
            // The file may not exist yet, or may be read mid-write, so a read error counts as not
            // yet and the poll tries again.
            g.await("Leaves held in state.json", () -> {
                try { return Files.readString(state.toPath()).contains("\"held\": \"Leaves\""); }
                catch (Exception e) { return false; }
            });
        }
    }

    @Test void hudShowsCrosshairHotbarAndPanel() throws Exception {
        try (Game g = game()) {
            BufferedImage img = photo(g);
            assertTrue(Game.count(img, 250, 219, 107) > 50, "the selected slot's frame");
            int bright = 0;
            // This is a 20 by 20 box around the frame's centre (320,180), where the crosshair
            // sits; more than 20 near-white pixels in it count as the crosshair.
            for (int y = 170; y < 190; y++)
                for (int x = 310; x < 330; x++) {
                    int c = img.getRGB(x, y);
                    if ((c >> 16 & 255) > 200 && (c >> 8 & 255) > 200 && (c & 255) > 200) bright++;
                }
            assertTrue(bright > 20, "the crosshair");
            assertTrue(Game.count(img, 235, 240, 250) > 20, "the info panel's text");
        }
    }

    @Test void cinematicOrbitsAndHidesTheHudButItsTag() throws Exception {
        try (Game g = game()) {
            Main m = g.m;
            Game.xdo("key", "F8");
            // The orbit counts as started once the camera is more than 5 blocks from the player's
            // eye and its angle has passed 0.1.
            g.await("the orbit", () -> m.cinEye.distance(m.player.eye()) > 5 && m.cinAngle > 0.1);
            BufferedImage img = photo(g);
            // The selected slot's frame colour must be wholly absent from the picture, while the
            // tag's colour must still appear.
            assertEquals(0, Game.count(img, 250, 219, 107), "no hotbar");
            assertTrue(Game.count(img, 178, 219, 250) > 10, "the CINEMATIC tag");
        }
    }

    @Test void escapePausesAndResumes() throws Exception {
        try (Game g = game()) {
            Main m = g.m; Player p = m.player;
            Game.xdo("key", "Escape");
            g.await("the pause", () -> m.paused && !m.input.mouseCaptured);
            double z0 = p.pos.z;
            g.hold("w", 0.6);
            // The delta is 0.0, so while paused, no movement at all passes.
            assertEquals(z0, p.pos.z, 0.0, "paused: no movement");
            Game.xdo("key", "Escape");
            g.await("the resume", () -> !m.paused);
            g.hold("w", 0.6);
            assertTrue(p.pos.z < z0 - 0.5);
        }
    }

    @Test void photoWritesThePng() throws Exception {
        try (Game g = game()) {
            BufferedImage img = photo(g);
            File f = g.m.recorder.lastShot;
            // Photos are named cairn- followed by digits and are written to a directory called
            // captures.
            assertTrue(f.getName().matches("cairn-\\d+\\.png") && f.getParentFile().getName().equals("captures"));
            assertEquals(640, img.getWidth());
            assertEquals(360, img.getHeight());
            assertTrue(Game.printed().contains("photo " + f.getName()));
        }
    }

    @Test void clipRecordsAnMp4() throws Exception {
        File clip;
        try (Game g = game()) {
            Recorder r = g.m.recorder;
            Game.xdo("key", "F9");
            // F9 toggles recording; the test waits for at least five frames so that the clip has
            // content before the second F9 stops it.
            g.await("recording", () -> r.recording && r.framesWritten >= 5);
            Game.xdo("key", "F9");
            g.await("the clip", () -> !r.recording && r.lastClip != null);
            clip = r.lastClip;
        }
        // The clip is read after the game has closed; more than 1000 bytes and the ftyp type at
        // bytes 4..7 mark a written MP4.
        byte[] head = Files.readAllBytes(clip.toPath());
        assertTrue(head.length > 1000);
        assertEquals("ftyp", new String(head, 4, 4));
        assertTrue(Game.printed().contains("CLIP=" + clip.getAbsolutePath()));
    }
}
