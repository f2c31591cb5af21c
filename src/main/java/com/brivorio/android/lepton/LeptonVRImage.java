package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// VR images: textured quads (HUD panels, dialogs, menus, 3D images, cube map faces) and
// equirectangular spheres, created and changed by the page's commands, drawn by renderImages
// on the GL thread, hit-tested by the VR controller (pointingToSensor) and by touch (handleTouch).
public class LeptonVRImage {
    private static String TAG = "Lepton";

    public static Hashtable<String, LeptonVRImage> images = new Hashtable<>();
    // Textures of image files, shared by all images that show the same file
    public static Hashtable<String, SharedTexture> sharedTextures = new Hashtable<>(256);
    public static boolean IGNORE_CALLS = false;
    public static boolean DOWNSCALE_BITMAPS_16M = false;
    public static boolean RENDER_CUBEMAP = false;
    public static float currentDialogTheta;     // yaw of followTheta images, in degrees
    public static float menuInitialCameraDist;  // distance of VR menus in mm, 0 = not captured yet

    // Per-frame easing of currentDialogTheta toward the head yaw, when StereoRenderer.HUD_SMOOTH_FACTOR is not set
    private static final float DIALOG_SMOOTH_FACTOR = 0.95f;

    private static final int ANCHOR_SCENE = 0;
    private static final int ANCHOR_CAMERA = 1;
    private static final int ANCHOR_OBJECT = 2;

    private static final int ANIM_POSITION = 0;
    private static final int ANIM_ORIENTATION = 1;
    private static final int ANIM_SCALE = 2;
    private static final int ANIM_ALPHA = 3;

    // Unit quad centred at the origin in the XY plane, normal +Z: xyz, uv (v=0 at the top), normal
    private static final float[] QUAD = {
        -0.5f,  0.5f, 0f,   0f, 0f,   0f, 0f, 1f,
        -0.5f, -0.5f, 0f,   0f, 1f,   0f, 0f, 1f,
         0.5f,  0.5f, 0f,   1f, 0f,   0f, 0f, 1f,
         0.5f, -0.5f, 0f,   1f, 1f,   0f, 0f, 1f,
    };
    private static FloatBuffer quadBuffer;

    private static Thread glThread;
    private static Vector<LeptonTexture> texturesToRelease = new Vector<>();
    private static ArrayList<LeptonVRImage> drawList = new ArrayList<>();
    private static float[] cameraMatrix = new float[16];
    private static float[] tempMatrix = new float[16];
    private static float[] modelView = new float[16];
    private static float[] mvp = new float[16];
    private static float[] inverseProjection = new float[16];
    private static float[] tempVec = new float[4];
    private static float[] resultVec = new float[4];
    private static float[] hit = new float[3];
    private static float[] touchP0 = new float[3];
    private static float[] touchP1 = new float[3];
    private static Sensor touchedSensor;

    private static Comparator<LeptonVRImage> drawOrder = new Comparator<LeptonVRImage>() {
        @Override
        public int compare(LeptonVRImage a, LeptonVRImage b) {
            // Images behind everything sort first and VR dialogs last; only within those groups
            // does layer decide. Collections.sort is stable, so images with equal keys keep the
            // Hashtable's enumeration order, which is not their creation order.
            if (a.behind != b.behind) return a.behind ? -1 : 1;
            if (a.VRDialog != b.VRDialog) return a.VRDialog ? 1 : -1;
            return a.layer - b.layer;
        }
    };

    public String imageID;
    public boolean VRDialog;
    public boolean followTheta;
    public boolean active;
    public boolean depthMask;
    public boolean depthTest = true;
    public float alpha = 1f;
    public float x, y, z;
    public float theta, phi, psi;
    public float width, height;
    public float[] pointedUV = new float[3];
    public float[] worldTransform = new float[16];
    public LeptonObject parent;
    public boolean isTeleportPlane;
    public Hashtable<String, Sensor> sensors;
    public boolean deleted;
    public boolean cubemap;
    public int layer;
    public boolean behind;
    public LeptonVRImage[] face;
    public int finishedCount;
    public LeptonVRImage parentCubemap;
    public boolean useDV;
    public float texLeft, texTop, texW = 1, texH = 1;
    public float onPOT_X, onPOT_Y, onPOT_W = 1, onPOT_H = 1;
    public float ER_X, ER_Y, ER_W, ER_H;
    public float pixelWidth;
    public boolean inner = true;
    public boolean isSheet;
    public int cols = 1, rows = 1;
    public float fps = 30f;
    public boolean playing;
    public boolean paused;
    public int startIndex, endIndex = -1;
    public int loop;
    public String run_on_completion = "undefined";
    public boolean forward = true;
    public int jumpToIndex = -1;
    public double animSheetStartTime;
    public int currentIndex = -1;
    public boolean skipOneUpdate;
    public Vector<LeptonVRImage> dependencies;

    private String type;
    private String file;
    private String anchorName;
    private int anchor;
    private float scaleX = 1, scaleY = 1;
    private float du, dv, uFactor = 1, vFactor = 1;
    private boolean transparent;
    private boolean overlay;
    private boolean menu;
    private boolean equirect;
    private boolean widthFromTexture, heightFromTexture;
    private boolean transformValid;
    private SharedTexture shared;
    private LeptonTexture bitmapTexture;
    private Bitmap pendingBitmap;
    private boolean textureReady;
    private FloatBuffer erBuffer;
    private int erVertexCount;
    private boolean meshDirty;
    private LeptonMaterial material;
    private Anim[] anims = new Anim[4];
    private double sheetPausedAt;

    // A texture loaded from an image file, possibly used by several images
    static class SharedTexture {
        LeptonTexture texture;
        boolean decoded;
    }

    // An animated transition of one property group (position, orientation, scale or alpha)
    private static class Anim {
        float[] from;
        float[] to;
        double start;
        double duration;
        String ease;
    }

    // A rectangle on an image that reacts to pointing; normalised coordinates from the bottom-left corner
    public static class Sensor {
        public LeptonVRImage image;
        public String sensorID;
        public float minX, minY, maxX, maxY;

        public Sensor(LeptonVRImage image, String sensorID, float minX, float minY, float maxX, float maxY) {
            this.image = image;
            this.sensorID = sensorID;
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }

        boolean contains(float u, float vFromBottom) {
            return u >= minX && u <= maxX && vFromBottom >= minY && vFromBottom <= maxY;
        }
    }

    //******************************* commands ***************************************

