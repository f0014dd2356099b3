/*
 * Compiles two shader sources, links them into one program and keeps only the program handle.
 * Compile or link failures throw RuntimeException carrying the GL info log. Attribute and uniform
 * lookups go to that handle. release deletes the program and zeroes the handle, so a second
 * release does nothing.
 */
package com.widget.video.opengl;

import android.opengl.GLES20;

import com.widget.Logger;

/**
 * A linked vertex + fragment program. Must be built and used on the thread whose GL context is
 * current.
 */
public class ShaderProgram {
    private int programHandle;

    public ShaderProgram(String vertexShader, String fragmentShader) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        // Attached shaders are only flagged here and go with the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On link failure the program is deleted before throwing, so no handle is left behind.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        programHandle = program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 is GL_FALSE, meaning the compile failed.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            Logger.e("shader compile err " + type + ": " + log);
            throw new RuntimeException("Could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    public int getShaderHandle() {
        return programHandle;
    }

    public int getAttribute(String name) {
        // Returns -1 when the name is not an active attribute, for example one declared but unused
        // and optimised away.
        return GLES20.glGetAttribLocation(programHandle, name);
    }

    public int getUniform(String name) {
        // Likewise -1 for an inactive uniform; passing -1 to glUniform calls is ignored by GL.
        return GLES20.glGetUniformLocation(programHandle, name);
    }

    public void release() {
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = 0;
        }
    }
}
