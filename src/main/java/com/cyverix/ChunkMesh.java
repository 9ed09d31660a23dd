/*
 * Turns a chunk's blocks into two vertex arrays, one for opaque ids and one for translucent ids,
 * then copies them into OpenGL buffers and draws them. build runs first and leaves float arrays
 * pending. upload must follow on the thread that owns the GL context; it creates the vertex arrays
 * and buffers once and replaces their data after each later build. Neighbour lookups go through
 * Access in world coordinates, so faces on chunk borders test blocks in adjacent chunks, and ao
 * samples the same way to darken corners.
 */
package com.cyverix;

import static org.lwjgl.opengl.GL30.*;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.lwjgl.system.MemoryUtil;

/**
 * Builds a chunk's triangle mesh: only faces bordering air/transparent blocks are
 * emitted, and each face carries an ambient-occlusion level + a side brightness.
 *
 * Faces are split into an <b>opaque</b> buffer and a <b>translucent</b> buffer
 * (water/glass), each drawn separately.
 *
 * Vertex layout (stride 6 floats): x,y,z, u,v, light.
 */
public final class ChunkMesh {
    public interface Access { int get(int x, int y, int z); }   // world coords

    private int vaoOpaque, vboOpaque, countOpaque;
    private int vaoTrans,  vboTrans,  countTrans;
    /**
     * Filled by build and cleared by upload, so build must run before upload.
     */
    private float[] pendingOpaque, pendingTrans;
    private boolean uploaded = false;

    // per-face origin offset within the block and the face's two in-plane axes
    private static final int[][] FO = {{1,0,0},{0,0,0},{0,1,0},{0,0,0},{0,0,1},{0,0,0}};
    private static final int[][] TU = {{0,0,1},{0,0,1},{1,0,0},{1,0,0},{1,0,0},{1,0,0}};
    private static final int[][] TV = {{0,1,0},{0,1,0},{0,0,1},{0,0,1},{0,1,0},{0,1,0}};
    /**
     * Face index f is 0 = +X, 1 = -X, 2 = +Y, 3 = -Y, 4 = +Z and 5 = -Z. FO, TU, TV, KIND and
     * FACE_LIGHT use the same indexing, so KIND marks +Y as top and -Y as bottom.
     */
    private static final int[][] N  = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
    private static final int[] KIND = {1,1,0,2,1,1};  // 0=top 1=side 2=bot
    // brightness per face to fake directional sun (top brightest)
    static final float[] FACE_LIGHT = {0.82f, 0.82f, 1.0f, 0.45f, 0.72f, 0.72f};

    /** Build into CPU arrays (safe to call off the GL thread). */
    public void build(Chunk c, Access world) {
        var op = new ArrayList<Float>(4096);
        var tr = new ArrayList<Float>(256);
        int ox = c.cx * Chunk.SX, oz = c.cz * Chunk.SZ;
        for (int y = 0; y < Chunk.SY; y++)
            for (int z = 0; z < Chunk.SZ; z++)
                for (int x = 0; x < Chunk.SX; x++) {
                    int here = c.get(x, y, z);
                    if (here == Blocks.AIR) continue;
                    int wx = ox + x, wy = y, wz = oz + z;
                    boolean translucent = !Blocks.OPAQUE[here];
                    // Glass and water go to the translucent list. Each visible face adds 36
                    // floats: two triangles, six vertices of six floats.
                    var out = translucent ? tr : op;
                    for (int f = 0; f < 6; f++) {
                        int nb = world.get(wx + N[f][0], wy + N[f][1], wz + N[f][2]);
                        if (Blocks.faceVisible(here, nb)) emitFace(out, here, f, wx, wy, wz, world);
                    }
                }
        pendingOpaque = toArr(op); pendingTrans = toArr(tr); uploaded = false;
    }

