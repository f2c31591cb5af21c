package com.google.atap.tango.reconstruction;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;

import junit.framework.Assert;

/**
 * Class for configuring a 3D Reconstruction Service.
 *
 * <p>A configuration can be provided to a 3D reconstruction service to control several of its
 * options.</p>
 */
public class Tango3dReconstructionConfig {
    /**
     * Selects the traversal update method to integrate new point clouds to a voxel grid.
     *
     * @see #UPDATE_METHOD
     */
    public static final int TRAVERSAL_UPDATE_METHOD = 0;

    /**
     * Selects the projective update method to integrate new point clouds to a voxel grid.
     *
     * @see #UPDATE_METHOD
     */
    public static final int PROJECTIVE_UPDATE_METHOD = 1;

    /**
     * Key for the minimum depth value.
     *
     * @see #getInt
     * @see #putInt
     */
    public static final String MIN_DEPTH = "min_depth";

    /**
     * Key for the maximum depth value.
     *
     * @see #getInt
     * @see #putInt
     */
    public static final String MAX_DEPTH = "max_depth";

    /**
     * Key for the minimum resolution of the voxel grid.
     *
     * @see #getDouble
     * @see #putDouble
     */
    public static final String MIN_RESOLUTION = "min_resolution";

    /**
     * Key for the size of the textures.
     *
     * @see #getInt
     * @see #putInt
     */
    public static final String TEXTURE_SIZE = "texture_size";

    /**
     * Key for the maximum number of textures.
     *
     * @see #getInt
     * @see #putInt
     */
    public static final String MAX_NUM_TEXTURES = "max_num_textures";

    /**
     * Key for the 3D Reconstruction update method.
     *
     * @see #getInt
     * @see #putInt
     * @see #TRAVERSAL_UPDATE_METHOD
     * @see #PROJECTIVE_UPDATE_METHOD
     */
    public static final String UPDATE_METHOD = "update_method";

    /**
     * Key to enable or disable space clearing.
     *
     * @see #getBoolean
     * @see #putBoolean
     */
    public static final String USE_SPACE_CLEARING = "use_space_clearing";

    /**
     * Key to enable or disable beveling.
     *
     * @see #getBoolean
     * @see #putBoolean
     */
    public static final String BEVEL = "bevel";

    /**
     * Key for the texturing backend.
     *
     * @see #TANGO_3DR_CPU_TEXTURING
     * @see #TANGO_3DR_GL_TEXTURING
     */
    public static final String TEXTURING_BACKEND = "texturing_backend";

    private long mNativeHandle;

    static {
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    /**
     * Tango 3D Reconstruction Config configuration type.
     * 
     * @see #createHandle(int)
     */
    public static final int TANGO_3DR_CONFIG_CONTEXT = 0;
    
    public static final int TANGO_3DR_CONFIG_TEXTURING = 1;

    private static native long createHandle(int configType);

    private static native int destroyHandle(long config);

    private static native boolean getBoolean(long config, String key);

    private static native int getInt(long config, String key);

    private static native long getLong(long config, String key);

    private static native double getDouble(long config, String key);

    private static native int putBoolean(long config, String key, boolean value);

    private static native int putInt(long config, String key, int value);

    private static native int putLong(long config, String key, long value);

    private static native int putDouble(long config, String key, double value);

    /**
     * Creates a new instance of a 3D Reconstruction configuration. 
     */
    public Tango3dReconstructionConfig() {
        mNativeHandle = createHandle(TANGO_3DR_CONFIG_CONTEXT);
        Assert.assertTrue("Native handle creation failed",
                mNativeHandle > Long.MIN_VALUE);
    }
    
    /**
     * Creates a new instance of a 3D Reconstruction configuration.
     * @param configType either TANGO_3DR_CONFIG_TEXTURING or TANGO_3DR_CONFIG_CONTEXT
     */
    public Tango3dReconstructionConfig(int configType) {
        mNativeHandle = createHandle(configType);
        Assert.assertTrue("Native handle creation failed",
                mNativeHandle > Long.MIN_VALUE);
    }

    /**
     * Gets the boolean associated with the key.
     *
     * @param key
     * @return boolean value.
     */
    public boolean getBoolean(String key) {
        return getBoolean(mNativeHandle, key);
    }

    /**
     * Gets the int associated with the key.
     *
     * @param key
     * @return int value.
     */
    public int getInt(String key) {
        return getInt(mNativeHandle, key);
    }

    /**
     * Gets the long associated with the key.
     *
     * @param key
     * @return long value.
     */
    public long getLong(String key) {
        return getLong(mNativeHandle, key);
    }

    /**
     * Gets the double associated with the key.
     *
     * @param key
     * @return double value.
     */
    public double getDouble(String key) {
        return getDouble(mNativeHandle, key);
    }

    /**
     * Updates the Tango 3D Reconstruction Configuration in order to link a desired
     * key with the value provided.
     *
     * @param key
     * @param value
     */
    public void putBoolean(String key, boolean value) {
        int result = putBoolean(mNativeHandle, key, value);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(result);
    }

    /**
     * Updates the Tango 3D Reconstruction Configuration in order to link a desired
     * key with the value provided.
     *
     * @param key
     * @param value
     */
    public void putInt(String key, int value) {
        int result = putInt(mNativeHandle, key, value);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(result);
    }

    /**
     * Updates the Tango 3D Reconstruction Configuration in order to link a desired
     * key with the value provided.
     *
     * @param key
     * @param value
     */
    public void putLong(String key, long value) {
        int result = putLong(mNativeHandle, key, value);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(result);
    }

    /**
     * Updates the Tango 3D Reconstruction Configuration in order to link a desired
     * key with the value provided.
     *
     * @param key
     * @param value
     */
    public void putDouble(String key, double value) {
        int result = putDouble(mNativeHandle, key, value);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(result);
    }

    /**
     *  Releases the resources associated with this class.
     *
     * See {@link Object#finalize}.
     */
    @Override
    public void finalize() throws Throwable {
        destroyHandle(mNativeHandle);
        super.finalize();
    }

    /**
     * Gets native handle of Configuration object.
     *
     * @hide
     */
    public long getNativeHandle() {
        return mNativeHandle;
    }
    
    /**
     * Values for the texturing backend.
     * @see #TEXTURING_BACKEND
     */
    public static final int TANGO_3DR_CPU_TEXTURING = 0;
    
    public static final int TANGO_3DR_GL_TEXTURING = 1;
    
    
}
