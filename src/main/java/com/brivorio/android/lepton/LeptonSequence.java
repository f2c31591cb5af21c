package com.brivorio.android.lepton;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class LeptonSequence {
    private static String TAG = "Lepton";

    public String seqID;
    public String objectID;
    public int numWPs;
    public Waypoint[] wp;
    public int length;			// Used during parsing
    public int maxLength;       // maximum number of waypoints in the sequence

    // The missing object error is only logged once; the object lookup is
    // retried on every applyState()
    boolean NO_OBJECT_ERROR = false;

    public float currentP;				// Current P value (position in the timeline)
    public String currentID;

    public int numTracks;               // for models with multiple sequences (different tracks)
    public LeptonSequence[] track;      // track sequences
    public float duration;              // for C4D-COLLADA files they specify the sequence duration in seconds

    // C4D COLLADA support. Every waypoint sequence refers to a transform element (position, scale, etc) of an object
    public ColladaTransform target;
    public int targetIndex;
    public int targetCount;
    public float[] value;				// value[0..3], order depends on the animation type: rotate = XYZ angle, matrix or translate = XYZ, scale = XYZ
    public String targetName;
    public String valueID;
    public FloatArray floatArray;
    private LeptonObject object;

    public int mask;

    public float x;
    public float y;
    public float z;

    public float theta;
    public float phi;
    public float psi;

    public float pivX;
    public float pivY;
    public float pivZ;

    public float scaleX;
    public float scaleY;
    public float scaleZ;

    public float du;
    public float dv;

    public float alpha;

    public FilterMaterial currentFilterMaterial;
    public String mat;
    public String swap;

    /**
     * These are bit flags. A waypoint's mask combines them to select which fields it animates.
     */
    public static final int WP_POSITION = 0x0001;
    public static final int WP_PIVOT = 0x0002;
    public static final int WP_ORIENTATION = 0x0004;
    public static final int WP_ALPHA = 0x0008;

    public static final int WP_FILTER_MAT = 0x0010;
    public static final int WP_SWAP_MAT = 0x0020;

    public static final int WP_UVOFFSET = 0x0040;
    public static final int WP_COLLADA = 0x0080;
    public static final int WP_SCALE = 0x0100;

    // Optimization data
    private int hiWpIdx;
    private float hiWpIdxP;

    public static LeptonSequence parsedSequence;
    private static Waypoint parsedWaypoint;

    /**
     * One scratch result is shared by every sequence. It is read right after interpolateByMinAngle
     * fills it.
     */
    private static LeptonView.EulerAngles out = new LeptonView.EulerAngles();

    public LeptonSequence(JSONObject jseq) throws Exception {
        try {
            seqID = (String) jseq.get("id");
            // Spaces become underscores here, as in the attribute constructor, so that IDs from
            // both sources match.
            seqID = seqID.replace(" ", "_");
            objectID = (String) jseq.get("object");
            if (objectID != null)
                objectID = objectID.replace(" ", "_");
            JSONArray wpArray = jseq.getJSONArray("waypoint");
            if (wpArray != null) {
                maxLength = wpArray.length();
                numWPs = maxLength;

                wp = new Waypoint[maxLength];
                for (int i = 0; i < maxLength; i++) {
                    wp[i] = new Waypoint(wpArray.getJSONObject(i));
                }
            } else {
                maxLength = 0;
            }

            numTracks = 1; 	// By default, there is only one track per sequence
            // Until the first setCurrentP or setCurrentID, currentP holds this value and no
            // waypoint is current.
            currentP = -10000000;
            currentID = null;

            mask = 0;

            x = 0.0f;
            y = 0.0f;
            z = 0.0f;

            theta = 0.0f;
            phi = 0.0f;
            psi = 0.0f;

            pivX = 0.0f;
            pivY = 0.0f;
            pivZ = 0.0f;

            alpha = 1.0f;

            du = 0.0f;
            dv = 0.0f;

            mat = null;
            swap = null;

            hiWpIdx = 0;
            hiWpIdxP = 0;
        }  catch (Exception e) {
            Log.e(TAG, "Exception on parsing JSON sequence");
            e.printStackTrace(System.out);
            throw e;
        }

    }

    public LeptonSequence(Attributes atts) {
        seqID = LeptonModel.getStringValue(atts, "id", null);
        // Replace all spaces with underlines
        seqID = seqID.replace(" ", "_");
        objectID = LeptonModel.getStringValue(atts, "object", null);
        length = 0;
        maxLength = LeptonModel.getIntValue(atts, "length", 0);

        numTracks = LeptonModel.getIntValue(atts, "num-tracks", 1);
        if (numTracks > 1) {
            // Slots start empty and are filled lazily in setCurrentP and setCurrentID.
            track = new LeptonSequence[numTracks];
            // Track sequences will be linked up after all the sequences are loaded
            for (int i = 0; i < numTracks; i++)
                track[i] = null;
        } else
            track = null;

        if (maxLength > 0) {
            wp = new Waypoint[maxLength];
        } else {
            wp = null;
        }

        // The COLLADA fields, including the four-element value array, are allocated only here.
        // setCurrentWP copies into value, so COLLADA waypoints need this constructor.
        if (Lepton.MODEL.COLLADA) {
            duration = LeptonModel.getFloatValue(atts, "duration", 1);
            value = new float[4];
            if (Lepton.MODEL.OPTIMIZE_WAYPOINTS_EXPORT) {
                // two floats per waypoint
                floatArray = new FloatArray("",maxLength*2);
                mask = LeptonModel.getIntValue(atts, "mask", WP_COLLADA);
                targetName = LeptonModel.getStringValue(atts, "target", null);
                valueID = LeptonModel.getStringValue(atts, "valueID", null);
            } else {
                targetName = "";
                valueID = "";
            }
        } else {
            mask = 0;
        }

        currentP = -10000000;
        currentID = null;

        x = 0.0f;
        y = 0.0f;
        z = 0.0f;

        theta = 0.0f;
        phi = 0.0f;
        psi = 0.0f;

        pivX = 0.0f;
        pivY = 0.0f;
        pivZ = 0.0f;

        alpha = 1.0f;

        du = 0.0f;
        dv = 0.0f;

        mat = null;
        swap = null;

        hiWpIdx = 0;
        hiWpIdxP = 0.0f;
    }

    public static void addSequence(Attributes atts) {
        parsedSequence = new LeptonSequence(atts);

        Lepton.MODEL.sequences.put(parsedSequence.seqID, parsedSequence);
    }

    public static void addSequenceFromUI(String jseq) {
        try {
            JSONObject jseqObj = new JSONObject(jseq);

            LeptonSequence sequence = new LeptonSequence(jseqObj);

            // If there was an existing sequence with the same name, replace it
            LeptonSequence existingSeq = Lepton.MODEL.sequences.get(sequence.seqID);
            // An existing sequence with the same ID is reported to the UI console and then
            // replaced.
            if (existingSeq != null) {
                UI.execute("console.error(" + jsString("addSequence: sequence " + sequence.seqID + " redefined") + ")");
            }

            Lepton.MODEL.sequences.put(sequence.seqID, sequence);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * JSONObject.quote leaves U+2028 and U+2029 as raw characters. They are valid in JSON, but
     * older JavaScript treats them as line terminators inside a string literal, which would break
     * the script passed to UI.execute.
     */
    private static String jsString(String s) {
        return JSONObject.quote(s)
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    /**
     * The waypoint is added to the sequence most recently created by addSequence.
     */
    public static void addWaypoint(Attributes atts) {
        parsedWaypoint = new Waypoint(atts);
        // wp was sized from the sequence's "length" attribute. There must be no more waypoint
        // elements than that, and a length of 0 leaves wp null.
        parsedSequence.wp[parsedSequence.length++] = parsedWaypoint;
        parsedSequence.numWPs = parsedSequence.length;

        // Objects with an animated UV offset don't use fake alphas
        if (((parsedWaypoint.du != 0) || (parsedWaypoint.dv != 0)) && parsedSequence.objectID != null) {
            LeptonObject obj = Lepton.MODEL.objects.get(parsedSequence.objectID);

            if (obj != null)
                obj.noFakeAlphas = true;
        }
    }

    public void createWaypoints() {
        float[] data = floatArray.floats;

        // Each waypoint reads an interleaved pair from the float array. For example, waypoint 3
        // uses data[6] and data[7].
        for (int i = 0; i < maxLength; i++) wp[i] = new Waypoint(this, data[i*2], data[i*2+1]);
    }

    /**
     * The filter goes to the waypoint most recently added by addWaypoint.
     */
    public static void addFilter(Attributes atts) {
        parsedWaypoint.filterMaterial = new FilterMaterial(atts);
    }

    public static void setSequenceID(String seqNames, String id) {
        LeptonSequence seq = Lepton.MODEL.sequences.get(seqNames);

        if (seq == null) {
            System.err.println("Invalid sequence name in setSequenceID: " + seqNames);
            return;
        }

        seq.setCurrentID(id);
    }

    public boolean setCurrentID(String id) {
        // Go through all in waypoint stack
        if (numWPs == 0) return false;

        for (int i = 0; i < numWPs; i++) {
            if (wp[i].wpID == null )continue;

            // A waypoint without an ID never matches. Returns false when no waypoint has the given
            // ID.
            if (wp[i].wpID.equals(id)) {
                setCurrentWP(i, i, wp[i].p);

                // Same track linking as in setCurrentP()
                if (this.numTracks > 1) {
                    // track[0] is never filled. Slots 1 to numTracks-1 are resolved by name on
                    // first use, for example "Walk_Track_2". A missing track is looked up again on
                    // the next call.
                    for (int j = 1; j < this.numTracks; j++) {
                        if (this.track[j] == null) {
                            String seqID = this.seqID + "_Track_" + j;
                            // Connect it to the sequence with the right index
                            this.track[j] = Lepton.MODEL.sequences.get(seqID);
                        }

                        // Track sequences will have single waypoints at the same index,
                        // the same P value we pass to the master sequence
                        if (this.track[j] != null)
                            this.track[j].setCurrentWP(i, i, wp[i].p);
                    }
                }

                return true;
            }
        }

        return false;
    }

    public static void setSequenceP(String seqNames, String p) {
        String[] seqArray = seqNames.split(",");

        for (int i = 0; i < seqArray.length; i++) {
            String seqName = seqArray[i];
            LeptonSequence seq = Lepton.MODEL.sequences.get(seqName);

            if (seq == null) {
                System.err.println("Invalid sequence name in setSequenceP: " + seqName);
                // An unknown name ends the whole call, so names after it in the list are not
                // updated.
                return;
            }

            try {
                // An unparsable P is reported once for each sequence name, and the remaining names
                // are still processed.
                seq.setCurrentP(Float.parseFloat(p));
            }  catch (Exception e) {
                System.err.println("Invalid parameter P=" + p + " in setSequenceP(" + seqName + ")");
            }
        }
    }

    private int binarySearch(int index1, int index2, Waypoint[] wp, float p) {
        int index;
        do {
            index = (index1 + index2) / 2;
            // If indexes are the same or the P value matches exactly, we have the answer
            if (index == index1 || p == wp[index].p) return index;

            if (p > wp[index].p)
                index1 = index;
            else
                index2 = index;
        } while (index2 > index1);
        return index;
    }

    // Go through all waypoints and make the current animation of the objectID components
    // reflect the p position in-between the nearby waypoints
    public boolean setCurrentP(float p) {
        if (numWPs == 0) return false;
        int start = hiWpIdx;
        int index;

        // Optimization assuming the P values change very slowly every frame and always increase
        // For instance when the animation is just continuing without any direction change
        // from a previous P value

        // Go forward to the next index at which the curWP value is higher than our P value
        if (p < hiWpIdxP)
            start = 0;

        for (index = start; index < numWPs; index++) {
            if (p > wp[index].p) continue;
            else break;
        }

        hiWpIdx = index;
        hiWpIdxP = p;

        // hiWpIdx has the index of the first waypoint whose P is not below our P value

        // If P falls outside the waypoints or exactly on a waypoint's P, no interpolation is needed;
        // otherwise interpolate between the waypoint before index and index
        boolean exact = (index == 0 || index >= numWPs || wp[index].p == p);
        if (index >= numWPs)
            index = numWPs - 1;

        setCurrentWP(exact ? index : index - 1, index, p);

        // Same track linking as in setCurrentID()
        if (this.numTracks > 1) {
            for (int j = 1; j < this.numTracks; j++) {
                if (this.track[j] == null) {
                    String seqID = this.seqID + "_Track_" + j;
                    // Connect it to the sequence with the right index
                    this.track[j] = Lepton.MODEL.sequences.get(seqID);
                    if (this.track[j] != null)
                        Log.d(TAG, "Sequence track " + seqID + " found");
                }

                // Track sequences will have single waypoints at the same index,
                // the same P value we pass to the master sequence
                if (this.track[j] != null)
                    this.track[j].setCurrentP(p);
            }
        }

        return true;
    }

    /**
     * index and index2 bracket p. Equal indexes, or equal P values, mean P is exactly on a
     * waypoint.
     */
    public boolean setCurrentWP(int index, int index2, float p) {
        // We interpolate several parameters
        float t;
        // The mask, target and ID all come from wp[index]. wp[index2] contributes only the end
        // values.
        boolean bothWaypointsAreEqual = ((index == index2) || (wp[index].p == wp[index2].p));

        if (bothWaypointsAreEqual) {
            currentID = wp[index].wpID;
        } else {
            currentID = null;
        }
        currentP = p;

        // When the two waypoints have the same P there's no need to interpolate.
        // This is the case when the master sequence calls this method
        // for track sequences and they only have one waypoint with the same P value.

        mask = this.wp[index].mask;
        // COLLADA animation values
        if (Lepton.MODEL.COLLADA && ((mask & WP_COLLADA) != 0)) {
            targetName = this.wp[index].targetName;
            valueID = this.wp[index].valueID;
            for (int i = 0; i < wp[index].value.length; i++) this.value[i] = this.wp[index].value[i];
        }
        if((mask & WP_POSITION) != 0) {
            x = this.wp[index].x;
            y = this.wp[index].y;
            z = this.wp[index].z;
        }
        if ((mask & WP_ORIENTATION) != 0) {
            theta = this.wp[index].theta;
            phi = this.wp[index].phi;
            psi = this.wp[index].psi;
        }
        if ((mask & WP_PIVOT) != 0) {
            pivX = this.wp[index].pivX;
            pivY = this.wp[index].pivY;
            pivZ = this.wp[index].pivZ;
        }
        if ((mask & WP_SCALE) != 0) {
            scaleX = this.wp[index].scaleX;
            scaleY = this.wp[index].scaleY;
            scaleZ = this.wp[index].scaleZ;
        }
        if ((mask & WP_UVOFFSET) != 0) {
            du = this.wp[index].du;
            dv = this.wp[index].dv;
        }
        if ((mask & WP_ALPHA) != 0) {
            alpha = this.wp[index].alpha;
        }

        if ((mask & WP_SWAP_MAT) != 0) {
            mat = this.wp[index].mat;

            swap = wp[index].swap;

            if (mat != null && swap != null) {
                LeptonMaterial lmat = Lepton.MODEL.materialsByName.get(mat);

                if (lmat != null)
                    lmat.setSwap(swap);
                else
                    Log.e(TAG, "Material " + mat + " used in sequence not found");
            }
        }

        if ((mask & WP_FILTER_MAT) != 0) {
            // The filter material is created on first use and reused for every later waypoint.
            if (currentFilterMaterial == null) {
                currentFilterMaterial = new FilterMaterial(null);
            }

            // When exactly on a waypoint, its filter is copied over unchanged.
            this.wp[index].filterMaterial.copyTo(currentFilterMaterial, true);
            currentFilterMaterial.apply();
        }

        // Don't do the rest if both waypoints are the same, we just set the current ID and leave the rest as is
        if (bothWaypointsAreEqual) {
            applyState();
            return true;
        }

        // Neither division by zero nor a NaN t can occur here: equal P values already took the
        // early return above. t runs from 0 at wp[index] to 1 at wp[index2]. For example, P values
        // 10 and 20 with currentP 15 give t = 0.5.
        t = (currentP - wp[index].p) / (wp[index2].p - wp[index].p);

        if (Lepton.MODEL.COLLADA && ((mask & WP_COLLADA) != 0)) {
            // Every interpolated field below was first copied from wp[index] above, so "+=" yields
            // start + t * (end - start). Each copy must stay ahead of its matching interpolation.
            for (int i = 0; i < wp[index].value.length; i++) this.value[i] += t * (this.wp[index2].value[i] - this.wp[index].value[i]);
        }
        if ((mask & WP_POSITION) != 0) {
            x += t * (this.wp[index2].x - this.wp[index].x);
            y += t * (this.wp[index2].y - this.wp[index].y);
            z += t * (this.wp[index2].z - this.wp[index].z);
        }
        if ((mask & WP_UVOFFSET) != 0) {
            du += t * (this.wp[index2].du - this.wp[index].du);
            dv += t * (this.wp[index2].dv - this.wp[index].dv);
        }
        if ((mask & WP_ORIENTATION) != 0) {
            float p1 = wp[index].phi;
            float h1 = wp[index].theta;
            float s1 = wp[index].psi;

            float p2 = wp[index2].phi;
            float h2 = wp[index2].theta;
            float s2 = wp[index2].psi;

            float dp = p2 - p1;
            float dh = h2 - h1;
            float ds = s2 - s1;

            // When only one angle changes, that angle is interpolated linearly. When two or more
            // change, the minimum-angle path is used instead.
            if ((dp == 0 && ds == 0)) {
                theta += t * dh;
            }
            else if ((dh == 0 && ds == 0)) {
                phi += t * dp;
            }
            else if ((dh == 0 && dp == 0)) {
                psi += t * ds;
            }
            else  {
                // In LeptonView, the camera orientation angle has the inverse sign of theta
                LeptonView.CAMERA.interpolateByMinAngle(out, -wp[index].theta, wp[index].phi, wp[index].psi, -wp[index2].theta, wp[index2].phi, wp[index2].psi, t);
                // Yes, once more, we flip the sign of the theta angle
                theta = -out.th;
                phi = out.ph;
                psi = out.ps;
            }
        }
        if ((mask & WP_PIVOT) != 0) {
            pivX += t * (this.wp[index2].pivX - this.wp[index].pivX);
            pivY += t * (this.wp[index2].pivY - this.wp[index].pivY);
            pivZ += t * (this.wp[index2].pivZ - this.wp[index].pivZ);
        }
        if ((mask & WP_SCALE) != 0) {
            scaleX += t * (this.wp[index2].scaleX - this.wp[index].scaleX);
            scaleY += t * (this.wp[index2].scaleY - this.wp[index].scaleY);
            scaleZ += t * (this.wp[index2].scaleZ - this.wp[index].scaleZ);
        }
        if ((mask & WP_ALPHA) != 0) {
            alpha = alpha + t * (this.wp[index2].alpha - this.wp[index].alpha);
        }

        if ((mask & WP_FILTER_MAT) != 0) {
            if (currentFilterMaterial == null) {
                currentFilterMaterial = new FilterMaterial(null);
            }

            // Between waypoints, the filter is blended from both waypoints by t.
            currentFilterMaterial.interpolate(t, wp[index].filterMaterial, wp[index2].filterMaterial);
            currentFilterMaterial.apply();
        }

        applyState();
        return true;
    }

    /**
     * Pushes the fields selected by mask onto the target object and marks it dirty. Without an
     * object it logs once and returns.
     */
    private void applyState() {
        int mask;

        // The object is looked up by ID until it is found. After that, the cached reference is
        // used.
        if (object == null && objectID != null)
            object = Lepton.MODEL.objects.get(objectID);

        if (object == null) {
            if (!NO_OBJECT_ERROR)
                Log.e(TAG, "No object reference in sequence " + seqID);
            NO_OBJECT_ERROR = true;
            return;
        }

        // Set a global variable with this seq ID
        if (currentID != null) {
            // The global for this sequence holds the waypoint ID only while P sits exactly on a
            // waypoint. Between waypoints it is empty.
            UI.setGlobalVar(seqID, currentID, false);
        } else {
            UI.setGlobalVar(seqID, "",false);
        }

        mask = this.mask;

        // COLLADA animation values
        if (Lepton.MODEL.COLLADA) {
            if ((mask & WP_COLLADA) != 0) {
                if (object.transforms != null) {
                    boolean ready = target != null;

                    if (target == null) {
                        Iterator<ColladaTransform> iter = object.transforms.iterator();

                        while (iter.hasNext()) {
                            ColladaTransform transform = iter.next();
                            if (transform.sid.equals(targetName)) {
                                target = transform;
                                targetCount = 1;

                                if (valueID.equals("X")) { targetIndex = 0; }
                                else if (valueID.equals("Y")) { targetIndex = 1; }
                                else if (valueID.equals("Z")) { targetIndex = 2; }
                                else if (valueID.equals("ANGLE")) { targetIndex = 3; }
                                else if (valueID.equals(" ")) { targetIndex = 0; targetCount = 3; }
                                else { Log.e(TAG, "***** Error: Invalid value ID " + valueID + " in the sequence " + seqID); }

                                object.dirty = true;
                                ready = true;
                                break;
                            }
                        }
                    }
                    // A scale target missing from the object gets a new identity scale transform,
                    // which is added once. After that, target is set and no further lookup
                    // happens.
                    if (!ready && targetName.equals("scale")) {
                        ColladaTransform transform = new ColladaTransform("scale");
                        transform.sid = "scale";
                        transform.loadVector("1.0 1.0 1.0");
                        targetCount = 1;

                        // targetIndex calculated from valueID over here
                        if (valueID.equals("X")) { targetIndex = 0; }
                        else if (valueID.equals("Y")) { targetIndex = 1; }
                        else if (valueID.equals("Z")) { targetIndex = 2; }
                        else if (valueID.equals(" ")) { targetIndex = 0; targetCount = 3; }

                        // added the transform
                        target = transform;
                        object.transforms.add(transform);

                        // This warning is logged once, when the scale transform is created.
                        Log.w(TAG, "Sequence " + seqID + ". Target scale of object " + object.objID + " not found. Scale transform added");
                    }

                    if (target != null) {
                        boolean change = false;

                        for (int i = 0; i < targetCount; i++) {
                            // The object is marked dirty only when a component actually changes
                            // value.
                            change |= target.vector[targetIndex + i] != value[i];
                            target.vector[targetIndex + i] = value[i];
                        }

                        if (change) object.dirty = true;
                    } else {
                        // This fires on every call while the named transform is absent and the
                        // target is not a scale.
                        Log.e(TAG, "***** Target " + targetName + " of object " + object.objID + " not found");
                    }
                }
            }
        }

        if ((mask & WP_POSITION) != 0) {
            object.x = x;
            object.y = y;
            object.z = z;
            object.dirty = true;
        }
        if ((mask & WP_PIVOT) != 0) {
            object.pivX = pivX;
            object.pivY = pivY;
            object.pivZ = pivZ;
            object.dirty = true;
        }
        if ((mask & WP_SCALE) != 0) {
            object.scaleX = scaleX;
            object.scaleY = scaleY;
            object.scaleZ = scaleZ;
            object.dirty = true;
        }
        if ((mask & WP_ORIENTATION) != 0) {
            object.theta = theta;
            object.phi = phi;
            object.psi = psi;
            object.dirty = true;
        }
        if ((mask & WP_ALPHA) != 0) {
            object.alpha = alpha;

            // Alpha within 0.05 of either end snaps to fully opaque or fully transparent.
            if (object.alpha > 0.95f) object.alpha = 1.0f;
            if (object.alpha < 0.05f) object.alpha = 0.0f;

            object.dirty = true;
        }
        if ((mask & WP_UVOFFSET) != 0) {
            object.du = du;
            object.dv = dv;
        }
    }

}