    // createVRImage tokens (missing trailing tokens count as "undefined"):
    // [1] type hud|menu|3D|epanoramic|spanoramic  [2] imageID  [3] file, "null" (none) or "$$$VRDialog" (bitmap follows)
    // [4] width [5] height (model units; undefined: from the other one's aspect, or texture pixels as mm)
    // [6] anchor camera|scene|objectID  [7] x [8] y [9] z (for "camera" z is the distance in front of the eye)
    // [10] theta (yaw, about Y) [11] phi (pitch, about X) [12] psi (roll, about Z), degrees
    // [13] scale (default 1)  [14] uFactor [15] vFactor (texture repeat, default 1)  [16] mode (not used)
    // [17] alpha (default 1)  [18] transparent: "true" blends the image
    public static LeptonVRImage createVRImage(String[] t) {
        LeptonVRImage img = new LeptonVRImage();
        img.imageID = tok(t, 2);
        img.type = tok(t, 1);
        img.file = tok(t, 3);
        img.menu = img.type.equals("menu");
        img.overlay = img.menu || img.type.equals("hud");
        img.equirect = img.type.equals("epanoramic") || img.type.equals("spanoramic");
        img.useDV = img.type.equals("spanoramic");
        try {
            img.width = number(t, 4, Float.NaN);
            img.height = number(t, 5, Float.NaN);
            img.x = number(t, 7, 0);
            img.y = number(t, 8, 0);
            img.z = number(t, 9, 0);
            img.theta = number(t, 10, 0);
            img.phi = number(t, 11, 0);
            img.psi = number(t, 12, 0);
            img.scaleX = img.scaleY = number(t, 13, 1);
            img.uFactor = number(t, 14, 1);
            img.vFactor = number(t, 15, 1);
            img.alpha = number(t, 17, 1);
        }
        catch (NumberFormatException e) {
            UI.printError("Invalid parameters of createVRImage " + img.imageID);
            return null;
        }
        img.transparent = tok(t, 18).equals("true");
        // NaN marks a size left undefined. It is replaced by 1 until the texture sets it in
        // textureLoaded.
        img.widthFromTexture = Float.isNaN(img.width);
        img.heightFromTexture = Float.isNaN(img.height);
        if (img.widthFromTexture) img.width = 1;
        if (img.heightFromTexture) img.height = 1;
        img.setAnchor(tok(t, 6), "createVRImage");
        // The file is attached before add(), so replacing an image that shows the same file finds
        // the texture still in use and keeps it.
        img.attachFile();
        add(img);
        Log.d(TAG, "createVRImage " + img.imageID + " type=" + img.type + " file=" + img.file + " " + img.width + "x" + img.height + " anchor=" + img.anchorName);
        return img;
    }

    // createVRImageER: the tokens of createVRImage; the image is an equirectangular (360°) sphere
    // around its position with radius [4] (undefined: texture width in pixels as mm), seen from inside.
    // Type "spanoramic" uses the top half of a stereo over/under image (useDV).
    public static LeptonVRImage createVRImageER(String[] t) {
        LeptonVRImage img = createVRImage(t);
        if (img == null) return null;
        // These flags override those createVRImage set from the type. The sphere mesh is built
        // once the texture is ready.
        img.equirect = true;
        img.overlay = false;
        img.menu = false;
        img.meshDirty = true;
        return img;
    }

    // deleteVRImage [1] imageID
    public static void deleteVRImage(String[] t) {
        String id = tok(t, 1);
        LeptonVRImage img = images.remove(id);
        // The image has already left the table when delete() runs, so its shared texture is not
        // counted as in use by itself.
        if (img == null) {
            UI.printError("Invalid imageID " + id + " in deleteVRImage");
            return;
        }
        img.delete();
    }

    public static void deleteAllVRImages() {
        // Off the GL thread the context may be gone: its texture names are dropped, not deleted
        boolean onGLThread = Thread.currentThread() == glThread;
        // The same lock guards decoding in updateTexture, so no texture is decoded while the
        // tables are being cleared.
        synchronized (texturesToRelease) {
            Enumeration<LeptonVRImage> e = images.elements();
            while (e.hasMoreElements()) {
                LeptonVRImage img = e.nextElement();
                img.deleted = true;
                if (onGLThread && img.bitmapTexture != null) texturesToRelease.add(img.bitmapTexture);
                img.bitmapTexture = null;
                img.shared = null;
                img.textureReady = false;
            }
            if (onGLThread) {
                Enumeration<SharedTexture> se = sharedTextures.elements();
                while (se.hasMoreElements()) {
                    SharedTexture s = se.nextElement();
                    if (s.decoded) texturesToRelease.add(s.texture);
                }
            }
            images.clear();
            sharedTextures.clear();
            if (onGLThread) releasePendingTextures();
            else texturesToRelease.clear();
        }
        touchedSensor = null;
        RENDER_CUBEMAP = false;
        Log.d(TAG, "deleteAllVRImages");
    }

    // setVRImagePosition [1] imageID [2] x [3] y [4] z ("undefined" keeps a value) [5] duration in seconds [6] ease
    public static void setVRImagePosition(String[] t) {
        LeptonVRImage img = find(t, "setVRImagePosition");
        if (img == null) return;
        try {
            img.animate(ANIM_POSITION, new float[] { img.x, img.y, img.z },
                new float[] { number(t, 2, img.x), number(t, 3, img.y), number(t, 4, img.z) },
                number(t, 5, 0), tok(t, 6));
        }
        catch (NumberFormatException e) {
            UI.printError("Invalid parameters of setVRImagePosition");
        }
    }

    // setVRImageOrientation [1] imageID [2] theta [3] phi [4] psi (degrees) [5] duration in seconds [6] ease
    public static void setVRImageOrientation(String[] t) {
        LeptonVRImage img = find(t, "setVRImageOrientation");
        if (img == null) return;
        try {
            img.animate(ANIM_ORIENTATION, new float[] { img.theta, img.phi, img.psi },
                new float[] { number(t, 2, img.theta), number(t, 3, img.phi), number(t, 4, img.psi) },
                number(t, 5, 0), tok(t, 6));
        }
        catch (NumberFormatException e) {
            UI.printError("Invalid parameters of setVRImageOrientation");
        }
    }

    // setVRImageScale [1] imageID [2] scaleX [3] scaleY (undefined: scaleX) [4] duration in seconds [5] ease
    public static void setVRImageScale(String[] t) {
        LeptonVRImage img = find(t, "setVRImageScale");
        if (img == null) return;
        try {
            float sx = number(t, 2, img.scaleX);
            // Scaling with one number scales both axes equally, rather than keeping the old
            // scaleY.
            float sy = number(t, 3, sx);
            img.animate(ANIM_SCALE, new float[] { img.scaleX, img.scaleY }, new float[] { sx, sy },
                number(t, 4, 0), tok(t, 5));
        }
        catch (NumberFormatException e) {
            UI.printError("Invalid parameters of setVRImageScale");
        }
    }

    // setVRImageAlpha [1] imageID [2] alpha [3] duration in seconds [4] ease
    public static void setVRImageAlpha(String[] t) {
        LeptonVRImage img = find(t, "setVRImageAlpha");
        if (img == null) return;
        try {
            img.animate(ANIM_ALPHA, new float[] { img.alpha }, new float[] { number(t, 2, img.alpha) },
                number(t, 3, 0), tok(t, 4));
        }
        catch (NumberFormatException e) {
            UI.printError("Invalid parameters of setVRImageAlpha");
        }
    }

