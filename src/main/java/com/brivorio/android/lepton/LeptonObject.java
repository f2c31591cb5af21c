package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import com.google.ar.core.Anchor;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.xml.sax.Attributes;

public class LeptonObject {
    private static String TAG="Lepton";

    /**
     * Upper bound in bytes (256 MiB = 268,435,456) for one buffer sized by allocateVBO(); larger
     * scenes are spread over several buffers.
     */
    public static final int    MAX_BUFFER_SIZE = 256*1024*1024;

    /**
     * GL buffer names per VBO slot, where -1 marks a slot whose buffer has not been generated;
     * allocateVBO doubles the array when the slots run out, and releaseVBO and init put every slot
     * back to -1.
     */
    public static       int [] vboID = {-1,-1,-1,-1,-1,-1,-1,-1};
    /**
     * Slot of the most recently allocated VBO; init sets it to -1 so the first allocateVBO call
     * uses slot 0.
     */
    public static       int    currentVBOIndex;
    /**
     * Scratch matrix shared by all objects; recalcWorldTransform and renderMirrorFrame write a
     * product into it and copy it out before the next use.
     */
    public static       float  [] tempMatrix1;
    /**
     * Screen position last reported by trackHotspot, shared by every hotspot of every object; a
     * hotspot whose position equals it is not reported again unless Z values are tracked.
     */
    private static      int    lastHotspotX;
    private static      int    lastHotspotY;
    public static      int    allocatedTriangleCount;
    /**
     * Current depth in objectStack while parsing; startObject increments it before storing, so
     * slot 0 is never written and objects opened at depth 0 get a null parent.
     */
    private static      int    objectLevel;
    /**
     * Stack of the objects that are open during parsing, sized 64 by init; startMesh and
     * addTransform always act on the object at objectLevel.
     */
    private static      LeptonObject [] objectStack;
    /**
     * Scratch matrix shared by calculateAllTransforms and the static getMinMaxXYZ; both fill it
     * before use.
     */
    static              float  [] TEMP_MATRIX = new float[16];

    public String      objID;
    /**
     * Taken from the model's object counter by pre-increment, and also encoded into the flat color
     * written by setObjectColor during hotspot detection.
     */
    public int         objIndex;       // global index among all objects
    public String      desc;
    public float       x,y,z;
    public float       theta,phi,psi;
    public float       pivX,pivY,pivZ;
    public              float scaleX = 1.0f;
    public              float scaleY = 1.0f;
    public              float scaleZ = 1.0f;
    /**
     * The XML constructor defaults this to -1, which calculateTransforms reads as "inherit the
     * parent's effective alpha".
     */
    public float       alpha;
    public boolean     billboardMode;

    /**
     * Values written to uniforms 12 and 13 when a greenscreen shader is active or a batch is drawn
     * with its material; every constructor except the ID one sets them to 0.
     */
    public float       du,dv;

    /**
     * Triangle and vertex counts of the mesh; startMesh reads them from the mesh tag and box quads
     * set faces to 2 and vertices to 6.
     */
    public int         faces, vertices;
    /**
     * mat holds one material index per material group, matCount the triangle count of each group,
     * and matLen the number of groups; render draws the groups in order, each following the
     * previous one in the buffer.
     */
    public int         matLen, mat[], matCount[];
    /**
     * Per material group, the number of leading triangles drawn as an alpha batch when fake alpha
     * detection is on; -1 sends the whole group to the alpha batch and a null array is treated the
     * same way.
     */
    public int         [] alphaCount;

    /**
     * Filled while the tree is built; the children array is the copy that transform, render and
     * bounding passes iterate, so it must be rebuilt (createChildrenArrays) after this vector
     * changes.
     */
    public Vector<LeptonObject> childrenVector;

    public boolean     hasMesh,isPointLit;
    public String      bin;
    public float       [] worldTransform;     // world coordinates
    public float       [] reflectionWorldTransform;     // world coordinates
    /**
     * Besides the reflection pass, getMinMaxXYZ and getMinMaxY overwrite this with globalMat times
     * localTransform as their running matrix, so its content depends on which pass ran last.
     */
    public float       [] reflectionObjectTransform;     // world coordinates
    public float       [] localTransform;     // local coordinates
    public float       effectiveAlpha;
    /**
     * Set by every setter; calculateTransforms rebuilds localTransform only while it is set and
     * clears it afterwards unless a COLLADA animation is still running.
     */
    public boolean     dirty = true;
    /**
     * When set, the next getMinMaxY recomputes which material groups can appear in the floor
     * reflection; calculateTransforms sets it whenever the local matrix is rebuilt.
     */
    public boolean     dirtyVisibility = true;
    public LeptonObject parent;
    /**
     * Eight corners of the object-space bounding box; transformBoundingBox, getMinMaxXYZ,
     * getMinMaxY and behindTheMirror all index corners 0 to 7, and null means the object has no
     * box.
     */
    public float [][]  bb = null;
    public int index;
    /**
     * First vertex of this mesh inside its VBO; glDrawArrays offsets are this value plus the
     * offset of the material group.
     */
    public int vertexIndex;
    /**
     * Slot in vboID holding this mesh; for box quads 0 means no dedicated buffer yet, and render
     * then allocates one sized to the quad.
     */
    public int vboIndex;
    /**
     * One box per material group, used by per-material culling in render and by the reflection
     * visibility test in getMinMaxY.
     */
    public BoundingBox   [] ombbox;

    public boolean isEHL;
    public boolean ehlIsRecalculated;
    public EHL ehl;
    /**
     * EHL marker objects whose ehl is flagged dirty whenever this object's transform is
     * recalculated with parentDirty set.
     */
    public Vector <LeptonObject> ehlObject = null;
    public boolean ehlReady = false;

    // set once spherical normals have been written into the OpenGL buffer,
    // so they are not recalculated on every display()
    private boolean sphericalNormalsApplied = false;

    /**
     * Creates a copy of object under parent with the ID cloneID, sharing mesh data (materials,
     * bounding boxes, vertex range) by reference but with fresh matrices, and recursively copies
     * every child under an unused "_Clone_n" ID. The copy replaces any same-ID child already in
     * the parent and is recorded in object.clones. Note that parent.childrenVector is dereferenced
     * whenever parent is not null.
     */
    public               LeptonObject (LeptonObject object, LeptonObject parent, String cloneID) {
        objID = cloneID;
        Lepton.MODEL.objects.put( objID, this);
        Lepton.MODEL.objectsVector.add(this);
        desc = object.desc;
        // Pre-increment gives each new object the next number, so clones get distinct hotspot
        // colors.
        objIndex = ++Lepton.MODEL.objectCount;
        x = object.x;
        y = object.y;
        z = object.z;
        theta = object.theta;
        phi = object.phi;
        psi = object.psi;
        pivX = object.pivX;
        pivY = object.pivY;
        pivZ = object.pivZ;
        alpha = object.alpha;
        billboardMode = object.billboardMode;
        du = 0.0f;
        dv = 0.0f;
        faces = object.faces;
        vertices = object.vertices;
        matLen = object.matLen;
        matCount = object.matCount;
        mat = object.mat;
        childrenVector = null;
        hasMesh = object.hasMesh;
        bin = object.bin;
        worldTransform = new float[16];
        projectionModelViewMatrix = new float[16];
        reflectionWorldTransform = new float[16];
        reflectionObjectTransform = new float[16];
        localTransform = new float[16];
        tempMatrix = new float[16];
        effectiveAlpha = alpha;
        dirty = true;
        alphaCount = object.alphaCount;
        this.parent = parent;
        index = object.index;
        isPointLit = object.isPointLit;
        vertexIndex = object.vertexIndex;
        vboIndex = object.vboIndex;
        minXYZ = object.minXYZ;
        maxXYZ = object.maxXYZ;
        minUV = object.minUV;
        maxUV = object.maxUV;
        isEHL = false;
        ehlIsRecalculated = false;
        bb = object.bb;
        ombbox = object.ombbox;
        VERTEX_BUFFER = object.VERTEX_BUFFER;
        // A box whose quad is still waiting to be uploaded gets its own vertex copy and slot 0, so
        // whichever of the original and the clone renders first uploads the quad; when the
        // original uploads, render then points all its clones at the original's buffer.
        if (object.boxMeshNotLoaded) {      // the object is a box whose mesh is not loaded into the VBO yet
            vboIndex = 0;
            VERTEX_BUFFER = new float [object.VERTEX_BUFFER.length];
            System.arraycopy( object.VERTEX_BUFFER, 0, VERTEX_BUFFER, 0, object.VERTEX_BUFFER.length);
            boxMeshNotLoaded = true;
        }
        if (parent!=null) {
            // Removing a same-ID entry first makes copying again under an existing clone ID
            // replace that child in the tree instead of adding a second node.
            for (int i=0; i<parent.childrenVector.size(); i++) {
                if (parent.childrenVector.elementAt(i).objID.equals( objID)) {
                    parent.childrenVector.removeElementAt(i);
                    break;
                }
            }
            if (object.clones!=null) {
                for (int i = 0; i < object.clones.size(); i++) {
                    if (object.clones.elementAt(i).objID.equals( objID)) {
                        object.clones.removeElementAt(i);
                        break;
                    }
                }
            }
            parent.childrenVector.add(this);
            // The children array is rebuilt from the vector because traversal uses the array;
            // without this the new clone would not be transformed or drawn.
            parent.children = new LeptonObject[parent.childrenVector.size()];
            for (int i = 0; i < parent.children.length; i++) {
                parent.children[i] = parent.childrenVector.elementAt(i);
            }
        }
        if (object.childrenVector!=null) {
            childrenVector = new Vector<LeptonObject>();
            for (int i = 0; i < object.childrenVector.size(); i++) {
                LeptonObject objChild = object.childrenVector.elementAt(i);
                int n;
                // Tries suffixes 0 to 999 and keeps the first ID not yet in the model, e.g. with
                // "door_Clone_0" taken the child becomes "door_Clone_1"; if all are taken the loop
                // ends with "door_Clone_999".
                for (n = 0; n < 1000; n++) {
                    cloneID = objChild.objID + "_Clone_" + n;
                    if (Lepton.MODEL.objects.get(cloneID) == null) {
                        break;
                    }
                }
                // The recursive call receives this as parent, so it appends itself to
                // this.childrenVector created just above.
                new LeptonObject( objChild, this, cloneID);
            }
            children = new LeptonObject[ childrenVector.size()];
            childrenVector.toArray( children);
        }
        // COLLADA transforms are deep-copied so animating or editing the clone's transforms leaves
        // the original's unchanged.
        if (Lepton.MODEL.COLLADA) {
            transforms = object.cloneColladaTransforms();
        } else {
            transforms = null;
        }
        // The clones list lets render share an uploaded box buffer with the copies and lets
        // copyObject skip a clone ID that already exists.
        if (object.clones==null) {
            object.clones = new Vector<LeptonObject>();
        }
        object.clones.add(this);
    }

    /**
     * Creates a script-defined object (such as a box, floor or mirror quad) directly under the
     * scene root, with full alpha, no mesh and zeroed bounds; the box setters fill in geometry
     * afterwards.
     */
    public LeptonObject( String ID) {
        objID = ID;
        Log.d( TAG, "object "+objID+ " child of "+(parent==null?"Scene":parent.objID));
        Lepton.MODEL.objects.put(objID,this);
        Lepton.MODEL.objectsVector.add(this);

        // Assigned only after the log line above, which therefore reports the parent as Scene.
        parent = Lepton.SCENE;      // scene is always the parent of such an object
        if (parent.childrenVector==null) {
            parent.childrenVector=new Vector<LeptonObject>();
        }
        parent.childrenVector.add( this);
        // The scene's children array is rebuilt at once so the new object takes part in the very
        // next transform and render pass.
        parent.children = new LeptonObject [parent.childrenVector.size()];
        parent.childrenVector.toArray( parent.children);
        desc = null;
        objIndex = ++Lepton.MODEL.objectCount;
        alpha = 1.0f;
        billboardMode = false;
        Log.d( TAG, "object "+objIndex+" "+objID+" x="+x+" y="+y+" z="+z+" alpha="+alpha+" billboardMode="+billboardMode);
        faces = 0;
        vertices = 0;
        matLen = 0;
        matCount = null;
        mat = null;
        childrenVector = null;
        hasMesh = false;
        bin = null;
        worldTransform = new float[16];
        projectionModelViewMatrix = new float[16];
        reflectionWorldTransform = new float[16];
        reflectionObjectTransform = new float[16];
        localTransform = new float[16];
        effectiveAlpha = alpha;
        dirty = true;
        alphaCount = null;
        index = 0;
        vertexIndex = 0;
        minXYZ = new float[3];
        maxXYZ = new float[3];
        minUV = new float[3];
        maxUV = new float[3];
        isEHL = false;
        ehlIsRecalculated = false;
    }

    /**
     * Builds an object from the attributes of an XML object tag; startObject calls it and then
     * sets the parent and pushes the object on the parse stack.
     */
    public LeptonObject( Attributes atts) {
        objID = LeptonModel.getStringValue( atts, "id", null);
        Lepton.MODEL.objects.put(objID,this);
        Lepton.MODEL.objectsVector.add(this);
        desc = LeptonModel.getStringValue( atts, "desc", null);
        objIndex = ++Lepton.MODEL.objectCount;
        x = LeptonModel.getFloatValue( atts, "x", 0.0f);
        y = LeptonModel.getFloatValue( atts, "y", 0.0f);
        z = LeptonModel.getFloatValue( atts, "z", 0.0f);
        // Z of position and pivot and the theta angle are stored with their sign flipped, the same
        // convention the instance setPosition and setOrientation apply.
        z = -z;
        theta = LeptonModel.getFloatValue( atts, "theta", 0.0f);
        theta = -theta;
        phi = LeptonModel.getFloatValue( atts, "phi", 0.0f);
        psi = LeptonModel.getFloatValue( atts, "psi", 0.0f);
        pivX = LeptonModel.getFloatValue( atts, "pivX", 0.0f);
        pivY = LeptonModel.getFloatValue( atts, "pivY", 0.0f);
        pivZ = LeptonModel.getFloatValue( atts, "pivZ", 0.0f);
        pivZ = -pivZ;
        // Scale attributes default to 1 so a missing attribute leaves that axis unscaled.
        scaleX = LeptonModel.getFloatValue(atts, "scaleX", 1.0f);
        scaleY = LeptonModel.getFloatValue(atts, "scaleY", 1.0f);
        scaleZ = LeptonModel.getFloatValue(atts, "scaleZ", 1.0f);
        alpha = LeptonModel.getFloatValue( atts, "alpha", -1.0f);
        billboardMode = LeptonModel.getBooleanValue( atts, "billboard", false);
        du = 0.0f;
        dv = 0.0f;
        faces = 0;
        vertices = 0;
        matLen = 0;
        matCount = null;
        mat = null;
        childrenVector = null;
        hasMesh = false;
        bin = null;
        worldTransform = new float[16];
        projectionModelViewMatrix = new float[16];
        reflectionWorldTransform = new float[16];
        reflectionObjectTransform = new float[16];
        localTransform = new float[16];
        tempMatrix = new float[16];
        effectiveAlpha = alpha;
        dirty = true;
        alphaCount = null;
        // Leaves parent at its field default; startObject assigns it right after construction.
        parent = parent;
        index = 0;
        vertexIndex = 0;
        minXYZ = new float[3];
        maxXYZ = new float[3];
        minUV = new float[3];
        maxUV = new float[3];
        isEHL = false;
        ehlIsRecalculated = false;
        String target = LeptonModel.getStringValue( atts, "target", null);
        // A target attribute marks an EHL marker: its EHL is created from the same attributes and
        // registered in the model's ehlVector, which is created on first use.
        if (target != null) {     // this object is EHL marker
            isEHL = true;
            alphaCount = null;
            ehl = new EHL( this, atts);
            if (Lepton.MODEL.ehlVector==null) {
                Lepton.MODEL.ehlVector = new Vector<EHL>();
            }
            Lepton.MODEL.ehlVector.add(ehl);
        }
        if (Lepton.MODEL.COLLADA) {
            // An empty list that addTransform fills with the COLLADA transform tags found inside
            // this object.
            transforms = new ArrayList<>(4);
        } else {
            transforms = null;
        }
    }

