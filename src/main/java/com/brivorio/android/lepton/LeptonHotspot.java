package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;

public class LeptonHotspot {

    /**
     * Hotspot ID
     */
    public String hotspotID;

    /**
     * ID of the object this hotspot is attached to
     */
    public String objectID;

    /**
     * Hotspot position
     */
    public float x, y, z;
    public float radius;

    /**
     * Make hotspot visible regardless camera position and / or orientation
     */
    public boolean alwaysVisible;

    public boolean updateEveryFrame;

    /**
     * LeptonObject this hotspot is attached to
     */
    public LeptonObject object;

    /**
     * Index of the object
     */
    public int objectIndex;

    /**
     * Hotspot visibility flag
     */
    public boolean visible;

    /**
     * Hotspot screen position where hotspot center is located
     */
    private LeptonObject.ScreenCoords screenPosition;

    /**
     * Hotspot current screen position in pixels
     */
    public int screenX, screenY;
    /**
     * Hotspot screen radius in pixels
     */
    public int screenRadius;

    public static int hotspotCount; // hotspot counter

    private int vertexCount;
    private int fCount;

    /**
     * Permanent hotspot index
     */
    private int hotspotIndex;

    public float[] mesh;
    public float[] vert;
    private static float[] commonMesh;

    public float [] worldTransform = new float[16];
    private float [] worldTransformForController = new float[16];
    /**
     * Element 2 holds the controller distance computed by angularDistance.
     */
    public float[] resXY = new float[3];

    private static final int COORDS_PER_VERTEX = 3;
    private static final int UNIT = 1;
    private static final int PIXEL_SAMPLE_COUNT = 9;

    private static String TAG = "Lepton";

    /**
     * -1 means no buffer has been created yet.
     */
    private int[] vboID = new int[] { -1 };
    private int[] objectPixel = new int[PIXEL_SAMPLE_COUNT];

    private static boolean propertiesAreSet;

    public LeptonHotspot(){}