    // setVRImageLayer [1] imageID [2] layer (images are drawn in ascending layer order)
    public static void setVRImageLayer(String[] t) {
        LeptonVRImage img = find(t, "setVRImageLayer");
        if (img == null) return;
        try {
            img.layer = Integer.parseInt(tok(t, 2));
        }
        catch (NumberFormatException e) {
            UI.printError("Invalid layer " + tok(t, 2) + " in setVRImageLayer");
        }
    }

    // setVRImageUV [1] imageID [2] du [3] dv (texture offset) [4] uFactor [5] vFactor ("undefined" keeps a value)
    public static void setVRImageUV(String[] t) {
        LeptonVRImage img = find(t, "setVRImageUV");
        if (img == null) return;
        try {
            img.du = number(t, 2, img.du);
            img.dv = number(t, 3, img.dv);
            img.uFactor = number(t, 4, img.uFactor);
            img.vFactor = number(t, 5, img.vFactor);
        }
        catch (NumberFormatException e) {
            UI.printError("Invalid parameters of setVRImageUV");
        }
    }

    // setVRImageAnchor [1] imageID [2] camera|scene|objectID
    public static void setVRImageAnchor(String[] t) {
        LeptonVRImage img = find(t, "setVRImageAnchor");
        if (img == null) return;
        img.setAnchor(tok(t, 2), "setVRImageAnchor");
    }

    // setVRImageSensor [1] imageID [2] sensorID [3] minU [4] minV [5] maxU [6] maxV (0..1, from the bottom-left corner)
    public static void setVRImageSensor(String[] t) {
        LeptonVRImage img = find(t, "setVRImageSensor");
        if (img == null) return;
        Sensor sensor;
        try {
            // All four bounds are required, since "undefined" fails to parse. A sensor with an
            // existing ID replaces it.
            sensor = new Sensor(img, tok(t, 2), Float.parseFloat(tok(t, 3)), Float.parseFloat(tok(t, 4)),
                Float.parseFloat(tok(t, 5)), Float.parseFloat(tok(t, 6)));
        }
        catch (NumberFormatException e) {
            UI.printError("Invalid parameters of setVRImageSensor");
            return;
        }
        if (img.sensors == null) img.sensors = new Hashtable<>();
        img.sensors.put(sensor.sensorID, sensor);
    }

    // setVRImageActivity [1] imageID [2] true|false (whether its sensors react)
    public static void setVRImageActivity(String[] t) {
        LeptonVRImage img = find(t, "setVRImageActivity");
        if (img == null) return;
        img.active = tok(t, 2).equals("true");
    }

    // setVRImageSizeDeg [1] imageID [2] width in degrees [3] height in degrees (undefined: keep the aspect),
    // seen from the image's current distance to the eye
    public static void setVRImageSizeDeg(String[] t) {
        LeptonVRImage img = find(t, "setVRImageSizeDeg");
        if (img == null) return;
        float wDeg, hDeg;
        try {
            wDeg = Float.parseFloat(tok(t, 2));
            hDeg = number(t, 3, Float.NaN);
        }
        catch (NumberFormatException e) {
            UI.printError("Invalid parameters of setVRImageSizeDeg");
            return;
        }
        float d = img.distanceToEye();
        // Width of the angle at distance d: w = 2 * d * tan(deg / 2). At d = 2 and 90 degrees, w =
        // 4.
        float w = (float) (2 * d * Math.tan(wDeg * Lepton.DEG_TO_RAD / 2));
        if (Float.isNaN(hDeg)) {
            // This must come before width is overwritten: height keeps the old aspect.
            img.height *= w / img.width;
        }
        else {
            img.height = (float) (2 * d * Math.tan(hDeg * Lepton.DEG_TO_RAD / 2));
        }
        img.width = w;
        img.widthFromTexture = img.heightFromTexture = false;
    }

    // setVRImageEquiRect [1] imageID [2] texLeft [3] texTop [4] texW [5] texH (part of the image used, 0..1)
    // [6] inner true|false (seen from inside) [7] useDV true|false (stereo over/under: top half)
    public static void setVRImageEquiRect(String[] t) {
        LeptonVRImage img = find(t, "setVRImageEquiRect");
        if (img == null) return;
        try {
            img.texLeft = number(t, 2, img.texLeft);
            img.texTop = number(t, 3, img.texTop);
            img.texW = number(t, 4, img.texW);
            img.texH = number(t, 5, img.texH);
        }
        catch (NumberFormatException e) {
            UI.printError("Invalid parameters of setVRImageEquiRect");
            return;
        }
        if (!tok(t, 6).equals("undefined")) img.inner = tok(t, 6).equals("true");
        if (!tok(t, 7).equals("undefined")) img.useDV = tok(t, 7).equals("true");
        img.equirect = true;
        img.overlay = false;
        img.meshDirty = true;
    }

    // setVRImageDepthTest [1] imageID [2] true|false
    public static void setVRImageDepthTest(String[] t) {
        LeptonVRImage img = find(t, "setVRImageDepthTest");
        if (img == null) return;
        img.depthTest = tok(t, 2).equals("true");
    }

