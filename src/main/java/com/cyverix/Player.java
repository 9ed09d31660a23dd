/*
 * Simulates a first-person player each frame: update turns WASD input into a camera-relative
 * velocity, applies walking physics with gravity and jumping or direct flight control, then moves
 * the body box one axis at a time against solid world blocks. After moving, it casts a ray from
 * the eye along the look direction. The ray records the first block hit and the empty cell before
 * it, for breaking and building. canPlaceAt, held and give serve block placement and the ten-slot
 * hotbar, whose counts run parallel to the block ids.
 */
package com.cyverix;

import org.joml.Vector3d;
import org.joml.Vector3f;

/** First-person player: AABB physics, ray-cast build/break, a small hotbar. */
public final class Player {
    public final Vector3d pos = new Vector3d();   // feet position
    public final Vector3d vel = new Vector3d();
    public float yaw = -90f, pitch = -12f;
    public boolean onGround;
    public boolean flying = false;                // creative flight

    /**
     * EYE is the eye height above the feet, HW the half-width of the square footprint, and H the
     * body height, all in blocks.
     */
    public static final double EYE = 1.62, HW = 0.3, H = 1.8;
    public static final double REACH = 4.5;

    // hotbar (block ids)
    public final int[] hotbar = { Blocks.GRASS, Blocks.DIRT, Blocks.STONE, Blocks.COBBLE, Blocks.PLANKS,
            Blocks.LOG, Blocks.GLASS, Blocks.BRICK, Blocks.SAND, Blocks.LEAVES };
    public final int[] counts = new int[10];      // creative: a good stack of everything
    public int sel = 0;

    // last ray-cast result
    public boolean hasTarget;
    public int tx, ty, tz;      // target block
    public int px, py, pz;      // empty cell just in front of the target (placement spot)

    public Player() {
        for (int i = 0; i < 10; i++) counts[i] = 64;
    }

    public Vector3d eye() { return new Vector3d(pos.x, pos.y + EYE, pos.z); }

    /** Look direction. */
    public Vector3f lookDir() {
        double yawRad = Math.toRadians(yaw), pitchRad = Math.toRadians(pitch);
        return new Vector3f((float)(Math.cos(pitchRad) * Math.cos(yawRad)),
                (float) Math.sin(pitchRad),
                (float)(Math.cos(pitchRad) * Math.sin(yawRad))).normalize();
    }

    /**
     * Builds the forward vector (cos yaw, sin yaw) and a right vector a quarter turn further, then
     * sums them per held key.
     */
    public void update(double dt, Input in, World world) {
        double yawRad = Math.toRadians(yaw);
        double fx = Math.cos(yawRad), fz = Math.sin(yawRad);
        double rx = Math.cos(yawRad + Math.PI / 2), rz = Math.sin(yawRad + Math.PI / 2);
        double mx = 0, mz = 0;
        if (in.down('W')) { mx += fx; mz += fz; }
        if (in.down('S')) { mx -= fx; mz -= fz; }
        if (in.down('D')) { mx += rx; mz += rz; }
        if (in.down('A')) { mx -= rx; mz -= rz; }
        double len = Math.hypot(mx, mz);
        // Normalising keeps diagonal movement from being faster, so W+D yields length 1 rather
        // than about 1.41.
        if (len > 0) { mx /= len; mz /= len; }

        double speed = flying ? 9.0 : 5.0;
        if (flying) speed = in.shift ? 16.0 : 9.0;
        // In flight the velocity is set outright with no inertia, and shift is checked after
        // space, so shift wins when both are held.
        if (flying) {
            vel.x = mx * speed; vel.z = mz * speed; vel.y = 0;
            if (in.down(' ')) vel.y = speed;
            if (in.shift) vel.y = -speed;
        } else {
            double accel = onGround ? 40.0 : 8.0;
            // Eases horizontal velocity toward its target by a fraction of the gap: on ground at
            // dt 0.016 that is 0.64 per frame, and in air 0.128.
            vel.x += (mx * speed - vel.x) * Math.min(1.0, accel * dt);
            vel.z += (mz * speed - vel.z) * Math.min(1.0, accel * dt);
            vel.y -= 26.0 * dt;
            // With gravity at 26, a jump speed of 8.4 rises about 8.4²/52 ≈ 1.36 blocks.
            if (in.jumpPressed && onGround) { vel.y = 8.4; onGround = false; }
        }

        // integrate per-axis with collision
        onGround = false;
        moveAxis(world, vel.x * dt, 0, 0);
        moveAxis(world, 0, vel.y * dt, 0);
        moveAxis(world, 0, 0, vel.z * dt);

        raycast(world);
    }