    /**
     * Resets the parse stack and VBO bookkeeping; it must run before parsing, since startObject
     * indexes objectStack, and it does not delete GL buffers, which releaseVBO does.
     */
    public static void init() {
        objectLevel = 0;
        objectStack = new LeptonObject[64];
        totalTriangleCount = 0;
        allocatedTriangleCount = 0;
        currentVBOIndex = -1;
        LeptonRenderer.currentVBO = -1;
        Arrays.fill( vboID, -1);
    }

    /**
     * After this call, startObject, startMesh and addTransform have no stack to work on until init
     * runs again.
     */
    public static void freeStack() {
        objectStack = null;      // clear the stack to free some space
    }

    /**
     * Opens a nested object: its parent is the object at the current level (null at level 0), and
     * it then becomes the top of the stack. For example, at level 0 object A gets parent null and
     * level 1; B opened inside A gets parent A and level 2; endObject after B returns to level 1.
     */
    public static LeptonObject startObject (Attributes atts) {
        LeptonObject object = new LeptonObject(atts);
        object.parent = objectStack[ objectLevel];
        objectStack[ ++objectLevel] = object;
        // Only the vector is updated here; the children arrays used by traversal come later from
        // createChildrenArrays.
        if (object.parent != null) {
            if (object.parent.childrenVector!=null) {
                object.parent.childrenVector.add( object);      // add to parent's sub-objects
            }
            else {
                object.parent.childrenVector=new Vector<LeptonObject>();
                object.parent.childrenVector.add( object);      // add to parent's sub-objects
            }
        }
        return(object);
    }
    public static void  endObject() { --objectLevel;}

    /**
     * Attaches mesh parameters to the innermost open object and adds its faces to the running
     * triangle total that allocateVBO uses for sizing.
     */
    public static void startMesh (Attributes atts) {
        LeptonObject object = objectStack[ objectLevel];
        object.bin = LeptonModel.getStringValue( atts, "bin", null);
        object.faces = LeptonModel.getIntValue( atts, "faces", 0);
        object.vertices = LeptonModel.getIntValue( atts, "vertices", 0);
        object.hasMesh = true;
        totalTriangleCount = totalTriangleCount+object.faces;
    }

// COLLADA <transform>, <translate>, <rotate> and <scale>  tags
    public static void addTransform (String tag, Attributes atts) {
        // Transforms are appended in document order, which is the order calculateTransforms
        // multiplies them into the local matrix; the list exists only for COLLADA models.
        LeptonObject object = objectStack[ objectLevel];
        ColladaTransform trans;
        trans = new ColladaTransform(tag);
        trans.sid = LeptonModel.getStringValue(atts, "sid", null);
        if (tag.equals( "transform")) {
            // A transform tag without a matrix attribute is not added, while the other three tags
            // are added whatever their attribute holds.
            String col = LeptonModel.getStringValue( atts, "matrix", null);
            if (col != null) {
                trans.loadMatrix(col);
                object.transforms.add(trans);
            }
        } else if (tag.equals( "translate")) {
            String col = LeptonModel.getStringValue( atts, "xyz", null);
            trans.loadVector(col);
            object.transforms.add(trans);
        } else if (tag.equals( "rotate")) {
            String col = LeptonModel.getStringValue( atts, "angle", null);
            trans.loadVector(col);
            object.transforms.add(trans);
        } else if (tag.equals( "scale")) {
            String col = LeptonModel.getStringValue( atts, "scale", null);
            trans.loadVector(col);
            object.transforms.add(trans);
        }
    }

    private static int      totalTriangleCount;

    /**
     * Sum of the faces of every mesh tag parsed since init.
     */
    public static int sceneTriangleCount() {
        return (totalTriangleCount);
    }

    /**
     * Sizes a VBO for the triangles not yet allocated: triangles times 3 vertices times 8 floats
     * times 4 bytes, e.g. 10,000 triangles need 960,000 bytes. Sizes above MAX_BUFFER_SIZE are
     * clamped to it.
     */
    public static int allocateVBO() {
        int size = (totalTriangleCount-allocatedTriangleCount) * 3 * SLICE_SIZE * 4;
        if (size > MAX_BUFFER_SIZE) size = MAX_BUFFER_SIZE;
        return (allocateVBO( size));
    }

    /**
     * Moves to the next slot, doubling vboID when it is full (8 slots become 16, the new ones set
     * to -1), and returns that slot.
     */
    public static int allocateVBO( int size) {
        ++currentVBOIndex;
        if (currentVBOIndex>=vboID.length) { // expand the array by 2x
            int [] newID = new int[vboID.length*2];
            System.arraycopy(vboID, 0, newID, 0, vboID.length);
            for (int i=vboID.length; i<newID.length; i++) {
                newID[i] = -1;
            }
            vboID = newID;
        }
        // A slot that already holds a buffer name is returned as it is, without reallocating or
        // resizing; a new buffer is left bound to GL_ARRAY_BUFFER with undefined contents for
        // glBufferSubData to fill.
        if (vboID[ currentVBOIndex] == -1) { // VBO is not bound yet
            GLES20.glGenBuffers(1, vboID, currentVBOIndex);     // create VBO
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[currentVBOIndex]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size, null, GLES20.GL_STATIC_DRAW);
            Log.d(TAG, "******** VBO " + currentVBOIndex + " Allocated ******** size=" + size + " bytes");
        }
        return (currentVBOIndex);
    }

    /**
     * Deletes every generated buffer and marks its slot free; currentVBOIndex is left as it is,
     * and init resets it.
     */
    public static void releaseVBO() {
        for (int i = 0; i < vboID.length; i++) {
            if (vboID[i] != -1) {
                GLES20.glDeleteBuffers( 1, vboID, i);
                vboID[ i] = -1;
            }
        }
    }