    // setVRImageMaterial [1] imageID [2] materialID: the image shows the material, e.g. a video wall
    // (playvideotexture <materialID> ... then plays on it); a new material is made if none has that id
    public static void setVRImageMaterial(String[] t) {
        LeptonVRImage img = find(t, "setVRImageMaterial");
        if (img == null) return;
        if (Lepton.MODEL == null) {
            UI.printError("setVRImageMaterial needs a loaded 3D model");
            return;
        }
        String matID = tok(t, 2);
        LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);
        if (mat == null) {
            mat = new LeptonMaterial(matID, img);
        }
        img.material = mat;
    }

    public static void printVRImages(boolean verbose) {
        Log.w(TAG, "VR images: " + images.size() + " shared textures: " + sharedTextures.size());
        Enumeration<LeptonVRImage> e = images.elements();
        while (e.hasMoreElements()) {
            LeptonVRImage img = e.nextElement();
            Log.w(TAG, img.imageID + " type=" + img.type + " file=" + img.file + " anchor=" + img.anchorName
                + " pos=" + img.x + "," + img.y + "," + img.z + " rot=" + img.theta + "," + img.phi + "," + img.psi
                + " size=" + img.width + "x" + img.height + " scale=" + img.scaleX + "," + img.scaleY
                + " alpha=" + img.alpha + " layer=" + img.layer + " active=" + img.active
                + " loaded=" + img.textureReady + (img.VRDialog ? " VRDialog" : "") + (img.cubemap ? " cubemap" : "")
                + (img.equirect ? " equirect" : "") + (img.behind ? " behind" : ""));
            if (!verbose) continue;
            Log.w(TAG, "   uv=" + img.du + "," + img.dv + " factors=" + img.uFactor + "," + img.vFactor
                + " depthTest=" + img.depthTest + " depthMask=" + img.depthMask + " transparent=" + img.transparent
                + " followTheta=" + img.followTheta + " material=" + (img.material == null ? "none" : img.material.matID));
            if (img.isSheet) {
                Log.w(TAG, "   sheet " + img.cols + "x" + img.rows + " fps=" + img.fps + " playing=" + img.playing
                    + " paused=" + img.paused + " start=" + img.startIndex + " end=" + img.endIndex
                    + " loop=" + img.loop + " current=" + img.currentIndex + " next=" + img.run_on_completion);
            }
            if (img.sensors != null) {
                Enumeration<Sensor> se = img.sensors.elements();
                while (se.hasMoreElements()) {
                    Sensor s = se.nextElement();
                    Log.w(TAG, "   sensor " + s.sensorID + " " + s.minX + "," + s.minY + " - " + s.maxX + "," + s.maxY);
                }
            }
            if (img.transformValid) MatrUtil.printMatrix("   worldTransform", img.worldTransform);
        }
    }

    //******************************* rendering ***************************************

    // true: the images drawn with the scene (3D images, panoramas, cube maps) and, when this is the
    // frame's only call (no model, VR client scene loading, paused), also the overlays;
    // false: the overlays (HUD, menus, VR dialogs), drawn last on top of everything.
    public static void renderImages(boolean b) {
        // Remembered so deleteAllVRImages can tell whether it runs on the GL thread.
        glThread = Thread.currentThread();
        // Textures queued from other threads are freed here, on the GL thread.
        releasePendingTextures();
        if (images.isEmpty()) return;

        boolean vr = VR.ACTIVE || Lepton.OCULUS_DEVICE;
        boolean onlyCall = Lepton.MODEL == null || UI.LOADING_VRCLIENT_SCENE || (Lepton.OCULUS_DEVICE && LeptonRenderer.RENDERING_PAUSED);
        // In VR this method runs once per eye. Only the first pass (stereoPass <= 0) counts as a
        // new frame, so dialog yaw, animations and sheets do not advance twice per frame.
        boolean newFrame = b && (!vr || VR.stereoPass <= 0);
        if (newFrame) updateDialogTheta(vr);

        loadCameraMatrix(vr);
        double now = Lepton.getTime();
        boolean cubemapExists = false;

        drawList.clear();
        Enumeration<LeptonVRImage> e = images.elements();
        while (e.hasMoreElements()) {
            LeptonVRImage img = e.nextElement();
            if (img.deleted) continue;
            if (img.cubemap) cubemapExists = true;
            img.updateTexture();
            if (newFrame) {     // clocks advance once per frame, not per pass or eye
                img.updateAnimations(now);
                if (img.isSheet && img.playing) img.updateSheet(now);
            }
            // Overlays and VR dialogs go into the b == false call, or into the b == true call when
            // that is the frame's only call. All other images are drawn only when b is true.
            if (img.overlay || img.VRDialog ? (!b || onlyCall) : b) drawList.add(img);
        }
        // Computed over all images, not just those drawn in this call.
        RENDER_CUBEMAP = cubemapExists;
        if (drawList.isEmpty()) return;
        Collections.sort(drawList, drawOrder);

        Shaders.useProgram(Shaders.MAIN_SHADER);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        LeptonMaterial.enableCullFace(false);
        Uniforms.setUniform1i(5, 0);
        Uniforms.setUniform1i(20, 0);
        if (Lepton.USE_ISLIT_UNIFORM) Uniforms.setUniform1i(4, 0);
        else Uniforms.setUniform1f(9, 1);

        // Cube maps first, so that their faces can take over the main image's transform
        for (int i = 0; i < drawList.size(); i++) {
            LeptonVRImage img = drawList.get(i);
            // First transform everything that is not a face, including cube map main images, whose
            // transform the faces copy in the next loop.
            if (img.parentCubemap == null) img.updateTransform();
        }
        for (int i = 0; i < drawList.size(); i++) {
            LeptonVRImage img = drawList.get(i);
            if (img.parentCubemap != null) img.updateTransform();
            img.render();
        }

        // Restore the state the scene rendering expects
        Uniforms.setUniform1f(12, 0f);
        // Texture offset back to 0 and size to 1 (uniforms 12/13 and 29/30, as setUV sets them).
        Uniforms.setUniform1f(13, 0f);
        Uniforms.setUniform1f(29, 1f);
        Uniforms.setUniform1f(30, 1f);
        Uniforms.setUniform1i(17, 0);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_BLEND);
        if (LeptonMaterial.currentCompositeMode != LeptonMaterial.Composite.EQ)
            LeptonMaterial.currentCompositeMode = null; // blending changed: materials set theirs again
        if (Lepton.MODEL != null) LeptonRenderer.setGlobalBufferObject(0, true);
        else LeptonRenderer.currentVBO = -1;
    }

    // Widens the view-space depth range (Lepton.GLOBAL_MIN_Z/MAX_Z, negative in front of the eye)
    // so that visible images are not clipped by the near and far planes.
    public static void adjustClippingPlanes() {
        if (images.isEmpty()) {
            RENDER_CUBEMAP = false;
            return;
        }
        boolean vr = VR.ACTIVE || Lepton.OCULUS_DEVICE;
        loadCameraMatrix(vr);
        boolean cubemapExists = false;
        Enumeration<LeptonVRImage> e = images.elements();
        while (e.hasMoreElements()) {
            LeptonVRImage img = e.nextElement();
            if (img.deleted) continue;
            if (img.cubemap) cubemapExists = true;
            // Faces are handled after their parent below, because they copy its transform.
            if (img.parentCubemap != null) continue;
            img.updateTransform();
            img.widenDepthRange();
            if (img.face != null) {
                for (LeptonVRImage f : img.face) {
                    if (f == null || f.deleted) continue;
                    f.updateTransform();
                    f.widenDepthRange();
                }
            }
        }
        RENDER_CUBEMAP = cubemapExists;
    }

    //******************************* pointing ***************************************

    // Touch in 2D: x, y from 0 to 1 with the origin at the top-left. Down on a sensor fires
    // sensorOver(image,sensor,u,v,true) and sensorActivated(image,sensor,u,v); up fires sensorOver(...,false).
    public static void handleTouch(float x, float y, boolean down) {
        if (!down) {
            if (touchedSensor != null) {
                LeptonVRImage img = touchedSensor.image;
                UI.fireEvent("sensorOver(" + img.imageID + "," + touchedSensor.sensorID + "," + img.pointedUV[0] + "," + img.pointedUV[1] + ",false)");
                touchedSensor = null;
            }
            return;
        }
        // The 2D touch ray is only used without VR. Releasing a touch, handled above, still fires
        // in any mode.
        if (VR.ACTIVE || Lepton.OCULUS_DEVICE || images.isEmpty()) return;

        // The touch ray in view space, from the near to the far plane
        MatrUtil.inverse(inverseProjection, Lepton.PROJECTION_MATRIX);
        // Touch coordinates go to normalised device coordinates with y flipped: (0.25, 0.25)
        // becomes (-0.5, 0.5). z -1 is the near plane and 1 the far plane.
        unproject(touchP0, 2 * x - 1, 1 - 2 * y, -1);
        unproject(touchP1, 2 * x - 1, 1 - 2 * y, 1);
        Sensor sensor = pointingToSensor(touchP0, touchP1);
        if (sensor == null) return;
        touchedSensor = sensor;
        LeptonVRImage img = sensor.image;
        UI.fireEvent("sensorOver(" + img.imageID + "," + sensor.sensorID + "," + img.pointedUV[0] + "," + img.pointedUV[1] + ",true)");
        UI.fireEvent("sensorActivated(" + img.imageID + "," + sensor.sensorID + "," + img.pointedUV[0] + "," + img.pointedUV[1] + ")");
    }

    // p0: start of the ray, p1: a point further along it, both in view space (eye 0 in VR).
    // Returns the nearest sensor hit on an active image, or null. The hit image's pointedUV gets
    // {u, v, distance}, v measured from the top edge as MatrUtil.rayIntersectsQuad gives it.
    public static Sensor pointingToSensor(float[] p0, float[] p1) {
        Sensor nearest = null;
        float nearestDist = Float.MAX_VALUE;
        Enumeration<LeptonVRImage> e = images.elements();
        while (e.hasMoreElements()) {
            LeptonVRImage img = e.nextElement();
            // transformValid is false until the image was transformed once after creation or an
            // anchor change, so such images cannot be pointed at.
            if (img.deleted || !img.active || img.sensors == null || !img.transformValid || img.alpha <= 0) continue;
            if (!MatrUtil.rayIntersectsQuad(hit, img.width * img.scaleX, img.height * img.scaleY, 0, 0, 1, 1,
                    img.worldTransform, p0, p1, false)) continue;
            // Only an image nearer than the best hit so far is tested. An image hit without any
            // sensor under the point does not move nearestDist.
            if (hit[2] >= nearestDist) continue;
            Enumeration<Sensor> se = img.sensors.elements();
            while (se.hasMoreElements()) {
                Sensor s = se.nextElement();
                // Sensors measure v from the bottom edge, while the hit gives it from the top,
                // hence 1 - v. Boundaries count as inside.
                if (s.contains(hit[0], 1 - hit[1])) {
                    nearest = s;
                    nearestDist = hit[2];
                    System.arraycopy(hit, 0, img.pointedUV, 0, 3);
                    break;
                }
            }
        }
        return nearest;
    }

    //******************************* page changes ***************************************

    // A new page starts (UI thread): the images of the page being left go, VR dialogs stay.
    public static void newPage() {
        Enumeration<LeptonVRImage> e = images.elements();
        while (e.hasMoreElements()) {
            LeptonVRImage img = e.nextElement();
            if (img.VRDialog) continue;
            // Taken out of the table before delete(), so releaseTextures frees the textures only
            // the image had.
            images.remove(img.imageID);
            img.delete();
        }
        touchedSensor = null;
        Log.d(TAG, "newPage: " + images.size() + " VR images kept");
    }

    // The new page has finished loading (UI thread): the live VR dialog is registered again
    // (the image table may have been replaced meanwhile) and centred in front of the viewer.
    public static void installVRDialog() {
        LeptonVRImage dialog = LeptonVRDialog.dialog;
        if (dialog != null && !dialog.deleted && images.get(dialog.imageID) != dialog) {
            add(dialog);
            Log.d(TAG, "installVRDialog: " + dialog.imageID + " registered again");
        }
        // The dialog starts straight ahead and eases toward the head yaw from there.
        currentDialogTheta = 0;
    }

    //******************************* image methods ***************************************

    // Called from any thread: the bitmap is uploaded by the next renderImages on the GL thread.
    public void setVRImageBitmap(Bitmap b) {
        synchronized (this) {
            // Only the last bitmap set before the next render is uploaded; earlier ones are
            // replaced.
            pendingBitmap = b;
        }
    }

    private static void add(LeptonVRImage img) {
        LeptonVRImage old = images.put(img.imageID, img);
        // Replace first, then delete the old image. Its releaseTextures then sees the new image in
        // the table if it shares the texture.
        if (old != null && old != img) {
            old.delete();
        }
    }

    private void delete() {
        deleted = true;
        if (touchedSensor != null && touchedSensor.image == this) touchedSensor = null;
        if (face != null) {
            for (LeptonVRImage f : face) {
                if (f == null) continue;
                if (images.get(f.imageID) == f) images.remove(f.imageID);
                f.delete();
            }
        }
        synchronized (texturesToRelease) {
            releaseTextures();
        }
    }

    // Queues this image's textures for deletion on the GL thread; a file texture goes only
    // when no other image shows it.
    private void releaseTextures() {
        if (bitmapTexture != null) {
            texturesToRelease.add(bitmapTexture);
            bitmapTexture = null;
        }
        if (shared != null) {
            SharedTexture s = shared;
            shared = null;
            boolean used = false;
            Enumeration<LeptonVRImage> e = images.elements();
            while (e.hasMoreElements()) {
                // The image being deleted has already left the table (or been replaced), so it
                // does not count as a user of its own texture.
                if (e.nextElement().shared == s) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                // Remove the table entry only if it still maps to this texture; the file name may
                // already map to a newer one.
                if (sharedTextures.get(file) == s) sharedTextures.remove(file);
                // An undecoded texture is dropped without a release call.
                if (s.decoded) texturesToRelease.add(s.texture);
            }
        }
        textureReady = false;
    }

    private static void releasePendingTextures() {
        synchronized (texturesToRelease) {
            for (int i = 0; i < texturesToRelease.size(); i++) {
                LeptonTexture tex = texturesToRelease.get(i);
                // Clear the bound-texture cache so a later bind is not skipped because the cache
                // still names the released texture.
                if (tex.texID[0] == LeptonTexture.currentlyBoundTexture) LeptonTexture.currentlyBoundTexture = -1;
                tex.release();
            }
            texturesToRelease.clear();
        }
    }

    // Starts loading the image file on a worker thread, or takes the texture another image already has
    private void attachFile() {
        // No file to load: the image is shown from a bitmap or a material.
        if (file.equals("null") || file.equals("undefined") || file.equals(LeptonVRDialog.dialogName)) return;
        SharedTexture s = sharedTextures.get(file);
        if (s == null) {
            s = new SharedTexture();
            s.texture = new LeptonTexture(file);
            final LeptonTexture tex = s.texture;
            tex.loadingThread = new Thread(new Runnable() {
                public void run() {
                    tex.load();
                }
            });
            tex.loadingThread.start();
            sharedTextures.put(file, s);
        }
        shared = s;
    }

    private void setAnchor(String a, String command) {
        parent = null;
        anchorName = a;
        if (a.equals("camera")) {
            anchor = ANCHOR_CAMERA;
        }
        else if (a.equals("scene") || a.equals("undefined")) {
            anchor = ANCHOR_SCENE;
            anchorName = "scene";
        }
        else {
            LeptonObject o = Lepton.MODEL == null ? null : Lepton.MODEL.objects.get(a);
            if (o == null) {
                UI.printError("Invalid anchor " + a + " in " + command + " of " + imageID);
                // An unknown object leaves the image anchored to the scene, not unchanged.
                anchor = ANCHOR_SCENE;
                anchorName = "scene";
            }
            else {
                anchor = ANCHOR_OBJECT;
                parent = o;
            }
        }
        // Pointing ignores the image until it is transformed again with the new anchor.
        transformValid = false;
    }

    // GL thread: uploads a new bitmap, decodes a loaded file and builds the panorama mesh
    private void updateTexture() {
        Bitmap b;
        synchronized (this) {
            b = pendingBitmap;
            pendingBitmap = null;
        }
        if (b != null) {
            if (bitmapTexture != null) {
                if (bitmapTexture.texID[0] == LeptonTexture.currentlyBoundTexture) LeptonTexture.currentlyBoundTexture = -1;
                bitmapTexture.release();
            }
            bitmapTexture = new LeptonTexture(b);
            bitmapTexture.loadBoxObjectTexture();
            textureLoaded(b.getWidth(), b.getHeight(), false);
        }
        SharedTexture s = shared;
        if (s != null && !textureReady) {
            synchronized (texturesToRelease) {
                if (!s.decoded) {
                    Thread loader = s.texture.loadingThread;
                    // The worker thread has not finished loading the file, so try again on the
                    // next frame. textureReady stays false until then, so render() skips the
                    // image.
                    if (loader != null && loader.isAlive()) return;
                    // Check shared again under the lock, because delete() may have released this
                    // texture between the unlocked read above and here. Decoding then would create
                    // a texture nobody frees.
                    if (shared != s) return;
                    s.texture.decode();
                    s.decoded = true;
                }
            }
            // Non-power-of-two ASTC images sit centred in a power-of-two texture (ASTC.loadNonPOT)
            textureLoaded(s.texture.width, s.texture.height, s.texture.isASTC);
        }
        if (equirect && meshDirty && textureReady) buildMesh();
    }

    private void textureLoaded(int w, int h, boolean centredInPOT) {
        // Count each face of a cube map once, on its first texture, so the parent's finishedCount
        // reaches 6 only when every face has a texture.
        if (!textureReady && parentCubemap != null) parentCubemap.finishedCount++;
        textureReady = true;
        // The texture counts as ready even without a size; the image keeps its current size then.
        if (w <= 0 || h <= 0) return;
        int potW = centredInPOT ? LeptonMaterial.powerOfTwo(w) : w;
        int potH = centredInPOT ? LeptonMaterial.powerOfTwo(h) : h;
        // Integer division comes before the cast. For a 300x200 image in a 512x256 texture:
        // onPOT_X = 106/512 ≈ 0.207, onPOT_Y = 28/256 ≈ 0.109, onPOT_W ≈ 0.586, onPOT_H = 0.78125.
        onPOT_X = (float) ((potW - w) / 2) / potW;
        onPOT_Y = (float) ((potH - h) / 2) / potH;
        onPOT_W = (float) w / potW;
        onPOT_H = (float) h / potH;
        pixelWidth = 1f / potW;
        float mm = Lepton.MODEL == null ? 1 : Lepton.MODEL.mm;
        // Sizes left undefined at creation are resolved once, from the first texture. With height
        // 2 and a 300x200 texture, width becomes 2 * 300 / 200 = 3.
        if (widthFromTexture && heightFromTexture) {
            width = w / mm;
            height = h / mm;
        }
        else if (widthFromTexture) {
            width = height * w / h;
        }
        else if (heightFromTexture) {
            height = width * h / w;
        }
        widthFromTexture = heightFromTexture = false;
        // A panorama's radius comes from width, which may just have changed, so its sphere is
        // rebuilt.
        meshDirty |= equirect;
    }

    private void buildMesh() {
        EquiRectMesh mesh = new EquiRectMesh(this);
        // The vertex count of the mesh just built. Each vertex has 8 floats of 4 bytes.
        erVertexCount = EquiRectMesh.vcnt;
        erBuffer = ByteBuffer.allocateDirect(erVertexCount * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        erBuffer.put(mesh.mesh, 0, erVertexCount * 8).position(0);
        meshDirty = false;
    }

    private void animate(int group, float[] from, float[] to, float duration, String ease) {
        if (duration <= 0) {
            // A zero or negative duration applies the value now and cancels a running animation of
            // the same group.
            anims[group] = null;
            apply(group, to);
            return;
        }
        Anim a = new Anim();
        a.from = from;
        a.to = to;
        a.start = Lepton.getTime();
        a.duration = duration;
        // "undefined" means linear interpolation.
        a.ease = ease.equals("undefined") ? null : ease;
        anims[group] = a;
    }

    private void updateAnimations(double now) {
        for (int i = 0; i < anims.length; i++) {
            Anim a = anims[i];
            if (a == null) continue;
            // The animation starts from the values current when the command arrived. With duration
            // 2 s and 0.5 s elapsed, r = 0.25, so x eases from 0 to 4 at 1 (linear).
            float r = (float) ((now - a.start) / a.duration);
            if (r >= 1) {
                anims[i] = null;
                // The exact target is applied on completion, so rounding never leaves a value
                // short of it.
                apply(i, a.to);
                continue;
            }
            if (a.ease != null) r = Ease.ease(a.ease, r);
            float[] v = new float[a.to.length];
            for (int j = 0; j < v.length; j++) v[j] = a.from[j] + (a.to[j] - a.from[j]) * r;
            apply(i, v);
        }
    }

    private void apply(int group, float[] v) {
        switch (group) {
            case ANIM_POSITION:
                x = v[0];
                y = v[1];
                z = v[2];
                break;
            case ANIM_ORIENTATION:
                theta = v[0];
                phi = v[1];
                psi = v[2];
                break;
            case ANIM_SCALE:
                scaleX = v[0];
                scaleY = v[1];
                break;
            case ANIM_ALPHA:
                alpha = v[0];
                break;
        }
    }

    // Sprite sheet playback. Frame i is at column i % cols, row i / cols. An animation runs from
    // startIndex to endIndex at fps; a loop count n adds n passes that alternate direction
    // (forward tells the current one), a negative count runs forever. When the last pass ends,
    // the sheets waiting for this one (dependencies) start.
    private void updateSheet(double now) {
        if (paused) {
            if (sheetPausedAt == 0) sheetPausedAt = now;
            return;
        }
        if (sheetPausedAt != 0) {
            // Shift the start time by the paused interval so playback resumes at the frame where
            // it stopped.
            if (animSheetStartTime != 0) animSheetStartTime += now - sheetPausedAt;
            sheetPausedAt = 0;
        }
        if (jumpToIndex >= 0) {
            animSheetStartTime = 0;
            currentIndex = jumpToIndex;
            // After the second call endIndex is shown and completion fires, because jumpToIndex is
            // then -1.
            if (skipOneUpdate) {            // show startIndex now, endIndex at the next render
                skipOneUpdate = false;
                jumpToIndex = endIndex;
            }
            else {
                jumpToIndex = -1;
                if (endIndex != -1) sheetCompleted(now);
            }
            return;
        }
        // A start time of 0 means the sheet is not running.
        if (animSheetStartTime == 0) return;
        int span = Math.abs(endIndex - startIndex);
        // endIndex -1 or a zero span shows startIndex at once and completes immediately.
        if (span == 0 || endIndex == -1) {
            currentIndex = startIndex;
            animSheetStartTime = 0;
            sheetCompleted(now);
            return;
        }
        int dir = endIndex > startIndex ? 1 : -1;
        // step counts frames since the start, and pass counts completed runs over the span. With
        // start 0, end 4, fps 10 and 0.65 s elapsed: step 6, pass 1 (backward), pos 2, so
        // currentIndex is 4 - 2 = 2.
        int step = (int) ((now - animSheetStartTime) * fps);
        int pass = step / span;
        // With loop n, passes 0..n play and the sheet stops when pass n+1 begins. It stops on the
        // end frame if the last pass ran forward (n even), otherwise on the start frame.
        if (loop >= 0 && pass > loop) {
            forward = loop % 2 == 0;
            currentIndex = forward ? endIndex : startIndex;
            animSheetStartTime = 0;
            sheetCompleted(now);
            return;
        }
        forward = pass % 2 == 0;
        int pos = step % span;
        currentIndex = forward ? startIndex + dir * pos : endIndex - dir * pos;
    }

    private void sheetCompleted(double now) {
        if (dependencies == null) return;
        for (int i = 0; i < dependencies.size(); i++) {
            LeptonVRImage d = dependencies.get(i);
            d.paused = false;
            d.sheetPausedAt = 0;
            // Only dependents already started restart their clock now. The list is cleared so it
            // fires once.
            if (d.animSheetStartTime != 0) d.animSheetStartTime = now;
        }
        dependencies = null;
    }

    private static void updateDialogTheta(boolean vr) {
        float headYaw = 0;
        if (vr) {
            float[] m = VR.EYE_TRANSFORM_MATRIX;
            // Yaw in degrees from the head matrix's third column. Outside VR headYaw stays 0, so
            // followTheta images ease back to straight ahead.
            headYaw = (float) (Math.atan2(-m[2], m[10]) * 180.0 / Math.PI);
        }
        // Wrap the difference into -180..180 so the easing turns the short way. Current 170 and
        // head -170 give delta 20, not -340; with a factor of 0.95 the yaw moves 1 degree this
        // frame.
        float delta = headYaw - currentDialogTheta;
        while (delta > 180) delta -= 360;
        while (delta < -180) delta += 360;
        // Each frame the yaw closes (1 - f) of the remaining gap. A factor nearer 1 follows more
        // slowly.
        float f = StereoRenderer.HUD_SMOOTH_FACTOR > 0 ? StereoRenderer.HUD_SMOOTH_FACTOR : DIALOG_SMOOTH_FACTOR;
        currentDialogTheta += delta * (1 - f);
    }

    private static void loadCameraMatrix(boolean vr) {
        if (vr) System.arraycopy(VR.EYE_TRANSFORM_MATRIX, 0, cameraMatrix, 0, 16);
        else MatrUtil.loadIdentity(cameraMatrix);
    }

    // worldTransform = anchor space x position x rotation (without the image's size and scale)
    private void updateTransform() {
        if (parentCubemap != null) {
            // A cube map face copies its parent's transform and bakes in the parent's scale. The
            // parent must therefore be updated first, which renderImages and adjustClippingPlanes
            // ensure.
            System.arraycopy(parentCubemap.worldTransform, 0, worldTransform, 0, 16);
            MatrUtil.scaleApply(worldTransform, parentCubemap.scaleX, parentCubemap.scaleY, parentCubemap.scaleX);
        }
        else if (anchor == ANCHOR_CAMERA) {
            System.arraycopy(cameraMatrix, 0, worldTransform, 0, 16);
        }
        else if (anchor == ANCHOR_OBJECT && parent != null && parent.worldTransform != null) {
            System.arraycopy(parent.worldTransform, 0, worldTransform, 0, 16);
        }
        else if (Lepton.MODEL != null) {
            // Scene anchors, and object anchors whose object has no transform yet, use the model's
            // original modelview. Without a model they fall back to the camera.
            System.arraycopy(Lepton.MODELVIEW_MATRIX_ORIG, 0, worldTransform, 0, 16);
        }
        else {
            System.arraycopy(cameraMatrix, 0, worldTransform, 0, 16);
        }

        if (anchor == ANCHOR_CAMERA && parentCubemap == null) {
            float distance = z;
            if (menu) {
                // Menus keep the distance the first one was placed at
                float mm = Lepton.MODEL == null ? 1 : Lepton.MODEL.mm;
                // The first menu's distance is stored in mm, not model units, so later menus keep
                // the same real distance even if the model's mm scale differs. It is reset only by
                // writing 0.
                if (menuInitialCameraDist == 0) menuInitialCameraDist = z * mm;
                distance = menuInitialCameraDist / mm;
            }
            // The yaw is applied before the translation, so the image swings around the eye rather
            // than turning in place.
            if (followTheta) MatrUtil.rotateYApply(worldTransform, currentDialogTheta);
            // For camera anchors z is a distance in front, and view space looks down -Z.
            MatrUtil.translateApply(worldTransform, x, y, -distance);
        }
        else {
            MatrUtil.translateApply(worldTransform, x, y, z);
        }
        // Rotations come after the translation, so the image turns about its own centre: yaw, then
        // pitch, then roll.
        MatrUtil.rotateYApply(worldTransform, theta);
        MatrUtil.rotateXApply(worldTransform, phi);
        if (psi != 0) Matrix.rotateM(worldTransform, 0, psi, 0, 0, 1);
        transformValid = true;
    }

    private float distanceToEye() {
        if (transformValid) {
            // The translation column gives the image centre in eye space. Before the first
            // transform, or at the eye itself, the raw position is used.
            float d = (float) Math.sqrt(worldTransform[12] * worldTransform[12] + worldTransform[13] * worldTransform[13]
                + worldTransform[14] * worldTransform[14]);
            if (d > 0) return d;
        }
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private void widenDepthRange() {
        if (alpha <= 0 || (!textureReady && material == null)) return;
        if (equirect) {
            // The sphere's view-space depth is approximated by its centre ± radius.
            float r = width * Math.max(scaleX, scaleY);
            depthPoint(worldTransform[14] - r);
            depthPoint(worldTransform[14] + r);
            return;
        }
        float hw = width * scaleX / 2, hh = height * scaleY / 2;
        for (int i = 0; i < 4; i++) {
            // The four corners of the scaled quad, transformed to view-space z.
            depthPoint(MatrUtil.multiplyByXYZ_Z(worldTransform, (i & 1) == 0 ? -hw : hw, (i & 2) == 0 ? -hh : hh, 0));
        }
    }

    private static void depthPoint(float z) {
        if (z >= 0) return; // behind the eye
        if (z < Lepton.GLOBAL_MIN_Z) Lepton.GLOBAL_MIN_Z = z;
        if (z > Lepton.GLOBAL_MAX_Z) Lepton.GLOBAL_MAX_Z = z;
    }

    private void render() {
        if (alpha <= 0) return;
        if (cubemap) return; // the main image of a cube map only carries the transform of its faces
        // Faces of a cube map appear only together, once all 6 have textures.
        if (parentCubemap != null && parentCubemap.finishedCount < 6) return;

        // A material (video wall) comes first, then the image's own bitmap or file
        LeptonTexture tex = null;
        boolean video = false;
        if (material != null && material.texture != null) {
            video = material.texture.videoTexture != null;
            if (!video && material.texture.imageName != null) tex = material.texture;
        }
        if (!video && tex == null) {
            if (!textureReady) return;
            tex = bitmapTexture != null ? bitmapTexture : shared != null ? shared.texture : null;
            if (tex == null) return;
        }
        if (equirect && erBuffer == null) return;

        // Matrices
        System.arraycopy(worldTransform, 0, modelView, 0, 16);
        if (equirect) {
            float r = width;
            // A panorama is scaled uniformly by its radius. Z uses scaleX, so the sphere stays
            // round when only scaleX and scaleY are set.
            MatrUtil.scaleApply(modelView, r * scaleX, r * scaleY, r * scaleX);
        }
        else {
            // Z scale stays 1 because the quad is flat.
            MatrUtil.scaleApply(modelView, width * scaleX, height * scaleY, 1);
        }
        MatrUtil.multiply(mvp, Lepton.PROJECTION_MATRIX, modelView);
        Uniforms.setUniformMatrix4x4(0, mvp);
        Uniforms.setUniformMatrix4x4(1, modelView);

        // Texture
        if (video) {
            // The material's colour shows until the video plays
            Uniforms.setUniform4f(2, material.r * alpha, material.g * alpha, material.b * alpha, alpha);
            Uniforms.setUniform1i(3, 0);
            material.texture.videoTexture.setVideoTexture();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            Uniforms.setUniform1i(15, 0);
        }
        else {
            // The colour is alpha in all four channels, so the texture is scaled by alpha as
            // premultiplied colour.
            Uniforms.setUniform4f(2, alpha, alpha, alpha, alpha);
            Uniforms.setUniform1i(17, 0);
            tex.setTexture(false, false, false);
        }

        // Texture coordinates: sheet frame, or offset and repeat
        if (equirect) {
            Uniforms.setUniform1f(12, 0f);
            Uniforms.setUniform1f(13, 0f);
            Uniforms.setUniform1f(29, 1f);
            Uniforms.setUniform1f(30, 1f);
        }
        else if (isSheet && cols > 0 && rows > 0) {
            // Frame 5 on a 4x2 sheet is column 1, row 1: offset (0.25, 0.5), size (0.25, 0.5).
            int frame = currentIndex >= 0 ? currentIndex : startIndex;
            setUV((float) (frame % cols) / cols, (float) (frame / cols) / rows, 1f / cols, 1f / rows, tex);
        }
        else {
            setUV(du, dv, uFactor, vFactor, tex);
        }

        // Depth: overlays are on top unless they write depth (menus); images behind everything
        // are tested against the scene but write no depth
        boolean onTop = (overlay || VRDialog) && !depthMask;
        // Overlays that do not write depth skip the depth test and appear over everything drawn
        // before them.
        if (depthTest && !onTop) GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        else GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // Images behind everything never write depth, so the scene drawn later covers them.
        GLES20.glDepthMask(depthMask && !behind);
        // Colours are premultiplied by alpha (see the colour uniform), which matches the GL_ONE,
        // GL_ONE_MINUS_SRC_ALPHA blend.
        if (transparent || alpha < 1 || (tex != null && tex.hasAlpha)) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // Geometry from client memory
        FloatBuffer buffer;
        int mode, count;
        if (equirect) {
            buffer = erBuffer;
            mode = GLES20.GL_TRIANGLES;
            count = erVertexCount;
        }
        else {
            // Made once, on the GL thread, and shared by all quad images.
            if (quadBuffer == null) {
                quadBuffer = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                quadBuffer.put(QUAD).position(0);
            }
            buffer = quadBuffer;
            mode = GLES20.GL_TRIANGLE_STRIP;
            count = 4;
        }
        GLES20.glEnableVertexAttribArray(0);
        buffer.position(0);
        // Interleaved layout of 8 floats (32 bytes) per vertex: position at float 0, uv at 3,
        // normal at 5. The same stride applies to the quad and the sphere.
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 32, buffer);
        GLES20.glEnableVertexAttribArray(1);
        buffer.position(3);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, buffer);
        GLES20.glEnableVertexAttribArray(2);
        buffer.position(5);
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 32, buffer);
        buffer.position(0);
        GLES20.glDrawArrays(mode, 0, count);
        // Client-side arrays were used with buffer 0 bound, so the renderer's cached VBO no longer
        // holds and must be bound again.
        LeptonRenderer.currentVBO = -1;
        Lepton.VRIMAGE_COUNT++;
    }

    //******************************* helpers ***************************************

    // Offset and size in the image, mapped into the part of the texture the image occupies
    private void setUV(float u0, float v0, float uw, float vh, LeptonTexture tex) {
        boolean own = tex != null && (tex == bitmapTexture || shared != null && tex == shared.texture);
        // The power-of-two placement applies only to this image's own textures. A material's
        // texture is mapped over its full range. With onPOT_X 0.207 and onPOT_W 0.586, a du of 0.5
        // maps to 0.207 + 0.5 * 0.586 ≈ 0.5.
        float px = own ? onPOT_X : 0, py = own ? onPOT_Y : 0, pw = own ? onPOT_W : 1, ph = own ? onPOT_H : 1;
        Uniforms.setUniform1f(12, px + u0 * pw);
        Uniforms.setUniform1f(13, py + v0 * ph);
        Uniforms.setUniform1f(29, uw * pw);
        Uniforms.setUniform1f(30, vh * ph);
    }

    private static void unproject(float[] result, float nx, float ny, float nz) {
        tempVec[0] = nx;
        tempVec[1] = ny;
        tempVec[2] = nz;
        tempVec[3] = 1;
        MatrUtil.multiplyByVec(resultVec, inverseProjection, tempVec);
        // Perspective divide: the inverse projection gives homogeneous coordinates.
        result[0] = resultVec[0] / resultVec[3];
        result[1] = resultVec[1] / resultVec[3];
        result[2] = resultVec[2] / resultVec[3];
    }

    private static LeptonVRImage find(String[] t, String command) {
        String id = tok(t, 1);
        LeptonVRImage img = images.get(id);
        if (img == null) {
            UI.printError("Invalid imageID " + id + " in " + command);
        }
        return img;
    }

    // Token i, or "undefined" when the command is shorter
    private static String tok(String[] t, int i) {
        return i < t.length ? t[i] : "undefined";
    }

    private static float number(String[] t, int i, float def) {
        String s = tok(t, i);
        // An empty token also takes the default. Any other text that is not a number throws
        // NumberFormatException, which the command reports.
        if (s.equals("undefined") || s.isEmpty()) return def;
        return Float.parseFloat(s);
    }
}