    private boolean solidAt(World w, double x, double y, double z) {
        int b = w.getBlock((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        return b != Blocks.AIR && Blocks.SOLID[b];
    }

    /**
     * Tests every integer cell that the body box spans from floor(min) to floor(max) on each axis,
     * returning true on the first solid block.
     */
    private boolean collides(World w) {
        double minX = pos.x - HW, maxX = pos.x + HW;
        double minY = pos.y, maxY = pos.y + H;
        double minZ = pos.z - HW, maxZ = pos.z + HW;
        for (int x = (int) Math.floor(minX); x <= (int) Math.floor(maxX); x++)
            for (int y = (int) Math.floor(minY); y <= (int) Math.floor(maxY); y++)
                for (int z = (int) Math.floor(minZ); z <= (int) Math.floor(maxZ); z++) {
                    int b = w.getBlock(x, y, z);
                    if (b != Blocks.AIR && Blocks.SOLID[b]) return true;
                }
        return false;
    }

    /**
     * When the full move collides, backs it out and re-advances in eighths until the next eighth
     * would collide. For dy = -0.4 the steps are 0.05, so the player stops within 0.05 of the
     * floor. The blocked axis then has its velocity zeroed.
     */
    private void moveAxis(World w, double dx, double dy, double dz) {
        pos.add(dx, dy, dz);
        if (collides(w)) {
            pos.sub(dx, dy, dz);
            // resolve incrementally for a snug fit
            int steps = 8;
            double sx = dx / steps, sy = dy / steps, sz = dz / steps;
            for (int i = 0; i < steps; i++) {
                pos.add(sx, sy, sz);
                if (collides(w)) { pos.sub(sx, sy, sz); break; }
            }
            if (dy < 0) { onGround = true; vel.y = 0; }
            if (dy > 0) vel.y = 0;
            if (dx != 0) vel.x = 0;
            if (dz != 0) vel.z = 0;
        }
    }

    /**
     * Samples the ray every 0.02 up to REACH, which is about 226 points. lx/ly/lz hold the last
     * cell that air or water let through, and that cell becomes the placement spot. If the first
     * sample is already solid, px keeps Integer.MIN_VALUE.
     */
    private void raycast(World w) {
        Vector3d o = eye();
        Vector3f d = lookDir();
        double step = 0.02;
        int lx = Integer.MIN_VALUE, ly = 0, lz = 0;
        hasTarget = false;
        for (double t = 0; t <= REACH; t += step) {
            double wx = o.x + d.x * t, wy = o.y + d.y * t, wz = o.z + d.z * t;
            int ix = (int) Math.floor(wx), iy = (int) Math.floor(wy), iz = (int) Math.floor(wz);
            int b = w.getBlock(ix, iy, iz);
            // rays pass through air and water
            if (b != Blocks.AIR && b != Blocks.WATER) {
                hasTarget = true;
                tx = ix; ty = iy; tz = iz; px = lx; py = ly; pz = lz;
                return;
            }
            if (ix != lx || iy != ly || iz != lz) { lx = ix; ly = iy; lz = iz; }
        }
    }

    /** Placement must not intersect the player. */
    public boolean canPlaceAt(World w, int x, int y, int z) {
        if (w.getBlock(x, y, z) != Blocks.AIR && w.getBlock(x, y, z) != Blocks.WATER) return false;
        double minX = pos.x - HW, maxX = pos.x + HW, minY = pos.y, maxY = pos.y + H,
               minZ = pos.z - HW, maxZ = pos.z + HW;
        // Rejects the cell if the unit cube overlaps the body box with positive volume. For a
        // player at x 5.5 (box 5.2–5.8), cell x = 5 overlaps on that axis.
        return !(x + 1 > minX && x < maxX && y + 1 > minY && y < maxY && z + 1 > minZ && z < maxZ);
    }

    public int held() { return hotbar[sel]; }

    public void give(int block) {
        // Only the first slot holding that block id is incremented; ids not on the hotbar are
        // ignored.
        for (int i = 0; i < 10; i++) if (hotbar[i] == block) { counts[i]++; return; }
    }
}
