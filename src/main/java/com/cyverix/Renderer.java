package com.cyverix;

import static org.lwjgl.opengl.GL30.*;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * World pass: chunk meshes (opaque first, then translucent) lit by face light and sky light and
 * faded into distance fog, then the block outline, crack overlay, chips and dropped items.
 * Every call leaves depth testing on and blending off.
 */
public final class Renderer {
    private final ShaderProgram world, color;
    private final int atlasTex, crackTex, vao, vbo;
    private final Matrix4f view = new Matrix4f(), proj = new Matrix4f();
    private float skyLight = 1;

    private static final String W_VS = """
            #version 330 core
            layout(location=0) in vec3 aPos; layout(location=1) in vec2 aUV; layout(location=2) in float aLight;
            uniform mat4 uView, uProj; out vec2 vUV; out float vLight, vDist;
            void main(){ vec4 p=uView*vec4(aPos,1); gl_Position=uProj*p; vUV=aUV; vLight=aLight; vDist=length(p.xyz); }""";
    private static final String W_FS = """
            #version 330 core
            in vec2 vUV; in float vLight, vDist; out vec4 frag;
            uniform sampler2D uTex; uniform float uSky, uFogEnd, uCut; uniform vec3 uFog;
            void main(){ vec4 t=texture(uTex,vUV); if(t.a<uCut) discard;
              float f=clamp((vDist-uFogEnd*0.55)/(uFogEnd*0.45),0.0,1.0);
              frag=vec4(mix(t.rgb*vLight*uSky,uFog,f),t.a); }""";
    private static final String C_VS = """
            #version 330 core
            layout(location=0) in vec3 aPos; layout(location=1) in vec4 aCol;
            uniform mat4 uView, uProj; out vec4 vCol;
            void main(){ gl_Position=uProj*uView*vec4(aPos,1); vCol=aCol; }""";
    private static final String C_FS = """
            #version 330 core
            in vec4 vCol; out vec4 frag; void main(){ frag=vCol; }""";

    // unit-cube corners of each face, in ChunkMesh's face order +X,-X,+Y,-Y,+Z,-Z
    private static final int[][] FACE = {
            {1,0,0, 1,0,1, 1,1,1, 1,1,0}, {0,0,0, 0,0,1, 0,1,1, 0,1,0},
            {0,1,0, 1,1,0, 1,1,1, 0,1,1}, {0,0,0, 1,0,0, 1,0,1, 0,0,1},
            {0,0,1, 1,0,1, 1,1,1, 0,1,1}, {0,0,0, 1,0,0, 1,1,0, 0,1,0}};
    // texture corner of each face corner: corners 0 and 1 sit on the tile's bottom row
    private static final float[] CU = {0, 1, 1, 0}, CV = {1, 1, 0, 0};
    private static final int[] TRI = {0, 1, 2, 0, 2, 3};

    public Renderer(Textures t) {
        atlasTex = texture(Textures.ATLAS_W, Textures.ATLAS_H, t.atlas);
        crackTex = texture(Textures.TILE * Textures.CRACK_STAGES, Textures.TILE, t.cracks);
        world = new ShaderProgram(W_VS, W_FS);
        color = new ShaderProgram(C_VS, C_FS);
        vao = glGenVertexArrays(); vbo = glGenBuffers();
    }

