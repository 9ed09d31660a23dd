/*
 * Runs the game to its end several times in this thread through Game.run, each run with
 * command-line flags, and then inspects the files, printed lines and Main fields it leaves behind.
 * A @BeforeAll run with seed 141 at 640 by 360 and a screenshot path is shared by several tests,
 * which read its PNG, its output and the stream files in the shared directory. The other tests
 * each take their own @TempDir, so their saves never mix with that run's.
 */
package com.cyverix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that start at a flag: whole runs of Main.run, as a script starts them. */
class HeadlessTest {
    @TempDir static Path dir;
    static Main shotRun;
    static File shot;

    /** One autopilot screenshot run that several jobs look at. */
    @BeforeAll static void screenshotRun() {
        shot = new File(dir.toFile(), "out/shot.png");
        shotRun = Game.run(dir, "--seed", "141", "--size", "640", "360", "--screenshot", shot.getPath());
    }

    /**
     * Returns the mean channel value, 0..255: the sum of R+G+B over every pixel divided by three
     * times the pixel count, so a uniform (30,60,90) image gives 60.
     */
    static double brightness(BufferedImage img) {
        long sum = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) { int c = img.getRGB(x, y); sum += (c >> 16 & 255) + (c >> 8 & 255) + (c & 255); }
        return sum / (3.0 * img.getWidth() * img.getHeight());
    }

    @Test void startDrawsSkyAndTexturedTerrain() throws Exception {
        BufferedImage img = Game.image(shot);
        assertEquals(640, img.getWidth());
        assertTrue(Game.count(img, 143, 199, 240) > 100, "sky");
        int grass = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, y), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                // A pixel counts as grass when its green beats both red and blue by more than 25:
                // (90,140,60) counts, but (120,140,120) does not.
                if (g > r + 25 && g > b + 25) grass++;
            }
        assertTrue(grass > 20_000, "grass terrain");
        assertEquals(141, shotRun.world.seed);
        assertEquals(53, shotRun.world.surfaceY(8, 8));
    }

    @Test void headlessScreenshotLetsTheAutopilotMine() {
        // The path is made absolute so the printed SHOT= line must match it exactly.
        assertTrue(Game.printed().contains("SHOT=" + shotRun.recorder.lastShot.getAbsolutePath()));
        assertTrue(shotRun.stream.blocksMined >= 1);
        assertTrue(shotRun.bot.elapsed >= 1.5);
    }

    @Test void streamStateAndOverlayAreWritten() throws Exception {
        String json = Files.readString(dir.resolve("stream/state.json"));
        // Each check includes the spacing and the trailing comma, so it pins the JSON's layout as
        // well as its values.
        assertTrue(json.contains("\"seed\": 141,"), json);
        assertTrue(json.contains("\"blocksMined\": " + shotRun.stream.blocksMined + ","), json);
        assertTrue(json.contains("\"phase\": \"Day\""), json);
        assertTrue(Files.readString(dir.resolve("stream/overlay.html")).contains("state.json"));
    }

    @Test void daytimeFlagStartsAtNight(@TempDir Path night) throws Exception {
        File f = new File(night.toFile(), "night.png");
        // The run gets its own directory, so its saves stay apart from the shared run; at night
        // the shot must come out under half the brightness of the daytime shot taken with the same
        // seed and size.
        Main m = Game.run(night, "--seed", "141", "--size", "640", "360", "--daytime", "0.7", "--screenshot", f.getPath());
        assertEquals("Night", m.day.phaseName());
        assertTrue(brightness(Game.image(f)) < brightness(Game.image(shot)) / 2, "night is darker");
    }

    @Test void recordWritesAClipOfTheAutopilot(@TempDir Path rec) throws Exception {
        Main m = Game.run(rec, "--seed", "141", "--size", "320", "180", "--record", "2");
        File clip = m.recorder.lastClip;
        assertTrue(Game.printed().contains("CLIP=" + clip.getAbsolutePath()));
        assertTrue(m.recorder.framesWritten > 0 && m.bot.elapsed >= 2);
        byte[] b = Files.readAllBytes(clip.toPath());
        // An MP4 starts with a box whose first four bytes are its size and whose next four, bytes
        // 4..7, are the type ftyp.
        assertEquals("ftyp", new String(b, 4, 4));
    }

    @Test void framesAndSecondsEndTheRunAndSave(@TempDir Path lim) {
        Main m = Game.run(lim, "--seed", "141", "--size", "320", "180", "--screenshot", lim.resolve("never.png").toString(), "--frames", "5");
        // Five frames, with each frame's step capped at 0.1 s, allow at most 0.5 s of playtime.
        assertTrue(m.stream.playtime <= 0.5, "five frames at most 0.1 s each");
        // Deleting the level file proves that the frame-limited run wrote it; the second run,
        // ended by --seconds, must then write it again.
        assertTrue(new File(lim.toFile(), "saves/world/level.json").delete());
        Game.run(lim, "--seed", "141", "--size", "320", "180", "--seconds", "1");
        assertTrue(new File(lim.toFile(), "saves/world/level.json").exists());
    }

    @Test void savedWorldReopensWithItsSeedAndState(@TempDir Path save) throws Exception {
        Main first = Game.run(save, "--world", "w", "--seed", "141", "--size", "320", "180", "--screenshot", save.resolve("a.png").toString());
        Path level = save.resolve("saves/w/level.json");
        String saved = Files.readString(level);
        assertTrue(save.resolve("saves/w/c.0.0.dat").toFile().exists(), "the mined chunk is saved");
        // No --seed is passed here, so the seed 141 that is checked next can only come from the
        // saved world.
        Main second = Game.run(save, "--world", "w", "--size", "320", "180", "--seconds", "1");
        assertEquals(141, second.world.seed);
        for (String key : new String[]{"x", "y", "z", "sel", "mined", "placed"})
            assertEquals(Main.num(saved, key), Main.num(Files.readString(level), key), 0.05, key);
        assertArrayEquals(first.player.counts, second.player.counts);
        // Arrays.equals compares the two chunks' block arrays element by element, so any mined
        // block that was not saved fails this check.
        assertTrue(Arrays.equals(first.world.chunkAt(0, 0).blocks, second.world.chunkAt(0, 0).blocks), "blocks as mined");
    }
}
