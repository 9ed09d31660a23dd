/*
 * Defines each block type as an integer id and keeps its properties in parallel static arrays
 * indexed by that id. The static initializer fills one row per id through def. Meshing code reads
 * a property as ARRAY[id], and faceVisible combines the OPAQUE table with two ids to decide which
 * cube faces are drawn.
 */
package com.cyverix;

/** Block registry. Textures live in a 128x64 atlas of 16px tiles (8x4 grid). */
public final class Blocks {
    public static final int AIR = 0;

    public enum Sound { GRASS, STONE, WOOD, SAND, GRAVEL, GLASS, WOOL, METAL, NONE }

    /**
     * Set to the array length at the end of the static block, so valid ids run from 0 to COUNT -
     * 1.
     */
    public static final int COUNT;
    public static final String[] NAME;
    public static final float[]  HARDNESS;   // mining hardness; -1 for water
    public static final Sound[]  SND;
    /**
     * TOP, SIDE and BOT hold -1 for air, which is never meshed because the mesh builder skips air
     * blocks before reading these.
     */
    public static final int[] TOP;            // atlas tile index
    public static final int[] SIDE;
    public static final int[] BOT;
    public static final boolean[] SOLID;
    /**
     * Glass and water are false here, so their faces go to the translucent mesh and neighbouring
     * faces stay visible against them.
     */
    public static final boolean[] OPAQUE;     // fully occludes neighbouring faces
    public static final int[]    TINT;        // base face tint 0xRRGGBB

    // atlas tile ids (column = id % 8, row = id / 8)
    static final int T_GRASS_TOP = 0, T_GRASS_SIDE = 1, T_DIRT = 2, T_STONE = 3,
            T_COBBLE = 4, T_SAND = 5, T_LOG_TOP = 6, T_LOG_SIDE = 7,
            T_PLANKS = 8, T_LEAVES = 9, T_GLASS = 10, T_COAL = 11,
            T_IRON = 12, T_GRAVEL = 13, T_SNOW = 14, T_WATER = 15,
            T_BRICK = 16, T_OBSIDIAN = 17, T_PLANK_DARK = 18;

    /**
     * Ids must stay below n in the static block and within 0..255, because chunks store each id in
     * one byte and read it back with & 0xFF.
     */
    public static final int GRASS = 1, DIRT = 2, STONE = 3, COBBLE = 4, SAND = 5,
            LOG = 6, PLANKS = 7, LEAVES = 8, GLASS = 9, COAL_ORE = 10, IRON_ORE = 11,
            GRAVEL = 12, SNOW = 13, WATER = 14, BRICK = 15, OBSIDIAN = 16;

    private Blocks() {}

    static {
        // n must exceed the largest id (OBSIDIAN = 16); an id at or past n makes def throw
        // ArrayIndexOutOfBoundsException during class initialization.
        int n = 17;
        NAME = new String[n];  HARDNESS = new float[n]; SND = new Sound[n];
        TOP = new int[n]; SIDE = new int[n]; BOT = new int[n];
        SOLID = new boolean[n]; OPAQUE = new boolean[n]; TINT = new int[n];

        def(AIR,   "Air",         0.0f, Sound.NONE,   -1, -1, -1, false, false, 0x000000);
        def(GRASS, "Grass Block", 0.6f, Sound.GRASS,  T_GRASS_TOP, T_GRASS_SIDE, T_DIRT, true, true, 0x6A9B3F);
        def(DIRT,  "Dirt",        0.5f, Sound.GRASS,  T_DIRT, T_DIRT, T_DIRT, true, true, 0x83643F);
        def(STONE, "Stone",       1.5f, Sound.STONE,  T_STONE, T_STONE, T_STONE, true, true, 0x878787);
        def(COBBLE,"Cobblestone", 2.0f, Sound.STONE,  T_COBBLE, T_COBBLE, T_COBBLE, true, true, 0x7A7A7A);
        def(SAND,  "Sand",        0.5f, Sound.SAND,   T_SAND, T_SAND, T_SAND, true, true, 0xDCD29A);
        def(LOG,   "Oak Log",     2.0f, Sound.WOOD,   T_LOG_TOP, T_LOG_SIDE, T_LOG_TOP, true, true, 0x6F5836);
        def(PLANKS,"Oak Planks",  2.0f, Sound.WOOD,   T_PLANKS, T_PLANKS, T_PLANKS, true, true, 0xA07C46);
        def(LEAVES,"Leaves",      0.2f, Sound.GRASS,  T_LEAVES, T_LEAVES, T_LEAVES, true, true, 0x4F7A34);
        // Glass is the only block that is solid but not opaque, so it is meshed with the
        // translucent faces.
        def(GLASS, "Glass",       0.3f, Sound.GLASS,  T_GLASS, T_GLASS, T_GLASS, true, false, 0xBFE6EE);
        def(COAL_ORE,"Coal Ore",  3.0f, Sound.STONE,  T_COAL, T_COAL, T_COAL, true, true, 0x4A4A4A);
        def(IRON_ORE,"Iron Ore",  3.0f, Sound.STONE,  T_IRON, T_IRON, T_IRON, true, true, 0x9C8168);
        def(GRAVEL,"Gravel",      0.6f, Sound.GRAVEL, T_GRAVEL, T_GRAVEL, T_GRAVEL, true, true, 0x82807E);
        def(SNOW,  "Snow Block",  0.5f, Sound.WOOL,   T_SNOW, T_SNOW, T_SNOW, true, true, 0xF3F7FB);
        def(WATER, "Water",      -1f,   Sound.NONE,   T_WATER, T_WATER, T_WATER, false, false, 0x3A6FD8);
        def(BRICK, "Bricks",      2.0f, Sound.STONE,  T_BRICK, T_BRICK, T_BRICK, true, true, 0x9A5B4A);
        def(OBSIDIAN,"Obsidian", 50f,   Sound.STONE,  T_OBSIDIAN, T_OBSIDIAN, T_OBSIDIAN, true, true, 0x1A1626);
        COUNT = n;
    }

    private static void def(int id, String name, float h, Sound s, int t, int side, int b,
                            boolean solid, boolean opaque, int tint) {
        NAME[id] = name; HARDNESS[id] = h; SND[id] = s;
        TOP[id] = t; SIDE[id] = side; BOT[id] = b;
        SOLID[id] = solid; OPAQUE[id] = opaque; TINT[id] = tint;
    }

    public static boolean isAir(int id) { return id == AIR; }

    /** Whether a face from `here` toward neighbour `nb` would render. */
    public static boolean faceVisible(int here, int nb) {
        // Worked cases: stone beside glass draws (translucent neighbour, different ids), glass
        // beside glass and water beside water draw nothing, and any face against an opaque block
        // is hidden. here is not checked for air, so callers skip air themselves.
        if (nb == AIR) return true;
        if (!OPAQUE[nb]) return here != nb; // translucent neighbour: draw, except same-id contact
        return false;
    }
}