    private static int texture(int w, int h, ByteBuffer rgba) {
        int id = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, id);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, rgba);
        return id;
    }

    public int atlasTexId() { return atlasTex; }

    public void beginFrame(int w, int h, float[] sky) {
        glViewport(0, 0, w, h);
        glClearColor(sky[0], sky[1], sky[2], 1f);
        glColorMask(true, true, true, true);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        // Alpha stays 1 after the clear, so blended passes cannot make shots and clips see-through.
        glColorMask(true, true, true, false);
    }

    public void drawWorld(World w, Matrix4f view, Matrix4f proj, float skyLight, float[] fog, float fogEnd) {
        this.view.set(view); this.proj.set(proj); this.skyLight = skyLight;
        world.use(); world.set("uView", view); world.set("uProj", proj); world.set("uTex", 0);
        world.set("uSky", skyLight); world.set("uFog", fog); world.set("uFogEnd", fogEnd);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, atlasTex);
        // Cutout: the holes in leaves are discarded, so opaque chunks need no blending.
        world.set("uCut", 0.3f);
        for (Chunk c : w.loaded()) if (c.mesh != null) c.mesh.drawOpaque();
        // Translucent faces blend over what is drawn, and do not hide each other.
        world.set("uCut", 0.01f);
        glEnable(GL_BLEND); glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); glDepthMask(false);
        for (Chunk c : w.loaded()) if (c.mesh != null) c.mesh.drawTrans();
        glDepthMask(true); glDisable(GL_BLEND);
        glBindVertexArray(0);
    }

    /** Dark lines on the 12 edges of the block, a hair outside it. */
    public void drawHighlight(int x, int y, int z) {
        float e = 0.004f;
        float[] v = new float[24 * 7];
        int o = 0;
        for (int i = 0; i < 8; i++)
            for (int axis = 0; axis < 3; axis++) {
                if ((i >> axis & 1) != 0) continue;
                for (int c : new int[]{i, i | 1 << axis}) {
                    v[o++] = x + ((c & 1) != 0 ? 1 + e : -e);
                    v[o++] = y + ((c & 2) != 0 ? 1 + e : -e);
                    v[o++] = z + ((c & 4) != 0 ? 1 + e : -e);
                    v[o++] = 0.05f; v[o++] = 0.05f; v[o++] = 0.05f; v[o++] = 0.7f;
                }
            }
        glEnable(GL_BLEND); glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        drawColor(v, GL_LINES);
        glDisable(GL_BLEND);
    }

    /** Crack stage 0..9 from the strip, on all six faces of the block. */
    public void drawCrack(int x, int y, int z, int stage) {
        float e = 0.003f, u0 = stage / (float) Textures.CRACK_STAGES, du = 1f / Textures.CRACK_STAGES;
        float[] v = new float[36 * 6];
        int o = 0;
        for (int f = 0; f < 6; f++)
            for (int k : TRI) {
                v[o++] = x - e + FACE[f][k * 3] * (1 + 2 * e);
                v[o++] = y - e + FACE[f][k * 3 + 1] * (1 + 2 * e);
                v[o++] = z - e + FACE[f][k * 3 + 2] * (1 + 2 * e);
                v[o++] = u0 + CU[k] * du; v[o++] = CV[k]; v[o++] = 1f;
            }
        world.use(); world.set("uCut", 0.01f);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, crackTex);
        glEnable(GL_BLEND); glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); glDepthMask(false);
        stream(v, GL_TRIANGLES, 3, 2, 1);
        glDepthMask(true); glDisable(GL_BLEND);
    }

    /** Each chip {x,y,z,r,g,b} as a small cube of edge size, centred on its position. */
    public void drawParticles(List<float[]> chips, float size) {
        if (chips.isEmpty()) return;
        float[] v = new float[chips.size() * 36 * 7];
        int o = 0;
        for (float[] p : chips) o = cube(v, o, p[0], p[1], p[2], size, 0, p[3], p[4], p[5]);
        drawColor(v, GL_TRIANGLES);
    }

    /** Each drop {x,y,z,tint,spin} as a quarter-block cube in its tint, turned spin radians. */
    public void drawItems(List<double[]> drops) {
        if (drops.isEmpty()) return;
        float[] v = new float[drops.size() * 36 * 7];
        int o = 0;
        for (double[] d : drops) {
            int t = (int) d[3];
            o = cube(v, o, d[0], d[1], d[2], 0.25, d[4], (t >> 16 & 0xff) / 255f, (t >> 8 & 0xff) / 255f, (t & 0xff) / 255f);
        }
        drawColor(v, GL_TRIANGLES);
    }

    /** Writes a cube centred on (x,y,z), turned about the vertical axis, shaded per face. */
    private int cube(float[] v, int o, double x, double y, double z, double s, double spin, float r, float g, float b) {
        double cs = Math.cos(spin), sn = Math.sin(spin);
        for (int f = 0; f < 6; f++) {
            float l = ChunkMesh.FACE_LIGHT[f] * skyLight;
            for (int k : TRI) {
                double lx = (FACE[f][k * 3] - 0.5) * s, ly = (FACE[f][k * 3 + 1] - 0.5) * s, lz = (FACE[f][k * 3 + 2] - 0.5) * s;
                v[o++] = (float) (x + lx * cs - lz * sn); v[o++] = (float) (y + ly); v[o++] = (float) (z + lx * sn + lz * cs);
                v[o++] = r * l; v[o++] = g * l; v[o++] = b * l; v[o++] = 1f;
            }
        }
        return o;
    }

    private void drawColor(float[] v, int mode) {
        color.use(); color.set("uView", view); color.set("uProj", proj);
        stream(v, mode, 3, 4);
    }

    /** Uploads interleaved floats and draws them; sizes are the float counts of attributes 0, 1, ... */
    private void stream(float[] data, int mode, int... sizes) {
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        FloatBuffer fb = MemoryUtil.memAllocFloat(data.length);
        fb.put(data).flip();
        glBufferData(GL_ARRAY_BUFFER, fb, GL_STREAM_DRAW);
        MemoryUtil.memFree(fb);
        int stride = 0;
        for (int s : sizes) stride += s;
        for (int i = 0, off = 0; i < sizes.length; off += sizes[i++]) {
            glVertexAttribPointer(i, sizes[i], GL_FLOAT, false, stride * 4, off * 4L);
            glEnableVertexAttribArray(i);
        }
        // An attribute left enabled from a longer layout would read past this buffer.
        for (int i = sizes.length; i < 3; i++) glDisableVertexAttribArray(i);
        glDrawArrays(mode, 0, data.length / stride);
        glBindVertexArray(0);
    }
}
