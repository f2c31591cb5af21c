/*
 * Orders semi-transparent triangles by a computed depth and draws them in that order. alphaSort
 * gathers each alpha batch's triangles into AlphaTri records (prepareTri), sorts them by depth
 * with qsortZ, and can refine the order where overlapping triangles cross (secondaryAlphaSort,
 * mainLoop, edgeIntersection). The result is then packed into runs that share object, material and
 * alpha, either as a copied vertex array or as an index array. Sorting runs either synchronously
 * or on a low-priority thread while the renderer draws the previous result from double-buffered
 * triangle, batch and vertex arrays. The two sides hand off through ALPHA_BUFFER_READY,
 * RELOAD_INDEX_BUFFER and VERTEX_BUFFER_PREPARED, and stop() raises a flag that the long loops
 * poll.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable body for a sort thread: procNo 0 performs the whole frame sort, while any other number
 * processes one chunk of the secondary pass set up by secondaryAlphaSort.
 */
public class LeptonAlphaSort implements Runnable {

    /**
     * When set, sorted triangles are copied into one contiguous vertex array and drawn by
     * renderVertexSorted; renderSorted checks this before the index path.
     */
    public static boolean USE_VERTEX_BUFFER = true;			// render from a sorted vertex buffer
    /**
     * Checked after USE_VERTEX_BUFFER in renderSorted, so it takes effect there only when the
     * vertex path is off; it builds an array of vertex numbers instead of copying vertex data.
     */
    public static boolean USE_INDEX_BUFFER = false;		// render through a sorted index buffer
    public static boolean NEVER_USE_INDEX_BUFFER = true;

    public static boolean RENDERING_ALPHA = false;		// true while sorted alpha batches are being rendered

    public static boolean TRACE = false;
    public static boolean SHORT_TRACE = false;

    public static boolean SKIP = false;

    /**
     * Polled by prepareTri, alphaSortInThread, the buffer builders and the draw loops so they
     * return at once; set by stop() and cleared by the next alphaSort call.
     */
    private static boolean ALPHA_SORT_STOPPED = false;

    /**
     * Testing switch: when on, about one run() in a thousand ends before doing any work.
     */
    private static boolean SIMULATE_CRASHES = false;

    private static String TAG = "Lepton";
    private static boolean PRIMARY_SORT_ONLY = false;
    /**
     * When true, secondaryAlphaSort splits its scan across one thread per available processor.
     */
    private static boolean MULTI_THREAD = false;
    /**
     * Slot 0 holds the frame-sort runnable and higher slots the chunk workers; the runnables are
     * reused while a new Thread is created per launch.
     */
    private static LeptonAlphaSort[] alphaSort = new LeptonAlphaSort[4];
    private static Thread[] alphaThread = new Thread[4];
    /**
     * Role of this runnable: 0 runs alphaSortInThread, any other value runs mainLoop over start,
     * count and totalLim.
     */
    private int procNo;

    /**
     * Normalized direction from the first batch's matrix at the previous parallel sort, compared
     * with the current one to measure how far the view turned.
     */
    private static float[] prevRotatedUnitVector = new float[3];
    private static float[] thisRotatedUnitVector = new float[3];
    /**
     * Scratch vectors for the back-face test, shared by every call of prepareTri.
     */
    private static float[] cross = new float[3];
    private static float[] temp0 = new float[3];
    private static float[] temp1 = new float[3];
    /**
     * Back-face tolerance for the current parallel sort, 2*sqrt(1-d*d); 0 when the view has not
     * turned.
     */
    private static float dotLimit = 0;

    private static Random rand = new Random();
    /**
     * Chunk handed to a worker: first slot, number of slots, and last slot of the whole range to
     * scan.
     */
    private int start;
    private int count;
    private int totalLim;
    public int culledCount;
    public int triCount;

    /**
     * Length of tri0, tri1, maxZs, maxMaxZs and next; set to twice the requirement whenever the
     * requirement reaches it.
     */
    private static int triAllocated = 0;
    /**
     * Work arrays for secondaryAlphaSort indexed by sorted slot: each triangle's maxZ, the largest
     * maxZ from that slot to the end, and the start of the non-decreasing maxZ run containing the
     * slot.
     */
    private static float[] maxZs = null;
    private static float[] maxMaxZs = null;
    private static int[] next = null;

    /**
     * Mode 0 sorts on a background thread, mode 1 turns sorting off, mode 2 sorts synchronously on
     * the calling thread; any other value is logged and ignored.
     */
    public static void setAlphaSortMode(int i) {
        if(i < 0 || i > 2) {
            Log.e(TAG, "Invalid alpha sort mode: "+i);
            return;
        }
        Lepton.USE_ALPHA_SORT = (i != 1);
        LeptonAlphaSort.ALPHA_RENDER_IN_PAR = (Lepton.USE_ALPHA_SORT&&i==0);
    }

    /**
     * One transparent triangle as the sorter sees it: its three transformed vertices with z
     * negated, the x, y and z bounding box of those vertices, the draw state it belongs to, and
     * the key qsortZ orders by.
     */
    private static class AlphaTri {
        int index;
        float[] a = new float[3];
        float[] b = new float[3];
        float[] c = new float[3];
        LeptonObject object;
        LeptonMaterial mat;
        float minX, minY, minZ;
        float maxX, maxY, maxZ;
        float effectiveAlpha;
        /**
         * Number of the first vertex in the object's vertex numbering, so it serves as the first
         * argument of glDrawArrays and as the base of the triangle's three indices.
         */
        int offset;
        /**
         * Holds a depth during the primary sort and a rank after secondaryAlphaSort renumbers the
         * triangles.
         */
        float sortZ;
    }
    /**
     * Counts completed sorts; reset by stop() and by every constructor call.
     */
    private static int frameNo = 0;
    /**
     * Number of SortedBatch entries filled by the last prepareIndexBuffer or prepareVertexBuffer
     * call.
     */
    private static int batchCount;
    /**
     * All sort threads are created in this group, so alphaSort can test activeCount() to see
     * whether an earlier sort is still running.
     */
    private static ThreadGroup group = new ThreadGroup("alpha-sort");

    /**
     * A run of consecutive sorted triangles sharing object, material and alpha, drawn with one
     * call; startIndex counts vertices on the vertex-buffer path and indices on the index-buffer
     * path.
     */
    private static class SortedBatch {
        LeptonObject object;
        LeptonMaterial material;
        float effectiveAlpha;
        int triCount;
        int startIndex;
    }

    /**
     * sortedBatch is the array a builder fills; SORTED_BATCH is the array renderVertexSorted
     * reads.
     */
    private static SortedBatch[] sortedBatch = null;
    private static SortedBatch[] SORTED_BATCH = null;

    /**
     * Two batch arrays swapped between sort and render in parallel mode; each grows by 1024
     * entries when full.
     */
    private static SortedBatch[] sortedBatch0 = new SortedBatch[1024];
    private static SortedBatch[] sortedBatch1 = new SortedBatch[1024];

    /**
     * Number of ints filled in indexArray, three per triangle.
     */
    private static int indexCount;
    /**
     * Starts with room for 4096 triangles and is replaced by one 1.5 times the requirement when
     * too small.
     */
    private static int[] indexArray = new int[4096 * 3];
    /**
     * GL name of the element buffer, 0 until first generated.
     */
    private static int[] indexBufferObject = new int[1];
    /**
     * Size last passed to glBufferData, used to decide whether the GL buffer must be reallocated
     * before a partial upload.
     */
    private static int[] allocatedBufferLength = new int[1];

    /**
     * vertexArray is filled by prepareVertexBuffer; VERTEX_ARRAY is the snapshot that
     * renderVertexSorted uploads.
     */
    private static float[] vertexArray = null;
    private static float[] VERTEX_ARRAY = null;
    /**
     * 8 floats per vertex and 3 vertices per triangle, room for 4096 triangles in each of the two
     * arrays.
     */
    private static float[] vertexArray0 = new float[4096 * 8 * 3];
    private static float[] vertexArray1 = new float[4096 * 8 * 3];
    /**
     * GL name of the sorted vertex buffer, 0 until generated and again after releaseVBO.
     */
    private static int[] vertexBufferObject = new int[1];

    /**
     * vertexCount belongs to the builder; VERTEX_COUNT and VERTEX_BATCH_COUNT are the copies the
     * renderer draws from, taken in getRenderVertexSortedParams.
     */
    private static int vertexCount;
    private static int VERTEX_COUNT;
    private static int VERTEX_BATCH_COUNT;