    private static float[] toArr(ArrayList<Float> l) {
        float[] a = new float[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }

    private void emitFace(ArrayList<Float> o, int block, int f,
                          int wx, int wy, int wz, Access w) {
        int tile = (KIND[f] == 0) ? Blocks.TOP[block]
                 : (KIND[f] == 2) ? Blocks.BOT[block] : Blocks.SIDE[block];
        int col = tile % Textures.COLS, row = tile / Textures.COLS;
        // For tile column 2 this gives u from 0.253125 to 0.371875 instead of 0.25 to 0.375.
        final float inset = 0.003125f;  // small inset into the 128x64 atlas tile, stops bleed
        float u0 = (col * 16) / 128f + inset, u1 = (col * 16 + 16) / 128f - inset;
        float v0 = (row * 16) / 64f + inset,  v1 = (row * 16 + 16) / 64f - inset;

        float base = FACE_LIGHT[f];
        int[][] corners = {{0,0},{1,0},{1,1},{0,1}};   // (u,v) in [0,1]
        float[] px = new float[4], py = new float[4], pz = new float[4];
        float[] tu = new float[4], tv = new float[4], lt = new float[4];
        for (int i = 0; i < 4; i++) {
            int su = corners[i][0], sv = corners[i][1];
            // FO moves the corner onto the face plane and TU/TV step along it; for face 0, corner
            // (1,1) lands at (wx+1, wy+1, wz+1).
            px[i] = wx + FO[f][0] + su * TU[f][0] + sv * TV[f][0];
            py[i] = wy + FO[f][1] + su * TU[f][1] + sv * TV[f][1];
            pz[i] = wz + FO[f][2] + su * TU[f][2] + sv * TV[f][2];
            tu[i] = u0 + su * (u1 - u0);
            tv[i] = v0 + (1 - sv) * (v1 - v0);   // flip so tiles aren't upside-down
            // Final light is face brightness times occlusion. For example, a top corner with one
            // solid edge neighbour and a solid diagonal gives 1.0 * 0.70.
            lt[i] = base * ao(w, wx, wy, wz, f, su, sv);
        }
        // triangulate 0-1-2, 0-2-3
        int[] tri = {0,1,2, 0,2,3};
        for (int t : tri) {
            o.add(px[t]); o.add(py[t]); o.add(pz[t]);
            o.add(tu[t]); o.add(tv[t]); o.add(lt[t]);
        }
    }

    private static boolean solid(Access w, int x, int y, int z) {
        int b = w.get(x, y, z);
        return b != Blocks.AIR && Blocks.OPAQUE[b];
    }

    /** Per-corner ambient occlusion (0..1). */
    private float ao(Access w, int wx, int wy, int wz, int f, int su, int sv) {
        // The signs point from the face centre toward the corner. All three samples are taken one
        // block out along the normal, in the layer the face looks into.
        int uS = su == 0 ? -1 : 1, vS = sv == 0 ? -1 : 1;
        int nx = N[f][0], ny = N[f][1], nz = N[f][2];
        int uX = TU[f][0] * uS, uY = TU[f][1] * uS, uZ = TU[f][2] * uS;
        int vX = TV[f][0] * vS, vY = TV[f][1] * vS, vZ = TV[f][2] * vS;
        boolean s1 = solid(w, wx + nx + uX, wy + ny + uY, wz + nz + uZ);
        boolean s2 = solid(w, wx + nx + vX, wy + ny + vY, wz + nz + vZ);
        boolean cor = solid(w, wx + nx + uX + vX, wy + ny + uY + vY, wz + nz + uZ + vZ);
        // Two solid edges force the darkest level whatever the diagonal holds; otherwise each
        // solid sample steps one level down from 1.0.
        int occ = (s1 && s2) ? 0 : 3 - ((s1?1:0) + (s2?1:0) + (cor?1:0));
        return new float[]{0.52f, 0.70f, 0.86f, 1.0f}[occ];
    }

    /** Upload on the GL thread. */
    public void upload() {
        if (uploaded) return;
        if (vaoOpaque == 0) {
            vaoOpaque = glGenVertexArrays(); vboOpaque = glGenBuffers();
            vaoTrans  = glGenVertexArrays(); vboTrans  = glGenBuffers();
        }
        countOpaque = uploadBuf(vaoOpaque, vboOpaque, pendingOpaque);
        countTrans  = uploadBuf(vaoTrans,  vboTrans,  pendingTrans);
        pendingTrans = null; pendingOpaque = null; uploaded = true;
    }

    private int uploadBuf(int vao, int vbo, float[] data) {
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // At least one float is allocated so an empty mesh still gets a valid buffer. After flip
        // its limit is 0, so the GPU buffer is empty.
        FloatBuffer fb = MemoryUtil.memAllocFloat(Math.max(1, data.length));
        if (data.length > 0) fb.put(data); fb.flip();
        glBufferData(GL_ARRAY_BUFFER, fb, GL_STATIC_DRAW);
        MemoryUtil.memFree(fb);
        int stride = 6 * 4;
        // Attributes 0, 1 and 2 read position, UV and light at byte offsets 0, 12 and 20 of each
        // 24-byte vertex.
        glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0L);  glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, stride, 12L); glEnableVertexAttribArray(1);
        glVertexAttribPointer(2, 1, GL_FLOAT, false, stride, 20L); glEnableVertexAttribArray(2);
        glBindVertexArray(0);
        // Returns a vertex count, not a triangle count, at six floats per vertex.
        return data.length / 6;
    }

    public void drawOpaque() { if (countOpaque > 0) { glBindVertexArray(vaoOpaque); glDrawArrays(GL_TRIANGLES, 0, countOpaque); } }
    public void drawTrans()  { if (countTrans  > 0) { glBindVertexArray(vaoTrans);  glDrawArrays(GL_TRIANGLES, 0, countTrans); } }

    public void dispose() {
        if (vaoOpaque != 0) { glDeleteVertexArrays(vaoOpaque); glDeleteBuffers(vboOpaque); }
        if (vaoTrans  != 0) { glDeleteVertexArrays(vaoTrans);  glDeleteBuffers(vboTrans); }
        // Zeroing the handles makes an upload after a new build generate fresh objects.
        vaoTrans = vaoOpaque = 0;
    }
}