    public LeptonHotspot(String [] s) {
        try {
            hotspotID = s[1];
            objectID = s[2];
            x = Float.parseFloat(s[3]);
            y = Float.parseFloat(s[4]);
            // Z is negated on input.
            z = -Float.parseFloat(s[5]);
            radius = Float.parseFloat(s[6]);
            // Any value other than exactly "true" reads as false. A short array or a bad number
            // stops parsing; the exception is only printed, and fields set before it keep their
            // values.
            alwaysVisible = s[7].equals("true");
            updateEveryFrame = s[8].equals("true");

            object = null;
            objectIndex = 0;
            visible = false;
            screenX = screenY = screenRadius = 0;

            vert = null;
            mesh = null;
            vertexCount = 0;

            if (USE_COMMON_VBO) {
                if (commonMesh == null) {
                    // The shared mesh is a unit sphere at the origin. Each hotspot's position and
                    // radius are applied through the matrix in render().
                    sphericalMesh(13/*na_sides*/, 14/*nb_sides*/, 0, 0, 0, UNIT/*1.0f*/);
                    commonHotspotFCNT = fCount;
                    commonHotspotVCNT = vertexCount;
                    commonMesh = mesh;
                }
                // Shares the array itself, so release() can tell the common VBO apart by
                // reference.
                vboID = commonVboID;
                fCount = commonHotspotFCNT;
            } else {
                // Without the common VBO the sphere is built at this hotspot's position and
                // radius.
                sphericalMesh(6/*na_sides*/, 7/*nb_sides*/, x, y, z, radius);
            }

            // hotspotCount is not incremented here. The index is one above the count at
            // construction, so the caller must update the count.
            hotspotIndex = hotspotCount + 1;

            // Set initial time point out of the hotspot period (VR_HOTSPOT_PERIOD) to randomize hotspots animation
            hotspotsAnimationStartTime = Lepton.getTime() - Math.random() * VR_HOTSPOT_PERIOD;
            period = VR_HOTSPOT_PERIOD;

            Log.w(TAG, "***** Create hotspot " + hotspotID + " on object " + objectID);

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void getHotspotsProperties() {
        VR_HOTSPOT_VISIBLE = UI.getBooleanProp("vr-hotspot-visible", true);
        // Hotspots are shown only when both keys are true.
        if (VR_HOTSPOT_VISIBLE) VR_HOTSPOT_VISIBLE = UI.getBooleanProp("vr-hotspots-visible", true);

        VR_HOTSPOT_SIZE_MAX_MM = UI.getFloatProp("vr-hotspot-max-size-mm", 200);
        VR_HOTSPOT_SIZE_MIN_MM = UI.getFloatProp("vr-hotspot-min-size-mm", 50);
        VR_HOTSPOT_SIZE_MAX_DEG = UI.getFloatProp("vr-hotspot-max-size-deg", 0.5f);
        VR_HOTSPOT_SIZE_MIN_DEG = UI.getFloatProp("vr-hotspot-min-size-deg", 0.25f);

        VR_HOTSPOT_ALPHA_MAX = UI.getFloatProp("vr-hotspot-alpha-max", 0.3f);
        VR_HOTSPOT_ALPHA_MIN = UI.getFloatProp("vr-hotspot-alpha-min", 0.0f);
        VR_HOTSPOT_ALPHA_RANGE = VR_HOTSPOT_ALPHA_MAX - VR_HOTSPOT_ALPHA_MIN;

        // This key sets the period in seconds, not a frequency.
        VR_HOTSPOT_PERIOD = UI.getFloatProp("vr-hotspot-freq", 2.0f);
        VR_HOTSPOT_FREQ_MULTIPLIER = UI.getFloatProp("vr-hotspot-freq-multiplier", 8.0f);

        VR_HOTSPOT_R = UI.getFloatProp("vr-hotspot-r", 0);
        VR_HOTSPOT_G = UI.getFloatProp("vr-hotspot-g", 0.3f);
        VR_HOTSPOT_B = UI.getFloatProp("vr-hotspot-b", 0.8f);

        VR_HOTSPOT_DELAY_TIME = UI.getFloatProp("vr-hotspot-delay-time", 1.5f);

        propertiesAreSet = true;
    }

    private void addVertex(int idx) {
        mesh[vertexCount*8] = vert[idx*3]; //xyz position
        mesh[vertexCount*8+1] = vert[idx*3+1];
        mesh[vertexCount*8+2] = vert[idx*3+2];
                                           //skip normal
                                           //skip texture
        vertexCount++;
    }


    /**
     * Create sphere mesh for hotspot
     *
     * @param na_sides - number of latitude rings of the sphere
     * @param nb_sides - number of segments in every latitude ring
     * @param cx - sphere center X
     * @param cy - sphere center Y
     * @param cz - sphere center Z
     * @param rad - sphere radius
     */
    public void sphericalMesh(int na_sides, int nb_sides, float cx, float cy, float cz, float rad ) {

        // Triangle count is 2*nb*na: nb in the top fan, 2*nb per later ring, and nb more in the
        // bottom fan of the last ring. For 13 rings of 14 segments that is 364 triangles, 1092
        // vertices and 8736 floats.
        fCount = nb_sides*2 + nb_sides*2 * (na_sides-1); //triangles
        vert = new float[(na_sides * nb_sides + 2) * COORDS_PER_VERTEX];
        // Each vertex takes 8 floats, matching the stride in render(). Only xyz is written, so the
        // other 5 floats stay 0.
        mesh = new float[3 * fCount * (3+3+2)];

        int vi = 0;
        vert[vi++] = cx;
        vert[vi++] = cy + rad;
        vert[vi++] = cz;
        for (int i = 0; i < na_sides; i++) {
            // (i+1)/(na+1) keeps every ring off the poles. The poles are separate vertices: index
            // 0 at the top and na*nb+1 at the bottom.
            double a = Math.PI * (i + 1) / (na_sides + 1);
            double sin_a = Math.sin(a);
            double cos_a = Math.cos(a);
            double y = cos_a * rad;
            for (int j = 0; j < nb_sides; j++) {
                double b = j * (-2 * Math.PI) / nb_sides;
                double cos_b = Math.cos(b);
                double sin_b = Math.sin(b);
                double x = cos_b * rad * sin_a;
                double z = sin_b * rad * sin_a;
                vert[vi++] = (float) (cx + x);
                vert[vi++] = (float) (cy + y);
                vert[vi++] = (float) (cz - z);
            }
        }
        vert[vi++] = cx + 0.0f;
        vert[vi++] = cy - rad;
        vert[vi++] = cz + 0.0f;

        //faces
        vertexCount = 0;
        for (int i = 0; i < na_sides; i++) {
            int iStart = i * nb_sides + 1; //indeces of vert[]
            for (int j = 0; j < nb_sides; j++) {
                int c1 = j;
                int c2 = ((j + 1) % nb_sides); // current j and next j modulo sides (last point connected with first point)
                if (i == 0) {
                    addVertex(0); //it's a triangle fan which shares common point - point 0
                    addVertex(c2 + iStart);
                    addVertex(c1 + iStart);
                } else {
                    // connect the current ring to the previous one with two triangles
                    addVertex(c1 + iStart);
                    addVertex(c2 + iStart - nb_sides);
                    addVertex(c2 + iStart);
                    addVertex(c1 + iStart);
                    addVertex(c1 + iStart - nb_sides);
                    addVertex(c2 + iStart - nb_sides);
                    if (i == na_sides - 1) {
                        // The last ring also closes the bottom cap against the bottom pole. That
                        // adds the final nb triangles counted in fCount.
                        addVertex(na_sides * nb_sides + 1);
                        addVertex(c1 + iStart);
                        addVertex(c2 + iStart);
                    }
                }
            } //for j
        } //for i

        // Only the interleaved mesh is kept. The vertex positions are dropped once the faces are
        // built.
        vert = null;
    }

    public static void renderHotspots(boolean vr) {
        LeptonHotspot hotspot;

        // Iterates up to hotspotCount, so Lepton.hotspots must hold at least that many entries.
        for (int i = 0; i < hotspotCount; i++) {
            hotspot = Lepton.hotspots.get(i);
            if (hotspot.visible) {
                hotspot.render(vr);
            }
        }
    }


    public static int [] commonVboID = new int[] { -1 }; // common VBO for all hotspots
    private static int commonHotspotVCNT;
    private static int commonHotspotFCNT;
    public static boolean USE_COMMON_VBO = true; // Use common VBO for all hotspots rendering
    /**
     * Once set, render() and renderVR() return at once for this hotspot.
     */
    private boolean wrongObjectID = false; // During the first execution check if object ID exists

    public void render(boolean vr) {

        // Any transparency on the object hides the hotspot in this path.
        if (object != null && object.effectiveAlpha < 1.0f) return;

        if (USE_COMMON_VBO) {
            // Create one VBO for all hotspots
            if (commonVboID[0] == -1) {
                GLES20.glGenBuffers(1, commonVboID, 0); // init VBO for common hotspot geometry
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                        commonHotspotVCNT * 8 /*5 for xyz-uv and 3 for normal*/ * 4 /*data size*/, FloatBuffer.wrap(commonMesh), GLES20.GL_STATIC_DRAW);

                Log.w(TAG, "******* Create hotspots VBO");
            }
            vboID = commonVboID;
            fCount = commonHotspotFCNT;
        } else {
            if (vboID[0] == -1) {
                GLES20.glGenBuffers(1, vboID, 0); // init VBO for this hotspot geometry
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                        vertexCount * 8 * 4, FloatBuffer.wrap(mesh), GLES20.GL_STATIC_DRAW);
                // The CPU copy is dropped after upload, so this VBO cannot be rebuilt after
                // release().
                mesh = null;
            }
        }

        if (USE_COMMON_VBO) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);
        } else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
        }

        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 4*8 /*5 for xyz-uv and 3 for normal*/, 0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 4*8 /*5 for xyz-uv and 3 for normal*/, 3*4);
        GLES20.glEnableVertexAttribArray(2); //normal
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 4*8 /*5 for xyz-uv and 3 for normal*/, 5*4);

        // The lookup is tried only once. After a miss, wrongObjectID stays true and this hotspot
        // is never drawn.
        if (object == null && !wrongObjectID) {
            object = Lepton.MODEL.objects.get(objectID);
            Log.d(TAG, "Object assigned to hotspot " + hotspotID + " this.objectID=" + objectID + "  " + (object != null));
            if (object == null) {
                Log.d(TAG, "Object NOT assigned to hotspot " + hotspotID);
                wrongObjectID = true;
                return;
            }
            objectIndex = object.objIndex;
        }

        if (wrongObjectID) return;

        if (USE_COMMON_VBO) {
            MatrUtil.loadTranslate(LeptonRenderer.tempMatr, x, y, z);
            // This is taken before any scale is applied, so elements 12-14 hold only the hotspot
            // center in world coordinates. angularDistance and rayIntersectsSphere read those
            // elements, so scaling tempMatr first would move the pick target.
            MatrUtil.multiply(worldTransformForController, object.worldTransform, LeptonRenderer.tempMatr); // use x-y-z coords only

            if (vr) {
                // Animate hotspots in VR mode
                double time = Lepton.getTime() - hotspotsAnimationStartTime;
                // rate rises from 0 toward 1 over each period, then jumps back to 0. Alpha falls
                // from MAX to MIN while size grows from MIN to MAX. With the defaults at rate
                // 0.25, alpha = 0.3 - 0.3*0.25 = 0.225 and size = 50 + 0.25*150 = 87.5 mm.
                double rate = (time % period) / period; // apply animation period and get pulsating rate value
                double alpha = VR_HOTSPOT_ALPHA_MAX - (VR_HOTSPOT_ALPHA_MAX - VR_HOTSPOT_ALPHA_MIN) * rate;

                double hotspotSize = VR_HOTSPOT_SIZE_MIN_MM + (rate * (VR_HOTSPOT_SIZE_MAX_MM - VR_HOTSPOT_SIZE_MIN_MM));
                // Hotspot sizes are in mm. Dividing by Lepton.MODEL.mm turns them into model
                // units.
                double size = hotspotSize / Lepton.MODEL.mm;
                MatrUtil.scaleApply(LeptonRenderer.tempMatr, (float)size, (float)size, (float)size);
                // RGB is multiplied by alpha, so the color is sent premultiplied.
                Uniforms.setUniform4f(2, (float) (VR_HOTSPOT_R * alpha), (float) (VR_HOTSPOT_G * alpha), (float) (VR_HOTSPOT_B * alpha), (float) alpha);
            } else {
                MatrUtil.scaleApply(LeptonRenderer.tempMatr, radius, radius, radius);
            }
            // We have to transform to relative scale due to model scaling transform is included
            // in all its objects world matrix calculation
            MatrUtil.scaleApply(LeptonRenderer.tempMatr, 1f/object.scaleX, 1f/object.scaleY, 1f/object.scaleZ);
            MatrUtil.multiply(worldTransform, object.worldTransform, LeptonRenderer.tempMatr); // world object matrix for rotation
            Uniforms.setUniformMatrix4x4(1, worldTransform);
            MatrUtil.multiply(LeptonRenderer.tempMatr1, object.projectionModelViewMatrix, LeptonRenderer.tempMatr);
            Uniforms.setUniformMatrix4x4(0, LeptonRenderer.tempMatr1);
        } else {
            Uniforms.setUniformMatrix4x4(0, object.projectionModelViewMatrix);
            Uniforms.setUniformMatrix4x4(1, object.worldTransform);
        }

        if (!vr) {
            if (Lepton.VISUALIZE_HOTSPOTS) {
                Uniforms.setUniform4f(2, 0.0f, 0.0f, 1.0f, 1.0f); // For visualization
            } else {
                // An ID color goes to the picking pass, and blending is turned off below so the
                // color reaches the pixel unchanged.
                LeptonObject.setObjectColor(hotspotIndex + Lepton.MODEL.objectCount); // add object count as we do want to render hotspots on top of scene
            }
        }

        // Do not animate texture for hotspots
        Uniforms.setUniform1i(3, 0);
        Uniforms.setUniform1i(5, 0);
        Uniforms.setUniform1i(4, 0);

        LeptonMaterial.enableCullFace(false);
        GLES20.glDepthMask(false);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        if (!vr) GLES20.glDisable(GLES20.GL_BLEND);

        if (USE_COMMON_VBO) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, commonHotspotVCNT);
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        }

        GLES20.glDepthMask(true);
        LeptonMaterial.enableCullFace(true);

        // Leaves the main renderer's VBO bound for whatever draws next.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[LeptonRenderer.currentVBO]); // restore default vbo
    }

    public static void renderHotspotsVR() {

        // Nothing is drawn while Lepton.RUNNING is set, when there are no hotspots, or when there
        // is no model.
        if ((Lepton.RUNNING != null) ||
            (Lepton.hotspots.size() == 0) ||
            (Lepton.MODEL == null)) return;

        // Properties are loaded on the first VR frame only.
        if (!propertiesAreSet) {
            getHotspotsProperties();
        }

        // Unit sizes are derived once per frame for all hotspots. recalcSize below runs after
        // this, so its new mm sizes are used from the next frame on.
        VR_HOTSPOT_SIZE_MIN_UNITS = VR_HOTSPOT_SIZE_MIN_MM / Lepton.MODEL.mm; // do it to avoid every hotspot calculations
        VR_HOTSPOT_SIZE_RANGE = (VR_HOTSPOT_SIZE_MAX_MM - VR_HOTSPOT_SIZE_MIN_MM) / Lepton.MODEL.mm; // do it to avoid every hotspot calculations

        // Create one VBO for all hotspots
        if (commonVboID[0] == -1) {
            GLES20.glGenBuffers(1, commonVboID, 0); // init VBO for common hotspot geometry
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                    commonHotspotVCNT * 8 /*5 for xyz-uv and 3 for normal*/ * 4 /*data size*/, FloatBuffer.wrap(commonMesh), GLES20.GL_STATIC_DRAW);

            Log.w(TAG, "******* Create hotspots VBO");
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 4*8 /*5 for xyz-uv and 3 for normal*/, 0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 4*8 /*5 for xyz-uv and 3 for normal*/, 3*4);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 4*8 /*5 for xyz-uv and 3 for normal*/, 5*4);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Depth testing still hides hotspots behind geometry, but with writes off they never
        // occlude later draws. Culling is off, so winding does not matter.
        GLES20.glDepthMask(false);
        LeptonMaterial.enableCullFace(false);

        // Do not animate texture for hotspots
        Uniforms.setUniform1i(3, 0);
        Uniforms.setUniform1i(5, 0);
        Uniforms.setUniform1i(4, 0);

        double time = Lepton.getTime();
        if (VR.PRODUCT_TOUR_MODE) recalcSize();

        for (int i=0; i< Lepton.hotspots.size(); i++) {
            LeptonHotspot hotspot = Lepton.hotspots.get(i);
            if (hotspot != null) {
                hotspot.renderVR(time);
            }
        }

        GLES20.glDepthMask(true);
        LeptonMaterial.enableCullFace(true);
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[LeptonRenderer.currentVBO]); // restore default vbo
    }

    private static float VR_HOTSPOT_ALPHA_RANGE, VR_HOTSPOT_SIZE_MIN_UNITS, VR_HOTSPOT_SIZE_RANGE;

    private static float[] tempVec0 = new float[4];
    private static float[] tempVec1 = new float[4];
    private static float[] tempVec2 = new float[4];
    private static float[] zeroVec = new float[] {0.0f,0.0f,0.0f,1.0f};

    /**
     * Method for rendering a pulsing VR hotspot.
     *
     * @param time current time used for the hotspot animation
     */
    public void renderVR(double time) {

        LeptonRenderer.checkGLError("renderHotspotsVR enter");
        Shaders.useProgram(Shaders.MAIN_SHADER);

        if (object == null) {
            object = Lepton.MODEL.objects.get(objectID);
            if (!wrongObjectID) {
                Log.d(TAG, "Object assigned to hotspot " + hotspotID + " this.objectID=" + objectID + "  " + (object != null));
            }
            if (object == null) {
                if (!wrongObjectID) {
                    Log.d(TAG, "Wrong Object assigned to hotspot " + hotspotID + " this.objectID=" + objectID);
                }
                wrongObjectID = true;
                return;
            }
            objectIndex = object.objIndex;
        }

        if (wrongObjectID) return;
        // Only a fully transparent object hides its hotspots here. render() already skips at any
        // alpha below 1.
        if (object.effectiveAlpha == 0f) return;

        MatrUtil.loadTranslate(LeptonRenderer.tempMatr, x, y, z);
        MatrUtil.multiply(worldTransformForController, object.worldTransform, LeptonRenderer.tempMatr); // use x-y-z coords only

        // Animate hotspots in VR mode
        double time1 = time - hotspotsAnimationStartTime;
        double rate = (time1 % period) / period; // apply animation period and get pulsating rate value
        double alpha = VR_HOTSPOT_ALPHA_MAX - VR_HOTSPOT_ALPHA_RANGE * rate;

        double size = VR_HOTSPOT_SIZE_MIN_UNITS + rate * VR_HOTSPOT_SIZE_RANGE;
        MatrUtil.scaleApply(LeptonRenderer.tempMatr,
                (float)size / object.scaleX, (float)size / object.scaleY, (float)size / object.scaleZ);
        MatrUtil.multiply(LeptonRenderer.tempMatr1, object.projectionModelViewMatrix, LeptonRenderer.tempMatr);
        Uniforms.setUniformMatrix4x4(0, LeptonRenderer.tempMatr1);

        Uniforms.setUniform4f(2, (float)(VR_HOTSPOT_R * alpha), (float)(VR_HOTSPOT_G * alpha), (float)(VR_HOTSPOT_B * alpha), (float)alpha);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, commonHotspotVCNT);

        LeptonRenderer.checkGLError("renderHotspotsVR done");
    }


    private static int [] hotspotPixel = new int[PIXEL_SAMPLE_COUNT];
    private static int[] fbo = new int[] {0};
    private static int [] tex = new int[] {0};
    private static int [] renderBuffers = new int[] {0, 0};

    /**
     * Read all pixels from OpenGL frame buffer
     */
    public static void readPixelBuffer() {
        int width = LeptonRenderer.framebufferWidth;
        int height = LeptonRenderer.framebufferHeight;

        // The buffer is reallocated only when the framebuffer size changes.
        if (LeptonRenderer.PIXEL_BUFFER == null || LeptonRenderer.PIXEL_BUFFER.length != width*height)
            LeptonRenderer.PIXEL_BUFFER = new int[width*height];

        double t = Lepton.getTime();

        int s = 4; // number of screen rows read per call (full width)
        int[] pb = new int[width*s];
        for (int i=0; i<height; i+=s) {
            // The last strip is shortened to the rows left, e.g. height 1082 ends with a 2-row
            // read at row 1080. Rows are stored bottom-up, as GL returns them.
            if (i+s >= height) s = height - i;
            GLES20.glReadPixels(0, i, width, s, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(pb));
            System.arraycopy(pb, 0, LeptonRenderer.PIXEL_BUFFER, i*width, s*width);
        }

        Log.e(TAG, "***** readPixelBuffer() ***** time=" + (Lepton.getTime() - t));
    }

    /**
     * Get all object for all hotspots
     */
    public static void getHotspotsObjects() {
        if (hotspotCount == 0) return; // no hotspots to process

        LeptonHotspot hotspot;
        // Waits for all queued drawing to finish before pixels are read back.
        GLES20.glFinish();

        for (int i=0; i< hotspotCount; i++) {
            hotspot = Lepton.hotspots.get(i);

            if (hotspot.object == null) {
                hotspot.object = Lepton.MODEL.objects.get(hotspot.objectID);
                if (hotspot.object == null) {
                    // objectIndex -1 marks a hotspot whose missing object was already reported, so
                    // the error is logged once.
                    if (hotspot.objectIndex != -1) { // skip already processed items
                        hotspot.visible = false;
                        Log.e(TAG, "Wrong object ID " + hotspot.objectID + " of hotspot " + hotspot.hotspotIndex);
                        hotspot.objectIndex = -1;
                    }
                    continue;
                } else {
                    hotspot.objectIndex = hotspot.object.objIndex;
                }
            }

            if (!hotspot.alwaysVisible && hotspot.object.effectiveAlpha == 0f) {
                hotspot.visible = false;
                continue;
            }

            // Get the position of the hotspot center on the screen
            hotspot.screenPosition = hotspot.object.screenCoords(hotspot.x, hotspot.y, hotspot.z);

            // Just read position data here to avoid further hotspot updates
            if (hotspot.alwaysVisible) {
                hotspot.screenX = hotspot.screenPosition.x;
                hotspot.screenY = hotspot.screenPosition.y;
                hotspot.visible = true;

            } else {
                // A 1-pixel border is excluded so the 3x3 read stays inside the framebuffer. The
                // last TOOLBAR_HEIGHT rows in screen y are also excluded.
                if (hotspot.screenPosition.x < 1 || hotspot.screenPosition.x >= LeptonRenderer.framebufferWidth-1 || hotspot.screenPosition.y < 1 || hotspot.screenPosition.y >= LeptonRenderer.framebufferHeight-LeptonRenderer.TOOLBAR_HEIGHT-1) {
                    hotspot.visible = false; // point on hotspot center is not visible
                    continue;
                }
                // Get 9 pixels (square 3x3) around hotspot center
                GLES20.glReadPixels(hotspot.screenPosition.x-1, LeptonRenderer.framebufferHeight-hotspot.screenPosition.y-1-1, 3, 3, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(hotspot.objectPixel));

                for (int k=0; k<PIXEL_SAMPLE_COUNT; k++) { // check if this point corresponds to the hotspot object
                    if (numberFromColor(hotspot.objectPixel[k], false) == hotspot.objectIndex) {
                        hotspot.visible = true;
                        break;
                    }
                }
            }

        }
    }

    /**
     * Find visible hotspots and get its properties (position, size, etc)
     */
    public static void findVisibleHotspots() {
        LeptonHotspot hotspot;
        GLES20.glFinish();

        for (int i=0; i< hotspotCount; i++) {
            hotspot = Lepton.hotspots.get(i);

            // Hotspots that failed the object test are not probed again.
            if (hotspot.alwaysVisible || !hotspot.visible) {
                // hotspot.visible is already updated at getHotspotsObjects() function
                continue; // do not process hotspots that are visible regardless camera position & orientation
            }

            // Get 9 pixels (square 3x3) around hotspot center
            GLES20.glReadPixels(hotspot.screenPosition.x-1, LeptonRenderer.framebufferHeight-hotspot.screenPosition.y - 1 - 1, 3, 3, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(hotspotPixel));

            // Visibility is decided again from the hotspot ID pixels. This relies on
            // screenPosition having been set by getHotspotsObjects for the same frame.
            hotspot.visible = false;
            for (int k=0; k<PIXEL_SAMPLE_COUNT; k++) { // check if this point corresponds to the hotspot point
                if (numberFromColor(hotspotPixel[k], true) == hotspot.hotspotIndex) {
                    hotspot.screenX = hotspot.screenPosition.x;
                    hotspot.screenY = hotspot.screenPosition.y;
                    hotspot.screenRadius = 1;
                    hotspot.visible = true;

                    Log.e(TAG, "***** findVisibleHotspots() hotspot found ***** " + hotspot.screenPosition.x + " " + hotspot.screenPosition.y);
                    break;
                }
            }
        }
    }

    /**
     * Selects how numberFromColor decodes pixels: alpha only, or 3 bits per color byte.
     */
    public static boolean USE_FBO;

    /**
     * Method resolves object / hotspot number from RGB color.
     *
     * @param c - packed pixel color
     * @param fromHotspots if true - then we calculate number of the hotspot, else - number of the object
     *
     * @return object / hotspot number calculated from RGB color components
     */
    public static int numberFromColor(int c, boolean fromHotspots) {
        int color;
        if (USE_FBO) {
            color = (c >> 24) & 0xff; // alpha channel only
        } else {
            color = (c >> 0) & 0xff;
            color = (color + 16) >> 5 & 0x7; // add 16 for rounding, keep the top 3 bits
            color <<= 6; // bits 6-8 of the number
            int g = (c >> 8) & 0xff;
            g = (g + 16) >> 5 & 0x7;
            color |= g << 3; // bits 3-5 of the number
            int b = (c >> 16) & 0xff;
            b = (b + 16) >> 5 & 0x7;
            color |= b; // bits 0-2 of the number
        }
        // Hotspot IDs are written as hotspotIndex + objectCount in render(), so subtracting
        // objectCount gives back hotspotIndex. An object pixel then decodes to zero or a negative
        // number and never matches a hotspot.
        if (fromHotspots) color -= Lepton.MODEL.objectCount; // hotspots are numbered after all objects
        return color;
    }

    /**
     * Animate hotspot in a blinking fashion
     *
     * @param value - true => blink fast (VR_HOTSPOT_FREQ_MULTIPLIER times faster) or false to return to the default frequency
     */
    public void blinkFast(boolean value) {
        // With the defaults, 2.0 / 8 = 0.25 s per pulse.
        if (value) period = VR_HOTSPOT_PERIOD / VR_HOTSPOT_FREQ_MULTIPLIER;
        else
            period = VR_HOTSPOT_PERIOD;
    }

    public static void trackHotspot(String value) {
        // Previous tracking is always cleared first, so null or "null" just stops tracking.
        Lepton.TRACK_HOTSPOT = null;
        LeptonObject object;
        for (int i=0; i<Lepton.MODEL.objectsVector.size(); i++) {
            object = Lepton.MODEL.objectsVector.get(i);
            if (object.trackedHotspots != null) object.trackedHotspots.clear();
        }
        LeptonRenderer.trackedHotspotsList = null;

        if (value != null && !value.equals("null")) {
            String[] hotspots = value.split(",");

            // A single ID sets TRACK_HOTSPOT. A list attaches each matching hotspot to its object
            // instead. Unknown IDs are ignored, and an ID repeated in the list is added again.
            if (hotspots.length == 1) {
                for (int i=0; i< Lepton.hotspots.size(); i++) {
                    LeptonHotspot hotspot = Lepton.hotspots.get(i);

                    if (hotspot.hotspotID.equals(value)) {
                        // Set tracked hotspot object to get its screen position
                        Lepton.TRACK_HOTSPOT = Lepton.hotspots.get(i);
                        Log.d(TAG, "lepton.TRACK_HOTSPOT=" + Lepton.TRACK_HOTSPOT.hotspotID);

                        for (int j=0; j<Lepton.MODEL.objectsVector.size(); j++) {
                            object = Lepton.MODEL.objectsVector.get(j);
                        }

                        break;
                    }
                }
            } else {
                LeptonRenderer.trackedHotspotsList = new StringBuilder(1024);
                Log.w(TAG, "Multiple hotspots " + value);
                for (int i=0; i<hotspots.length; i++) {
                    for (int j=0; j< Lepton.hotspots.size(); j++) {
                        LeptonHotspot hotspot = Lepton.hotspots.get(j);
                        if (hotspot.hotspotID.equals(hotspots[i])) {
                            object = Lepton.MODEL.objects.get(hotspot.objectID);
                            if (object != null) {
                                if (object.trackedHotspots == null) object.trackedHotspots = new Vector<LeptonHotspot>();
                                object.trackedHotspots.add(hotspot);
                                Log.w(TAG, "Tracked hotspot attached to object " + object.objID);
                            }
                        }
                    }
                }
            }
        }
    }

    public void release() {
        // The shared buffer is left for releaseCommonVBO.
        if (vboID != commonVboID) GLES20.glDeleteBuffers(1, vboID, 0);
    }

    public static void releaseCommonVBO() {
        if (commonVboID[0] != -1) {
            GLES20.glDeleteBuffers(1, commonVboID, 0);
            // Reset to -1 so the next render recreates the VBO.
            commonVboID[0] = -1;
        }
    }

    private static int fboWidth, fboHeight;
    static public void setFBO() {
        // The FBO and its attachments are rebuilt whenever the framebuffer size changes.
        if (fbo[0] == 0 || fboWidth != LeptonRenderer.framebufferWidth || fboHeight != LeptonRenderer.framebufferHeight) {
            if (fbo[0] != 0) {
                GLES20.glDeleteFramebuffers(1, fbo, 0);
                GLES20.glDeleteRenderbuffers(2, renderBuffers, 0);
                GLES20.glDeleteTextures(1, tex, 0);
            }

            GLES20.glGenFramebuffers(1, fbo, 0);
            GLES20.glGenRenderbuffers(2, renderBuffers, 0);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
                    fbo[0]); // Bind the framebuffer
            GLES20.glGenTextures(1, tex, 0);
            // Leaves texture unit 7 active with this texture bound.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
            // Create OUR empty RGBA texture with a defined size
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            //Attach 2D texture to this FBO
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex[0], 0);

            fboWidth = LeptonRenderer.framebufferWidth;
            fboHeight = LeptonRenderer.framebufferHeight;

            // Depth buffer
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBuffers[1]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderBuffers[1]);

            // Check that our FBO creation was successful
            int uStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            Log.e(TAG, "***** Framebuffer status=" + uStatus);

            // The status is only logged; the FBO is bound below even when incomplete.
            switch (uStatus) {
                case GLES20.GL_FRAMEBUFFER_COMPLETE: break;
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
                    Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
                    break;
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
                    Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS");
                    break;
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
                    Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT");
                    break;
                case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
                    Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_UNSUPPORTED");
                    break;
            }
        }

        // Bind to FBO.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
    }

    public static void resetFBO() {
        // Bind to default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Find the hotspot the VR controller is pointing to.
     *
     * @param p1 origin of the ray
     * @param p2 pick point
     *
     * @return hotspot the VR controller is pointing to, or null
     */
    public static LeptonHotspot pointingToHotspot(float[] p1, float[] p2) {
        if (Lepton.hotspots.size() == 0) return null;

        MatrUtil.vec3Subtract(VR_Controller.tempVec1, p2, p1); // p2-p1
        MatrUtil.vec3Normalize(VR_Controller.tempVec0, VR_Controller.tempVec1);
        LeptonHotspot hotspot;

        // Returns the first hit in list order, not the nearest one.
        for (int i = 0; i < hotspotCount; i++) {
            hotspot = Lepton.hotspots.get(i);

            if (VR_HOTSPOT_POINTING_NEW) {
                if (hotspot.rayIntersectsSphere(p1, p2)) return hotspot;

            } else {
                // We multiply size by 1.5 as VR controller pointing is not that accurate
                if (hotspot.angularDistance(p1, VR_Controller.tempVec0) * 1.5 <= VR_HOTSPOT_SIZE_MAX_DEG) {
                    return hotspot; // hotspot found
                }
            }
        }

        return null;
    }

    /**
     * Calculate angular distance between hotspot and straight line defined by 2 point
     *
     * @param p1 Controller position
     * @param p2 Pick vector normalized
     *
     * @return gets distance between hotspot and straight line in degrees
     */
    public double angularDistance(float[] p1, float[] p2) {
        VR_Controller.tempVec1[0] = worldTransformForController[12] - p1[0]; // hotspot - controller coords
        VR_Controller.tempVec1[1] = worldTransformForController[13] - p1[1];
        VR_Controller.tempVec1[2] = worldTransformForController[14] - p1[2];
        resXY[2] = (float)Math.sqrt(VR_Controller.tempVec1[0] * VR_Controller.tempVec1[0] + VR_Controller.tempVec1[1] * VR_Controller.tempVec1[1] + VR_Controller.tempVec1[2]*VR_Controller.tempVec1[2]);

        // p2 must be unit length. If the controller is at the hotspot center the distance is 0 and
        // the result is NaN, which fails the <= test in pointingToHotspot.
        double cos =  (VR_Controller.tempVec1[0] * p2[0] + VR_Controller.tempVec1[1] * p2[1] + VR_Controller.tempVec1[2] * p2[2]) / resXY[2]; // dot product of 2 angular vectors
        return Math.acos(cos) * 180.0 / Math.PI;
    }

    private static float VR_HOTSPOT_G = 0.3f;  // Color RGB values for VR hotspot rendering
    private static float VR_HOTSPOT_B = 0.8f;  // Color RGB values for VR hotspot rendering
    private static float VR_HOTSPOT_R;         // Color RGB values for VR hotspot rendering

    private static float VR_HOTSPOT_SIZE_MIN_MM = 50.0f;  // Hotspot minimum size in mm
    private static float VR_HOTSPOT_SIZE_MAX_MM = 200.0f; // Hotspot maximum size in mm
    private static float VR_HOTSPOT_SIZE_MIN_DEG = 0.25f; // Hotspot minimum angular size
    private static float VR_HOTSPOT_SIZE_MAX_DEG = 0.5f;  // Hotspot maximum angular size for picking interception
    private static float VR_HOTSPOT_ALPHA_MAX = 0.3f; // Hotspot maximum alpha value
    private static float VR_HOTSPOT_ALPHA_MIN;        // Hotspot minimum alpha value
    private static float VR_HOTSPOT_PERIOD = 2.0f;    // Hotspot blinking period - in seconds
    private static float VR_HOTSPOT_FREQ_MULTIPLIER = 8.0f; // Blinking frequency multiplier for fast blinking
    private static float VR_HOTSPOT_DELAY_TIME = 1.5f;

    public static boolean VR_HOTSPOT_VISIBLE = true;

    private double hotspotsAnimationStartTime;
    private double period;

    private static boolean VR_HOTSPOT_POINTING_NEW = true; // Way how VR controller pointing to hotspot is detected

    public boolean rayIntersectsSphere( float[] O, float[] D) {
        if (worldTransformForController == null || object == null) return false;
        if (object.effectiveAlpha <= 0f) return false;
        if (Lepton.MODEL == null) return false;

        // The pick sphere radius is twice the largest pulse size in model units. With the default
        // 200 mm and mm = 1 that is 400 units.
        float radius = VR_HOTSPOT_SIZE_MAX_MM * 2.0f / Lepton.MODEL.mm;

        float[] C = tempVec0;
        C[0] = worldTransformForController[12]; // hotspot center
        C[1] = worldTransformForController[13];
        C[2] = worldTransformForController[14];

        MatrUtil.vec3Subtract(tempVec1, O, C); // EO = O - C;

        float r2,v,r2v2;

        float length = MatrUtil.vec3Length(tempVec1);
        MatrUtil.vec3Normalize(tempVec2, D);
        v = MatrUtil.vec3DotProduct(tempVec2, tempVec1);

        // v is the projection of O - C on the ray direction. A positive value means the center
        // lies behind the ray origin.
        if (v > 0.0f) return false; // no way to intersect as ray is moving away from hotspot

        r2v2 = v*v;
        r2= (length*length);

        // This is the ray-sphere discriminant v² - |O-C|² + r². A ray that only touches the sphere
        // (value 0) does not count as a hit.
        return r2v2 - r2 + radius * radius > 0.0f;
    }

    public static void recalcSize() {
        // Only product tour mode on a non-client device resizes hotspots from camera distance.
        if (VR.PRODUCT_TOUR_MODE && !Lepton.VR_CLIENT) {
            double distance = LeptonView.CAMERA.dist * Lepton.MODEL.mm; // in mm
            // Size = 2 * d * tan(θ/2). At 1000 mm with the default 0.5°: 2*1000*tan(0.25°) ≈ 8.73
            // mm; the 0.25° minimum gives ≈ 4.36 mm.
            VR_HOTSPOT_SIZE_MAX_MM = (float) (Math.tan(VR_HOTSPOT_SIZE_MAX_DEG / 180.0*Math.PI / 2.0) * distance * 2.0); // angular size converted to mm at camera distance
            VR_HOTSPOT_SIZE_MIN_MM = (float) (distance * Math.tan(VR_HOTSPOT_SIZE_MIN_DEG / 180.0*Math.PI / 2.0) * 2.0); // angular size converted to mm at camera distance
        }
    }
}
