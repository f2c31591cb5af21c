/*
 * Compiles vertex and fragment shader sources into GL shader objects, then attaches both to a new
 * program and links it. Each failed compile or link logs the GL info log and throws a
 * RuntimeException. Every call needs a current GL context on the calling thread.
 */
package com.google.atap.tango.dataset.recorder;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles and links GLES2 shader programs. Needs a current GL context.
 */
class ShaderHelper {
    private static final String TAG = ShaderHelper.class.getSimpleName();

    /**
     * Compiles both shaders and links them into a program.
     *
     * @return the GL program id.
     */
    static int createAndLinkProgram(String vertexShaderSource, String fragmentShaderSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        // GL writes the link status into element 0 of this one-element array.
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            // The failed program is deleted before throwing, so no id is returned on failure.
            GLES20.glDeleteProgram(program);
            Log.e(TAG, "Error linking program: " + log);
            throw new RuntimeException("Error linking program: " + log);
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            // The type appears as the GL enum's decimal integer value, not its name.
            Log.e(TAG, "Error compiling shader " + type + ": " + log);
            throw new RuntimeException("Error compiling shader " + type + ": " + log);
        }
        return shader;
    }
}