    /**
     * Batches for the pending background sort, kept in statics because run() takes no arguments.
     */
    private static ArrayList<LeptonRenderer.AlphaBatch> BATCHES;
    private static int BATCH_COUNT;

    /**
     * Set by a buffer builder when new sorted data is ready and cleared by the renderer after
     * uploading it; while set, alphaSort starts no further sort.
     */
    private static AtomicBoolean RELOAD_INDEX_BUFFER = new AtomicBoolean();
    /**
     * Set by prepareVertexBuffer; until then renderVertexSorted draws nothing.
     */
    private static AtomicBoolean VERTEX_BUFFER_PREPARED = new AtomicBoolean();

    /**
     * Selects background sorting; changed by setAlphaSortMode.
     */
    public static boolean ALPHA_RENDER_IN_PAR = true;
    /**
     * Counts alphaSort calls that found no sort thread running, capped at 2; renderers draw only
     * at 2, so nothing is drawn until a second call has seen the first sort finish.
     */
    public static int ALPHA_BUFFER_READY = 0;

    // the set of triangles being sorted and the set being rendered
    private static AlphaTri[] tri, tri0, tri1, renderTri;
    /**
     * Number of kept triangles in tri and in renderTri; slots past these counts hold stale
     * records.
     */
    private static int trindex, renderTrindex;

    /**
     * Also resets the shared frameNo counter.
     */
    public LeptonAlphaSort(int procNo) {
        this.procNo = procNo;
        frameNo = 0;
    }

    /**
     * Drops the working triangle array and the sort scratch arrays so initialize reallocates them
     * on the next sort, then frees the GL vertex buffer.
     */
    public static void release() {
        tri = null;
        maxZs = null;
        maxMaxZs = null;
        next = null;
        releaseVBO();
    }

    /**
     * Deleting a GL buffer needs the GL context current on the calling thread; the name is zeroed
     * so the next renderVertexSorted generates and fills a fresh buffer.
     */
    public static void releaseVBO() {
        if(vertexBufferObject[0]!=0) {
            GLES20.glDeleteBuffers(1, vertexBufferObject, 0);
        }
        vertexBufferObject[0]=0;
        Log.e(TAG,"LeptonAlphaSort VBO released");
    }

