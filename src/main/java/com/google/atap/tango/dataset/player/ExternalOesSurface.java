package com.google.atap.tango.dataset.player;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * This class creates an external OES texture that is updated through a Surface exposed for
 * MediaCodec consumption.
 */
class ExternalOesSurface implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = ExternalOesSurface.class.getSimpleName();
    private static final boolean VERBOSE = false;

    // Used for EGL
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * Callback methods called by this surface.
     *
     * Provide callbacks to notify when the player has decoded a current frame to be processed
     */
    public interface Callback {
        public void onFrameAvailable(long timestamp, int textureId);
    }

    private EGL10 mEgl;
    private EGLDisplay mEGLDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL10.EGL_NO_SURFACE;

    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private Callback mCallback;

    private int mTextureId;
    private int mWidth;
    private int mHeight;

    /**
     * Creates a ExternalOesSurface that has width and height as outputs
     */
    public ExternalOesSurface(final int width, final int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        mEgl = (EGL10) EGLContext.getEGL();
        mWidth = width;
        mHeight = height;

        eglSetup();
        setup();
    }

    private void setup() {
        makeCurrent();

        // Create a texture object that backs the SurfaceTexture.
        int id[] = new int[1];
        GLES20.glGenTextures(1, id, 0);
        mTextureId = id[0];

        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);

        mSurface = new Surface(mSurfaceTexture);
    }

    private void eglSetup() {
        mEGLDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        int[] version = new int[2];
        if (!mEgl.eglInitialize(mEGLDisplay, version)) {
            mEGLDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Configure EGL for pbuffer and OpenGL ES 2.0.
        int[] attribList = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!mEgl.eglChooseConfig(mEGLDisplay, attribList, configs, configs.length,
                numConfigs)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        // Create an OpenGL ES 2.0 context.
        int[] attr_list = {
                EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };
        mEGLContext = mEgl.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT,
                attr_list);
        checkEglError("eglCreateContext");
        if (mEGLContext == null) {
            throw new RuntimeException("null context");
        }

        // Create a pbuffer surface of the requested size.
        int[] surfaceAttribs = {
                EGL10.EGL_WIDTH, mWidth,
                EGL10.EGL_HEIGHT, mHeight,
                EGL10.EGL_NONE
        };
        mEGLSurface = mEgl.eglCreatePbufferSurface(
                mEGLDisplay, configs[0], surfaceAttribs);
        checkEglError("eglCreatePbufferSurface");
        if (mEGLSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    /**
     * Releases the EGL resources and the Surface held by this OES surface.
     */
    public void release() {
        if (mEGLDisplay != EGL10.EGL_NO_DISPLAY) {
            mEgl.eglDestroySurface(mEGLDisplay, mEGLSurface);
            mEgl.eglDestroyContext(mEGLDisplay, mEGLContext);
            mEgl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            mEgl.eglTerminate(mEGLDisplay);
        }
        mEGLDisplay = EGL10.EGL_NO_DISPLAY;
        mEGLContext = EGL10.EGL_NO_CONTEXT;
        mEGLSurface = EGL10.EGL_NO_SURFACE;
        mSurface.release();
        mSurface = null;
        mSurfaceTexture = null;
    }

    /**
     * Perform all required operations for this surface to be rendered via a gl operation
     */
    public void makeCurrent() {
        if (!mEgl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        mSurfaceTexture.updateTexImage();
        if (mCallback != null) {
            mCallback.onFrameAvailable(mSurfaceTexture.getTimestamp(), mTextureId);
        }
    }

    /**
     * Checks for EGL errors.  Throws an exception if found.
     */
    private void checkEglError(String msg) {
        int error;
        if ((error = mEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Sets the callback to this surface from outside to listen to
     * events
     */
    public void setCallback(final Callback callback) {
        mCallback = callback;
    }

}
