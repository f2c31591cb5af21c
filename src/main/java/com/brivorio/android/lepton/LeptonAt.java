package com.brivorio.android.lepton;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.util.Hashtable;

/**
 * One timed step ("at") of a script: at time t it applies assignments, starts a sub-script,
 * moves the camera to a view and sets a sequence, interpolating view and sequence
 * towards the step with index 'next'.
 * Read from the &lt;at&gt; element of lepton.xml or from the "at" array of addScript.
 */
public class LeptonAt {

    private static final String TAG = "Lepton";

    // the <at> element being parsed; nested <assign> elements go to it
    public static LeptonAt parsedAt = null;

    private static int inlineViewCount = 0;

    public float t;                             // start time in seconds
    public String script;                       // sub-script started at t
    public Hashtable<String, String> assign;    // global variables set at t
    public int next;                            // index of the step to interpolate towards
    public String ease;
    public String view;
    public LeptonView viewObject;
    public String sequence;
    public LeptonSequence seqObject;
    public float wp;                            // sequence position p
    public String seqID;                        // waypoint id, used instead of wp

    public LeptonAt(org.xml.sax.Attributes attr) {
        t = LeptonModel.getFloatValue(attr, "t", 0);
        script = LeptonModel.getStringValue(attr, "script", null);
        if (script != null)
            script = script.replace(" ", "_");
        next = LeptonModel.getIntValue(attr, "next", 0);
        ease = LeptonModel.getStringValue(attr, "ease", null);
        view = LeptonModel.getStringValue(attr, "view", null);
        sequence = LeptonModel.getStringValue(attr, "sequence", null);
        if (sequence != null)
            sequence = sequence.replace(" ", "_");
        wp = LeptonModel.getFloatValue(attr, "wp", 0);
        seqID = LeptonModel.getStringValue(attr, "seqID", null);
        assign = null;
        viewObject = null;
        seqObject = null;
        parsedAt = this;
    }

    public LeptonAt(JsonReader par) throws IOException {
        par.beginObject();
        while (par.hasNext()) {
            String name = par.nextName();
            if (name.equals("t")) {
                t = (float) par.nextDouble();
            } else if (name.equals("script")) {
                script = par.nextString().replace(" ", "_");
            } else if (name.equals("next")) {
                next = par.nextInt();
            } else if (name.equals("ease")) {
                ease = par.nextString();
            } else if (name.equals("view")) {
                if (par.peek() == JsonToken.BEGIN_OBJECT) {
                    // a view given inline: register it under a generated name
                    viewObject = new LeptonView(par);
                    view = "$$$atView" + (inlineViewCount++);
                    viewObject.viewID = view;
                    Lepton.MODEL.views.put(view, viewObject);
                } else {
                    view = par.nextString();
                }
            } else if (name.equals("sequence")) {
                sequence = par.nextString().replace(" ", "_");
            } else if (name.equals("wp")) {
                wp = (float) par.nextDouble();
            } else if (name.equals("seqID")) {
                seqID = par.nextString();
            } else if (name.equals("assign")) {
                if (assign == null)
                    assign = new Hashtable<>();
                LeptonScript.parseVariableValuePairs(par, assign);
            } else {
                par.skipValue();
                Log.e(TAG, "addScript: invalid 'at' attribute " + name);
                UI.execute("console.error(\"addScript: invalid 'at' attribute " + name + "\")");
            }
        }
        par.endObject();
    }

    // <assign variable=".." value=".."/> inside an <at> element
    public static void addAssign(org.xml.sax.Attributes attr) {
        if (parsedAt.assign == null)
            parsedAt.assign = new Hashtable<>();
        String asVar = LeptonModel.getStringValue(attr, "variable", null);
        String asVal = LeptonModel.getStringValue(attr, "value", null);
        parsedAt.assign.put(asVar, asVal);
    }
}
