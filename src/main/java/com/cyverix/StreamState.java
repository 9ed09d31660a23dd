/*
 * Keeps running session counters and, when at least 0.4 seconds of accumulated dt have passed,
 * overwrites state.json with a JSON object built by string concatenation. The object holds
 * position, view angles, a biome guess, day phase and clock, the held block name, counters, fps,
 * recording flag and a wall-clock timestamp. Callers raise blocksMined and blocksPlaced directly
 * and call update every frame; write errors are ignored.
 */
package com.cyverix;

import java.io.File;
import java.io.FileWriter;

/**
 * Writes a live JSON snapshot of the session to state.json.
 * Throttled - it is not written every frame.
 */
public final class StreamState {

    private final File file;
    /**
     * Seconds since the last write.
     */
    private double acc = 0;

    /** Running session totals. */
    public int blocksMined;
    public int blocksPlaced;
    /**
     * Advances on every update call, not only on writes.
     */
    public double playtime;

    public StreamState(File streamDir) {
        // Creates the directory if absent; an existing one is left alone.
        streamDir.mkdirs();
        this.file = new File(streamDir, "state.json");
    }

    public File file() { return file; }

    /**
     * Escapes double quotes so names can sit inside JSON string literals.
     */
    private static String esc(String s) { return s.replace("\"", "\\\""); }

    /** Rough biome guess from the surface block and terrain height. */
    public static String biome(World w, int x, int z) {
        // Reads the block one below surfaceY for the column.
        int y = w.surfaceY(x, z) - 1;
        int top = w.getBlock(x, y, z);
        // Sand and snow win before any height check; otherwise a top at 70 gives Highlands and one
        // at 40 gives Lowlands.
        if (top == Blocks.SAND) return "Beach";
        if (top == Blocks.SNOW) return "Snowfield";
        if (y >= 66) return "Highlands";
        if (y <= 47) return "Lowlands";
        return "Meadow";
    }

    public void update(double dt, World w, Player p, DayNight day, int held,
                       double fps, boolean recording) {
        playtime += dt;
        acc += dt;
        // acc is reset to 0, so any time past 0.4 s is dropped rather than carried over.
        if (acc < 0.4) return;          // ~2.5 Hz
        acc = 0;

        // floor rounds negative coordinates down, so -0.5 becomes -1.
        int x = (int) Math.floor(p.pos.x), y = (int) Math.floor(p.pos.y), z = (int) Math.floor(p.pos.z);
        String json =
            "{\n" +
            "  \"game\": \"Cairn\",\n" +
            "  \"version\": \"0.9.0\",\n" +
            "  \"seed\": " + w.seed + ",\n" +
            "  \"pos\": { \"x\": " + x + ", \"y\": " + y + ", \"z\": " + z + " },\n" +
            "  \"yaw\": " + round(p.yaw) + ", \"pitch\": " + round(p.pitch) + ",\n" +
            "  \"biome\": \"" + esc(biome(w, x, z)) + "\",\n" +
            "  \"phase\": \"" + day.phaseName() + "\",\n" +
            "  \"day\": " + day.dayNumber() + ",\n" +
            "  \"clock\": \"" + day.clockString() + "\",\n" +
            "  \"held\": \"" + esc(Blocks.NAME[held]) + "\",\n" +
            "  \"blocksMined\": " + blocksMined + ",\n" +
            "  \"blocksPlaced\": " + blocksPlaced + ",\n" +
            "  \"fps\": " + Math.round(fps) + ",\n" +
            "  \"recording\": " + recording + ",\n" +
            "  \"playtimeSec\": " + Math.round(playtime) + ",\n" +
            "  \"updated\": " + System.currentTimeMillis() + "\n" +
            "}\n";
        try (FileWriter fw = new FileWriter(file)) { fw.write(json); } catch (Exception ignored) {}
    }

    /**
     * One decimal place: 12.345 becomes 123.45, rounds to 123, then 12.3.
     */
    private static double round(double v) { return Math.round(v * 10.0) / 10.0; }
}