    @Override
    public void run() {
        // Works only on static state prepared by alphaSort or secondaryAlphaSort before the thread
        // started; exceptions are printed and swallowed so the thread ends and group.activeCount()
        // can fall back to zero.
        try {
            if(SIMULATE_CRASHES&&rand.nextFloat()<0.001f) {
                Log.e(TAG,"********************************* Thread "+procNo+" crashed **********************");
                return;
            }
            if(TRACE)
                Log.e(TAG,"Thread "+procNo+" started");
            // The frame-sort thread handles the whole pipeline, a worker only its chunk of the
            // secondary scan.
            if (procNo == 0) {
                alphaSortInThread(BATCHES, BATCH_COUNT);
            } else {
                mainLoop(start, count, totalLim);
            }
            // Packs the sorted triangles for upload unless stop() ran meanwhile; the renderer
            // learns of the new data through RELOAD_INDEX_BUFFER.
            if(!ALPHA_SORT_STOPPED && USE_VERTEX_BUFFER)
                prepareVertexBuffer(tri,trindex);
            if(TRACE)
                Log.e(TAG,"Thread "+procNo+" ended");
        } catch(Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Resetting ALPHA_BUFFER_READY makes renderers wait for two new launches, the stop flag makes
     * loops in progress return, and clearing the reload flag discards any packed result not yet
     * uploaded.
     */
    public static void stop() {
        ALPHA_BUFFER_READY = 0;
        ALPHA_SORT_STOPPED = true;
        frameNo = 0;
        RELOAD_INDEX_BUFFER.set(false);
    }

    /**
     * Called with the frame's alpha batches; returns whether sorted data may be drawn. In parallel
     * mode it either reports on a sort still running, or publishes the last finished sort as
     * renderTri, flips the working arrays and starts a new thread; otherwise it sorts and packs
     * synchronously and returns true.
     */
    public static boolean alphaSort(ArrayList<LeptonRenderer.AlphaBatch> batches, int batchCount) {

        // A sort request lifts any earlier stop().
        if(ALPHA_SORT_STOPPED)
            ALPHA_SORT_STOPPED = false;

        if(TRACE) Log.w(TAG, "---------------- new frame alphaSort called ------------------------");

        // Sizes the triangle arrays and snapshots each object's matrix into its batch before any
        // sort reads them.
        initialize(batches, batchCount);

        if(ALPHA_RENDER_IN_PAR) {

            // A thread from an earlier launch is still alive: no new launch, and the caller may
            // draw only if ALPHA_BUFFER_READY already reached 2.
            if(group.activeCount() > 0) {
                if (TRACE)
                    Log.w(TAG, "*******************Skip activeCount=" + group.activeCount() + " ALPHA_BUFFER_READY=" + LeptonAlphaSort.ALPHA_BUFFER_READY);
                return (ALPHA_BUFFER_READY == 2);
            }

            // Saturating increment, so successive launches give 1, 2, 2 and so on.
            if(++ALPHA_BUFFER_READY > 2)
                ALPHA_BUFFER_READY = 2;

            // The previous result is packed but not yet uploaded, so no new sort starts until the
            // renderer clears this flag.
            if (RELOAD_INDEX_BUFFER.get()) {
                return true;
            }

            // Publishes the triangles sorted by the previous launch.
            LeptonAlphaSort.renderTri = LeptonAlphaSort.tri;
            LeptonAlphaSort.renderTrindex = LeptonAlphaSort.trindex;

            // The batch and vertex arrays for the next build are picked to match which triangle
            // array was just published; the batch array in use until now becomes SORTED_BATCH.
            if(USE_VERTEX_BUFFER) {
                SORTED_BATCH = sortedBatch;
                if (renderTri == tri0) {
                    sortedBatch = sortedBatch0;
                    vertexArray = vertexArray0;
                } else {
                    sortedBatch = sortedBatch1;
                    vertexArray = vertexArray1;
                }
            }

            if(USE_INDEX_BUFFER) {
                SORTED_BATCH = sortedBatch;
                if (tri == tri0)
                    sortedBatch = sortedBatch0;
                else
                    sortedBatch = sortedBatch1;
            }

            // Flip so the new sort writes into the array not being rendered.
            if (tri == tri0)
                tri = tri1;
            else
                tri = tri0;

            BATCHES = batches;
            BATCH_COUNT = batchCount;

            if(USE_INDEX_BUFFER)
                prepareIndexBuffer();

            // A fresh Thread joins group each launch so the activeCount test above sees it while
            // it runs.
            if (alphaSort[0] == null)
                alphaSort[0] = new LeptonAlphaSort(0);
            alphaThread[0] = new Thread(group, alphaSort[0]);
            alphaThread[0].setPriority(Thread.MIN_PRIORITY);
            alphaThread[0].start();

        } else {

            // Everything runs on this thread, always with batch and vertex array set 0.
            alphaSortInThread(batches,batchCount);
            LeptonAlphaSort.renderTri = LeptonAlphaSort.tri;
            LeptonAlphaSort.renderTrindex = LeptonAlphaSort.trindex;
            if(USE_VERTEX_BUFFER) {
                sortedBatch = sortedBatch0;
                vertexArray = vertexArray0;
                prepareVertexBuffer(tri, trindex);
            }
        }

        return true;
    }

    /**
     * Read by sorted slot, so the value follows whatever triangle qsortZ has moved there.
     */
    private static float maxZ(int i) {
        return tri[i].maxZ;
    }

    private static float minZ(int i) {
        return tri[i].minZ;
    }

    /**
     * Sums the triangle count of all batches, culled or not, and reallocates both triangle arrays
     * and the scratch arrays at twice that size when the count reaches capacity. For example,
     * batches of 30 and 60 vertices need 30 triangles; with triAllocated at 24 each array becomes
     * 60 AlphaTri objects.
     */
    private static void initialize(ArrayList<LeptonRenderer.AlphaBatch> batches, int batchCount) {
        int trianglesRequired = 0;
        int i;
        LeptonRenderer.AlphaBatch batch;
        for (i = 0; i < batchCount; i++) {
            batch = batches.get(i);
            trianglesRequired += batch.length / 3;

            // Copies the object's 16 matrix values into the batch, so the sort uses the value held
            // at this call even if the object's matrix changes later.
            System.arraycopy(batch.object.projectionModelViewMatrix, 0,
                    batch.projectionModelViewMatrix, 0, 16);
        }
        // Because the test is >=, an exact fit also reallocates.
        if (tri == null || trianglesRequired >= triAllocated) {
            triAllocated = trianglesRequired * 2;
            tri0 = new AlphaTri[triAllocated];
            for (i = 0; i < triAllocated; i++) {
                tri0[i] = new AlphaTri();
            }
            tri1 = new AlphaTri[triAllocated];
            for (i = 0; i < triAllocated; i++) {
                tri1[i] = new AlphaTri();
            }
            // After reallocation the sort starts in tri0 with nothing published for rendering.
            tri = tri0;
            renderTri = null;
            maxZs = new float[triAllocated];
            maxMaxZs = new float[triAllocated];
            next = new int[triAllocated];
        }
    }

    /**
     * Fills tri[0..trindex) with one record per kept triangle of each batch that is neither culled
     * nor flagged isEHL. Vertices come from the object's interleaved buffer, are transformed with
     * the batch matrix and get their z negated; the bounding box and the initial sort key follow
     * from these. A triangle rejected as back-facing does not advance trindex, so the next
     * triangle overwrites its slot.
     */
    private static void prepareTri(ArrayList<LeptonRenderer.AlphaBatch> batches, int batchCount) {
        if (TRACE)
            Log.d(TAG, "prepareTri count=" + batchCount + " batches.size()=" + batches.size());
        // Leaves tri and trindex as they were when the count exceeds the list.
        if (batchCount > batches.size())
            return;

        trindex = 0;

        if(ALPHA_RENDER_IN_PAR) {
            LeptonRenderer.AlphaBatch batch0 = batches.get(0);
            // Takes elements 8, 9 and 10 of the first batch's matrix as a direction and normalizes
            // it.
            thisRotatedUnitVector[0] = batch0.projectionModelViewMatrix[8];
            thisRotatedUnitVector[1] = batch0.projectionModelViewMatrix[9];
            thisRotatedUnitVector[2] = batch0.projectionModelViewMatrix[10];
            MatrUtil.vec3Normalize(thisRotatedUnitVector, thisRotatedUnitVector);

            // d is the cosine between this and the previous direction, so dotLimit is twice the
            // sine of the turn: d = 1 gives 0, d = 0.995 gives about 0.2. Before any earlier
            // parallel sort the previous vector is zero, d = 0 and dotLimit = 2, which no unit
            // normal can exceed, so nothing is culled.
            float d = MatrUtil.vec3DotProduct(thisRotatedUnitVector, prevRotatedUnitVector);
            dotLimit = 2 * (float) Math.sqrt(1 - d * d);
            prevRotatedUnitVector[0] = thisRotatedUnitVector[0];
            prevRotatedUnitVector[1] = thisRotatedUnitVector[1];
            prevRotatedUnitVector[2] = thisRotatedUnitVector[2];
        }

        for (int b = 0; b < batchCount; b++) {
            LeptonRenderer.AlphaBatch batch = batches.get(b);
            if (batch.culled || batch.isEHL) continue;

            float[] M = batch.projectionModelViewMatrix;

            float[] vertices = batch.object.VERTEX_BUFFER;
            float vx, vy, vz;

            // batch.length counts vertices, three per triangle.
            int triCount = batch.length / 3;

            for (int t = 0; t < triCount; t++) {
                if(ALPHA_SORT_STOPPED)
                    return;

                tri[trindex].index = trindex;
                tri[trindex].mat = batch.mat;
                tri[trindex].object = batch.object;
                tri[trindex].effectiveAlpha = batch.effectiveAlpha;
                // Offsets count vertices, so triangle t of the batch starts 3*t vertices after
                // batch.offset.
                tri[trindex].offset = batch.offset + t * 3;

                // The difference of batch.offset and vertexIndex locates the batch inside
                // VERTEX_BUFFER; at 8 floats per vertex and 24 per triangle, offset 100,
                // vertexIndex 40 and t 2 give j = 480 + 48 = 528.
                int j = (batch.offset - batch.object.vertexIndex) * 8 + t * 24;

                vx = vertices[j++];
                vy = vertices[j++];
                vz = vertices[j++];
                MatrUtil.multiplyProjectionByXYZ(tri[trindex].a, M, vx, vy, vz);

                // The negated z is the depth value used by every later comparison.
                tri[trindex].a[2] = -tri[trindex].a[2];

                tri[trindex].minX = tri[trindex].maxX = tri[trindex].a[0];
                tri[trindex].minY = tri[trindex].maxY = tri[trindex].a[1];
                tri[trindex].minZ = tri[trindex].maxZ = tri[trindex].a[2];

                // Skips the 5 floats after the position, the texture and normal attributes laid
                // out in renderVertexSorted, to reach the next vertex.
                j += 5;

                vx = vertices[j++];
                vy = vertices[j++];
                vz = vertices[j++];
                MatrUtil.multiplyProjectionByXYZ(tri[trindex].b, M, vx, vy, vz);
                tri[trindex].b[2] = -tri[trindex].b[2];
                // An else-if suffices because min and max start equal, so one value cannot be both
                // below the minimum and above the maximum.
                if (tri[trindex].b[0] < tri[trindex].minX)
                    tri[trindex].minX = tri[trindex].b[0];
                else if (tri[trindex].b[0] > tri[trindex].maxX)
                    tri[trindex].maxX = tri[trindex].b[0];
                if (tri[trindex].b[1] < tri[trindex].minY)
                    tri[trindex].minY = tri[trindex].b[1];
                else if (tri[trindex].b[1] > tri[trindex].maxY)
                    tri[trindex].maxY = tri[trindex].b[1];
                if (tri[trindex].b[2] < tri[trindex].minZ)
                    tri[trindex].minZ = tri[trindex].b[2];
                else if (tri[trindex].b[2] > tri[trindex].maxZ)
                    tri[trindex].maxZ = tri[trindex].b[2];

                j += 5;

                vx = vertices[j++];
                vy = vertices[j++];
                vz = vertices[j];
                MatrUtil.multiplyProjectionByXYZ(tri[trindex].c, M, vx, vy, vz);
                tri[trindex].c[2] = -tri[trindex].c[2];
                if (tri[trindex].c[0] < tri[trindex].minX)
                    tri[trindex].minX = tri[trindex].c[0];
                else if (tri[trindex].c[0] > tri[trindex].maxX)
                    tri[trindex].maxX = tri[trindex].c[0];
                if (tri[trindex].c[1] < tri[trindex].minY)
                    tri[trindex].minY = tri[trindex].c[1];
                else if (tri[trindex].c[1] > tri[trindex].maxY)
                    tri[trindex].maxY = tri[trindex].c[1];
                if (tri[trindex].c[2] < tri[trindex].minZ)
                    tri[trindex].minZ = tri[trindex].c[2];
                else if (tri[trindex].c[2] > tri[trindex].maxZ)
                    tri[trindex].maxZ = tri[trindex].c[2];

                // Primary key is minZ, or maxZ when only one sort pass runs.
                if (PRIMARY_SORT_ONLY)
                    tri[trindex].sortZ = tri[trindex].maxZ;
                else
                    tri[trindex].sortZ = tri[trindex].minZ;

                // The back-face test applies only to materials not flagged backface and to
                // triangles whose minZ is above -1.
                if (!batch.mat.backface&&tri[trindex].minZ > -1) {
                    // discard if back-facing triangle.
                    if(ALPHA_RENDER_IN_PAR) {
                        // Normal of the transformed triangle from (a-c) x (b-a); it is rejected
                        // when cross[2] exceeds dotLimit, so the slack grows with how far the view
                        // turned since the last parallel sort and nearly edge-on triangles are
                        // kept while it turns.
                        MatrUtil.vec3Subtract(temp0, tri[trindex].a, tri[trindex].c);
                        MatrUtil.vec3Subtract(temp1, tri[trindex].b, tri[trindex].a);
                        MatrUtil.vec3CrossProduct(cross, temp0, temp1);
                        MatrUtil.vec3Normalize(cross, cross);
                        if(-cross[2]<-dotLimit) {
                            tri[trindex].sortZ = Float.NEGATIVE_INFINITY;
                            continue;
                        }
                    } else {
                        // Sign of the 2D cross product (c-a) x (b-a) in x and y; a negative value
                        // rejects the triangle with no tolerance.
                        if ((tri[trindex].c[0] - tri[trindex].a[0]) * (tri[trindex].b[1] - tri[trindex].a[1]) - (tri[trindex].c[1] - tri[trindex].a[1]) * (tri[trindex].b[0] - tri[trindex].a[0]) < 0.0) {
                            tri[trindex].sortZ = Float.NEGATIVE_INFINITY;
                            continue;
                        }
                    }
                }

                // Only kept triangles advance the count.
                trindex++;
            }
        }
        if (TRACE)
            Log.d(TAG, "trindex=" + trindex);
    }

    private static int nswaps;

    /**
     * Runs the full pipeline on tri: prepare, primary sort by sortZ, then unless PRIMARY_SORT_ONLY
     * the overlap refinement and a second sort by the ranks it leaves. Returns false only for zero
     * batches; after a stop it returns true with tri partly processed.
     */
    private static boolean alphaSortInThread(ArrayList<LeptonRenderer.AlphaBatch> batches,int batchCount) {
        if(batchCount==0)
            return false;

        double startTime = Lepton.getTime();

        prepareTri(batches, batchCount);

        if(ALPHA_SORT_STOPPED)
            return true;

        if (TRACE)
            Log.d(TAG, "Preparation time=" + (Lepton.getTime() - startTime));

        // Zero or one kept triangle needs no sorting.
        if (trindex > 1) {
            nswaps = 0;
            qsortZ(0, trindex - 1);

            if(ALPHA_SORT_STOPPED)
                return true;

            int nswapsFirst = nswaps;
            nswaps = 0;
            if (!PRIMARY_SORT_ONLY) {
                // secondaryAlphaSort turns each sortZ into a rank and lowers some by half a rank;
                // the second qsortZ moves those triangles into place.
                secondaryAlphaSort(trindex);
                if(ALPHA_SORT_STOPPED)
                    return true;
                qsortZ(0, trindex-1);
            }

            if (TRACE)
                Log.d(TAG, "MULTI_THREAD=" + MULTI_THREAD + " trindex=" + trindex + " primary swaps=" + nswapsFirst + " secondary swaps=" + nswaps + " time=" + (Lepton.getTime() - startTime));
        }

        frameNo++;
        return true;
    }

    /**
     * Binary search over maxMaxZs, which never increases with index because each entry is the
     * largest maxZ from there to the end. It returns an index such that no triangle after it has
     * maxZ above lim. Example: maxMaxZs 9,7,7,4,2 at indices 0..4 with start 1, end 4 and lim 5
     * narrows to start 2, end 3 and returns 3.
     */
    private static int zLimit(int start, int end, float lim) {
        if (maxMaxZs[start] < lim)
            return start;
        if (maxMaxZs[end] > lim)
            return end;
        while (start < end - 1) {
            int mid = (start + end) / 2;
            if (maxMaxZs[mid] > lim)
                start = mid;
            else
                end = mid;
        }
        return end;
    }

    /**
     * Expects tri already ordered by descending minZ. It renumbers sortZ as ranks, from count at
     * slot 0 down to 1 at the last slot, and builds maxZs, maxMaxZs and next. Then for each
     * triangle t1 it scans later triangles from the far end toward t1, skipping those whose maxZ
     * does not rise above t1's minZ or whose screen boxes do not overlap, and at the first one
     * where edgeIntersection returns 1 it sets t1 half a rank below that triangle.
     */
    private static void secondaryAlphaSort(int count) {
        int i, ii, order = 0, nextZ;
        float MAXM = Float.NEGATIVE_INFINITY;
        // Suffix maximum built from the back: maxZ values 3, 8, 5 give maxMaxZs 8, 8, 5 and ranks
        // 3, 2, 1.
        for (i = count - 1; i >= 0; i--) {
            maxZs[i] = tri[i].maxZ;
            MAXM = (maxZs[i] > MAXM) ? maxZs[i] : MAXM;
            maxMaxZs[i] = MAXM;
            tri[i].sortZ = ++order;
        }
        // next[i] is the first slot of the non-decreasing maxZ run ending at i; for maxZs
        // 5,3,4,6,2 next is 0,1,1,1,4.
        nextZ = 0;
        float prevZ = Float.NEGATIVE_INFINITY;
        for (i = 0; i < count; i++) {
            if (prevZ > maxZs[i])
                nextZ = i;
            next[i] = nextZ;
            prevZ = maxZs[i];
        }

        int chunkSize, startPos, endPos;

        // Each chunk holds (count-1)/numProc + 1 slots; with count 9 and 4 processors that is 3,
        // the calling thread takes slots 0-2, workers take 3-5 and 6-7, and the last worker gets a
        // negative count and does nothing.
        if(MULTI_THREAD) {
            int numProc = Runtime.getRuntime().availableProcessors();
            chunkSize = (count - 1) / numProc + 1;
            startPos = chunkSize;
            for (i = 1; i < numProc; i++) {
                if (alphaSort[i] == null)
                    alphaSort[i] = new LeptonAlphaSort(i);
                alphaSort[i].start = startPos;
                endPos = startPos + chunkSize;
                if (endPos > count - 1)
                    alphaSort[i].count = count -1 - startPos;
                else
                    alphaSort[i].count = chunkSize;
                alphaSort[i].totalLim = count - 1;
                alphaThread[i] = new Thread(group, alphaSort[i]);
                alphaThread[i].setPriority(Thread.MIN_PRIORITY);
                alphaThread[i].start();
                startPos = endPos;
            }
            // The calling thread scans the first chunk itself, then waits for every worker so the
            // second qsortZ sees all their rank changes.
            mainLoop(0, chunkSize, count - 1);
            for (i = 1; i < numProc; i++) {
                try {
                    if(TRACE)
                        Log.d(TAG, "Wait for thread " + i);
                    alphaThread[i].join();
                    if(TRACE)
                        Log.d(TAG, "Thread " + i + " joined");
                } catch (Exception e) {
                }
            }
        } else {
            // Slots 0 to count-2; the last slot has no later triangle to compare with.
            for (ii = 0; ii < count - 1; ii++) {
                LeptonAlphaSort.AlphaTri t1 = tri[ii];
                // maxz holds t1's minZ: a later triangle matters only if its maxZ rises above it.
                float maxz = minZ(ii);
                float minx = t1.minX;
                float maxx = t1.maxX;
                float miny = t1.minY;
                float maxy = t1.maxY;

                int lim = count - 1;

                // The scan starts at the last slot that can still reach above t1's minZ and walks
                // back toward t1.
                int end = zLimit(ii + 1, lim, maxz);
                // next[i] starts the non-decreasing run ending at i, so every triangle in that run
                // has maxZ at most maxZs[i]; jumping there and then taking the loop's i-- skips
                // the whole run. With next[7] = 4, slots 7 to 4 are skipped and the scan resumes
                // at 3.
                for (i = end; i > ii; i--) {
                    if (maxZs[i] <= maxz) { // no overlap in z with this triangle
                        i = next[i]; // skip back to where maxZ last decreased
                    } else if (tri[i].maxX <= minx
                            || maxx <= tri[i].minX
                            || tri[i].maxY <= miny
                            || maxy <= tri[i].minY) {
                    } else if (edgeIntersection(ii, t1, tri[i]) == 1) {
                        // Half a rank below the overlapping triangle places t1 right after it once
                        // qsortZ re-sorts in descending order, which the backward walk in the
                        // renderers draws just before it; break keeps the first such triangle met
                        // from the far end.
                        t1.sortZ = tri[i].sortZ - 0.5f;
                        break;
                    }
                }
            }
        }
    }

    /**
     * The per-triangle scan of secondaryAlphaSort for slots startPos to startPos+chunkSize-1, with
     * count as the last slot searched. Each call writes sortZ only for triangles in its own range
     * of t1.
     */
    private static void mainLoop(int startPos, int chunkSize, int count) {
        int i, ii, endPos;
        endPos = startPos + chunkSize;
        for (ii = startPos; ii < endPos; ii++) {
            LeptonAlphaSort.AlphaTri t1 = tri[ii];

            float maxz = minZ(ii);
            float minx = t1.minX;
            float maxx = t1.maxX;
            float miny = t1.minY;
            float maxy = t1.maxY;

            int lim = count;

            int end = zLimit(ii + 1, lim, maxz);
            for (i = end; i > ii; i--) {
                if (maxZs[i] <= maxz) { // no overlap in z with this triangle
                    i = next[i]; // skip back to where maxZ last decreased
                } else if (tri[i].maxX <= minx
                        || maxx <= tri[i].minX
                        || tri[i].maxY <= miny
                        || maxy <= tri[i].minY) {
                } else if (edgeIntersection(ii, t1, tri[i]) == 1) {
                    // Same placement rule as the single-threaded scan.
                    t1.sortZ = tri[i].sortZ - 0.5f;
                    break;
                }
            }
        }
    }

    /**
     * Result holder for intersect: the two line parameters and whether they count as a hit.
     */
    private static class Found {
        public Found() {
        }

        float t;
        float q;
        boolean found;
    }

    /**
     * One instance shared by every intersect call; edgeIntersection reads t and q right after the
     * call that set them.
     */
    private static Found res = new Found();

    /**
     * Solves (x1,y1) + t*((x2,y2)-(x1,y1)) = (x3,y3) + q*((x4,y4)-(x3,y3)) by Cramer's rule. With
     * segs true a hit needs both t and q strictly between 0.01 and 0.99, so crossings at or near
     * an endpoint are ignored; with segs false only a zero determinant fails. Example: (0,0)-(2,0)
     * against (1,-1)-(1,1) gives denom -4, t 0.5 and q 0.5.
     */
    private static Found intersect(Found res, float x1, float y1, float x2,
                                   float y2, float x3, float y3, float x4, float y4, boolean segs) {
        // Returns coefficients t,q such that:
        // t*P+(1-t)*P1 = q*Q+(1-q)*Q1
        // Sets found true if intersection found
        float dx12, dy43, dx43, dy12, denom;
        dx12 = x2 - x1;
        dy43 = y3 - y4;
        dx43 = x3 - x4;
        dy12 = y2 - y1;
        denom = dx12 * dy43 - dx43 * dy12;
        if (denom == 0) { // parallel , skip
            res.found = false;
            return res;
        }
        float dx31, dy31;
        dx31 = x3 - x1;
        dy31 = y3 - y1;
        res.t = (dx31 * dy43 - dx43 * dy31) / denom;
        // t is checked before q is computed, so a segment miss skips the second division.
        if (segs && (res.t <= 0.01 || res.t >= 0.99)) {
            res.found = false;
            return res;
        }
        res.q = (dx12 * dy31 - dx31 * dy12) / denom;
        if (segs && (res.q <= 0.01 || res.q >= 0.99)) {
            res.found = false;
            return res;
        }
        res.found = true;
        return res;
    }

    // true if point p lies strictly inside triangle abc
    private static boolean isInside(float px, float py, float ax, float ay,
                                    float bx, float by, float cx, float cy) {
        // Cross products of P with edges AB, BC and CA; P counts as inside only when all three
        // share a strict sign, so either winding of ABC works and a point on an edge or vertex is
        // outside.
        float d0, d1;
        d0 = (ax - px) * (by - py) - (ay - py) * (bx - px);
        d1 = (bx - px) * (cy - py) - (by - py) * (cx - px);
        if (d0 * d1 <= 0)
            return false;
        d1 = (cx - px) * (ay - py) - (cy - py) * (ax - px);
        if (d0 * d1 <= 0)
            return false;
        return true;
    }

    /**
     * Decides the order of two triangles whose screen boxes overlap, using x and y for geometry
     * and the stored negated z for depth. Returns 1 when t1 lies lower in that z at the point
     * tested, 0 otherwise, and -1 when no point is found. The first crossing among the nine edge
     * pairs is used; with no crossing it tests only vertex P of t2 inside t1 and then vertex A of
     * t1 inside t2.
     */
    private static int edgeIntersection(int ii, AlphaTri t1, AlphaTri t2) {
        float ax = t1.a[0];
        float ay = t1.a[1];
        float bx = t1.b[0];
        float by = t1.b[1];
        float cx = t1.c[0];
        float cy = t1.c[1];
        float px = t2.a[0];
        float py = t2.a[1];
        float qx = t2.b[0];
        float qy = t2.b[1];
        float rx = t2.c[0];
        float ry = t2.c[1];

        // v1->v0 becomes the crossing edge of t2 and u0->w0 that of t1, oriented to match
        // intersect's q and t.
        float[] v0 = null;
        float[] v1 = null;
        float[] u0 = t1.a;
        float[] u1 = t1.b;
        float[] w0 = t1.c;
        float[] u2 = t2.a;
        float[] u3 = t2.b;
        float[] w1 = t2.c;

        // find an edge u0->w0 of t1 crossing an edge v1->v0 of t2
        if (intersect(res, ax, ay, bx, by, px, py, qx, qy, true).found) {
            // Edge A->B of t1 crosses edge P->Q of t2: t runs from A toward B and q from P toward
            // Q.
            v0 = u3;
            v1 = u2;
            w0 = u1;
        } else if (intersect(res, ax, ay, bx, by, qx, qy, rx, ry, true).found) {
            v0 = w1;
            v1 = u3;
            w0 = u1;
        } else if (intersect(res, ax, ay, bx, by, rx, ry, px, py, true).found) {
            v0 = u2;
            v1 = w1;
            w0 = u1;
        } else if (intersect(res, bx, by, cx, cy, px, py, qx, qy, true).found) {
            // For crossings on B->C, u0 becomes B while w0 keeps C.
            v0 = u3;
            v1 = u2;
            u0 = u1;
        } else if (intersect(res, bx, by, cx, cy, qx, qy, rx, ry, true).found) {
            v0 = w1;
            v1 = u3;
            u0 = u1;
        } else if (intersect(res, bx, by, cx, cy, rx, ry, px, py, true).found) {
            v0 = u2;
            v1 = w1;
            u0 = u1;
        } else if (intersect(res, cx, cy, ax, ay, px, py, qx, qy, true).found) {
            // For crossings on C->A, both ends of t1's edge are reassigned.
            v0 = u3;
            v1 = u2;
            u0 = t1.c;
            w0 = t1.a;
        } else if (intersect(res, cx, cy, ax, ay, qx, qy, rx, ry, true).found) {
            v0 = w1;
            v1 = u3;
            u0 = t1.c;
            w0 = t1.a;
        } else if (intersect(res, cx, cy, ax, ay, rx, ry, px, py, true).found) {
            v0 = u2;
            v1 = w1;
            u0 = t1.c;
            w0 = t1.a;
        }

        if (v0 != null) {
            // Linear interpolation of z along each edge at the crossing: with A.z 1, B.z 3 and t
            // 0.25, zInt0 = 3*0.25 + 0.75*1 = 1.5.
            double zInt0 = w0[2] * res.t + (1.0 - res.t) * u0[2];
            double zInt1 = v0[2] * res.q + (1.0 - res.q) * v1[2];
            if (zInt0 >= zInt1)
                return 0;
            else
                return 1;
        } else {
            // No edges cross, so one triangle may lie wholly inside the other.
            float lz = Float.POSITIVE_INFINITY;
            float pcx = 0;
            float pcy = 0;
            boolean found = false;
            // P lies inside t1; lz becomes t2's depth there.
            if (isInside(px, py, ax, ay, bx, by, cx, cy)) {
                pcx = px;
                pcy = py;
                lz = t2.a[2];
                found = true;
            }
            if (found) {
                // depth of the first triangle at P, along the ray from A through P
                intersect(res, ax, ay, pcx, pcy, bx, by, cx, cy, false);
                if (!res.found) {
                    Log.e(TAG, "LeptonAlphaSort: Something wrong in Secondary alpha sort 1 " + ii);
                    return -1;
                }
                // The line from A through P meets B->C at fraction q with depth z1; P lies at
                // fraction 1/t of the way from A to that point, so t1's depth at P is A.z + (z1 -
                // A.z)/t. Example: A.z 0, z1 4 and t 2 give 2.
                float z1 = res.q * t1.c[2] + (1 - res.q) * t1.b[2];
                float z2 = t1.a[2] + (z1 - t1.a[2]) / res.t;
                if (z2 > lz)
                    return 0;
                else
                    return 1;
            }
            // test whether A lies inside the second triangle
            if (isInside(ax, ay, px, py, qx, qy, rx, ry)) {
                lz = t1.a[2];
                found = true;
            }
            // Neither tested vertex lies inside the other triangle, so no order is imposed; the
            // callers act only on 1, so -1 leaves t1's rank unchanged.
            if (!found)
                return -1;
            // depth of the second triangle at A, along the ray from P through A
            intersect(res, px, py, ax, ay, qx, qy, rx, ry, false);
            if (!res.found) {
                Log.e(TAG, "LeptonAlphaSort: Something wrong in Secondary alpha sort 2 " + ii);
                return -1;
            }
            // Same construction from t2's side, giving t2's depth at A; the result is inverted
            // because t1 is the first argument.
            float z1 = res.q * t2.c[2] + (1 - res.q) * t2.b[2];
            float z2 = t2.a[2] + (z1 - t2.a[2]) / res.t;
            if (z2 > lz)
                return 1;
            else
                return 0;
        }
    }

    /**
     * Recursive quicksort of tri[lo..hi] that swaps whole AlphaTri references. A pre-scan returns
     * at once when the range is already non-increasing, which also ends recursion on ranges whose
     * keys are all equal.
     */
    private static void qsortZ(int lo, int hi) {
        // Sort in order: highest sortZ first, lowest sortZ last
        float pivot;

        float prev = tri[lo].sortZ;
        int i1 = lo + 1;
        for (; i1 <= hi; i1++) {
            if (prev < tri[i1].sortZ)
                break;
            prev = tri[i1].sortZ;
        }
        if (i1 == hi + 1)
            return;

        // The middle slot's key is the pivot.
        pivot = tri[(lo + hi) >> 1].sortZ;

        int i = lo;
        int j = hi;
        // gi and gj bound the two parts recursed into afterwards: lo..gi and gj..hi.
        int gi = lo - 1, gj = hi + 1;
        LeptonAlphaSort.AlphaTri t;
        float gti, gtj;

        while (gi + 1 < gj) {
            gti = tri[i].sortZ;

            while (i < gj && gti > pivot) { // advance i past elements above the pivot
                gi = i;
                gti = tri[++i].sortZ;
            }

            gtj = tri[j].sortZ;

            while (gi <= j && gtj < pivot) { // move j back past elements below the pivot
                gj = j--;
                gtj = tri[j].sortZ;
            }

            if (i == j) {
                gi = i;
                continue;
            }
            // Swaps a pair found on the wrong sides and moves both cursors inward.
            if (i < j && gti <= gtj) { // swap i and j
                t = tri[i];
                tri[i] = tri[j];
                tri[j] = t;
                nswaps++;
                gj = j--;
                gi = i++;
            }

        }
        if (lo < gi)
            qsortZ(lo, gi);
        if (gj < hi)
            qsortZ(gj, hi);
    }

    /**
     * Draws the published sort result. In parallel mode nothing is drawn before ALPHA_BUFFER_READY
     * reaches 2, and the vertex-buffer and index-buffer paths take over when enabled. Otherwise it
     * walks renderTri from the last slot to the first, lowest sortZ first, setting uniforms and
     * material only on change and merging triangles with contiguous offsets into one glDrawArrays
     * call.
     */
    public static void renderSorted() {

        if(ALPHA_RENDER_IN_PAR) {
            if(ALPHA_BUFFER_READY<2)
                return;
        }

        if(USE_VERTEX_BUFFER) {
            renderVertexSorted();
            return;
        }

        if(USE_INDEX_BUFFER) {
            renderIndexSorted();
            return;
        }

        if (renderTri == null)
            return;

        // Skips drawing when the count no longer fits the published array.
        if (renderTrindex > renderTri.length)
            return;

        if (TRACE) {
            Log.w(TAG, "*** renderSorted " + renderTrindex + " tris");
        }

        int startIndex = 0;
        int triCount = 0;
        LeptonObject obj = null;
        LeptonMaterial mat = null;
        float a = -1;

        GLES20.glEnable(GLES20.GL_BLEND);

        for (int i1 = 0; i1 < renderTrindex; i1++) {
            if(ALPHA_SORT_STOPPED)
                return;

            AlphaTri t = renderTri[renderTrindex - i1 - 1];

            // Applies the global fade to triangles with alpha exactly 1; the change is written
            // into the triangle itself, so it persists for later draws of the same result.
            if (LeptonRenderer.FADE_ALL_ALPHA < 1) {
                if (t.effectiveAlpha == 1f)
                    t.effectiveAlpha = LeptonRenderer.FADE_ALL_ALPHA;
            }

            // A change of object, material or alpha flushes the pending run before the new state
            // is set.
            if (t.object != obj || t.mat != mat || t.effectiveAlpha != a) {
                if(triCount>0) {
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, startIndex, triCount * 3);
                    Lepton.ALPHA_BATCH_COUNT++;
                    triCount = 0;
                }
                if (t.object != obj) {
                    obj = t.object;
                    if (obj != null) {
                        LeptonRenderer.setGlobalBufferObject(obj.vboIndex,false);
                        Uniforms.setUniformMatrix4x4(0,obj.projectionModelViewMatrix);
                        Uniforms.setUniformMatrix4x4(1,obj.worldTransform);
                        if(Lepton.MODEL.hasDUDV==1) {
                    		Uniforms.setUniform1f(12,obj.du);
                    		Uniforms.setUniform1f(13,obj.dv);
                        }
                    }
                }
                if (t.mat != mat || t.effectiveAlpha != a) {
                    mat = t.mat;
                    if (mat != null) {
                        a = t.effectiveAlpha;
                        // In hotspot mode each object is coloured from its index instead of by its
                        // material.
                        if(Lepton.DETECT_HOTSPOTS)
                            LeptonObject.setObjectColor(obj.objIndex);
                        else
                            mat.setMaterialProperties(a, obj);
                        GLES20.glEnable(GLES20.GL_BLEND);
                    }
                }
            }
            if (obj != null) {
                // Offsets 30, 33 and 36 extend one run starting at 30 to 3 triangles; a following
                // offset 60 flushes those 9 vertices and starts a new run.
                if(triCount==0) {
                    startIndex = t.offset;
                    triCount++;
                } else if(startIndex+triCount*3==t.offset) {
                    triCount++;
                } else {
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, startIndex, triCount * 3);
                    Lepton.ALPHA_BATCH_COUNT++;
                    triCount = 1;
                    startIndex=t.offset;
                }
            }
        }

        if(triCount>0) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, startIndex, triCount * 3);
            Lepton.ALPHA_BATCH_COUNT++;
        }

        Lepton.ALPHA_TRI_COUNT = renderTrindex;
    }

    /**
     * Fills indexArray with three consecutive vertex numbers per sorted triangle and groups them
     * into SortedBatch runs of equal object, material and alpha; startIndex counts indices, so a
     * run after two triangles starts at 6. Synchronized with renderIndexSorted so the arrays are
     * not rebuilt during a draw; it ends by setting RELOAD_INDEX_BUFFER for the upload.
     */
    private static synchronized void prepareIndexBuffer() {
        if (TRACE) {
            Log.w(TAG, "*** START prepareIndexBuffer " + renderTrindex + " tris");
        }

        LeptonRenderer.checkGLError("before prepare index") ;

        float a = -1;
        batchCount = 0;
        indexCount = 0;

        // Make sure indexArray is big enough to store all triangle indices
        if (renderTrindex * 3 > indexArray.length)
            indexArray = new int[(int) (renderTrindex * 3 * 1.5)];

        LeptonObject obj = null;
        int startIndex = 0;
        int triCount = 0;
        LeptonMaterial mat = null;

        for (int i1 = 0; i1 < renderTrindex; i1++) {
            if(ALPHA_SORT_STOPPED)
                return;

            AlphaTri t = renderTri[trindex - i1 - 1];

            if (TRACE)
                Log.w(TAG, "tri " + (t.object == null ? null : t.object.objID) + " " + (t.mat == null ? null : t.mat.matID));

            if (LeptonRenderer.FADE_ALL_ALPHA < 1) {
                if (t.effectiveAlpha == 1f)
                    t.effectiveAlpha = LeptonRenderer.FADE_ALL_ALPHA;
            }

            if (t.object != obj || t.mat != mat || t.effectiveAlpha != a) {

                // Grown before a batch is written at slot batchCount, by 1024 entries each time.
                if(batchCount>=sortedBatch.length) {
                    SortedBatch[] sortedBatch2 = new SortedBatch[batchCount+1024];
                    System.arraycopy(sortedBatch, 0, sortedBatch2, 0, batchCount);
                    sortedBatch = sortedBatch2;
                }

                if(triCount>0) {
                    SortedBatch batch = sortedBatch[batchCount];
                    if (batch == null)
                        sortedBatch[batchCount] = batch = new SortedBatch();
                    batch.object = obj;
                    batch.material = mat;
                    batch.effectiveAlpha = a;
                    batch.triCount = triCount;
                    batch.startIndex = startIndex;
                    // The new run begins at the current index count, before this triangle's
                    // indices are appended.
                    startIndex = indexCount;
                    batchCount++;

                    if (TRACE)
                        Log.w(TAG, "*** prepareIndexBuffer batch 0 added " + triCount + " tris");

                    triCount = 0;
                }

                if (t.object != obj) {
                    obj = t.object;
                }
                if (t.mat != mat || t.effectiveAlpha != a) {
                    mat = t.mat;
                    if (mat != null) {
                        a = t.effectiveAlpha;
                    } else {
                        // A triangle without material is grouped with alpha 1.
                        a = 1;
                    }
                }
            }

            // Vertex numbers, not data: a triangle's three vertices are consecutive in its
            // object's buffer.
            indexArray[indexCount] = t.offset;
            indexArray[indexCount + 1] = t.offset + 1;
            indexArray[indexCount + 2] = t.offset + 2;

            if (TRACE)
                Log.w(TAG, indexArray[indexCount] + " " + indexArray[indexCount + 1] + " " + indexArray[indexCount + 2]);

            indexCount += 3;
            triCount++;
        }

        if(triCount>0) {
            SortedBatch batch = sortedBatch[batchCount];
            if (batch == null)
                sortedBatch[batchCount] = batch = new SortedBatch();
            batch.object = obj;
            batch.material = mat;
            batch.effectiveAlpha = a;
            batch.startIndex = startIndex;
            batch.triCount = triCount;
            batchCount++;

            if (TRACE)
                Log.w(TAG, "*** prepareIndexBuffer batch 1 added " + triCount + " tris");
        }

        RELOAD_INDEX_BUFFER.set(true);

        LeptonRenderer.checkGLError("after prepare index") ;
    }

    /**
     * Uploads the index array when a new one is ready, then draws each SortedBatch with
     * glDrawElements on 32-bit indices, binding the object's buffer and setting uniforms and
     * material only when they change.
     */
    public static synchronized void renderIndexSorted() {

        LeptonRenderer.checkGLError("before render index") ;

        if(ALPHA_RENDER_IN_PAR) {
            if(ALPHA_BUFFER_READY<2)
                return;
        }

        if (TRACE) {
            Log.w(TAG, "*** renderIndexSorted "+renderTrindex+" tris");
        }

        RENDERING_ALPHA = true;

        if (RELOAD_INDEX_BUFFER.get()) {

            // Reallocates the element buffer to the full capacity of indexArray when there is none
            // or its size changed, then uploads only the filled part.
            if (indexBufferObject[0] == 0 || allocatedBufferLength[0] != indexArray.length * 4) {
                if (indexBufferObject[0] == 0) {
                    GLES20.glGenBuffers(1, indexBufferObject, 0);
                }
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject[0]);
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexArray.length * 4, null, GLES20.GL_DYNAMIC_DRAW);
                allocatedBufferLength[0] = indexArray.length * 4;
            }
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject[0]);
            // indexCount ints of 4 bytes each, so 300 indices upload 1200 bytes.
            GLES20.glBufferSubData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0, indexCount * 4, IntBuffer.wrap(indexArray));
            RELOAD_INDEX_BUFFER.set(false);
        }

        if (indexBufferObject[0] == 0) {
            return;
        }
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject[0]);

        if(TRACE)
            Log.w(TAG,"Uniforms.activePrIndex="+Uniforms.activePrIndex+" GLES20.GL_UNSIGNED_INT=5125");

        SortedBatch batch;
        LeptonObject obj = null;
        LeptonMaterial mat = null;
        float a = -1;

        GLES20.glEnable(GLES20.GL_BLEND);

        for (int i = 0; i < batchCount; i++) {
            if(ALPHA_SORT_STOPPED)
                return;

            batch = sortedBatch[i];

            if(TRACE)
                Log.w(TAG,"renderIndexSorted BATCH "+i+" object="+(batch.object==null?null:batch.object.objID)+" mat="+(batch.material==null?null:batch.material.matID));

            // The first batch always binds, since obj starts null.
            if (obj == null || batch.object != obj) {
                obj = batch.object;
                LeptonRenderer.setGlobalBufferObject(obj.vboIndex,false);
                Uniforms.setUniformMatrix4x4(0,obj.projectionModelViewMatrix);
                Uniforms.setUniformMatrix4x4(1,obj.worldTransform);
                if(Lepton.MODEL.hasDUDV==1) {
            		Uniforms.setUniform1f(12,obj.du);
            		Uniforms.setUniform1f(13,obj.dv);
                }
                if(TRACE)
                    Log.w(TAG,"renderIndexSorted object="+obj.objID);
            }

            if (batch.material != mat || batch.effectiveAlpha != a) {
                mat = batch.material;

                a = batch.effectiveAlpha;

                if(Lepton.DETECT_HOTSPOTS)
        			LeptonObject.setObjectColor(obj.objIndex);
                else
                	mat.setMaterialProperties(a, obj);

                GLES20.glEnable(GLES20.GL_BLEND);

                if(TRACE)
                    Log.w(TAG,"renderIndexSorted mat="+mat.matID);
            }

            if(TRACE)
                Log.w(TAG,"renderIndexSorted render "+batch.triCount+" tris batch.startIndex="+batch.startIndex);

            LeptonRenderer.setGlobalBufferObject(obj.vboIndex,true);
            // The last argument is a byte offset into the element buffer: startIndex 6 starts at
            // byte 24.
            GLES30.glDrawElements(GLES20.GL_TRIANGLES, batch.triCount * 3, GLES30.GL_UNSIGNED_INT, batch.startIndex * 4);

            Lepton.ALPHA_TRI_COUNT += batch.triCount;
        }
        Lepton.ALPHA_BATCH_COUNT = batchCount;

        RENDERING_ALPHA = false;
        LeptonRenderer.checkGLError("after render index") ;
    }

    /**
     * Copies the 24 floats of each sorted triangle, lowest sortZ first, from its object's
     * VERTEX_BUFFER into vertexArray so the result can be drawn from one buffer, and records
     * SortedBatch runs whose startIndex counts vertices. Triangles without object or material are
     * skipped. Slots are taken counting down from the static trindex while the parameter bounds
     * the loop; the callers pass that same value.
     */
    private static void prepareVertexBuffer(AlphaTri[] tris,int trindex) {
        if (TRACE || SHORT_TRACE) {
            Log.w(TAG, "*** START prepareVertexBuffer " + trindex + " tris");
        }

        double startTime = Lepton.getTime();

        float a = -1;
        batchCount = 0;
        vertexCount = 0;

        // Make sure vertexArray is big enough to store all triangle vertices
        int requiredSize = trindex * 3 * 8;
        // 5000 triangles need 120000 floats, more than the initial 98304, so whichever of the pair
        // is in use is replaced by an array of 180000; an exact fit also grows.
        if(requiredSize>=vertexArray.length) {
            if(vertexArray==vertexArray0)
                vertexArray = vertexArray0 = new float[(int)(requiredSize * 1.5)];
            else
                vertexArray = vertexArray1 = new float[(int)(requiredSize * 1.5)];
        }

        LeptonObject obj = null;
        int startIndex = 0;
        int triCount = 0;
        LeptonMaterial mat = null;

        try {
            for (int i1 = 0; i1 < trindex; i1++) {
                if (ALPHA_SORT_STOPPED)
                    return;

                AlphaTri t = tris[LeptonAlphaSort.trindex - i1 - 1];

                if(t.object==null || t.mat==null)
                    continue;

                if (LeptonRenderer.FADE_ALL_ALPHA < 1) {
                    if (t.effectiveAlpha == 1f)
                        t.effectiveAlpha = LeptonRenderer.FADE_ALL_ALPHA;
                }

                if (t.object != obj || t.mat != mat || t.effectiveAlpha != a) {

                    if (batchCount >= sortedBatch.length) {
                        SortedBatch[] sortedBatch2 = new SortedBatch[batchCount + 1024];
                        System.arraycopy(sortedBatch, 0, sortedBatch2, 0, batchCount);
                        // The grown array is stored back into whichever of the pair was in use,
                        // keeping the pairing chosen in alphaSort.
                        if (sortedBatch == sortedBatch0) {
                            sortedBatch0 = sortedBatch2;
                            sortedBatch = sortedBatch0;
                        } else {
                            sortedBatch1 = sortedBatch2;
                            sortedBatch = sortedBatch1;
                        }
                    }

                    if (triCount > 0) {
                        SortedBatch batch = sortedBatch[batchCount];
                        if (batch == null)
                            sortedBatch[batchCount] = batch = new SortedBatch();
                        batch.object = obj;
                        batch.material = mat;
                        batch.effectiveAlpha = a;
                        batch.triCount = triCount;
                        batch.startIndex = startIndex;
                        // The next run starts at the current vertex count, before this triangle is
                        // copied.
                        startIndex = vertexCount;

                        if (TRACE)
                            Log.w(TAG, "*** prepareVertexBuffer batch " + batchCount + " added " + triCount + " tris");

                        batchCount++;
                        triCount = 0;
                    }

                    if (t.object != obj) {
                        obj = t.object;
                    }

                    if (t.mat != mat || t.effectiveAlpha != a) {
                        mat = t.mat;
                        if (mat != null) {
                            a = t.effectiveAlpha;
                        } else {
                            a = 1;
                        }
                    }
                }

                // offset minus vertexIndex gives the vertex position inside the object's buffer; 3
                // vertices of 8 floats are copied.
                System.arraycopy(obj.VERTEX_BUFFER, (t.offset - obj.vertexIndex) * 8, vertexArray, vertexCount * 8, 24);
                vertexCount += 3;

                triCount++;
            }
        } catch(Exception e) {
            // An exception ends the copy early; the runs built so far and the pending one are
            // still recorded and flagged for upload.
            Log.w(TAG,"Exception in Alpha Sort");
        }

        if(triCount>0) {
            SortedBatch batch = sortedBatch[batchCount];
            if (batch == null)
                sortedBatch[batchCount] = batch = new SortedBatch();
            batch.object = obj;
            batch.material = mat;
            batch.effectiveAlpha = a;
            batch.startIndex = startIndex;
            batch.triCount = triCount;
            if (TRACE)
                Log.w(TAG, "*** prepareIndexBuffer batch " + batchCount + " added " + triCount + " tris");
            batchCount++;
        }

        // Together these tell the renderer that vertexArray and sortedBatch hold a new result.
        RELOAD_INDEX_BUFFER.set(true);
        VERTEX_BUFFER_PREPARED.set(true);

        if (TRACE || SHORT_TRACE)
            Log.w(TAG, "*** END prepareVertexBuffer " + RELOAD_INDEX_BUFFER.get()+" time="+(Lepton.getTime() - startTime));
    }

    /**
     * Snapshots the builder's array, counts and batch list into the fields the renderer draws
     * from; draws keep using them until the next reload.
     */
    private static void getRenderVertexSortedParams() {
        VERTEX_ARRAY = vertexArray;
        if (TRACE || SHORT_TRACE)
            Log.w(TAG, "VERTEX_ARRAY set VERTEX_COUNT="+VERTEX_COUNT+" VERTEX_BATCH_COUNT="+VERTEX_BATCH_COUNT);
        VERTEX_COUNT = vertexCount;
        VERTEX_BATCH_COUNT = batchCount;
        SORTED_BATCH = sortedBatch;
    }

    /**
     * Uploads a newly prepared vertex array when RELOAD_INDEX_BUFFER is set, then draws every
     * SortedBatch from that one buffer. Nothing is drawn while a model waits to unload, before
     * ALPHA_BUFFER_READY reaches 2 in parallel mode, or before any vertex array has been prepared.
     */
    public static void renderVertexSorted() {
        if(LeptonRenderer.MODEL_TO_UNLOAD) {
            return;
        }

        LeptonRenderer.checkGLError("before renderVertexSorted()") ;

        double startTime = Lepton.getTime();

        if(ALPHA_RENDER_IN_PAR) {
            if(ALPHA_BUFFER_READY<2)
                return;
        }

        if (TRACE || SHORT_TRACE)
            Log.w(TAG, "*** START renderVertexSorted "+RELOAD_INDEX_BUFFER.get()+" VR.stereoPass="+VR.stereoPass);

        if(!VERTEX_BUFFER_PREPARED.get()) {
            // With no prepared vertex data, a pending reload request is dropped.
            RELOAD_INDEX_BUFFER.set(false);
            return;
        }

        RENDERING_ALPHA = true;

        if (RELOAD_INDEX_BUFFER.get()) {

            getRenderVertexSortedParams();

            // Here allocatedBufferLength counts floats; the buffer is created with the whole array
            // when absent or smaller than it.
            if (vertexBufferObject[0] == 0 || allocatedBufferLength[0] < VERTEX_ARRAY.length) {
                if (vertexBufferObject[0] == 0) {
                    GLES20.glGenBuffers(1, vertexBufferObject, 0);
                }
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferObject[0]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VERTEX_ARRAY.length*4, FloatBuffer.wrap(VERTEX_ARRAY), GLES20.GL_DYNAMIC_DRAW);

                allocatedBufferLength[0] = VERTEX_ARRAY.length;
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferObject[0]);
            // Uploads only the filled part: 300 vertices of 8 floats is 9600 bytes.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, VERTEX_COUNT*8*4, FloatBuffer.wrap(VERTEX_ARRAY));
            LeptonRenderer.checkGLError("alpha render 1") ;

            RELOAD_INDEX_BUFFER.set(false);
            if (TRACE || SHORT_TRACE)
                Log.w(TAG, "*** renderVertexSorted buffer reloaded VERTEX_COUNT="+VERTEX_COUNT+" time="+(Lepton.getTime()-startTime));
        }

        if (vertexBufferObject[0] == 0) {
            return;
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferObject[0]);

        // A stride of 32 bytes is one 8-float vertex: position at byte 0, texture coordinates at
        // 12, normal at 20.
        GLES20.glEnableVertexAttribArray(0); // vertices
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 32, 0);

        GLES20.glEnableVertexAttribArray(1); // textures
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, 12);

        GLES20.glEnableVertexAttribArray(2); // normals
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 32, 20);

        LeptonObject obj2 = null;
        LeptonMaterial mat = null;

        float a = -1;

        GLES20.glEnable(GLES20.GL_BLEND);

        SortedBatch batch;

        for(int i=0;i<VERTEX_BATCH_COUNT;i++) {
            if(ALPHA_SORT_STOPPED)
                return;

            batch = SORTED_BATCH[i];

            if(batch==null)
                continue;

            if(TRACE)
                Log.w(TAG,"renderVertexSorted BATCH "+i+" object="+(batch.object==null?null:batch.object.objID)+" mat="+(batch.material==null?null:batch.material.matID));

            // The first batch always sets object state, since obj2 starts null.
            if (obj2 == null || batch.object != obj2) {
                obj2 = batch.object;
                LeptonRenderer.setGlobalBufferObject(obj2.vboIndex,false);
                Uniforms.setUniformMatrix4x4(0,obj2.projectionModelViewMatrix);
                Uniforms.setUniformMatrix4x4(1,obj2.worldTransform);
                if(Lepton.MODEL.hasDUDV==1) {
            		Uniforms.setUniform1f(12,obj2.du);
            		Uniforms.setUniform1f(13,obj2.dv);
            	}
    	        // Post-processing shader uniforms follow the object, except during a main-shader
    	        // reload or a reflection pass.
    	        if(Lepton.POST_PROC_SHADERS&&ShaderPostProc.postShaders!=null
    	        		&&!ShaderPostProc.RELOAD_MAIN&&!LeptonRenderer.REFLECTION_PASS) {
    	        	ShaderPostProc.setPostShaderUniform(null, obj2.shader);
    	        }
                if(TRACE)
                    Log.w(TAG,"renderVertexSorted object="+obj2.objID);
            }

            if (batch.material != mat || batch.effectiveAlpha != a) {
                mat = batch.material;
                a = batch.effectiveAlpha;
                if(Lepton.DETECT_HOTSPOTS)
        			LeptonObject.setObjectColor(obj2.objIndex);
                else
                	mat.setMaterialProperties(a,obj2);

                if(TRACE)
                    Log.w(TAG,"renderVertexSorted mat="+mat.matID);
            }

            if(TRACE)
                Log.w(TAG,"renderVertexSorted render batch.triCount="+batch.triCount+" tris batch.startIndex="+batch.startIndex);

            // startIndex and the count are vertices in the sorted buffer, not in the object's own
            // buffer.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, batch.startIndex, batch.triCount * 3) ;

            if(LeptonRenderer.checkGLError("alpha render 4") != 0) {
                Log.e(TAG," batch.startIndex="+batch.startIndex +" batch.triCount="+batch.triCount +" allocatedBufferLength="+allocatedBufferLength[0]);
            }
        }

        // Adds this frame's totals to the global statistics.
        Lepton.ALPHA_BATCH_COUNT+= batchCount;
        Lepton.ALPHA_TRI_COUNT += VERTEX_COUNT/3;

        RENDERING_ALPHA = false;

        if (TRACE || SHORT_TRACE)
            Log.w(TAG, "*** END renderVertexSorted ");
    }
}
