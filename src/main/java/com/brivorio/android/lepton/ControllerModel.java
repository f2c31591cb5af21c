/*
 * Loads two controller meshes and one texture from app assets into GL objects, then draws either
 * controller on request. load reads both mesh headers big-endian, which fills the per-mesh
 * triangle counts and centers, then decodes little-endian vertex data into one float array and
 * uploads it as a single vertex buffer. render uses those shared statics to place a controller at
 * a tracked pose and draw its slice of the buffer. Because load issues GL calls and fills state
 * that render reads, it must run on a thread with a current GL context before any render call.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ControllerModel {
    /**
     * When false, render draws with whatever program is already bound and sets extra uniforms on
     * it instead.
     */
    private static boolean CONTROLLER_SHADER = true; // use a dedicated shader program to render controllers
    private static String TAG = "Lepton";
    /**
     * Eight floats per vertex, all of mesh 0's vertices followed by all of mesh 1's.
     */
    private static float[] VERTEX_BUFFER;
    public static boolean VIBRATES = false;
    public static float VIBRATE_SHIFT = 30;

    // two Oculus Touch controllers
    private static int[] vboID = new int[1];
    /**
     * Triangle count of each mesh, read from its header; render uses it to find the mesh's range
     * in the vertex buffer.
     */
    private static int[] faces = new int[2];
    private static int[] texID = new int[1];

    /**
     * Scratch matrices reused by every render call, so overlapping calls would overwrite each
     * other's values.
     */
    private static float[] worldTransform = new float[16];
    private static float[] normalTransform = new float[9];
    private static float[] projectionModelViewMatrix = new float[16];
    private static float[] tempMatrix = new float[16];

    /**
     * Bounding-box midpoint of each mesh, subtracted in render so the model is centered on its
     * pose.
     */
    private static float[] centerX = new float[2];
    private static float[] centerY = new float[2];
    private static float[] centerZ = new float[2];

    public static void load(Context context) {
        AssetManager assetManager = context.getAssets();
        try {
            DataInputStream istream = new DataInputStream(assetManager.open("geometry_raw.bin"));
            int size = istream.available();
            Log.w(TAG, "Load controllers geometry size=" + size);
            byte[] buffer = new byte[size];
            istream.readFully(buffer);
            istream.close();
            // A new ByteBuffer reads big-endian, which is the order the headers are parsed in.
            ByteBuffer bb = ByteBuffer.allocate(size);
            bb.put(buffer, 0, size);
            ((Buffer) bb).position(0);

            decodeMesh(0,bb);
            decodeMesh(1,bb);

            // Skips two bytes when the headers end off a 4-byte boundary, so vertex data starts
            // aligned.
            int p=bb.position();
            if(p % 4 != 0) bb.getShort();

            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Example: 1000 and 1200 triangles give 6600 vertices, 52800 floats.
            VERTEX_BUFFER=new float[(faces[0]+faces[1])*3*8];

            decodeRawMesh(bb);

            istream = new DataInputStream(assetManager.open("COMPOSITE_TEXTURE_0.JPG"));
            size = istream.available();
            Log.w(TAG, "Load controllers texture size="+size);
            buffer = new byte[size];
            istream.readFully(buffer);
            istream.close();
            loadTexture(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void decodeMesh(int meshIndex, ByteBuffer bb) {
        int HEADER_MAGIC = 0x0000ADFF;
        short magic = bb.getShort();
        // On a mismatch only the two magic bytes have been consumed; this mesh's faces and center
        // keep their previous values, zero on first load.
        if ((magic&0xffff) != HEADER_MAGIC) {
            Log.e(TAG, "Wrong header magic=" + magic);
            return;
        }
        int version = bb.getInt();
        faces[meshIndex] = bb.getInt();
        int vertexCount = bb.getInt();

        short meshFlags = bb.getShort();
        short unused = bb.getShort();
        short reserved = bb.getShort();

        float[] boxMin = new float[3];
        float[] boxMax = new float[3];
        float[] boxSphereCenter = new float[3];
        float[] boxSphereRadius = new float[3];

        // Min and max are interleaved per axis: minX, maxX, minY, maxY, minZ, maxZ.
        for (int i = 0; i < 3; ++i) {
            boxMin[i] = bb.getFloat();
            boxMax[i] = bb.getFloat();
        }
        centerX[meshIndex]=(boxMax[0]+boxMin[0])/2;
        centerY[meshIndex]=(boxMax[1]+boxMin[1])/2;
        centerZ[meshIndex]=(boxMax[2]+boxMin[2])/2;

        // Reads four floats that are not kept.
        for (int i = 0; i < 2; ++i) {
            boxSphereCenter[i] = bb.getFloat();
            boxSphereRadius[i] = bb.getFloat();
        }

        short subMeshCount = bb.getShort();
        int indexCounts[] = new int[subMeshCount];
        int indexOffsets[] = new int[subMeshCount];

        // Each sub-mesh entry is a short followed by an int, six bytes.
        for (int i = 0; i < subMeshCount; ++i) {
            /* uint16_t shaderID = */
            bb.getShort();
            int indexOffset = bb.getInt();
            indexOffsets[i] = indexOffset;
        }

        for (int i = 0; i < 4; ++i) { /* remapped materials */
            /* uint32_t value = */
            bb.getInt();
        }

        // skip the remaining attribute block of the header
        for (int attr_set = 0; attr_set < 1; ++attr_set) {
            // Consumes 24 floats so the buffer ends exactly after this header, where the next mesh
            // or the vertex data begins.
            for (int i = 0; i < 8; i++) {
                bb.getFloat();
                bb.getFloat();
                bb.getFloat();
            }
        }
    }

    private static void decodeRawMesh(ByteBuffer bb) {
        Log.d(TAG, "decode raw geometry for controllers");
        int vertexCount=(faces[0]+faces[1])*3;
        // i advances one vertex (eight floats) per step over both meshes.
        for(int i=0;i<vertexCount*8;i+=8) {
            bb.mark();
            int offset=bb.getInt();
            // Example: at i=80 (vertex 10), offset 5 copies floats 40..47 (vertex 5). An offset
            // above i/8 makes the source index negative, arraycopy throws, and load's catch prints
            // it.
            if((offset > 0) && (offset < 4*1024*1024)) { // small positive value: copy of an earlier vertex, offset in vertices back
                System.arraycopy(VERTEX_BUFFER, i - offset * 8, VERTEX_BUFFER, i, 8);
            } else {
                // Not a back reference, so rewind to re-read the same four bytes as the first
                // float of a literal vertex.
                bb.reset();
                VERTEX_BUFFER[0 + i] = bb.getFloat();
                VERTEX_BUFFER[1 + i] = bb.getFloat();
                VERTEX_BUFFER[2 + i] = bb.getFloat();
                VERTEX_BUFFER[3 + i] = bb.getFloat();
                VERTEX_BUFFER[4 + i] = bb.getFloat();
                VERTEX_BUFFER[5 + i] = bb.getFloat();
                VERTEX_BUFFER[6 + i] = bb.getFloat();
                VERTEX_BUFFER[7 + i] = bb.getFloat();
            }
        }

        GLES20.glGenBuffers(1, vboID, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
        // Size in bytes is vertices × 8 floats × 4 bytes, e.g. 6600 vertices upload 211200 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCount * 8 * 4, FloatBuffer.wrap(VERTEX_BUFFER), GLES20.GL_STATIC_DRAW);

        Log.d(TAG, "decoded raw geometry for Oculus controllers");
    }

    private static void loadTexture(byte[] blob) {
        // An undecodable blob yields null and the next line throws into load's catch.
        Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
        int bwidth = bitmap.getWidth();
        int bheight = bitmap.getHeight();

        // allocate and load texture from the decoded bitmap
        GLES20.glGenTextures(1, texID, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0); // GL_TEXTURE_2D, mip_level=0, border=0
        // Mipmap levels are needed for the LINEAR_MIPMAP_LINEAR min filter set below; without them
        // the texture would be incomplete.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        Log.w(TAG, "Controller texture decoded and loaded "+bwidth+"x"+bheight+" texID="+texID[0]);
        // The pixels have already been uploaded to GL, so the bitmap's memory can be freed.
        bitmap.recycle();
    }

    public static void render(int index, float[] position, float[] rotation) {
        if(LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("controller 0");
        if(CONTROLLER_SHADER) {
            Shaders.useProgram(Shaders.CONTROLLER_SHADER);
            if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("controller 0.5");
            Uniforms.setUniform1i(2, 0);
        }
        if(LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("controller 1");

        // With a model scale dm of 2, controller_scale is 1/2 × 1.1 = 0.55, so the offsets below
        // become 17.6 and 30.25.
        float dm = (Lepton.MODEL == null) ? 1 : Lepton.MODEL.mm; // model transform to mm.
        float controller_scale=1.0f/dm*1.1f;

        // A mirror pass builds the world transform from a translation by minus the camera
        // position, the mirror reflection, and a translation back, so the controller is reflected
        // about the camera.
        if(LeptonMirror.MIRROR_PASS) {
            MatrUtil.loadTranslate(tempMatrix,
                    -StereoRenderer.vrCameraCurrentPos[0],
                    -StereoRenderer.vrCameraCurrentPos[1],
                    -StereoRenderer.vrCameraCurrentPos[2]
            );
            MatrUtil.multiply(worldTransform,tempMatrix,LeptonMirror.mirrorReflectionTransform);
            MatrUtil.translateApply(worldTransform,
                    StereoRenderer.vrCameraCurrentPos[0],
                    StereoRenderer.vrCameraCurrentPos[1],
                    StereoRenderer.vrCameraCurrentPos[2]
            );
       } else {
            MatrUtil.loadIdentity(worldTransform);
        }
        MatrUtil.translateApply(worldTransform, position[0], position[1], position[2]);
        // Position first, then the controller's rotation, tilt, offset, scale and recentering,
        // applied in that order.
        MatrUtil.multiply(tempMatrix, worldTransform, rotation);
        MatrUtil.rotateXApply(tempMatrix, 36); // 36 degrees
        // transform to the center of the controller model: 32mm from the rotation center (the orientation sensor), 55mm in front.
        MatrUtil.translateApply(tempMatrix, 0, 32.0f*controller_scale, 55.0f*controller_scale);
        MatrUtil.scaleApply(tempMatrix,controller_scale,controller_scale,controller_scale);
        MatrUtil.translateApply(tempMatrix,-centerX[index],-centerY[index],-centerZ[index]);

        if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("controller 2");
        MatrUtil.multiply(worldTransform, VR.EYE_TRANSFORM_MATRIX, tempMatrix);
        MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);

        if(CONTROLLER_SHADER) {
            // Copies the top-left 3×3 of the 4×4 rotation; translation and uniform scale do not
            // change normal directions, so rotation alone serves as the normal transform.
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++)
                    normalTransform[i * 3 + j] = rotation[i * 4 + j];
            Uniforms.setUniformMatrix3x3(1, normalTransform);
        } else {
            Uniforms.setUniformMatrix4x4(1, worldTransform);
        }
        if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("controller 3");
        Uniforms.setUniformMatrix4x4(0, projectionModelViewMatrix);
        if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("controller 4");

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
        // Keeps LeptonRenderer.currentVBO in step with the buffer just bound.
        LeptonRenderer.currentVBO = vboID[0];
        GLES20.glEnableVertexAttribArray(0);
        // Stride 32 bytes per vertex: three floats at attribute 0 (offset 0), two at attribute 1
        // (offset 12), three at attribute 2 (offset 20).
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 4 * 8, 0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 4 * 8, 4 * 3);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 4 * 8, 4 * 5);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Culling is off for this draw and turned back on after it.
        LeptonMaterial.enableCullFace(false);

        if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("controller 5");
        if(!CONTROLLER_SHADER) {
            Uniforms.setUniform1i(15,0);
            Uniforms.setUniform1i(20,0);
            Uniforms.setUniform1i(3, 1);
            Uniforms.setUniform1i(4, 0);
            Uniforms.setUniform4f(2, 1, 1, 1, 1);
        }

        if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("controller 6");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
        // Mesh 1 starts after all of mesh 0's vertices, e.g. vertex 3000 when mesh 0 has 1000
        // triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, (index==1)?faces[0]*3:0, faces[index]*3);

        LeptonMaterial.enableCullFace(true);
        if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("controller 7");
        if(CONTROLLER_SHADER) {
            // Restores the main program so later draws are unaffected; blending stays disabled and
            // depth test enabled for the caller.
            Shaders.useProgram(Shaders.MAIN_SHADER);
        }
    }
}