// COLLADA
    private float colladaTheta,colladaPhi,colladaPsi;
    private float startPhi, endPhi,startTheta, endTheta, startPsi, endPsi;
    /**
     * Start time of the running rotation animation, with 0 meaning none runs; calculateTransforms
     * calls animateColladaAngles only while it is above 0.
     */
    private double startColladaAnimationTime;
    /**
     * Elapsed rotation time saved by pauseColladaAnimations and turned back into a start time by
     * resumeColladaAnimations.
     */
    private double pausedTime;
    private float colladaAnimationDuration;
    public ArrayList<ColladaTransform> transforms;
    public ArrayList<ColladaTransform> origTransforms;
    private boolean incr;
    private Bezier easing;
    private boolean colladaAnimationPaused;
    private String callback;
    /**
     * Rotation calls queued by setColladaRotate while a rotation animation runs;
     * animateColladaAngles starts them one by one in arrival order.
     */
    private ArrayList <ColladaTransform.Postponed> postponedAnimations = new ArrayList<ColladaTransform.Postponed>();

    /**
     * Deep-copies only each transform's type and numeric data (matrix or vector); sid and
     * animation state take ColladaTransform's constructor defaults. Returns null when there is no
     * list.
     */
    private ArrayList<ColladaTransform> cloneColladaTransforms() {
        ColladaTransform transf,newTransf;
        ArrayList<ColladaTransform> list = new ArrayList<ColladaTransform>();
        if (transforms == null) return (null);
        for (int i=0; i<transforms.size(); i++) {
            transf = transforms.get(i);
            if (transf.type.equals( "transform")) {
                newTransf = new ColladaTransform( "transform");
                newTransf.matrix = new float[16];
                System.arraycopy( transf.matrix, 0, newTransf.matrix, 0, 16);
            } else {
                newTransf = new ColladaTransform( transf.type);
                newTransf.vector = new float[transf.vector.length];
                System.arraycopy( transf.vector, 0, newTransf.vector, 0, transf.vector.length);
            }
            list.add( newTransf);
        }
        return (list);
    }

    public void setPosition( float x, float y, float z) {
// Locking on the scene keeps the three coordinates and the dirty flag from changing in the middle
// of calculateTransforms, which runs under the same lock.
synchronized(Lepton.SCENE) {
    this.x = x;
    this.y = y;
    this.z = -z;
    dirty = true;
    }
    }

    public void setOrientation( float theta, float phi, float psi) {
synchronized(Lepton.SCENE) {
        this.theta = -theta;
        this.phi = phi;
        this.psi = psi;
        dirty = true;
    }
    }

    /**
     * Only alpha is stored; effectiveAlpha follows on the next transform pass because the object
     * is marked dirty.
     */
    public void setAlpha( float alpha) {
synchronized(Lepton.SCENE) {
        this.alpha = alpha;
        dirty = true;
    }
    }

    // sets alpha on this object and recursively on its children
    public void setAlphaWithChildren( float alpha) {
Log.w( TAG, "***** setAlphaWithChildren "+objID+" alpha="+alpha);
synchronized(Lepton.SCENE) {
        // effectiveAlpha is also set immediately so render sees the new value before the next
        // transform pass; each child takes the scene lock on its own, since the recursion runs
        // outside this lock.
        effectiveAlpha = this.alpha = alpha;
        dirty = true;
    }
        if (children!=null) {
            for (int i = 0, ni = children.length; i < ni; i++) {
                children[i].setAlphaWithChildren( alpha);
            }
        }
    }

    public static void setScale( String objID, float scaleX, float scaleY, float scaleZ) {
        setScale(objID, scaleX, scaleY, scaleZ, -1);
    }

    /**
     * An index above 0 selects the object from objectsVector and the ID is then ignored; index 0
     * or -1 falls back to lookup by ID.
     */
    public static void setScale( String objID, float scaleX, float scaleY, float scaleZ, int index) {
        if (Lepton.MODEL==null || Lepton.MODEL.objects==null) return;
        LeptonObject object;
        if (index>0) {
            object = Lepton.MODEL.objectsVector.get( index);
        } else {
            object = Lepton.MODEL.objects.get(objID);
        }
        if (object != null) {
synchronized(Lepton.SCENE) {
            object.scaleX = scaleX;
            object.scaleY = scaleY;
            object.scaleZ = scaleZ;
            object.dirty = true;
        }
        } else {
            Log.e(TAG, "Invalid object ID in setScale: " + objID);
        }
    }

    /**
     * Drops the COLLADA transform list so plain position and angle fields alone drive the local
     * matrix, keeping only scale: the values of the last scale transform in the list become
     * scaleX, scaleY and scaleZ.
     */
    private void deleteColladaTransforms() {
        ColladaTransform transf;
        if (transforms == null) return;
        for (int i=0; i<transforms.size(); i++) {
            transf = transforms.get( i);
            if (transf.type.equals( "scale")) {
                scaleX = transf.vector[0];
                scaleY = transf.vector[1];
                scaleZ = transf.vector[2];
            }
        }
        transforms = null;
    }

    /**
     * Scratch position written by sphericalNormals for each vertex.
     */
    private float [] xyz = new float[3];
    /**
     * Frame entry point, called on the root: it uses this object's own alpha and dirty flag as the
     * parent values. When both flags are set, the global Z range is reset before the pass and
     * grown by every visible mesh.
     */
    public void calculateAllTransforms( boolean worldZDirty, boolean calcMinMaxZ)
    {
        EHL.dirties = false;
        if (worldZDirty && calcMinMaxZ) {
            Lepton.GLOBAL_MIN_Z = Float.POSITIVE_INFINITY;
            Lepton.GLOBAL_MAX_Z = Float.NEGATIVE_INFINITY;
        }
        // In the mirror pass the whole tree is computed under the mirror reflection, applied on
        // top of the model-view matrix.
        if (LeptonMirror.MIRROR_PASS) {
            MatrUtil.multiply( TEMP_MATRIX, Lepton.MODELVIEW_MATRIX, LeptonMirror.mirrorReflectionTransform);
        } else {
            System.arraycopy(Lepton.MODELVIEW_MATRIX, 0, TEMP_MATRIX, 0, 16);
        }

synchronized(Lepton.SCENE) {
        calculateTransforms( TEMP_MATRIX, alpha, dirty, worldZDirty, calcMinMaxZ);
    }
        if (Lepton.REFLECTION_ENABLED && Lepton.REFLECTION_VISIBLE && !VR.ACTIVE) {
            // Translate, flip Y, translate back: TEMP_MATRIX is mirrored about the plane y =
            // FLOOR_MIN_Y, so a point 2 units above the floor lands 2 units below it, and the
            // reflection transforms are derived from that.
            MatrUtil.translateApply(TEMP_MATRIX, 0, Lepton.FLOOR_MIN_Y, 0);
            MatrUtil.scaleApply(TEMP_MATRIX, 1, -1, 1);
            MatrUtil.translateApply(TEMP_MATRIX, 0, -Lepton.FLOOR_MIN_Y, 0);
synchronized(Lepton.SCENE) {
            Lepton.SCENE.calculateReflectionTransforms(TEMP_MATRIX);
        }
        }
        // EHL.dirties was cleared at the start and set during traversal, so the EHLs are updated
        // only when some marker or tracked object moved.
        if (EHL.dirties) EHL.updateEHLs();  // recalculate EHL that were marked dirty
    }


    /**
     * Recursive transform pass. An object recalculates when it or an ancestor is dirty or when Z
     * bounds are wanted; children are always visited, because a clean parent may still have dirty
     * descendants.
     */
    public void calculateTransforms( float [] parentTransform, float parentAlpha, boolean parentDirty,
                                     boolean worldZDirty, boolean calcMinMaxZ) {
        if (dirty || parentDirty || calcMinMaxZ) {
            // Effective alpha: -1 inherits the parent's; COLLADA models multiply; others use their
            // own value as is. With alpha 0.5 and parent 0.8, a COLLADA object gets 0.4 and
            // another object 0.5.
            if (alpha == -1) {
                effectiveAlpha = parentAlpha;
            }else if (Lepton.MODEL.COLLADA) {
                effectiveAlpha = alpha * parentAlpha;
            } else {
                effectiveAlpha = alpha;
            }
            // A billboard keeps only its position run through the parent transform; its world
            // matrix is a pure translation, so no parent or own rotation turns it away from the
            // camera.
            if (billboardMode) {
                // object faces the camera
                float emp[] = new float[4], emvp[] = new float[4];
                emvp[0]=x;
                emvp[1]=y;
                emvp[2]=z;
                emvp[3]=1;
                MatrUtil.multiplyByVec4(emp, parentTransform, emvp);
                MatrUtil.loadTranslate(localTransform, emp[0],emp[1],emp[2]);
                System.arraycopy( localTransform, 0, worldTransform, 0, 16);
            }
            else if (dirty || Lepton.POINT_LIGHTS_ENABLED && normalTransform==null) {    // transformed normals won't be created for billboards
                hasIdentityTransform = true;
                if (Lepton.POINT_LIGHTS_ENABLED) {
                    if (normalTransform == null) {
                        normalTransform = new float[16];
                    }
                    MatrUtil.loadIdentity( normalTransform);
                }
                if (x != 0 || y != 0 || z != 0) {
                    hasIdentityTransform = false;
                }
                // Resulting order, as applied to a vertex: shift by minus the pivot, scale, rotate
                // about Z, X then Y, shift back by the pivot, then translate, so rotation and
                // scale happen about the pivot point.
                MatrUtil.loadTranslate(localTransform, x, y, z);      // local transform of this object
                boolean rotate = theta != 0 || phi != 0 || psi!= 0;
                boolean scale = scaleX!=1 || scaleY!=1 || scaleZ!=1;
                if (rotate || scale) {
                    hasIdentityTransform = false;
                    boolean pivot = pivX != 0 || pivY != 0 || pivZ != 0;
                    if (pivot) {
                        MatrUtil.translateApply( localTransform, pivX, pivY, pivZ);
                    }
                    // The normal matrix takes the same rotations but no translation, pivot or
                    // scale.
                    if (Lepton.POINT_LIGHTS_ENABLED) {
                        if (theta != 0) {
                            MatrUtil.rotateYApply( normalTransform, theta);
                        }
                        if (phi != 0) {
                            MatrUtil.rotateXApply( normalTransform, phi);
                        }
                        if (psi != 0) {
                            MatrUtil.rotateZApply( normalTransform, psi);
                        }
                    }
                    if (theta != 0) {
                        MatrUtil.rotateYApply( localTransform, theta);
                    }
                    if (phi != 0) {
                        MatrUtil.rotateXApply( localTransform, phi);
                    }
                    if (psi != 0) {
                        MatrUtil.rotateZApply( localTransform, psi);
                    }
                    if (scale) {
                        MatrUtil.scaleApply( localTransform, scaleX, scaleY, scaleZ);
                    }
                    if (pivot) {
                        MatrUtil.translateApply( localTransform, -pivX, -pivY, -pivZ);
                    }
                }
                boolean animated = false;
                // COLLADA transforms are multiplied in list order after the plain placement;
                // translate and scale entries with a running animation are first advanced by
                // animate().
                if (Lepton.MODEL.COLLADA && transforms != null) {
                    hasIdentityTransform = false;
                    if (startColladaAnimationTime > 0) {
                        animated = animateColladaAngles();
                    }
                    for (int i = 0; i < transforms.size(); i++) {
                        ColladaTransform transf = transforms.get(i);
                        switch( transf.enumType) {
                            case TRANSFORM:
                                MatrUtil.multiply(tempMatrix, localTransform, transf.matrix);
                                System.arraycopy(tempMatrix, 0, localTransform, 0, 16);
                                break;
                            case TRANSLATE:
                                if (transf.startAnimationTime > 0) {        // not started animations are skipped
                                    animated |= transf.animate(this);
                                }
                                MatrUtil.translateApply(localTransform, transf.vector[0], transf.vector[1], transf.vector[2]);
                                break;
                            case ROTATE:
                                // vector holds the axis in 0 to 2 and the angle in 3; a zero angle
                                // adds nothing and is skipped.
                                if (transf.vector[3] != 0) {
                                    if (Lepton.POINT_LIGHTS_ENABLED) {
                                        MatrUtil.rotateApply(normalTransform,
                                                transf.vector[3], transf.vector[0], transf.vector[1], transf.vector[2]);
                                    }
                                    MatrUtil.rotateApply(localTransform,
                                            transf.vector[3], transf.vector[0], transf.vector[1], transf.vector[2]);
                                }
                                break;
                            case SCALE:
                                if (transf.startAnimationTime > 0) {        // not started animations are skipped
                                    animated |= transf.animate(this);
                                }
                                MatrUtil.scaleApply( localTransform, transf.vector[0], transf.vector[1], transf.vector[2]);
                                break;
                            default:
                                break;
                        }
                    }
                }
                Lepton.dirtyMinY = true;
                // animated keeps the object dirty on the following frames so running animations
                // keep updating its matrix.
                dirty = animated;     // stays dirty while any animation goes on
                dirtyVisibility = true;
                // Forces the children to combine with the new world matrix even if they are clean
                // themselves.
                parentDirty = true; // recalculate the children
            }
            if (!billboardMode) {
                // An object with no translation, rotation, scale or COLLADA transforms reuses its
                // parent's matrix directly and skips the multiply.
                if (hasIdentityTransform) {
                    System.arraycopy( parentTransform, 0, worldTransform, 0, 16);
                } else
                if (LeptonARCore.MULTIOBJECT && anchor!=null) {
                    Lepton.arcore.getWorldTransform( this, parentTransform);
                } else {
                    MatrUtil.multiply4x3(worldTransform, parentTransform, localTransform);      // calculate the world coordinates of this object
                }
            }
            // Moving this object, or any ancestor, invalidates its own EHL and those of markers
            // tracking it.
            if (parentDirty) {
                if (isEHL) {
                    ehl.dirty = true;
                    EHL.dirties = true;
                }
                if (ehlObject!=null) {
                    for (int i=0; i<ehlObject.size(); i++) {
                        ehlObject.elementAt(i).ehl.dirty = true;
                        EHL.dirties = true;
                    }
                }
            }
            if (worldZDirty && calcMinMaxZ) {
                // Only visible meshes widen the Z range, so transparent objects and EHL markers do
                // not affect it.
                if (hasMesh && !isEHL && effectiveAlpha > 0.0f) {
                    transformBoundingBox( worldTransform);
                }
            }
        }
        if (children!=null) {
            for (int i = 0, size = children.length; i < size; i++) {
                // Null entries in the children array are skipped here.
                if (children[i]!=null) {
                    children[i].calculateTransforms( worldTransform, effectiveAlpha, parentDirty, worldZDirty, calcMinMaxZ);
                }
            }
        }
    }

    /**
     * Per-object scratch matrix; the XML and clone constructors allocate it and renderMirrorFrame
     * creates it when missing.
     */
    public float [] tempMatrix;
    /**
     * Writes the product of the local matrices from the root down to this object into matrix,
     * without the model-view matrix and without calling calculateTransforms. Each ancestor
     * computes into its child's tempMatrix, and the shared tempMatrix1 is copied out before the
     * recursion unwinds further.
     */
    public void recalcWorldTransform( float [] matrix) {
        if (parent != null) {
            parent.recalcWorldTransform( tempMatrix);
            MatrUtil.multiply( tempMatrix1, tempMatrix, localTransform);
            System.arraycopy( tempMatrix1, 0, matrix, 0, 16);
        } else {
            System.arraycopy( localTransform, 0, matrix, 0, 16);
        }
    }

    /**
     * Recomputes only the global Z range from the world matrices of the last transform pass,
     * resetting it to an empty range first.
     */
    public void calculateMinMaxZ() {
        Lepton.GLOBAL_MIN_Z = Float.POSITIVE_INFINITY;
        Lepton.GLOBAL_MAX_Z = Float.NEGATIVE_INFINITY;
        calculateMinMaxZ( Lepton.MODELVIEW_MATRIX, alpha, dirty);
    }

    /**
     * Recomputes effective alpha the same way as calculateTransforms and widens the Z range with
     * every visible mesh; children receive this object's world matrix.
     */
    public void calculateMinMaxZ( float [] parentTransform, float parentAlpha, boolean parentDirty) {
        if (alpha == -1) {
            effectiveAlpha = parentAlpha;
        }else if (Lepton.MODEL.COLLADA) {
            effectiveAlpha = alpha * parentAlpha;
        } else {
            effectiveAlpha = alpha;
        }
        if (hasMesh && !isEHL && effectiveAlpha > 0.0f) {
            transformBoundingBox( worldTransform);
        }
        if (children!=null) {
            for (int i = 0, size = children.length; i < size; i++) {
                if (children[i]!=null) {
                    children[i].calculateMinMaxZ( worldTransform, effectiveAlpha, parentDirty);
                }
            }
        }
    }

    /**
     * Recomputes the whole subtree every call, with no dirty check, by applying the cached local
     * matrices under the floor-flipped parent matrix; the children array must not contain nulls
     * here.
     */
    private void calculateReflectionTransforms( float [] parentTransform) {
        MatrUtil.multiply4x3(reflectionWorldTransform, parentTransform, localTransform);      // calculate the world coordinates of this object
        if (children!=null) {
            for (int i = 0, size = children.length; i < size; i++) {
                children[i].calculateReflectionTransforms( reflectionWorldTransform);
            }
        }
    }

    /**
     * Starts a draw pass from the root: selects the main shader, loads the root's matrices and
     * forgets the cached texture and light map bindings, so the first material of the pass binds
     * its own.
     */
    public void renderScene() {
        Shaders.useProgram(Shaders.MAIN_SHADER);
        if (LeptonRenderer.CHECK_GL_ERROR) {
            LeptonRenderer.checkGLError("renderScene 0");
        }
        System.arraycopy( worldTransform, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
        if (LeptonRenderer.REFLECTION_PASS) {
            MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, reflectionWorldTransform);
        } else {
            MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
        }
        LeptonRenderer.setGlobalBufferObject(0, true);
        LightMap.currentlyBoundLightMapTexID = -1;
        LeptonTexture.currentlyBoundTexture = -1;
        // Uniforms 12 and 13 are cleared for color passes so no offsets from a previous
        // greenscreen draw carry over.
        if (!LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW) {
            Uniforms.setUniform1f(12, 0.0f);
            Uniforms.setUniform1f(13, 0.0f);
        }
        render();
    }

    /**
     * Draws this object and then its children. Some branches return early (mirrors, an excluded
     * wall, objects behind the rendered mirror, lattices), and these skip the children too.
     */
    public void render() {
        // Reflection passes draw nothing during hotspot detection or mirror passes.
        if ((Lepton.DETECT_HOTSPOTS || LeptonMirror.MIRROR_PASS) && LeptonRenderer.REFLECTION_PASS) return;
        // The first render of a visible mesh triggers the static scene-wide getMinMaxY, which also
        // fills this object's reflection visibility flags.
        if (materialVisibleInReflection == null && hasMesh && !isEHL && effectiveAlpha > 0.0f) {
            getMinMaxY();
        }
        // The box quad is 6 vertices of 8 floats, i.e. 6 times 8 times 4 = 192 bytes, written at
        // the start of its own buffer, so vertexIndex becomes 0.
        if (boxMeshNotLoaded) {     // upload the box mesh into the VBO
            int size = VERTEX_BUFFER.length * 4;
            if (vboIndex == 0) {
                vboIndex = allocateVBO( size);
            }
            vertexIndex = 0;
            LeptonRenderer.setGlobalBufferObject( vboIndex, true);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, size, FloatBuffer.wrap(VERTEX_BUFFER));
            if (isMirror) {
                for (int i = 0; i < 6; i++) {
                    int k = i * SLICE_SIZE;
Log.w( TAG, VERTEX_BUFFER[k]+" "+VERTEX_BUFFER[k+1]+" "+VERTEX_BUFFER[k+2]+" "+VERTEX_BUFFER[k+3]+" "
        +VERTEX_BUFFER[k+4]+" "+VERTEX_BUFFER[k+5]+" "+VERTEX_BUFFER[k+6]+" "+VERTEX_BUFFER[k+7]);
                }
            }
            boxMeshNotLoaded = false;
            // Clones point at the buffer just written and no longer upload their own copy.
            if (clones != null) {
                for (int i = 0; i < clones.size(); i++) {
                    LeptonObject clone = clones.elementAt(i);
                    clone.vboIndex = vboIndex;
                    clone.vertexIndex = vertexIndex;
                    clone.boxMeshNotLoaded = false;
                }
            }
        }
        // Mirrors are drawn by renderMirrorObject instead; the upload above still runs for them so
        // that buffer holds their quad.
        if (isMirror) return;
        if (this == LeptonMirror.EXCLUDE_WALL && LeptonMirror.MIRROR_PASS) return;
        // Runs once per object: normals are bent using world positions and a point at the camera
        // distance along -Z, then the whole vertex range is rewritten. The byte offset is
        // vertexIndex times 32.
        if (Lepton.SPHERICAL_NORMALS && !sphericalNormalsApplied && hasMesh && !isEHL
                && Lepton.MODEL.sphericalNormalsScale > 0.0f) {
            float dist = LeptonView.CAMERA.dist;
Log.e( TAG, "Calc sph normals for "+objID+" dist="+dist);
            sphericalNormals( worldTransform, VERTEX_BUFFER, faces * 3, Lepton.MODEL.sphericalNormalsScale, 0.0f, 0.0f, -dist);
            LeptonRenderer.setGlobalBufferObject( vboIndex, true);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, vertexIndex * SLICE_SIZE * 4, faces * 3 * SLICE_SIZE * 4,
                    FloatBuffer.wrap(VERTEX_BUFFER));
            // Keeps the CPU copy only when some material can be translucent.
            if (!hasAlphaTriangles()) {
                VERTEX_BUFFER = null;       // the copy is kept only for alpha triangles
            }
            sphericalNormalsApplied = true;
        }
        boolean projectionReady = false;
        // Tracked hotspots are projected only in the main color pass; projectionReady avoids
        // computing the same matrix product twice.
        if (!LeptonRenderer.REFLECTION_PASS && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW
                && trackedHotspots != null && trackedHotspots.size() > 0) {
            MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
            for (int i = 0; i < trackedHotspots.size(); i++) {
                trackHotspot( trackedHotspots.elementAt(i));
            }
            projectionReady = true;
        }
        if (!LeptonRenderer.REFLECTION_PASS && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW
                && Lepton.TRACK_HOTSPOT != null && objID.equals( Lepton.TRACK_HOTSPOT.objectID)) {
            MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
            trackHotspot( Lepton.TRACK_HOTSPOT);
            LeptonRenderer.trackCount++;
            projectionReady = true;
        }
        // A spline takes the place of the mesh in color passes.
        if (spline3D != null && effectiveAlpha > 0.0f && !LeptonRenderer.REFLECTION_PASS
                && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW) {
            MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
            spline3D.renderSpline3D();
        } else if ((hasMesh || isEHL) && effectiveAlpha > 0.0f) {
            // During the mirror pass, objects with most of their bounding box behind the mirror
            // plane are skipped, together with their children.
            if (LeptonMirror.MIRROR_PASS && behindTheMirror( LeptonMirror.RENDERED_MIRROR)) return;
            boolean pointLit = false;
            if (Lepton.POINT_LIGHTS_ENABLED && !LeptonRenderer.REFLECTION_PASS && !LeptonRenderer.RENDER_DEPTH
                    && !LeptonRenderer.RENDER_SHADOW && !Lepton.RENDER_FOR_DIGGER) {
                // The point light shader replaces blending with opaque drawing for objects marked
                // as point lit.
                if (isPointLit) {
                    Shaders.useProgram(Shaders.POINT_LIGHT_SHADER);
                    PointLights.setNormalMatrix( this);
                    GLES20.glDisable(GLES20.GL_BLEND);
                    pointLit = true;
                } else {
                    Shaders.useProgram(Shaders.MAIN_SHADER);
                }
            }
            if (LeptonRenderer.REFLECTION_PASS) {
                MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, reflectionWorldTransform);
            } else if (!projectionReady) {
                MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
            }
            // A globe lattice replaces the mesh draw and returns before the children are drawn.
            if (globeLattice != null) {
                globeLattice.renderLattice();
                return;
            }
            if (!isPointLit && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW
                    && LeptonMaterial.greenscreenShader != -1) {
                Uniforms.setUniform1f(12, du);
                Uniforms.setUniform1f(13, dv);
            }
            if (Lepton.DETECT_HOTSPOTS) {
                setObjectColor( objIndex);
            }
            // When RENDER_ONLY is set, only the object with that ID draws its material groups.
            if (RENDER_ONLY == null || objID.equals( RENDER_ONLY)) {
                // The shadow pass draws all triangles of a fully opaque object in one call using
                // only the projection-model-view matrix.
                if (Lepton.SHADOW_VISIBLE && LeptonRenderer.RENDER_SHADOW && effectiveAlpha == 1.0f) {
                    Uniforms.setUniformMatrix4x4(0, projectionModelViewMatrix);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexIndex, faces * 3);
                } else {
                    // Groups follow each other in the buffer: with matCount {10, 4}, group 0 uses
                    // vertices vertexIndex to vertexIndex+29 and group 1 starts at vertexIndex+30.
                    int offset = 0;     // vertex offset of the current material
                    boolean matricesSet = false;
                    for (int m = 0; m < matLen; m++) {
                        int count = matCount[m];
                        LeptonMaterial material = Lepton.MODEL.materials.get( mat[m]);
                        // Groups whose material alpha is 0.01 or less are skipped, and with
                        // OM_CULL so are groups whose box lies outside the view, except for digger
                        // rendering and EHL markers.
                        if (!(material.alpha <= 0.01f) && (!Lepton.OM_CULL || Lepton.RENDER_FOR_DIGGER || isEHL
                                || !ombbox[m].isCulled( projectionModelViewMatrix))) {
                            boolean hasAlpha = material.hasAlpha();
                            boolean fading = effectiveAlpha < 1.0f;
                            // With RENDER_FADED_AS_ALPHA (true by default) a faded object goes
                            // through the alpha batch, not the fading batch.
                            if (fading && RENDER_FADED_AS_ALPHA) {
                                hasAlpha = true;
                                fading = false;
                            }
                            // During hotspot detection with ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT,
                            // translucent or fading groups are skipped altogether, so picking
                            // reaches the objects behind them.
                            if (!Lepton.DETECT_HOTSPOTS || !LeptonRenderer.ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT
                                    || !hasAlpha && !fading) {
                                boolean opaque = Lepton.DETECT_HOTSPOTS || !hasAlpha && !fading;
                                int alphaTris = 0;      // leading triangles of the material rendered as alpha batch
                                // In the reflection pass a non-opaque group is neither batched nor
                                // drawn, since opaque stays false.
                                if (!opaque && !LeptonRenderer.REFLECTION_PASS) {
                                    if (hasAlpha) {
                                        if (Lepton.DETECT_FAKE_ALPHA) {
                                            // The leading alphaCount[m] triangles are batched; the
                                            // rest are batched too when fading, otherwise drawn
                                            // now. With count 12 and alphaCount 5, 15 vertices are
                                            // batched and 7 triangles are drawn from
                                            // vertexIndex+offset+15.
                                            if (alphaCount != null && alphaCount[m] != -1) {
                                                if (alphaCount[m] > 0) {
                                                    LeptonRenderer.addAlphaBatch( this, material, vertexIndex + offset,
                                                            alphaCount[m] * 3, effectiveAlpha, isEHL, false, false);
                                                }
                                                if (count - alphaCount[m] > 0) {
                                                    alphaTris = alphaCount[m];
                                                    if (fading) {
                                                        int rest = count - alphaTris;
                                                        if (rest > 0) {
                                                            LeptonRenderer.addAlphaBatch( this, material,
                                                                    alphaTris * 3 + (vertexIndex + offset), rest * 3,
                                                                    effectiveAlpha, isEHL, false, false);
                                                        }
                                                    } else {
                                                        opaque = true;      // the rest of triangles are opaque
                                                    }
                                                }
                                            } else {
                                                LeptonRenderer.addAlphaBatch( this, material, vertexIndex + offset,
                                                        count * 3, effectiveAlpha, isEHL, false, false);
                                            }
                                        } else {
                                            // RENDER_OPAQUE_ONLY drops alpha batches entirely.
                                            if (!Lepton.RENDER_OPAQUE_ONLY) {
                                                LeptonRenderer.addAlphaBatch( this, material, vertexIndex + offset,
                                                        count * 3, effectiveAlpha, isEHL, false, false);
                                            }
                                        }
                                    }
                                    if (fading && !hasAlpha) {
                                        LeptonRenderer.addFadingBatch( this, material, vertexIndex + offset, count * 3,
                                                effectiveAlpha, isEHL, false, false);
                                    }
                                }
                                if (opaque) {
                                    if (!Lepton.DETECT_HOTSPOTS && !LeptonRenderer.RENDER_DEPTH
                                            && !LeptonRenderer.RENDER_SHADOW) {
                                        material.setMaterialProperties( effectiveAlpha, this, pointLit);
                                    }
                                    // The matrices are uploaded once per call, by the first opaque
                                    // group that is drawn without a greenscreen shader.
                                    if (!matricesSet && LeptonMaterial.greenscreenShader == -1) {
                                        Uniforms.setUniformMatrix4x4(0, projectionModelViewMatrix);
                                        if (!LeptonRenderer.RENDER_SHADOW) {
                                            if (LeptonRenderer.REFLECTION_PASS) {
                                                Uniforms.setUniformMatrix4x4(1, reflectionObjectTransform);
                                            } else {
                                                Uniforms.setUniformMatrix4x4(1, worldTransform);
                                            }
                                        }
                                        matricesSet = true;
                                    }
                                    if (Lepton.DETECT_HOTSPOTS) {
                                        LeptonMaterial.enableCullFace( !material.backface);
                                    }
                                    if (isEHL) {
                                        if (ehlReady && (RENDER_ONLY == null || RENDER_ONLY.equals( objID))
                                                && Lepton.RENDER_EHL) {
                                            ehl.render();
                                        }
                                    } else if (RENDER_ONLY == null || RENDER_ONLY.equals( objID)) {
                                        if (LeptonMaterial.greenscreenShader != -1) {
                                            LeptonRenderer.checkGLError("Before Greenscreen rendering");
                                        }
                                        // With RENDER_ALPHA_ONLY the opaque draw is skipped, while
                                        // the counters below still count those triangles.
                                        if (!Lepton.RENDER_ALPHA_ONLY) {
                                            LeptonRenderer.setGlobalBufferObject( vboIndex, false);
                                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexIndex + offset + alphaTris * 3,
                                                    (count - alphaTris) * 3);
                                        }
                                        if (LeptonRenderer.REFLECTION_PASS) {
                                            Lepton.REFL_TRI_COUNT += count - alphaTris;
                                        } else {
                                            Lepton.TRI_COUNT += count - alphaTris;
                                        }
                                        Lepton.BATCH_COUNT++;
                                        // A greenscreen shader is used for a single draw:
                                        // afterwards the main shader is restored and the marker
                                        // cleared.
                                        if (LeptonMaterial.greenscreenShader != -1) {
                                            LeptonRenderer.checkGLError("After Greenscreen ");
                                            Shaders.useProgram(Shaders.MAIN_SHADER);
                                            LeptonMaterial.greenscreenShader = -1;
                                        }
                                    }
                                }
                            }
                        }
                        // The offset advances for skipped groups too, keeping later groups aligned
                        // with their vertices.
                        offset += count * 3;
                    }
                }
            }
        }
        if (children!=null) {
            for (int i = 0, size = children.length; i < size; i++) {
                children[i].render();
            }
        }
    }

    /**
     * Draws one deferred alpha or fading batch. It uses this object's projectionModelViewMatrix
     * and worldTransform as left by its last render call, and the batch's object for the buffer,
     * vertex range and EHL.
     */
    public void renderBatch( LeptonRenderer.AlphaBatch batch, boolean useMaterial) {
        if (Lepton.DETECT_HOTSPOTS) {
            setObjectColor( objIndex);
        } else if (useMaterial && !Lepton.DETECT_HOTSPOTS && !LeptonRenderer.RENDER_DEPTH) {
            batch.mat.setMaterialProperties( batch.effectiveAlpha, batch.object);
        } else {
            LeptonMaterial.enableCullFace( !batch.mat.backface);
        }
        if (useMaterial) {
            Uniforms.setUniform1f(12, du);
            Uniforms.setUniform1f(13, dv);
        }
        Uniforms.setUniformMatrix4x4(0, projectionModelViewMatrix);
        Uniforms.setUniformMatrix4x4(1, worldTransform);
        if (batch.isEHL) {
            if (RENDER_ONLY == null || RENDER_ONLY.equals( batch.object.objID)) {
                batch.object.ehl.render();
            }
        } else {
            if (RENDER_ONLY == null || RENDER_ONLY.equals( batch.object.objID)) {
                LeptonRenderer.setGlobalBufferObject( batch.object.vboIndex, false);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, batch.offset, batch.length);
                Lepton.ALPHA_TRI_COUNT += batch.length / 3;
                Lepton.BATCH_COUNT++;
            }
        }
    }

    /**
     * Widens the global Z range with the Z of the eight transformed bounding box corners.
     */
    private void transformBoundingBox( float [] transform) {
        if (bb == null) return;
        for (int i = 0; i < 8; i++) {               // eight corners of the bounding box
            float z = MatrUtil.multiplyByVecZ( transform, bb[i]);
            if (z < Lepton.GLOBAL_MIN_Z) Lepton.GLOBAL_MIN_Z = z;
            if (z > Lepton.GLOBAL_MAX_Z) Lepton.GLOBAL_MAX_Z = z;
        }
    }

    /**
     * Projects an object-space point to framebuffer pixels, with y counted from the top over a
     * height reduced by the toolbar. With width 1080, height 1920 and toolbar 120, NDC (0,0)
     * becomes x 540 and y 1920 minus 900 plus 1 = 1021.
     */
    public ScreenCoords screenCoords( float px, float py, float pz) {
        float [] result = new float[3];
        float [] point = {px, py, pz};
        // Invisible objects skip render, which would have refreshed this matrix, so it is computed
        // here.
        if (effectiveAlpha == 0.0f) {
            MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
        }
        MatrUtil.multiplyProjectionByVec3( result, projectionModelViewMatrix, point);
        ScreenCoords coords = new ScreenCoords();
        coords.x = Math.round((result[0] + 1.0f) / 2.0f * LeptonRenderer.framebufferWidth);
        int height = LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT;
        coords.y = LeptonRenderer.framebufferHeight - Math.round((result[1] + 1.0f) / 2.0f * height) + 1;
        coords.z = result[2];
        return (coords);
    }

    /**
     * Same projection over the full framebuffer height, using the matrix render has just computed;
     * with height 1920, NDC y 0 becomes 1920 minus 960 plus 1 = 961.
     */
    public ScreenCoords screenCoords2( float px, float py, float pz) {
        float [] result = new float[3];
        float [] point = {px, py, pz};
        MatrUtil.multiplyProjectionByVec3( result, projectionModelViewMatrix, point);
        ScreenCoords coords = new ScreenCoords();
        coords.x = Math.round((result[0] + 1.0f) / 2.0f * LeptonRenderer.framebufferWidth);
        int height = LeptonRenderer.framebufferHeight;
        coords.y = LeptonRenderer.framebufferHeight - Math.round((result[1] + 1.0f) / 2.0f * height) + 1;
        coords.z = result[2];
        return (coords);
    }

    // encodes the object index into the color used for hotspot detection
    public static void setObjectColor( int index) {
        float r, g, b, a = 0.0f;
        // For the offscreen buffer the index goes into alpha, exact only up to 255. Otherwise 3
        // bits go into the high bits of each channel: index 77 gives b=160/255, g=32/255,
        // r=32/255, and indices repeat after 511.
        if (LeptonHotspot.USE_FBO) {
            r = 0.0f;
            g = 0.0f;
            b = 0.0f;
            a = index / 255.0f; // the offscreen buffer: index in alpha, as numberFromColor reads it
        } else {
            b = ((index & 7) << 5) / 255.0f;
            g = ((index >> 3 & 7) << 5) / 255.0f;
            r = ((index >> 6 & 7) << 5) / 255.0f;
        }
        Uniforms.setUniform4f(2, r, g, b, a);
        Uniforms.setUniform1i(3, 0);
        Uniforms.setUniform1i(4, 0);
        Uniforms.setUniform1i(5, 0);
        // Blending is disabled so the encoded color reaches the framebuffer unchanged.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Reports a hotspot's screen position when it is on screen, in front of the far plane (NDC z
     * below 1) and has moved. The single tracked hotspot fires a trackHotspot(...) event; the
     * others are appended as "id x y " (plus Z when enabled) to the renderer's list.
     */
    private void trackHotspot( LeptonHotspot hotspot) {
        // trackCount is incremented only after the single tracked hotspot is handled, so all
        // hotspots are checked while it is a multiple of 3.
        if (LeptonRenderer.trackCount % 3 != 0) return;     // track every 3rd frame only
        ScreenCoords coords = screenCoords2( hotspot.x, hotspot.y, hotspot.z);
        if (coords.x >= 0 && coords.x <= LeptonRenderer.framebufferWidth && coords.y >= 0
                && coords.y <= LeptonRenderer.framebufferHeight) {
            if (!(coords.z >= 1.0f)
                    && (coords.x != lastHotspotX || coords.y != lastHotspotY || LeptonRenderer.TRACKED_HOTSPOT_Z)) {
                // Coordinates are divided by the scaled density when UI.USE_SCALED_DENSITY is set,
                // so reported positions are in density units instead of pixels.
                float density = UI.USE_SCALED_DENSITY ? Lepton.scaledDensity : 1.0f;
                if (hotspot == Lepton.TRACK_HOTSPOT) {
                    UI.fireEvent( "trackHotspot('"+hotspot.hotspotID+"',"+coords.x/density+","+coords.y/density+")");
                    UI.postSceneChange();
                } else if (LeptonRenderer.trackedHotspotsList != null) {
                    LeptonRenderer.trackedHotspotsList.append( hotspot.hotspotID).append(" ").append( coords.x/density)
                            .append(" ").append( coords.y/density).append(" ");
                    if (LeptonRenderer.TRACKED_HOTSPOT_Z) {
                        float hotspotZ = MatrUtil.multiplyByXYZ_Z( worldTransform, hotspot.x, hotspot.y, hotspot.z);
                        LeptonRenderer.trackedHotspotsList.append( hotspotZ).append(" ");
                    }
                }
                lastHotspotX = coords.x;
                lastHotspotY = coords.y;
            }
        }
    }

    // bends the normals of 'count' vertices away from the point (cx,cy,cz)
    private void sphericalNormals( float [] transform, float [] buf, int count, float scale, float cx, float cy, float cz) {
        for (int v = 0; v < count; v++) {
            int k = v * SLICE_SIZE;
            MatrUtil.multiplyByVec3( this.xyz, transform, buf, k);
            float [] xyz = this.xyz;
            float dx = xyz[0] - cx;
            float dy = xyz[1] - cy;
            float dz = xyz[2] - cz;
            float d = (Math.abs(dx) + Math.abs(dy) + Math.abs(dz)) * 0.618034f;
            float factor = (d + d) * scale / (d * d + (dx * dx + dy * dy + dz * dz));
            buf[k + 5] += dx * factor;
            buf[k + 6] += dy * factor;
            buf[k + 7] += factor * dz;
            float len2 = buf[k + 5] * buf[k + 5] + buf[k + 6] * buf[k + 6] + buf[k + 7] * buf[k + 7];
            float a = (scale + 1.0f) * 0.75f;
            float b = (a * a + len2) / (a + a);
            float norm = (b + b) / (b * b + len2);
            buf[k + 5] *= norm;
            buf[k + 6] *= norm;
            buf[k + 7] *= norm;
        }
    }

    /**
     * True if any material group is translucent, has swaps, or uses a texture with alpha; render
     * uses this to decide whether the CPU vertex copy is kept.
     */
    public boolean hasAlphaTriangles() {
        for (int i = 0; i < matLen; i++) {
            LeptonMaterial material = Lepton.MODEL.materials.get( mat[i]);
            if (material.alpha < 1.0f || material.hasSwaps) {
                return (true);
            }
            if (material.texture != null && material.texture.hasAlpha) {
                return (true);
            }
        }
        return (false);
    }

    public LeptonObject mirrorOnWall;
    public boolean isMirror;
    public boolean onWall;
    public boolean isFloor;
    public float floorY;
    public boolean isDiggerPlane;
    public boolean isDuplicate = false;
    /**
     * Set when a box, floor or mirror quad sits in VERTEX_BUFFER waiting to be uploaded by render.
     */
    private boolean boxMeshNotLoaded;
    public float      boxTexWidth, boxTexDepth;
    private LeptonMaterial          boxMaterial;
    public int stencilValue;
    public boolean mirrorStencilRendered;
    public boolean noFakeAlphas = false;
    public float [] minXYZ, maxXYZ, minUV, maxUV;
    public float [] ARMinMax;
    public float VERTEX_BUFFER [];
    /**
     * Arguments of the last box call, compared with the next call so repeated identical calls are
     * ignored.
     */
    private String [] origArgs = null;
    private boolean hasIdentityTransform = false;

    // for mirror algorithm
    public int behind, behindSet;
    public float mirrorScreenBB_X0, mirrorScreenBB_X1, mirrorScreenBB_Y0, mirrorScreenBB_Y1,
            mirrorScreenBB_Z0, mirrorScreenBB_Z1;
    /**
     * Static scratch vectors shared by all objects for the mirror tests.
     */
    private static float [] mirrorVec0 = new float[3];
    private static float [] mirrorVec1 = new float[3];
    private static float [] mirrorVec2 = new float[3];
    private static float [] mirrorVec3 = new float[3];
    private static float [] screenCoord = new float[3];

    public GlobeLattice globeLattice;
    public float  [] normalTransform;
    public Spline3D spline3D;
    public ShaderPostProc shader;
    /**
     * Routes faded objects into the alpha batch instead of the fading batch; see render.
     */
    public static  boolean      RENDER_FADED_AS_ALPHA = true;
    public float [] projectionModelViewMatrix;
    public LeptonObject [] children;
    public int occluding = 0;
    public Vector <LeptonHotspot> trackedHotspots = null;
    /**
     * Write cursor, in floats, used while box vertices are added to VERTEX_BUFFER.
     */
    private int    trindex;
    private Vector <LeptonObject> clones = null;
    /**
     * When not null, only the object with this ID draws its mesh, in render and in renderBatch.
     */
    public static String RENDER_ONLY = null;
    /**
     * Static scratch for angles interpolated by animateColladaAngles.
     */
    private static LeptonView.EulerAngles out = new LeptonView.EulerAngles();

    // addBoxVertex add one vertex into the VERTEX_BUFFER array
    private void addBoxVertex( float x, float z, float u, float v) {
        VERTEX_BUFFER[trindex + 0] = x;
        VERTEX_BUFFER[trindex + 1] = 0;
        VERTEX_BUFFER[trindex + 2] = z;
        VERTEX_BUFFER[trindex + 3] = u;
        VERTEX_BUFFER[trindex + 4] = v;
        VERTEX_BUFFER[trindex + 5] = 0.0f;
        VERTEX_BUFFER[trindex + 6] = 1.0f;      // normal
        VERTEX_BUFFER[trindex + 7] = 0.0f;
        trindex += 8;
    }

    // addBoxVertex for mirror
    private void addBoxVertexMirror( float x, float y, float u, float v) {
Log.e( TAG, "addBoxVertex "+x+" "+y+" 0.0    "+u+" "+v);
        VERTEX_BUFFER[trindex + 0] = x;
        VERTEX_BUFFER[trindex + 1] = y;
        VERTEX_BUFFER[trindex + 2] = 0.0f;
        VERTEX_BUFFER[trindex + 3] = u;
        VERTEX_BUFFER[trindex + 4] = v;
        VERTEX_BUFFER[trindex + 5] = 0.0f;
        VERTEX_BUFFER[trindex + 6] = 0.0f;
        VERTEX_BUFFER[trindex + 7] = 1.0f;
        trindex += 8;
    }

    /**
     * Screen position in whole pixels with y from the top, plus the projected depth in normalized
     * device coordinates.
     */
    class ScreenCoords {
        public int x,y;
        public float z;
    }

    public static void setPosition( String objID, float x, float y, float z) {
        setPosition( objID, x,y,z,-1);
    }

    /**
     * Unlike the instance setter, this one negates z only when CONSISTENT_Z is set, does not take
     * the scene lock, and discards COLLADA transforms (keeping their scale), so the new position
     * is not combined with them.
     */
    public static void setPosition( String objID, float x, float y, float z, int index) {
        LeptonObject object;
        if (index>0) {
            object = Lepton.MODEL.objectsVector.get( index);
        } else {
            object = Lepton.MODEL.objects.get(objID);
        }
        if (object != null) {
            object.x = x;
            object.y = y;
            if (Lepton.CONSISTENT_Z) {
                object.z = -z;
            }else {
                object.z = z;
            }
            object.dirty = true;
            if (Lepton.MODEL.COLLADA) {
                object.deleteColladaTransforms();
            }
        } else {
            Log.e( TAG, "setPosition: invalid object ID: "+objID);
        }
    }


    public static void setOrientation( String objID, float theta, float phi, float psi) {
        setOrientation( objID, theta, phi, psi, -1);
    }

    /**
     * theta is negated only with CONSISTENT_Z; as with setPosition, COLLADA transforms are dropped
     * except for their scale.
     */
    public static void setOrientation( String objID, float theta, float phi, float psi, int index)
    {
        LeptonObject object;
        if (index>0) {
            object = Lepton.MODEL.objectsVector.get( index);
        } else {
            object = Lepton.MODEL.objects.get(objID);
        }
        if (object != null) {
            object.theta = theta;
            if (Lepton.CONSISTENT_Z) {
                object.theta = -theta;
            }
            object.phi = phi;
            object.psi = psi;
            object.dirty = true;
            if (Lepton.MODEL.COLLADA) {
                object.deleteColladaTransforms();
            }
        } else {
            Log.e( TAG, "setOrientation: invalid object ID: "+objID);
        }
    }

    public static void setAlpha( String objID, float alpha) {
        setAlpha( objID, alpha, -1);
    }

    /**
     * Goes through the instance setter, so this one does take the scene lock.
     */
    public static void setAlpha( String objID, float alpha, int index)
    {
        LeptonObject object;
        if (index>0) {
            object = Lepton.MODEL.objectsVector.get( index);
        } else {
            object = Lepton.MODEL.objects.get(objID);
        }
        if (object != null) {
            object.setAlpha(alpha);
        } else {
            Log.e( TAG, "setAlpha: invalid object ID: "+objID);
        }
    }

    /**
     * Copies an object under the same parent; an existing clone with the same ID is kept, except
     * for VR clients, where the copy is always made.
     */
    public static void copyObject( String objID, String cloneId) {
        LeptonObject object = Lepton.MODEL.objects.get(objID);
        if (object != null) {
            if (!Lepton.VR_CLIENT && object.clones!=null) {
                for (int i=0; i<object.clones.size(); i++) {
                    if (object.clones.elementAt(i).objID.equals( cloneId)) {
Log.w( TAG, "Re-use clone "+cloneId+" of object "+object.objID);
                        return;     // don't create object copy if it already exists
                    }
                }
            }
            new LeptonObject( object, object.parent, cloneId);
        } else {
            Log.e(TAG, "copyObject: invalid object ID: " + objID);
        }
    }


    /**
     * Updates the box with the given ID or creates it under the scene root; the geometry is
     * uploaded on its next render.
     */
    public static void boxObject( String objID, int width, int depth, float r, float g, float b,
                                  float ambient, float diffuse, float specular,
                                  String texKey, String image, int meshLevel) {
        LeptonObject object,objectNew;
        object = Lepton.MODEL.objects.get( objID);
        if (object != null) {
            object.setBoxAttrs(width, depth, r, g, b, ambient, diffuse, specular, texKey, image, meshLevel);
        } else {
            objectNew = new LeptonObject(objID);
            objectNew.setBoxAttrs(width, depth, r, g, b, ambient, diffuse, specular, texKey, image, meshLevel);
            Log.w( TAG, " Box object created "+objectNew);
        }
    }


    /**
     * The material is created on the first call; later calls change only its color. Geometry is
     * rebuilt only when width or depth change, and both start at 0.
     */
    public void setBoxAttrs( int width, int depth, float r, float g, float b,
                             float ambient, float diffuse, float specular,
                             String texKey, String image, int meshLevel) {
        Log.d( TAG, "setBoxAttrs");
        if (boxMaterial==null) {
            boxMaterial = new LeptonMaterial(width, depth, r, g, b, ambient, diffuse, specular,
                    texKey, image, meshLevel);
        } else {
            boxMaterial.r = r;
            boxMaterial.g = g;
            boxMaterial.b = b;
        }
        if (width != this.width || depth != this.depth) {
            // buffer not re-allocated if just change the color or texture
            faces = 2;
            vertices = 2 * 3;
            VERTEX_BUFFER = new float[vertices * SLICE_SIZE];
            this.width = width;
            this.depth = depth;
            float halfW = width / 2, halfD = depth / 2;
            trindex = 0;
            addBoxVertex(-halfW, -halfD, boxMaterial.boxmatU0, boxMaterial.boxmatV0);
            addBoxVertex(halfW, -halfD, boxMaterial.boxmatU1, boxMaterial.boxmatV0);
            addBoxVertex(-halfW, halfD, boxMaterial.boxmatU0, boxMaterial.boxmatV1);

            addBoxVertex(halfW, -halfD, boxMaterial.boxmatU1, boxMaterial.boxmatV0);
            addBoxVertex(halfW, halfD, boxMaterial.boxmatU1, boxMaterial.boxmatV1);
            addBoxVertex(-halfW, halfD, boxMaterial.boxmatU0, boxMaterial.boxmatV1);


            // Bounds are flat in Y, so all eight corners lie at y 0 and only X and Z are set on
            // the culling box.
            minXYZ = new float[]{-halfW, 0, -halfD};
            maxXYZ = new float[]{halfW, 0, halfD};
            bb = new float[8][];
            bb[0] = new float[]{minXYZ[0], minXYZ[1], maxXYZ[2]};
            bb[1] = new float[]{minXYZ[0], minXYZ[1], minXYZ[2]};
            bb[2] = new float[]{minXYZ[0], maxXYZ[1], maxXYZ[2]};
            bb[3] = new float[]{minXYZ[0], maxXYZ[1], minXYZ[2]};
            bb[4] = new float[]{maxXYZ[0], minXYZ[1], maxXYZ[2]};
            bb[5] = new float[]{maxXYZ[0], minXYZ[1], minXYZ[2]};
            bb[6] = new float[]{maxXYZ[0], maxXYZ[1], maxXYZ[2]};
            bb[7] = new float[]{maxXYZ[0], maxXYZ[1], minXYZ[2]};

            ombbox = new BoundingBox[1];
            ombbox[0] = new BoundingBox();
            ombbox[0].minX = -halfW;
            ombbox[0].maxX = halfW;
            ombbox[0].minZ = -halfD;
            ombbox[0].maxZ = halfD;

            matLen = 1;
            matCount = new int[1];
            matCount[0] = faces;
            mat = new int[1];
            mat[0] = boxMaterial.index;
            hasMesh = true;
            // The quad is uploaded on the next render; a nonzero vboIndex is reused, since the
            // quad always needs the same 192 bytes.
            boxMeshNotLoaded = true;
        }
    }

    public static void boxObjectTex( String[] args) {
        String objID = args[1];
        LeptonObject object, newObject;
        object = Lepton.MODEL.objects.get( objID);
        if (object != null) {
            object.setBoxTexAttrs(args);
            object.clones = null;       // clones become obsolete because buffer is re-allocated
        } else {
            newObject = new LeptonObject(objID);
            newObject.setBoxTexAttrs(args);
            Log.w(TAG, " Box object created " + newObject);
        }
    }

    private int depth, width;

    /**
     * args: [1] ID, [2] material key, [3] width, [4] depth, [5] image name or #rrggbb color,
     * [6]-[9] u0 v0 u1 v1 or "undefined" (0,0,1,1), [10] floor flag. Only [1] to [9] are compared
     * with the previous call, so a call differing only in the floor flag is ignored.
     */
    public void setBoxTexAttrs( String[] args) {
        boolean sameValues = true;
        if (origArgs != null) {
            for (int i = 1; i < 10; i++) {
                if (!args[i].equals( origArgs[i])) {
Log.w( TAG, args[i]+" .. "+origArgs[i]);
                    sameValues = false;
                    break;
                }
            }
            if (sameValues) {
                Log.w( TAG, "The same parameters of boxObjectTex. Ignored");
                return;
            }
        }
        origArgs = args;
Log.w( TAG, args[0]+" "+args[1]+" "+args[2]+" "+args[3]+" "+args[4]+" "+args[5]+" "+args[6]+" "+args[7]+" "+args[8]+" "+args[9]+" floor="+args[10]);

        String materialKey = args[2];
        float  texWidth = Float.parseFloat( args[3]);
        float  texDepth = Float.parseFloat( args[4]);
        String image = args[5];
        float  u0 = args[6].equals("undefined") ? 0f : Float.parseFloat( args[6]),
               v0 = args[7].equals("undefined") ? 0f : Float.parseFloat( args[7]),
               u1 = args[8].equals("undefined") ? 1f : Float.parseFloat( args[8]),
               v1 = args[9].equals("undefined") ? 1f : Float.parseFloat( args[9]);
        isFloor = args[10].equals( "true");
        LeptonMaterial material;
        // The material is found by name or created only on the first call; later calls reuse it.
        if (boxMaterial == null) {      // plane included to scene for the 1st time
            material = Lepton.MODEL.materialsByName.get(materialKey);
            if (material == null) {
                material = new LeptonMaterial(materialKey);
            }
            boxMaterial = material;
            // A "#rrggbb" value sets a color instead of a texture: "#ff8000" gives r 1.0, g about
            // 0.502, b 0.
            if (image.indexOf("#") == 0) {
                material.r = (float) Integer.parseInt(image.substring(1, 3), 16) / 255.0f;
                material.g = (float) Integer.parseInt(image.substring(3, 5), 16) / 255.0f;
                material.b = (float) Integer.parseInt(image.substring(5, 7), 16) / 255.0f;
                image = null;
            }
            boxMaterial.wrapU=true;     // don't want texture to be clamped on floors and walls
            boxMaterial.wrapV=true;
        }
        // A texture is created only when the image name changes.
        if (image != null && (boxMaterial.imageName == null || !boxMaterial.imageName.equals( image))) {
            boxMaterial.imageName = image;
            boxMaterial.createTexture();
        }
            // Unlike setBoxAttrs, the geometry is rebuilt on every accepted call.
            faces = 2;
            vertices = 2 * 3;
            VERTEX_BUFFER = new float[vertices * SLICE_SIZE];
        this.boxTexWidth  = texWidth;
        this.boxTexDepth = texDepth;
        float halfW = texWidth / 2, halfD = texDepth / 2;
        trindex = 0;
        addBoxVertex(-halfW, -halfD, u0, v0);
        addBoxVertex(halfW, -halfD, u1, v0);
        addBoxVertex(-halfW, halfD, u0, v1);

        addBoxVertex(halfW, -halfD, u1, v0);
        addBoxVertex(halfW, halfD, u1, v1);
        addBoxVertex(-halfW, halfD, u0, v1);


        minXYZ = new float[]{-halfW, 0, -halfD};
        maxXYZ = new float[]{halfW, 0, halfD};
        bb = new float[8][];
        bb[0] = new float[]{minXYZ[0], minXYZ[1], maxXYZ[2]};
        bb[1] = new float[]{minXYZ[0], minXYZ[1], minXYZ[2]};
        bb[2] = new float[]{minXYZ[0], maxXYZ[1], maxXYZ[2]};
        bb[3] = new float[]{minXYZ[0], maxXYZ[1], minXYZ[2]};
        bb[4] = new float[]{maxXYZ[0], minXYZ[1], maxXYZ[2]};
        bb[5] = new float[]{maxXYZ[0], minXYZ[1], minXYZ[2]};
        bb[6] = new float[]{maxXYZ[0], maxXYZ[1], maxXYZ[2]};
        bb[7] = new float[]{maxXYZ[0], maxXYZ[1], minXYZ[2]};

        ombbox = new BoundingBox[1];
        ombbox[0] = new BoundingBox();
        ombbox[0].minX = -halfW;
        ombbox[0].maxX = halfW;
        ombbox[0].minZ = -halfD;
        ombbox[0].maxZ = halfD;

        matLen = 1;
        matCount = new int[1];
        matCount[0] = faces;
        mat = new int[1];
        mat[0] = boxMaterial.index;
        hasMesh = true;
        boxMeshNotLoaded = true;
        // A floor also becomes a teleport plane for VR clients when teleporting anywhere is
        // enabled.
        if (Lepton.VR_CLIENT && Lepton.TELEPORT_ANYWHERE && this.isFloor) {
            VR_Teleport.createPlane( this);
        }
    }

    public static LeptonObject boxObjectMirror( String[] args) {
        String objID = args[1];
        LeptonObject object, newObject;
        object = Lepton.MODEL.objects.get( objID);
        if (object != null) {
            object.setBoxMirrorAttrs(args);
            object.clones = null;       // clones become obsolete because buffer is re-allocated
        } else {
            newObject = new LeptonObject(objID);
            newObject.setBoxMirrorAttrs(args);
            Log.w(TAG, " Box mirror object created " + newObject);
            object = newObject;
        }
        return (object);
    }

    /**
     * args: [2] wall ID, "null" or "undefined", [3] width, [4] height, [5] #RRGGBBAA tint, [6]
     * frame width or "undefined", [7] #RRGGBB frame color. Every argument from [1] on is compared
     * with the previous call.
     */
    public void setBoxMirrorAttrs( String[] args) {
        boolean sameValues = true;
        if (origArgs != null) {
            for (int i = 1; i < args.length; i++) {
                if (!args[i].equals( origArgs[i])) {
Log.w( TAG, args[i]+" .. "+origArgs[i]);
                    sameValues = false;
                    break;
                }
            }
            if (sameValues) {
                Log.w( TAG, "The same parameters of boxObjectMirror. Ignored");
                return;
            }
        }
        origArgs = args;
Log.w( TAG, args[0]+" "+args[1]+" "+args[2]+" "+args[3]+" "+args[4]+" "+args[5]+" "+args[6]+" "+args[7]);

        String wall = args[2];
        float  texWidth = Float.parseFloat( args[3]);
        float  texDepth = Float.parseFloat( args[4]);
        isMirror = true;
        // A mirror on a wall shares the wall's stencil value, which the wall gets when its first
        // mirror is created; otherwise the mirror takes the next free value.
        if (!wall.equals("null") && !wall.equals("undefined")) {
            LeptonObject object = Lepton.MODEL.objects.get( wall);
            if (object==null) {
                UI.printError("Wall object "+wall+" does not exist in boxObjectMirror");
            } else {
                mirrorOnWall = object;
                if (mirrorOnWall.stencilValue == 0) {
                    mirrorOnWall.stencilValue = ++LeptonMirror.stencilValue;
                }
                stencilValue = mirrorOnWall.stencilValue;       // mirror and wall share the same stencil value
            }
        }
        if (mirrorOnWall==null) {
            stencilValue = ++LeptonMirror.stencilValue;
        }
Log.d( TAG, "Mirror stencilValue="+stencilValue);

        String color = args[5];
        if (color.startsWith("#")) {
            // Eight hex digits are parsed as a long and narrowed to int, so values above 7FFFFFFF
            // still split into four bytes: "#FF000080" gives R 1.0, G 0, B 0, A about 0.502.
            int rgba = (int) Long.parseLong( color.substring( 1), 16);
            colorR = ((rgba>>24)&255)/255f;
            colorG = ((rgba>>16)&255)/255f;
            colorB = ((rgba>> 8)&255)/255f;
            colorA = ((rgba>> 0)&255)/255f;
        } else {
            colorR=0.0f;
            colorG=0.4f;
            colorB=0.0f;
            colorA=0.05f;
        }
        String frameWidth = args[6];
        if (!frameWidth.equals( "undefined")) {
            this.frameWidth = Float.parseFloat( frameWidth);
Log.d( TAG, "frameWifth="+this.frameWidth);
            if (this.frameWidth > 0) {
                String frameColor = args[7];
                // The frame color has six hex digits and is opaque.
                if (frameColor.startsWith("#")) {
                    int rgba = Integer.parseInt(frameColor.substring(1), 16);
                    frameColorR = ((rgba >> 16) & 255) / 255f;
                    frameColorG = ((rgba >> 8) & 255) / 255f;
                    frameColorB = ((rgba >> 0) & 255) / 255f;
                }
            }
        } else {
            this.frameWidth = 0;
        }
            faces = 2;
            vertices = 2 * 3;
            VERTEX_BUFFER = new float[vertices * SLICE_SIZE];
        this.boxTexWidth  = texWidth;
        this.boxTexDepth = texDepth;
        float halfW = texWidth / 2, halfD = texDepth / 2;
        trindex = 0;

        // The quad lies in the XY plane with texture coordinates spanning 0 to 1 on both axes.
        addBoxVertexMirror(-halfW, -halfD, 0, 0);
        addBoxVertexMirror(-halfW, halfD, 0, 1);
        addBoxVertexMirror(halfW, -halfD, 1, 0);

        addBoxVertexMirror(halfW, -halfD, 1, 0);
        addBoxVertexMirror(-halfW, halfD, 0, 1);
        addBoxVertexMirror(halfW, halfD, 1, 1);

        minXYZ = new float[]{-halfW,-halfD,-0.0f};
        maxXYZ = new float[]{halfW,halfD,0};
        bb = new float[8][];
        bb[0] = new float[]{minXYZ[0], minXYZ[1], maxXYZ[2]};
        bb[1] = new float[]{minXYZ[0], minXYZ[1], minXYZ[2]};
        bb[2] = new float[]{minXYZ[0], maxXYZ[1], maxXYZ[2]};
        bb[3] = new float[]{minXYZ[0], maxXYZ[1], minXYZ[2]};
        bb[4] = new float[]{maxXYZ[0], minXYZ[1], maxXYZ[2]};
        bb[5] = new float[]{maxXYZ[0], minXYZ[1], minXYZ[2]};
        bb[6] = new float[]{maxXYZ[0], maxXYZ[1], maxXYZ[2]};
        bb[7] = new float[]{maxXYZ[0], maxXYZ[1], minXYZ[2]};

        // No culling boxes: render returns for mirrors before per-material culling, and getMinMaxY
        // skips mirrors.
        ombbox = null;

        matLen = 1;
        matCount = new int[1];
        matCount[0] = faces;
        mat = new int[1];
        hasMesh = true;
        boxMeshNotLoaded = true;
    }

    /**
     * Assigns the post-processing shader to this object and, unless skipChildren is set, to the
     * whole subtree.
     */
    public void setShader( ShaderPostProc shader, boolean skipChildren) {
        this.shader = shader;
        if (children!=null && !skipChildren) {
            for (LeptonObject aChildren : children) {
                aChildren.setShader(shader, skipChildren);
            }
        }
    }

    /**
     * Scratch result of multiplyByVec, shared by all objects.
     */
    static float [] minMaxXYZ = new float[4];
    public static void getMinMaxXYZ() {
        getMinMaxXYZ( false);
    }
    /**
     * Computes the scene bounds into the FLOOR_* values in scene-root coordinates (identity start,
     * no model-view); with findOpaque only objects with effective alpha exactly 1 count.
     */
    public static void getMinMaxXYZ( boolean findOpaque) {
        Lepton.FLOOR_MIN_X = Float.POSITIVE_INFINITY;
        Lepton.FLOOR_MAX_X = Float.NEGATIVE_INFINITY;
        Lepton.FLOOR_MIN_Y = Float.POSITIVE_INFINITY;
        Lepton.FLOOR_MAX_Y = Float.NEGATIVE_INFINITY;
        Lepton.FLOOR_MIN_Z = Float.POSITIVE_INFINITY;
        Lepton.FLOOR_MAX_Z = Float.NEGATIVE_INFINITY;
        MatrUtil.loadIdentity( TEMP_MATRIX);
        float [] globalMat = TEMP_MATRIX;
        Lepton.SCENE.getMinMaxXYZ( globalMat, findOpaque);
    }

    public void getMinMaxXYZ( float [] globalMat, boolean findOpaque) {
        // When everything is faded no object is fully opaque, so every visible object is used.
        if (LeptonRenderer.FADE_ALL_ALPHA < 1.0f)  findOpaque=false;
        MatrUtil.multiply(reflectionObjectTransform, globalMat, localTransform);      // calculate the world coordinates of this object
        if (hasMesh && !isEHL && (findOpaque?effectiveAlpha == 1.0f:effectiveAlpha > 0.0f)) {    // find only opaque objects
            for (int i = 0; i < 8; i++) {               // eight corners of the bounding rectangle
                MatrUtil.multiplyByVec(minMaxXYZ, reflectionObjectTransform, bb[i]);
                // A corner that lowers a minimum is not also tested against the maximum on the
                // same axis.
                if (minMaxXYZ[0] < Lepton.FLOOR_MIN_X) {
                    Lepton.FLOOR_MIN_X = minMaxXYZ[0];
                }
                else if (minMaxXYZ[0] > Lepton.FLOOR_MAX_X) {
                    Lepton.FLOOR_MAX_X = minMaxXYZ[0];
                }
                if (minMaxXYZ[1] < Lepton.FLOOR_MIN_Y) {
                    Lepton.FLOOR_MIN_Y = minMaxXYZ[1];
                }
                else if (minMaxXYZ[1] > Lepton.FLOOR_MAX_Y) {
                    Lepton.FLOOR_MAX_Y = minMaxXYZ[1];
                }
                if (minMaxXYZ[2] < Lepton.FLOOR_MIN_Z) {
                    Lepton.FLOOR_MIN_Z = minMaxXYZ[2];
                }
                else if (minMaxXYZ[2] > Lepton.FLOOR_MAX_Z) {
                    Lepton.FLOOR_MAX_Z = minMaxXYZ[2];
                }
            }
        }
        if (children!=null) {
            for (int i = 0, size = children.length; i < size; i++) {
                children[i].getMinMaxXYZ( reflectionObjectTransform, findOpaque);
            }
        }
    }

    /**
     * Computes the scene's world Y range into the renderer's globals and refreshes reflection
     * visibility of objects marked dirtyVisibility.
     */
    public static void getMinMaxY() {
        LeptonRenderer.GLOBAL_MIN_Y = Float.POSITIVE_INFINITY;
        LeptonRenderer.GLOBAL_MAX_Y = Float.NEGATIVE_INFINITY;
        MatrUtil.loadIdentity( LeptonRenderer.TEMP_MATRIX);
        float [] globalMat = LeptonRenderer.TEMP_MATRIX;
        Lepton.SCENE.getMinMaxY( globalMat);
    }

    public void getMinMaxY(float [] globalMat) {
        // Mirrors and everything below them are left out of the Y range.
        if (this.isMirror) return;
        MatrUtil.multiply(reflectionObjectTransform, globalMat, localTransform);      // calculate the world coordinates of this object
        if (hasMesh && !isEHL && effectiveAlpha > 0.0f && bb!=null) {
            for (int i = 0; i < 8; i++) {                       // eight corners of the bounding rectangle
                float y = MatrUtil.multiplyByVecY( reflectionObjectTransform, bb[i]);
                if (y < LeptonRenderer.GLOBAL_MIN_Y) LeptonRenderer.GLOBAL_MIN_Y = y;
                else if (y > LeptonRenderer.GLOBAL_MAX_Y) LeptonRenderer.GLOBAL_MAX_Y = y;
            }
            // Each material group is visible in the floor reflection if any corner of its box is
            // low enough; the object is visible if any group is.
            if (dirtyVisibility) {
                dirtyVisibility = false;
                if (this.hasMesh && !isEHL) {
                    visibleInReflection = false;
                    materialVisibleInReflection = new boolean [matLen];
                    for (int i = 0; i < matLen; i++) {
                        materialVisibleInReflection[i] = false;
                        if (isVisibleInReflection( reflectionObjectTransform, ombbox[i])) {
                            materialVisibleInReflection[i] = true;
                            visibleInReflection = true;
                        }
                    }
                }
            }
        }
        if (children!=null) {
            for (int i = 0, size = children.length; i < size; i++) {
                children[i].getMinMaxY( reflectionObjectTransform);
            }
        }
    }

    private boolean materialVisibleInReflection[];
    private boolean visibleInReflection;
    /**
     * A box is visible if any corner's height, relative to the floor bounds, is below
     * REFLECTION_PAR[2]: with FLOOR_MIN_Y 0, FLOOR_MAX_Y 10 and a corner at y 1.5, relY is 0.15.
     */
    public boolean isVisibleInReflection( float [] translate, BoundingBox box) {
        float relY;
        if (hasMesh && !isEHL) {
            for (int i = 0; i < 8; i++) {               // eight corners of the bounding rectangle
                relY = (MatrUtil.multiplyByVecY(translate,box.getCorner(i))-Lepton.FLOOR_MIN_Y) /
                        (Lepton.FLOOR_MAX_Y-Lepton.FLOOR_MIN_Y);
                if (relY < LeptonRenderer.REFLECTION_PAR[2]) {
                    return(true);
                }
            }
        }
        return (false);
    }

    /**
     * Rebuilds the children arrays of the whole subtree from the vectors filled during parsing; an
     * object with a null or empty vector keeps its current array.
     */
    public void createChildrenArrays() {
        if (childrenVector!=null && childrenVector.size()>0) {
            children = new LeptonObject[ childrenVector.size()];
            childrenVector.toArray( children);
        }
        if (children!=null) {
            for (int i = 0; i < children.length; i++) {
                children[i].createChildrenArrays();
            }
        }
    }


    /**
     * One vertex takes 8 floats, 32 bytes; all buffer offsets and sizes in this class use it.
     */
    private static final int  SLICE_SIZE = 8;      // floats per vertex: x,y,z, texcoordU,texcoordV, normalx,normaly,normalz

    /**
     * COLLADA entry points use this to reject non-COLLADA models and unknown IDs, logging the
     * reason and returning null.
     */
    private static LeptonObject checkArgs( String methodName, String objID) {
        LeptonObject object;
        if (!Lepton.MODEL.COLLADA) {
            Log.e(TAG, methodName+" can't be applied to non-Collada model");
            return (null);
        }
        object = Lepton.MODEL.objects.get( objID);
        if (object == null) {
            Log.e(TAG, "Invalid objID in "+methodName+": " + objID);
            return (null);
        }
        return( object);
    }

    /**
     * Builds a script call such as "cb(1.0,2.0,3.0);" and runs it with UI.execute; callback1s
     * builds "cb('id');".
     */
    private static void callback3f( String callback, float val0, float val1, float val2) {
        UI.execute( callback+"("+val0+","+val1+","+val2+");");
    }

    private static void callback1s( String callback, String val0) {
        UI.execute( callback+"('"+val0+"');");
    }

