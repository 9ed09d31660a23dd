/*
 * Compiles a vertex and a fragment source into separate stages, links them into one program and
 * then binds it and uploads uniforms by name. Compile and link errors become an
 * IllegalStateException carrying the GL info log. Uniform setters write into whichever program is
 * current, so use() has to come before any set call on this program.
 */
package com.cyverix;

import static org.lwjgl.opengl.GL30.*;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

/** A linked vertex + fragment shader pair; uniforms are set by name. */
public final class ShaderProgram {
    private final int id;

    public ShaderProgram(String vs, String fs) {
        int v = compile(GL_VERTEX_SHADER, vs), f = compile(GL_FRAGMENT_SHADER, fs);
        id = glCreateProgram();
        glAttachShader(id, v); glAttachShader(id, f);
        glLinkProgram(id);
        if (glGetProgrami(id, GL_LINK_STATUS) == GL_FALSE)
            throw new IllegalStateException("shader link failed: " + glGetProgramInfoLog(id));
        // The linked program keeps its own copy, so the stages can go.
        glDeleteShader(v); glDeleteShader(f);
    }

    private static int compile(int type, String src) {
        int s = glCreateShader(type);
        glShaderSource(s, src);
        glCompileShader(s);
        if (glGetShaderi(s, GL_COMPILE_STATUS) == GL_FALSE)
            throw new IllegalStateException("shader compile failed: " + glGetShaderInfoLog(s));
        return s;
    }

    public void use() { glUseProgram(id); }

    public void delete() { glDeleteProgram(id); }

    public void set(String name, Matrix4f m) {
        try (MemoryStack st = MemoryStack.stackPush()) {
            // The matrix is copied into a 16-float buffer on the thread's memory stack, which is
            // freed when the try block closes; false means no transpose, as JOML's layout is
            // already column-major like GL's.
            glUniformMatrix4fv(glGetUniformLocation(id, name), false, m.get(st.mallocFloat(16)));
        }
    }

    /**
     * Sampler uniforms go through this int setter too: a value of 0 names texture unit 0.
     */
    public void set(String name, int v) { glUniform1i(glGetUniformLocation(id, name), v); }

    public void set(String name, float v) { glUniform1f(glGetUniformLocation(id, name), v); }

    public void set(String name, float[] v3) { glUniform3f(glGetUniformLocation(id, name), v3[0], v3[1], v3[2]); }
}