// returns the current translate transform values (the 1st transform must be <translate> tag
    public static void getColladaTranslate( String objID, String jsParam) {
        LeptonObject object = checkArgs( "getColladaTranslate", objID);
        if (object != null) {
            object.getColladaTranslate( jsParam);
        }
    }

    /**
     * The translation is expected as the first transform; if none is there, a zero translation is
     * inserted at index 0 and reported.
     */
    private void getColladaTranslate( String jsParam) {
        ColladaTransform transf;
        if (transforms.size()>0 && transforms.get(0).type.equals("translate")) {

        } else {

            transf = new ColladaTransform( "translate");
            transf.vector = new float[4];
            transf.vector[0] = 0; transf.vector[1] = 0; transf.vector[2] = 0;
            transforms.add(0,transf);
        }
        transf = transforms.get(0);
        callback3f( jsParam, transf.vector[0], transf.vector[1], transf.vector[2]);
    }

    public static void getColladaRotate( String objID, String jsParam) {
        LeptonObject object = checkArgs( "getColladaRotate", objID);
        if (object != null) {
            object.getColladaRotate( jsParam);
        }
    }

    /**
     * Reports theta, phi and psi, creating zero rotations for any missing axis first.
     */
    private void getColladaRotate( String jsParam) {
        getColladaAngles();
        callback3f( jsParam, colladaTheta, colladaPhi, colladaPsi);
    }

    /*
        <rotate sid="rotateX">1 0 0 -90.000000</rotate>
        <rotate sid="rotateY">0 1 0 0.000000</rotate>
        <rotate sid="rotateZ">0 0 1 0.000000</rotate>
     */
    private void getColladaAngles() {
        // -1e6 marks an angle not yet found; the first rotation with an X component of exactly 1
        // gives phi, Y gives theta, Z gives psi.
        colladaTheta = -1e6f;
        colladaPhi = -1e6f;
        colladaPsi = -1e6f;
        for (int i=0; i<transforms.size(); i++) {
            ColladaTransform transf = transforms.get(i);
            if (transf.type.equals( "rotate")) {
                if (colladaPhi==-1e6f && transf.vector[0]==1) colladaPhi = transf.vector[3];
                else if (colladaTheta==-1e6f && transf.vector[1]==1) colladaTheta = transf.vector[3];
                else if (colladaPsi==-1e6f && transf.vector[2]==1) colladaPsi = transf.vector[3];
            }
        }
        // Missing axes are inserted at positions 1, 2 and 3 (capped at the list size), so from
        // [translate] the list becomes translate, rotate Z, rotate Y, rotate X.
        if (colladaPsi==-1e6f) { // create the rotate transform
            ColladaTransform transf;
            transf = new ColladaTransform("rotate");
            transf.vector = new float[4];
            transf.vector[0] = 0; transf.vector[1] = 0; transf.vector[2] = 1; transf.vector[3] = 0.0f;
            transforms.add(Math.min(1, transforms.size()),transf);
            colladaPsi = 0;
        }
        if (colladaTheta==-1e6f) { // create the rotate transform
            ColladaTransform transf;
            transf = new ColladaTransform("rotate");
            transf.vector = new float[4];
            transf.vector[0] = 0; transf.vector[1] = 1; transf.vector[2] = 0; transf.vector[3] = 0.0f;
            transforms.add(Math.min(2, transforms.size()),transf);
            colladaTheta = 0;
        }
        if (colladaPhi==-1e6f) { // create the rotate transform
            ColladaTransform transf;
            transf = new ColladaTransform("rotate");
            transf.vector = new float[4];
            transf.vector[0] = 1; transf.vector[1] = 0; transf.vector[2] = 0; transf.vector[3] = 0.0f;
            transforms.add(Math.min(3, transforms.size()),transf);
            colladaPhi = 0;
        }
    }



    public static void getColladaScale( String objID, String jsParam) {
        LeptonObject object = checkArgs( "getColladaScale", objID);
        if (object != null) {
            object.getColladaScale( jsParam);
        }
    }

    /**
     * Reports the first scale transform, appending a unit scale at the end of the list if there is
     * none.
     */
    private void getColladaScale( String jsParam) {
        ColladaTransform transf = null;
        for (int i=0; i<transforms.size(); i++) {
            ColladaTransform candidate = transforms.get(i);
            if (candidate.type.equals( "scale")) {
                transf = candidate;
                break;
            }
        }
        if (transf==null) {
            transf = new ColladaTransform( "scale");
            transf.vector = new float[4];
            transf.vector[0] = 1; transf.vector[1] = 1; transf.vector[2] = 1;
            transforms.add(transf);
        }
        callback3f( jsParam, transf.vector[0], transf.vector[1], transf.vector[2]);
    }

    /**
     * Snapshot of the transforms taken once, before the first set call changes them;
     * resetColladaTransforms restores it.
     */
    private void copyTransforms() {
        ColladaTransform transf;
        if (transforms==null) return;
        if (origTransforms != null) return;
        origTransforms = new ArrayList<ColladaTransform>();
        for (int i=0; i<transforms.size(); i++) {
            transf = transforms.get(i);
            origTransforms.add( transf.clone());
        }
    }

    /**
     * Restores fresh copies so the snapshot can be restored again later.
     */
    private void copyTransformsBack() {
        ColladaTransform transf;
        if (origTransforms == null) return;
        transforms = new ArrayList<ColladaTransform>();
        for (int i=0; i<origTransforms.size(); i++) {
            transf = origTransforms.get(i);
            transforms.add( transf.clone());
        }
    }

    public static void setColladaTranslate( String[] jsParam) {
        LeptonObject object = checkArgs( "setColladaTranslate", jsParam[1]);
        if (object != null) {
            object.setColladaTranslate( jsParam, false);
        }
    }

    public static void incrColladaTranslate( String[] jsParam) {
        LeptonObject object = checkArgs( "setColladaTranslate", jsParam[1]);
        if (object != null) {
            object.setColladaTranslate( jsParam, true);
        }
    }

    /**
     * jsParam: [1] ID, [2]-[4] x y z or "undefined", [5] duration, [6] easing, [7] callback. With
     * a duration the translate transform animates; otherwise defined components are set or added
     * at once: (1,2,3) incremented by "2","undefined","undefined" gives (3,2,3).
     */
    private void setColladaTranslate( String[] jsParam, boolean incr) {
        ColladaTransform transf;
        if (origTransforms==null) {
            copyTransforms();
        }
                // easing name=jsParam[6] callback function name=jsParam[7]
        if (transforms.size()==0 || !transforms.get(0).type.equals("translate")) {

            transf = new ColladaTransform( "translate");
            transf.vector = new float[4];
            transf.vector[0] = 0; transf.vector[1] = 0; transf.vector[2] = 0;
            transforms.add(0,transf);
        }
        transf = transforms.get(0);
        float x = 0,y = 0,z = 0, duration = 0;
        if (!jsParam[2].equals( "undefined")) x = Float.parseFloat( jsParam[2]);
        if (!jsParam[3].equals( "undefined")) y = Float.parseFloat( jsParam[3]);
        if (!jsParam[4].equals( "undefined")) z = Float.parseFloat( jsParam[4]);
        if (!jsParam[5].equals( "undefined")) duration = Float.parseFloat( jsParam[5]);
        if (duration > 0) {
            transf.startAnimation( jsParam, x,y,z,duration, jsParam[6], jsParam[7], incr);
        } else {
            if (!jsParam[2].equals( "undefined")) transf.vector[0] = incr ? x+transf.vector[0] : x;
            if (!jsParam[3].equals( "undefined")) transf.vector[1] = incr ? y+transf.vector[1] : y;
            if (!jsParam[4].equals( "undefined")) transf.vector[2] = incr ? z+transf.vector[2] : z;
            // An immediate set also discards any translation queued behind the current one.
            transf.startAnimationTime = 0; // stop any currently running animation started by setColladaTranslate()
            if (transf.postponedAnimations != null) {
    Log.w( TAG, "clear postponed");
                transf.postponedAnimations.clear();
            }
        }
        dirty = true;
    }

    public static void setColladaScale( String[] jsParam) {
        LeptonObject object = checkArgs( "setColladaScale", jsParam[1]);
        if (object != null) {
            object.setColladaScale( jsParam,  false);
        }
    }

    public static void multColladaScale( String[] jsParam) {
        LeptonObject object = checkArgs( "setColladaScale", jsParam[1]);
        if (object != null) {
            object.setColladaScale( jsParam, true);
        }
    }

    /**
     * Same argument layout as translate; mult multiplies instead of replacing, so (2,2,2)
     * multiplied by 0.5 on all axes gives (1,1,1). A missing scale is appended last, so it applies
     * after the other transforms in the list.
     */
    private void setColladaScale( String[] jsParam, boolean mult) {
        ColladaTransform transf = null;
        if (origTransforms==null) {
            copyTransforms();
        }
        for (int i=0; i<transforms.size(); i++) {
            ColladaTransform candidate = transforms.get(i);
            if (candidate.type.equals( "scale")) {
                transf = candidate;
                break;
            }
        }
        if (transf==null) {
            transf = new ColladaTransform( "scale");
            transf.vector = new float[4];
            transf.vector[0] = 1; transf.vector[1] = 1; transf.vector[2] = 1;
            transforms.add(transf);
        }
        float scaleX = 0,scaleY = 0, scaleZ = 0, duration = 0;
        if (!jsParam[2].equals( "undefined")) scaleX = Float.parseFloat( jsParam[2]);
        if (!jsParam[3].equals( "undefined")) scaleY = Float.parseFloat( jsParam[3]);
        if (!jsParam[4].equals( "undefined")) scaleZ = Float.parseFloat( jsParam[4]);
        if (!jsParam[5].equals( "undefined")) duration = Float.parseFloat( jsParam[5]);
        if (duration > 0) {
            transf.startAnimation( jsParam, scaleX,scaleY,scaleZ,duration, jsParam[6], jsParam[7], mult);
        } else {
Log.d( TAG, "setColladaScale "+objID+" "+transf.vector[0]+" "+transf.vector[1]+" "+transf.vector[2]);
            if (!jsParam[2].equals( "undefined")) transf.vector[0] = mult ? scaleX*transf.vector[0] : scaleX;
            if (!jsParam[3].equals( "undefined")) transf.vector[1] = mult ? scaleY*transf.vector[1] : scaleY;
            if (!jsParam[4].equals( "undefined")) transf.vector[2] = mult ? scaleZ*transf.vector[2] : scaleZ;
            transf.startAnimationTime = 0; // stop any currently running animation started by setColladaScale()
            if (transf.postponedAnimations != null) {
                transf.postponedAnimations.clear();
            }
        }
        dirty = true;
    }

    public static void setColladaRotate( String[] jsParam) {
        LeptonObject object = checkArgs( "setColladaRotate", jsParam[1]);
        if (object != null) {
            object.setColladaRotate( jsParam, false);
        }
    }

    public static void incrColladaRotate( String[] jsParam) {
        LeptonObject object = checkArgs( "setColladaRotate", jsParam[1]);
        if (object != null) {
            object.setColladaRotate( jsParam, true);
        }
    }

    /**
     * The easing and callback are stored on every call. A timed rotation requested while one runs
     * is queued; any other call is applied at once.
     */
    private void setColladaRotate( String[] jsParam, boolean incr) {
        float th = 0, ph = 0, ps = 0, duration = 0;
Log.w( TAG, "setColladaRotate this.startColladaAnimation="+startColladaAnimationTime);
        easing = (Bezier) Bezier.bezierCurves.get( jsParam[6]);
        if (easing == null) {
            UI.printError( "Invalid easing function name: "+jsParam[6]);
        }
        callback = jsParam[7];
        if (!jsParam[5].equals( "undefined")) duration = Float.parseFloat( jsParam[5]);
        if (!jsParam[2].equals( "undefined")) th = Float.parseFloat( jsParam[2]);
        if (!jsParam[3].equals( "undefined")) ph = Float.parseFloat( jsParam[3]);
        if (!jsParam[4].equals( "undefined")) ps = Float.parseFloat( jsParam[4]);
        if (startColladaAnimationTime > 0 && duration > 0) {        // postpone this animation
            if (postponedAnimations == null) {
                postponedAnimations = new ArrayList<ColladaTransform.Postponed>();
            }
            postponedAnimations.add( new ColladaTransform.Postponed( jsParam, th,ph,ps, duration, jsParam[6], jsParam[7], incr));
Log.w( TAG, "Animation postponed");
        }
        else {
            setColladaRotate(jsParam, th,ph,ps,duration, incr);
        }
    }

    // jsParam is null for animation steps, then all three angles are applied
    private void setColladaRotate( String[] jsParam, float th, float ph, float ps, float duration, boolean incr) {
        ColladaTransform transf;
        if (origTransforms==null) {
            copyTransforms();
        }
        if (transforms.size()==0 || !transforms.get(0).type.equals("translate")) {

            transf = new ColladaTransform( "translate");
            transf.vector = new float[4];
            transf.vector[0] = 0; transf.vector[1] = 0; transf.vector[2] = 0;
            transforms.add(0,transf);
        }

        getColladaAngles();
        if( duration>0) {
            startColladaRotateAnimation(jsParam, th,ph,ps,duration, incr );
        } else {

            // Rotations are matched by axis: X takes phi, Y theta, Z psi. Components given as
            // "undefined" are left unchanged, except for animation steps (jsParam null), which set
            // all three.
            for (int i = 1; i < transforms.size(); i++) {
                transf = transforms.get(i);
                if ((jsParam == null || !jsParam[3].equals("undefined")) && transf.vector[0] == 1) {
                    transf.vector[3] = incr ? transf.vector[3] + ph : ph;
                } else if ((jsParam == null || !jsParam[2].equals("undefined")) && transf.vector[1] == 1) {
                    transf.vector[3] = incr ? transf.vector[3] + th : th;
                } else if ((jsParam == null || !jsParam[4].equals("undefined")) && transf.vector[2] == 1) {
                    transf.vector[3] = incr ? transf.vector[3] + ps : ps;
                }
            }

            // Only direct calls with no or zero duration end a running rotation animation;
            // animation steps pass jsParam null and leave it running.
            if (jsParam != null && (jsParam[5].equals("undefined") || duration==0f)) {
                this.startColladaAnimationTime = 0; // stop any currently running animation started by setColladaRotate()
                Log.w(TAG, "this.startColladaAnimation=" + startColladaAnimationTime);
                if (postponedAnimations==null) {
Log.w( TAG, "potponed rotate cleared");
                    postponedAnimations = new ArrayList<ColladaTransform.Postponed>();
                }
            }
        }
        dirty = true;
    }

    /**
     * Animates from the current angles, which getColladaAngles has just filled, to absolute or
     * relative targets; an incremental theta of 90 from 30 ends at 120, and "undefined" axes keep
     * their start angle.
     */
    private void startColladaRotateAnimation( String[] jsParam, float th, float ph, float ps, float duration, boolean incr) {
        this.incr = incr;
        this.startTheta = colladaTheta; this.startPhi = colladaPhi; this.startPsi = colladaPsi;
        if (!jsParam[2].equals("undefined")) this.endTheta =  incr ? th+startTheta : th; else this.endTheta = startTheta;
        if (!jsParam[3].equals("undefined")) this.endPhi =  incr ? ph+startPhi : ph; else this.endPhi = startPhi;
        if (!jsParam[4].equals("undefined")) this.endPsi =  incr ? ps+startPsi : ps; else this.endPsi = startPsi;
        this.startColladaAnimationTime = Lepton.getTime();
        this.colladaAnimationDuration = duration;
Log.w( TAG, "start angles: "+startTheta+" "+startPhi+" "+startPsi);
Log.w( TAG, "end   angles: "+endTheta+" "+endPhi+" "+endPsi);
Log.w( TAG, "this.startColladaAnimationTime="+startColladaAnimationTime);
        dirty = true;
    }


    // returns false if animation over and callback executed
    public boolean animateColladaAngles() {
        float s;
        float th, phi, ps;
        s = (float)((float)LeptonRenderer.FRAME_START_TIME - this.startColladaAnimationTime)/this.colladaAnimationDuration;
        if (easing!=null) s = easing.eval(s);
        // At the end the final angles are set and the next queued rotation, if any, is started,
        // keeping the object dirty; the callback runs, with the object ID, only when the queue is
        // empty.
        if (s>=1) {
            setColladaRotate( null, this.endTheta,this.endPhi,this.endPsi,-1, incr);     // finish the animation
            this.startColladaAnimationTime = 0;
            ColladaTransform.Postponed post = postponedAnimations.isEmpty() ? null : postponedAnimations.remove(0);
            if (post != null) {     // the postponed animation is started
Log.w( TAG, "postponed animation started post="+post);
                setColladaRotate( post.args, post.incr_or_mult);
                return( true);
            }
            if (!callback.equals( "undefined")) {
                callback1s( callback, objID);
            }
            return( false);     // all animations finished
        }
        float startTheta = this.startTheta;
        float startPhi = this.startPhi;
        float startPsi = this.startPsi;
        // When only one angle changes it is interpolated linearly; otherwise the camera's
        // smallest-angle interpolation is used, with theta negated going in and coming back.
        if( this.startTheta==endTheta && this.startPhi==endPhi) {
            th = startTheta;                    // axis theta and phi are the same, rotare psi only
            phi = startPhi;
            ps = startPsi * (1-s) + endPsi*s;
        } else if (this.startTheta==endTheta && this.startPsi==endPsi) {
            th = startTheta;                    // axis theta and psi are the same, rotare phi only
            phi = this.startPhi*(1-s) + endPhi*s;
            ps = startPsi;
        } else if (this.startPhi==endPhi && this.startPsi==endPsi) {
            th = startTheta*(1-s) + endTheta*s; // axis phi and psi are the same, rotate theta only
            phi = startPhi;
            ps = startPsi;
        } else {
            LeptonView.CAMERA.interpolateByMinAngle( out,
                    -startTheta,startPhi,startPsi, -endTheta,endPhi,endPsi, s);
            th = -out.th;
            phi = out.ph;
            ps = out.ps;
        }
        setColladaRotate( null, th,phi,ps,-1, incr);
        return( true);      // animation goes on
    }

    /**
     * Stops all animations, then restores the snapshot taken before the first change; with no
     * snapshot the transforms stay as they are.
     */
    public static void resetColladaTransforms( String objID) {
        LeptonObject object = LeptonObject.checkArgs( "resetColladaTransforms",objID);
        if (object != null) {
            stopColladaAnimations( objID);
            object.copyTransformsBack();
            object.dirty = true;
        }
    }


    /**
     * Stops the rotation animation and every translate or scale animation, and empties their
     * queues.
     */
    public static void stopColladaAnimations( String objID) {
        LeptonObject object = LeptonObject.checkArgs( "stopColladaAnimations",objID);
        if (object != null) {
            ColladaTransform transf;
            object.startColladaAnimationTime = 0;
            if (object.postponedAnimations != null) {
                object.postponedAnimations.clear();
            }
            for (int i=0; i<object.transforms.size(); i++) {
                transf = object.transforms.get(i);
                if (transf.type.equals("translate") || transf.type.equals("scale")) {
                    transf.startAnimationTime = 0;
                    if (transf.postponedAnimations != null) {
                        transf.postponedAnimations.clear();
                    }
                }
            }
        }
    }

    /**
     * Saves the elapsed time of each running animation and zeroes its start time, which stops it
     * being advanced; the paused flag tells resume which ones to restart.
     */
    public static void pauseColladaAnimations( String objID) {
        LeptonObject object = LeptonObject.checkArgs( "pauseColladaAnimations", objID);
        if (object != null) {
            ColladaTransform transf;
            double now = Lepton.getTime();
            if (object.startColladaAnimationTime > 0) {
                object.pausedTime = now-object.startColladaAnimationTime;   // elapsed animation time
                object.startColladaAnimationTime = 0;
                object.colladaAnimationPaused = true;
            }
            for (int i=0; i<object.transforms.size(); i++) {
                transf = object.transforms.get(i);
                if (transf.type.equals("translate") || transf.type.equals("scale")) {
                    if (transf.startAnimationTime > 0) {
                        transf.pausedTime = now - transf.startAnimationTime;    // elapsed animation time
                        transf.startAnimationTime = 0;
                        transf.colladaAnimationPaused = true;
        }
                }
            }
        }
    }

    /**
     * Sets each start time back by the saved elapsed time so progress continues: paused after 0.8
     * and resumed at 50, an animation starts again from 49.2.
     */
    public static void resumeColladaAnimations( String objID) {
        LeptonObject object = LeptonObject.checkArgs( "resumeColladaAnimations", objID);
        if (object != null) {
            ColladaTransform transf;
            double now = Lepton.getTime();
            if (object.colladaAnimationPaused) {
                object.startColladaAnimationTime = now-object.pausedTime;         // continue animation
                object.colladaAnimationPaused = false;
            }
            for (int i=0; i<object.transforms.size(); i++) {
                transf = object.transforms.get(i);
                if ((transf.type.equals("translate") || transf.type.equals("scale")) && transf.colladaAnimationPaused) {
                    transf.startAnimationTime = now-transf.pausedTime;
                    transf.colladaAnimationPaused = false;
                }
            }
            object.dirty = true;
        }
    }

    /**
     * Draws the mirror quad, the 6 vertices at the start of its buffer; with stencil on, the
     * stencil reference becomes this mirror's value, and the flag records that its stencil area
     * was drawn.
     */
    public void renderMirrorObject( boolean useStencil) {
        if (useStencil) GLES20.glStencilFunc( GLES20.GL_ALWAYS, stencilValue, 0xFF);
        MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
        Uniforms.setUniformMatrix4x4(0, projectionModelViewMatrix);
        LeptonRenderer.setGlobalBufferObject(vboIndex, true);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        if (useStencil) mirrorStencilRendered = true;
    }

    public float   colorR, colorG, colorB, colorA, frameWidth;
    public float   frameColorR, frameColorG, frameColorB;
    /**
     * Draws the quad scaled up so it reaches frameWidth beyond each edge: a 2 by 1 mirror with
     * frame 0.1 is scaled by 1.1 and 1.2. It uses the parent's world matrix, so the mirror must
     * have a parent.
     */
    public void renderMirrorFrame() {
        float newWidth  = boxTexWidth+frameWidth*2;
        float newDepth = boxTexDepth+frameWidth*2;
        float scaleX = newWidth/boxTexWidth;
        float scaleY = newDepth/boxTexDepth;

        GLES20.glEnable( GLES20.GL_STENCIL_TEST);
        GLES20.glStencilOp( GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
        // Only pixels whose stencil is still 0 take the frame color, so the mirror's own area
        // keeps its reflection and the frame shows as a border.
        GLES20.glStencilFunc( GLES20.GL_EQUAL, 0x00, 0xFF);   // draw the frame outside of stencilled areas only
        GLES20.glStencilMask( 0xFF);

        GLES20.glColorMask(true, true, true, true);
        GLES20.glDepthMask( true);
        GLES20.glDisable(GLES20.GL_BLEND);

        if (tempMatrix == null) tempMatrix = new float[16];
        if (tempMatrix1==null) {
            tempMatrix1 = new float[16];
        }
        System.arraycopy( localTransform, 0, tempMatrix, 0, 16);
        MatrUtil.scaleApply(tempMatrix, scaleX,scaleY,1.0f);
        MatrUtil.multiply( tempMatrix1, this.parent.worldTransform, tempMatrix);
        MatrUtil.multiply( tempMatrix, Lepton.PROJECTION_MATRIX, tempMatrix1);
        Uniforms.setUniformMatrix4x4( 0, tempMatrix);
        Uniforms.setUniform4f( 2, frameColorR,frameColorG,frameColorB,1.0f);

        LeptonRenderer.setGlobalBufferObject(this.vboIndex, false);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        GLES20.glDisable( GLES20.GL_STENCIL_TEST);
    }

    // returns true if this object is "behind" the 'mirror', i.e. the this object does not need rendering
    public boolean behindTheMirror( LeptonObject mirror) {
        int stencil = mirror.stencilValue;
        int bit = 1<<(stencil-1);
        if ((behindSet&bit) != 0) {
            return ((behind&bit) != 0);      // the assessment already made
        }
        if (bb==null) return( false);       // objects without bounding box cannot be classified
        behindSet |= bit;   // set the flag that assessment is done
        int behindness = 0;
        for (int i=0; i<8; i++) {
            mirrorVec2[0] = mirror.worldTransform[8];
            mirrorVec2[1] = mirror.worldTransform[9];
            mirrorVec2[2] = mirror.worldTransform[10];
            mirrorVec1[0] = mirror.worldTransform[12];
            mirrorVec1[1] = mirror.worldTransform[13];
            mirrorVec1[2] = mirror.worldTransform[14];
            MatrUtil.multiplyByVec3(mirrorVec0, this.worldTransform, bb[i],0);
            MatrUtil.vec3Subtract(mirrorVec3, mirrorVec0, mirrorVec1);
            float dp = MatrUtil.vec3DotProduct(mirrorVec3, mirrorVec2);
            if (dp<0) ++behindness;
            // With 5 of the 8 corners behind, the test stops and the object counts as behind.
            if (behindness>4) {     // at least 5 bounding box's corners must be "behind" the mirror
                behind |= bit;
Log.d(TAG, this.objID+" behind="+behind);
                return( true);
            }
        }
        return (false);
    }

    /**
     * Empties the screen box before updateMirrorScreenBB grows it.
     */
    public void initMirrorScreenBB() {
        mirrorScreenBB_X0 = Float.MAX_VALUE;
        mirrorScreenBB_X1 = -Float.MAX_VALUE;
        mirrorScreenBB_Y0 = Float.MAX_VALUE;
        mirrorScreenBB_Y1 = -Float.MAX_VALUE;
        mirrorScreenBB_Z0 = Float.MAX_VALUE;
        mirrorScreenBB_Z1 = -Float.MAX_VALUE;
    }

    /**
     * Grows this object's screen box with the projected corners of a mirror's bounding box, in
     * normalized device coordinates, using the mirror's own projection-model-view matrix; calls
     * for several mirrors give their union.
     */
    public void updateMirrorScreenBB( LeptonObject mirror) {
        float x,y,z;
        for (int i=0; i<8; i++) {
            MatrUtil.multiplyProjectionByVec3(screenCoord, mirror.projectionModelViewMatrix, mirror.bb[i]);
            x = screenCoord[0]; y = screenCoord[1]; z = screenCoord[2];
            if (x < mirrorScreenBB_X0) mirrorScreenBB_X0 = x;
            if (x > mirrorScreenBB_X1) mirrorScreenBB_X1 = x;
            if (y < mirrorScreenBB_Y0) mirrorScreenBB_Y0 = y;
            if (y > mirrorScreenBB_Y1) mirrorScreenBB_Y1 = y;
            if (z < mirrorScreenBB_Z0) mirrorScreenBB_Z0 = z;
            if (z > mirrorScreenBB_Z1) mirrorScreenBB_Z1 = z;
        }
    }

    /**
     * With ARCore multi-object mode, a non-null anchor makes calculateTransforms take the world
     * matrix from ARCore instead of the parent product.
     */
    public Anchor      anchor;
}
