/*
 * Holds, parses and plays named animation scripts, each kept in Lepton.MODEL.scripts under its id.
 * A script is a time-ordered list of "at" steps, optional "before" scripts played first,
 * preconditions checked against UI.GLOBAL_VAR, and assignments written to UI globals when it
 * finishes. Parsing targets the shared parsedScript: a constructor creates it, the static add*
 * methods fill it, and endScript builds the atT and atRunning arrays that playback needs. Playback
 * starts in playScript, which calls prepareToPlay; then the static performScript runs each frame,
 * passing the elapsed time to each active script's performScript, which calls stepCurrent, which
 * fires due steps through executeAt. Shared static state includes RUNNING_COUNT (multi-script
 * mode), Lepton.RUNNING (single-script mode), the pause flags and the POST_* flags that batch UI
 * notifications per frame.
 */
package com.brivorio.android.lepton;

import android.util.JsonReader;
import android.util.Log;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LeptonScript {

    // default is multi-script model
    // but module can use UI to change this
    public static boolean MULTI_SCRIPT = true;
    /**
     * Number of scripts not in STATE_FINISHED, changed only by setState when a script crosses into
     * or out of STATE_FINISHED; reset to zero by resetScripts.
     */
    private static int RUNNING_COUNT;

    public static boolean TRACE_SCENE_STATE = false;
    public static boolean TRACE_PRECONDITIONS = false;
    /**
     * Cleared at the start of each static performScript frame and set when a script finishes, so
     * the frame ends with at most one UI.passPreconditions call.
     */
    private static boolean POST_PRECONDITIONS = false;
    /**
     * Set by any script finishing during a frame, so the frame ends with a single
     * UI.postSceneChange call however many scripts finished.
     */
    private static boolean POST_SCENE_CHANGE = false;
    public static boolean TRACE_CURRENT_TIME_MODE = false;
    /**
     * While true, the static performScript returns before stepping anything.
     */
    public static boolean ANIMATION_PAUSED = false;
    /**
     * Records which source paused, so only that same source can resume.
     */
    public static boolean ANIMATION_PAUSED_BY_MOUSE = false;

    public static boolean VIEW_TRANSITION_FROM_CURRENT;
    /**
     * Guards the camera copy in executeAt so it happens only once; this file sets it but never
     * clears it.
     */
    public static boolean CURRENT_VIEW_SET;
    /**
     * The most recent JSON text passed to addScriptFromUI.
     */
    public static String lastJSON;
    /**
     * Set by playScript to whether the script it was last asked to play is the init script.
     */
    public static boolean lastScriptIsInit = false;

    public static float INIT_SCRIPT_THETA = 0;

    /**
     * Lifecycle: WAITING_FOR_BEFORE steps the before scripts, PLAYING fires due steps,
     * WAITING_FOR_TASKS is past the script's own duration with steps still running, and FINISHED
     * is idle, which is also the initial state.
     */
    private static final int STATE_WAITING_FOR_BEFORE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_WAITING_FOR_TASKS = 2;
    private static final int STATE_FINISHED = 3;

    private static final String TAG = "Lepton";

    /**
     * Parse-time list, copied into atT by endScript; the firing loops and myDuration (taken from
     * the last entry) rely on entries being in ascending t order.
     */
    private Vector<LeptonAt> ats = new Vector<LeptonAt>();
    /**
     * Variable to required value; null means the script has no preconditions.
     */
    public Hashtable<String, String> pre = null;
    /**
     * Variable to value, written into UI globals when the script finishes normally.
     */
    public Hashtable<String, String> assign = null;
    /**
     * Parallel to beforeDuration: index i of each vector describes the same before script, and
     * numBefores counts the pairs.
     */
    private Vector<String> beforeScript = new Vector<>();
    /**
     * Wall-clock length to play the matching before script in; a negative value plays it at its
     * own speed (rate 1).
     */
    private Vector<Float> beforeDuration = new Vector<>();
    private int numAts = 0;
    /**
     * Set by playScript; when true, performScript restarts the script on completion.
     * interruptScript clears it.
     */
    private boolean loop;
    public boolean snapOnLoop = false;

    public int numBefores = 0;

    private int currentState = STATE_FINISHED;
    /**
     * The t of the last step; sub-scripts can run past it, which getDuration accounts for.
     */
    private float myDuration = 0;
    /**
     * Per step index, true while that step still needs updates each frame (its sub-script,
     * interpolation or both are not complete).
     */
    private boolean atRunning[] = null;

    public String scriptID; // Name
    public boolean isInitScript = false;
    /**
     * Script-local time, in the same units as each step's t.
     */
    private double currentTime = 0;
    /**
     * True when any atRunning entry may be set; lets stepCurrent skip the re-run loop.
     */
    private boolean hasRunningAts = false;

    /**
     * Index of the before script currently being stepped, kept across frames.
     */
    private int currentBeforeIdx = 0;
    /**
     * Speed multiplier applied to stepSize for the current before script.
     */
    private float currentBeforeRate = 0;
    /**
     * Scratch result of executeAt: whether the step it just ran must keep running.
     */
    private boolean leaveRunning = false;

    /**
     * Index of the next step not yet fired; steps below it may still be running.
     */
    private int currentAtIdx = 0;

    /**
     * Target of endScript and the static add* methods; set by addScript and by the JSON
     * constructor.
     */
    private static LeptonScript parsedScript;

    public static LeptonScript[] scriptsArray = new LeptonScript[0];

    private LeptonAt atT[];

    /**
     * Clears the script array, the running count and the pause flag; individual script states and
     * Lepton.MODEL.scripts are left as they are.
     */
    public static void resetScripts() {
        scriptsArray = new LeptonScript[0];
        RUNNING_COUNT = 0;
        ANIMATION_PAUSED = false;
    }



    /**
     * Makes the new script the parse target for the following addAt/addBefore/addPre/addAssign
     * calls and endScript; an existing script with the same id is replaced in the map.
     */
    static public void addScript(org.xml.sax.Attributes attr) {
        parsedScript = new LeptonScript(attr);
        Lepton.MODEL.scripts.put(parsedScript.scriptID, parsedScript);
    }


    /**
     * Builds an empty script from XML attributes; spaces in the id become underscores, e.g. "Intro
     * scene" becomes "Intro_scene". Steps and before scripts are added afterwards through the
     * static add* methods.
     */
    public LeptonScript (org.xml.sax.Attributes attr) {
        scriptID = LeptonModel.getStringValue(attr, "id", null);
        scriptID = scriptID.replace(" ", "_");
        isInitScript = scriptID.equals(Lepton.INIT_SCRIPT_NAME);
        pre = null; assign = null;
        numBefores = 0; beforeScript = new Vector(); beforeDuration = new Vector();
        numAts = 0; LeptonModel.getIntValue(attr, "length", 0);
        currentState = STATE_FINISHED;
        myDuration = 0;
        atRunning = null;
        currentTime = 0;
        hasRunningAts = false;
        currentBeforeIdx = 0; currentBeforeRate = 0;
        leaveRunning = false;
        currentAtIdx = 0;
    }

    /**
     * Parses one JSON script object, reports a redefinition to the UI console but replaces the old
     * entry anyway, then finalises it with endScript, which works on it because the JSON
     * constructor set parsedScript.
     */
    static public void addScriptFromUI(String json) {
        lastJSON = json;
        // We have a txt, which is JSON string for script
        char[] txt = json.toCharArray();
        CharArrayReader reader = new CharArrayReader(txt);
        JsonReader par = new JsonReader(reader);
        LeptonScript tmpScript = new LeptonScript(par);
        LeptonScript oldScript = Lepton.MODEL.scripts.get(tmpScript.scriptID);
        if (oldScript != null) {
            UI.execute("console.error(\"addScript: script " + tmpScript.scriptID + " redefined\")");
        }
        Lepton.MODEL.scripts.put(tmpScript.scriptID, tmpScript);
        endScript();
    }

    /**
     * Reads a JSON object with the keys id, pre, assign, before and at. The id is used as given,
     * without the space replacement the XML constructor does. On IOException the trace is printed
     * and the partly filled script is kept.
     */
    public LeptonScript(JsonReader par) {
        scriptID = null;
        pre = null; assign = null;
        numBefores = 0; beforeScript = new Vector(); beforeDuration = new Vector();
        numAts = 0;
        currentState = STATE_FINISHED;
        myDuration = 0;
        atRunning = null;
        currentTime = 0;
        hasRunningAts = false;
        currentBeforeIdx = 0; currentBeforeRate = 0;
        leaveRunning = false;
        currentAtIdx = 0;
        // endScript acts on parsedScript, so this must point at the script being built.
        parsedScript = this;
        try{
            par.beginObject();
            while (par.hasNext()) {
                String name = par.nextName();
                if (name.equals("id")) {
                    scriptID = par.nextString();
                    isInitScript = (scriptID.equals(Lepton.INIT_SCRIPT_NAME));
                } else if (name.equals("pre")) {
                    if(this.pre == null)
                        this.pre = new Hashtable<>();
                    parseVariableValuePairs(par, this.pre);
                } else if (name.equals("assign")) {
                    if(this.assign == null)
                        this.assign = new Hashtable<>();
                    parseVariableValuePairs(par, this.assign);
                } else if (name.equals("before")) {
                    parseBefores(par);
                } else if (name.equals("at")) {
                    par.beginArray();
                    while (par.hasNext()) {
                        // Each LeptonAt consumes its own array element from the reader.
                        LeptonAt tmp = new LeptonAt(par);
                        ats.add(tmp);
                        numAts++;
                    }
                    par.endArray();
                }
            }
            par.endObject();
        }
        catch(IOException ex){
            ex.printStackTrace(System.err);
        }

    }


    /**
     * Reads an array of objects such as [{"variable":"door","value":"open"}], putting door to open
     * in the map; entries without a variable are dropped, and other keys are consumed as strings
     * and reported to the UI console.
     */
    static void parseVariableValuePairs(JsonReader par, Hashtable<String, String> variableValuePairs) throws IOException{
        par.beginArray();
        while(par.hasNext()) {
            par.beginObject();
            String variable = null;
            String value = null;

            while (par.hasNext()) {
                String elName = par.nextName();
                if (elName.equals("variable")) {
                    variable = par.nextString();
                } else if (elName.equals("value")) {
                    value = par.nextString();
                } else {
                    par.nextString();
                    UI.execute("console.error(\"addScript: invalid 'pre' or 'assign'  attribute " + elName + "\")");
                }
            }

            // A later pair for the same variable overwrites the earlier one.
            if (variable != null)
                variableValuePairs.put(variable, value);
            par.endObject();

        }
        par.endArray();
    }

    /**
     * Reads an array of objects such as {"script":"intro","duration":2}; duration defaults to 0,
     * and an entry without a script is dropped so the two vectors stay the same length as
     * numBefores.
     */
    private  void parseBefores(JsonReader par) throws IOException{
        par.beginArray();
        while(par.hasNext()) {
            String beforeScript = null;
            Float beforeDuration = new Float(0);
            par.beginObject();
            while (par.hasNext()) {
                String elName = par.nextName();
                if (elName.equals("script")) {
                    beforeScript = par.nextString();
                } else if (elName.equals("duration")) {
                    beforeDuration = new Float((float) par.nextDouble());
                } else {
                    par.nextString();
                    UI.execute("console.error(\"addScript: invalid 'before' attribute " + elName + "\")");
                }
            }

            if (beforeScript != null) {
                this.beforeScript.add(beforeScript);
                this.beforeDuration.add(beforeDuration);
                numBefores++;
            }

            par.endObject();

        }
        par.endArray();
    }

    /**
     * Freezes the parsed steps into atT, sizes atRunning to match, and sets myDuration to the last
     * step's t, leaving it 0 when there are no steps. It must run after the last addAt and before
     * the script is played, since playback indexes atT and atRunning.
     */
    public static void endScript() {
        parsedScript.atT = new LeptonAt[parsedScript.numAts];
        parsedScript.ats.toArray(parsedScript.atT);
        parsedScript.atRunning = new boolean[parsedScript.numAts];
        if (parsedScript.numAts > 0) {
            parsedScript.myDuration = parsedScript.atT[parsedScript.numAts - 1].t;
        }
    }

    /**
     * Appends a step to the script being parsed; it only takes part in playback after endScript.
     */
    static public void addAt(org.xml.sax.Attributes attr) {
        LeptonAt tmpAt = new LeptonAt(attr);
        parsedScript.ats.add(tmpAt);
        parsedScript.numAts++;
    }

    /**
     * A missing script attribute yields an empty name and a missing duration yields 0.
     */
    static public void addBefore(org.xml.sax.Attributes attr) {
        String beforeScript = LeptonModel.getStringValue(attr, "script", "");
        float beforeDuration = LeptonModel.getFloatValue(attr, "duration", 0);
        parsedScript.beforeScript.add(beforeScript);
        parsedScript.beforeDuration.add(new Float(beforeDuration));
        parsedScript.numBefores++;
    }

    /**
     * Creates the precondition map on first use; a repeated variable overwrites the earlier value.
     */
    static public void addPre(org.xml.sax.Attributes attr) {
        LeptonScript currentScript = parsedScript;
        if (currentScript.pre == null) {
            currentScript.pre = new Hashtable();
        }
        String preVar = LeptonModel.getStringValue(attr, "variable", null);
        String preVal = LeptonModel.getStringValue(attr, "value", null);
        parsedScript.pre.put(preVar, preVal);
    }

    /**
     * Creates the assignment map on first use; a repeated variable overwrites the earlier value.
     */
    static public void addAssign(org.xml.sax.Attributes attr) {
        LeptonScript currentScript = parsedScript;
        if (currentScript.assign == null) {
            currentScript.assign = new Hashtable();
        }
        String asVar = LeptonModel.getStringValue(attr, "variable", null);
        String asVal = LeptonModel.getStringValue(attr, "value", null);
        parsedScript.assign.put(asVar, asVal);
    }

    /**
     * Adjusts RUNNING_COUNT only when crossing the FINISHED boundary: FINISHED to
     * WAITING_FOR_BEFORE adds 1, PLAYING to WAITING_FOR_TASKS changes nothing, and
     * WAITING_FOR_TASKS to FINISHED subtracts 1. Setting the same state twice is a no-op, so it
     * never double counts.
     */
    private void setState(int newState) {
        if (newState != currentState) {
            if (newState == STATE_FINISHED) {
                RUNNING_COUNT--;
            }
            else if (currentState == STATE_FINISHED) {
                RUNNING_COUNT++;
            }
            currentState = newState;
        }
    }

    public static void postScriptPaused(boolean paused) {
        String js = "lepton.currentScriptPaused=" + paused + ";";
        UI.execute(js);
    }

    /**
     * In multi-script mode, keeps a per-script map in the page, created once per model as tracked
     * by currentScriptTimeDefined, and a negative time sets that script's entry to undefined. In
     * single-script mode, the id "undefined" clears both the id and the time.
     */
    public static void postCurrentTime(String scriptID, float time) {
        if (MULTI_SCRIPT) {
            if (!Lepton.MODEL.currentScriptTimeDefined) {
                UI.execute("lepton.currentScriptTime = {};");
                Lepton.MODEL.currentScriptTimeDefined = true;
            }
            if (time < 0)
                UI.execute("lepton.currentScriptTime['" + scriptID + "']=undefined;");
            else
                UI.execute("lepton.currentScriptTime['" + scriptID + "']=" + time + ";");
        }
        else {
            if (scriptID.equals("undefined"))
                UI.execute("lepton.currentScriptID=undefined; lepton.currentScriptTime=undefined;");
            else
                UI.execute("lepton.currentScriptID='" + scriptID + "'; lepton.currentScriptTime=" + time + ";");
        }
    }

    /**
     * Ignored in single-script mode when nothing is running. A pause from one source cannot be
     * overridden by the other: after pauseScript(false), a later pauseScript(true) leaves the
     * pause marked as not by mouse. The UI is told only on the first transition into pause.
     */
    public static void pauseScript(boolean byMouse) {
        if (Lepton.RUNNING == null && !MULTI_SCRIPT) return;
        if (ANIMATION_PAUSED && (ANIMATION_PAUSED_BY_MOUSE != byMouse) )return;
        if (TRACE_CURRENT_TIME_MODE && ! ANIMATION_PAUSED) postScriptPaused(true);
        ANIMATION_PAUSED = true;
        ANIMATION_PAUSED_BY_MOUSE = byMouse;
    }

    /**
     * Only the source that paused can resume. LAST_TIME is reset so the paused interval does not
     * become the next frame's dT, which would also exceed the 0.5 gap limit and drop that frame.
     */
    public static void continueScript(boolean byMouse) {
        if (Lepton.RUNNING == null && !MULTI_SCRIPT) return;
        if (ANIMATION_PAUSED && (ANIMATION_PAUSED_BY_MOUSE != byMouse) ) return;
        if (ANIMATION_PAUSED) {
            Lepton.LAST_TIME = Lepton.getTime();
            ANIMATION_PAUSED = false;
            if (TRACE_CURRENT_TIME_MODE)
                postScriptPaused(false);
        }
    }

    /**
     * Returns false and marks the script finished only when preconditions fail and loop is off; a
     * looping script restarts regardless. Otherwise it resets time, enters WAITING_FOR_BEFORE and
     * prepares the first before script that accepts. currentBeforeIdx is left on that script for
     * stepCurrent, or at numBefores when none accepts, and true is returned either way.
     */
    public boolean prepareToPlay() {
        if (!testPreconditions() && !loop) {
            setState(STATE_FINISHED);
            return false;
        }


        currentTime = 0;
        setState(STATE_WAITING_FOR_BEFORE);
        clearRunningAts();
        if (numBefores > 0) {
            for (currentBeforeIdx = 0; currentBeforeIdx < numBefores; currentBeforeIdx++) {
                LeptonScript beforeScript = Lepton.MODEL.scripts.get(this.beforeScript.elementAt(currentBeforeIdx));
                currentBeforeRate = 1;
                if (beforeDuration.elementAt(currentBeforeIdx) >= 0){
                    // Rate is the before script's full length over the requested duration: length
                    // 4 with duration 2 gives 4/2.001, about 2, so it plays twice as fast. The
                    // 0.001 keeps a duration of 0 from dividing by zero, giving 4000 so the script
                    // completes in one step.
                    currentBeforeRate = beforeScript.getDuration()
                            / (beforeDuration.elementAt(currentBeforeIdx) + 0.001f);
                }
                // stop at the first before script that could be prepared
                if (beforeScript.prepareToPlay())
                    return true;
            }
            return true;
        }
        else {
            return true;
        }
    }

    /**
     * Longest end time over the script's own last step and each sub-script's start plus its own
     * getDuration, recursively. For example, myDuration 5 with a sub-script of length 4 started at
     * t=3 gives 7.
     */
    private float getDuration() {
        float duration = myDuration;
        for (int i = 0; i < numAts; i++) {
            if (atT[i].script != null) {
                float d = Lepton.MODEL.scripts.get(atT[i].script).getDuration() + atT[i].t;
                if (d > duration)
                    duration = d;
            }
        }
        return duration;
    }

    private void clearRunningAts() {
        for (int i = 0; i < numAts; i++)
            atRunning[i] = false;
        hasRunningAts = false;
    }

    /**
     * Applies step atIdx at script time t. t1 is the step size: 0 marks the first firing, which
     * applies assignments and prepares any sub-script, and a nonzero value re-runs a step left
     * running. jump evaluates directly at t. Returns true when the step still needs later frames.
     */
    public boolean executeAt(int atIdx, double t1, double t, boolean jump) {
        if (Lepton.MODEL == null) return false;
        leaveRunning = false;

        float startAtTime = atT[atIdx].t;

        // Assignments
        Hashtable<String, String> assign = atT[atIdx].assign;
        // Assignments run only on the first firing; jumpCurrent also passes 0, so a jump applies
        // them too.
        if (t1 == 0 && assign !=null)  {
            for(Enumeration<String> keys = assign.keys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                UI.setGlobalVar(key, assign.get(key), true);
            }
        }

        // Sub-script
        String scriptName = atT[atIdx].script;
        if (scriptName != null) {
            LeptonScript subscript =  Lepton.MODEL.scripts.get( scriptName );
            // A sub-script keeps the step running until its stepCurrent reports completion on a
            // later frame.
            leaveRunning = true;
            if (jump)
                subscript.jumpCurrent(t-startAtTime, false, false);
            else if (t1 == 0)
                subscript.prepareToPlay();
            else {
                if (subscript.stepCurrent(t1)) {
                    leaveRunning = false;
                }
            }
        }

        float p = 0, duration = 0;
        // A next index above this one means the step interpolates toward that step; p is the
        // fraction of the gap covered.
        int nxt = atT[atIdx].next;
        if (nxt > atIdx) {
            duration = atT[nxt].t - startAtTime;
            p = 1;
        }
        double dur = duration;
        if (dur > 0)  {
            // For a step at t=2 with the next at 6 and current time 3, p = 1/4 = 0.25 and the step
            // stays running. A zero-length gap leaves p at 1.
            p = (float) ((t - startAtTime)/dur);
            if (p > 1)  p = 1;
        }
        if (nxt > atIdx && p < 1) leaveRunning = true;

        String ease = atT[atIdx].ease;
        if (ease != null) {
            // The named easing curve replaces p before it drives the view and the sequence.
            p = Ease.ease (ease, p);
        }

        // The view
        if (atT[atIdx].view != null) {
            // Resolved views are cached on the step so later frames skip the map lookup.
            LeptonView loView = atT[atIdx].viewObject;
            if (loView == null) {
                loView = Lepton.MODEL.views.get(atT[atIdx].view);
                atT[atIdx].viewObject = loView;
            }
            if (loView != null) { // skip if view not found
                if (VIEW_TRANSITION_FROM_CURRENT) {
                    if (!CURRENT_VIEW_SET) {
                        if (nxt > 0) {
                            loView.copy(LeptonView.CAMERA);
                            System.out.println("loView.setCurrent(CAMERA)");
                            CURRENT_VIEW_SET = true;
                        }
                    }
                }
                LeptonView hiView = null;
                // hiView comes from the step at nxt, and caching works the same way as for loView.
                if (atT[nxt].view != null) {
                    hiView = atT[nxt].viewObject;
                    if (hiView == null) {
                        hiView = Lepton.MODEL.views.get(atT[nxt].view);
                        atT[nxt].viewObject = hiView;
                    }
                }
                // p below 0 shows the start view, p of 1 or more shows the target view, and
                // anything between is blended; with no target view the camera takes the start view
                // directly.
                if (hiView != null) {
                    if (p < 0) {
                        LeptonView.CAMERA.setCurrent(loView, false);
                    }
                    else if (p >= 1) {
                        LeptonView.CAMERA.setCurrent(hiView, false);
                    }
                    else {
                        LeptonView.CAMERA.setInterpolated(loView, hiView, p);
                    }
                }
                else {
                    LeptonView.CAMERA.setCurrent(loView, false);
                }
            }
        }

        // The sequence
        LeptonAt at = atT[atIdx];
        if (at.sequence != null) {
            LeptonSequence lSeq = at.seqObject;
            if (lSeq == null) {
                lSeq = Lepton.MODEL.sequences.get(at.sequence);
                at.seqObject = lSeq;
            }
            if (lSeq != null) {
                // wp is this step's sequence position. With a seqID the sequence jumps to that id;
                // otherwise it moves from this wp toward the next step's, e.g. 0.2 to 0.6 at p 0.5
                // gives 0.4, capped at 1, and it is set exactly to the end value once the step is
                // no longer running.
                float pt1 = at.wp;
                if (at.seqID != null) {
                    lSeq.setCurrentID(at.seqID);
                }
                else {
                    float pt2 = pt1;
                    if (nxt > atIdx)  pt2 = atT[nxt].wp;
                    if (!leaveRunning)  lSeq.setCurrentP(pt2);
                    else  lSeq.setCurrentP(Math.min(pt1 + p * (pt2 - pt1), 1));
                }
            }
        }

        // see if there are running Ats
        if (leaveRunning) {
            // hasRunningAts is only ever set here; stepCurrent clears it before re-running steps,
            // so it reflects only steps still running after that frame.
            hasRunningAts = true;
            atRunning[atIdx] = true;
            return true;
        }
        else  {
            atRunning[atIdx] = false;
            return false;
        }
    }

    /**
     * Evaluates the script at time t without animating: it fails if preconditions fail, clamps
     * negative t to 0, runs every before script to its end, and fires every step at or before t in
     * jump mode. Then it either finishes the script with its assignments, waits for running steps,
     * or continues playing from t when startPlay is set and t is inside the script.
     */
    public boolean jumpCurrent(double t, boolean snapAfterJump, boolean startPlay) {
        if (Lepton.MODEL == null) return false;
        if ( ! testPreconditions() )
            return false;
        if (t < 0)  t = 0;

        clearRunningAts();
        // Evaluate all before at t = duration
        int bns = beforeScript.size();
        for (int bni = 0; bni < bns; bni++) {
            LeptonScript bs = Lepton.MODEL.scripts.get(beforeScript.elementAt(bni));
            bs.jumpCurrent(bs.getDuration(), false, false);
        }

        // Evaluate all At
        for (currentAtIdx = 0; currentAtIdx < numAts; currentAtIdx++) {
            // Stops at the first later step, leaving currentAtIdx there so a following stepCurrent
            // fires it when its time is reached.
            if (atT[currentAtIdx].t <= t)
                executeAt(currentAtIdx, 0, t, true);
            else break;
        }

        if (t >= myDuration || !startPlay) {
            // Reaching the end with steps still running waits only when playback is requested;
            // otherwise the script is finished immediately.
            if (hasRunningAts && startPlay) {
                setState(STATE_WAITING_FOR_TASKS);
                if (! MULTI_SCRIPT) Lepton.RUNNING = this;
            }
            else {
                setAssignments();
                setState(STATE_FINISHED);
                POST_PRECONDITIONS = TRACE_PRECONDITIONS;
                POST_SCENE_CHANGE = true;
                if (TRACE_CURRENT_TIME_MODE) {
                    if (MULTI_SCRIPT) postCurrentTime(scriptID, -1);
                    else postCurrentTime("undefined", 0);
                }
            }
        }
        else {
            setState(STATE_PLAYING);
            if (! MULTI_SCRIPT) Lepton.RUNNING = this;
            if (TRACE_CURRENT_TIME_MODE)
                postCurrentTime(scriptID, (float)t);
        }
        currentTime = t;
        if (snapAfterJump)
            LeptonView.CAMERA.snapCamera();
        return true;
    }

    /**
     * Advances the script by stepSize and returns true when it completes in this step or was
     * already finished. While before scripts run, script time does not advance; once they are done
     * the script switches to PLAYING at time 0, and that step's size is not added.
     */
    public boolean stepCurrent(double stepSize) {
        if (Lepton.MODEL == null) return false;
        if (currentState == STATE_FINISHED) return true;
        boolean scriptComplete = false;
        if (currentState == STATE_WAITING_FOR_BEFORE) {
            // the current before script was already prepared by prepareToPlay
            boolean firstTime = true;
            // Resumes across frames from currentBeforeIdx. On the first pass that script was
            // already prepared, by prepareToPlay or on an earlier frame, so only the later ones
            // need a rate and prepareToPlay.
            for (; currentBeforeIdx < numBefores; currentBeforeIdx++) {
                LeptonScript beforeScript = Lepton.MODEL.scripts.get(this.beforeScript.elementAt(currentBeforeIdx));
                if (!firstTime) {
                    currentBeforeRate = 1;
                    if (beforeDuration.elementAt(currentBeforeIdx) >= 0) {
                        currentBeforeRate = beforeScript.getDuration()
                                / (beforeDuration.elementAt(currentBeforeIdx) + 0.001f);
                    }
                    // skip a before script that cannot be prepared
                    if (!beforeScript.prepareToPlay()) {
                        continue;
                    }
                }
                // Returns without advancing, leaving currentBeforeIdx on the unfinished before
                // script for the next frame.
                if (!beforeScript.stepCurrent(currentBeforeRate * stepSize))
                    return false;
                firstTime = false;
            }

            // Here we have after preparations
            clearRunningAts();
            setState(STATE_PLAYING);
            currentTime = 0;
            currentAtIdx = 0;
        }
        else
            currentTime += stepSize;

        if (TRACE_CURRENT_TIME_MODE)
            postCurrentTime(scriptID, (float) currentTime);

        if (hasRunningAts) {
            hasRunningAts = false;
            // Only steps already fired (below currentAtIdx) and still marked are re-run; each may
            // set hasRunningAts again.
            for (int i = 0; i < currentAtIdx; i++) {
                if (atRunning[i])  executeAt(i, stepSize, currentTime, false);
            }
        }
        // In WAITING_FOR_TASKS, time still advances and running steps are re-run, but no new steps
        // fire.
        if (currentState == STATE_PLAYING) {
            // Several steps can fire in one frame: at time 1.2 with steps at 0, 0.5, 1.0 and 1.5,
            // the first three fire and currentAtIdx stops at 3.
            for (; currentAtIdx < numAts && atT[currentAtIdx].t <= currentTime; currentAtIdx++)  {
                executeAt(currentAtIdx, 0, currentTime, false);
            }
        }
        // Completion needs time strictly past myDuration, not getDuration; sub-scripts that run
        // longer keep the script in WAITING_FOR_TASKS through hasRunningAts.
        if (currentTime > myDuration) {
            if (!hasRunningAts) {
                setAssignments();
                setState(STATE_FINISHED);
                POST_PRECONDITIONS = TRACE_PRECONDITIONS;
                POST_SCENE_CHANGE = true;
                if(TRACE_CURRENT_TIME_MODE){
                    if(MULTI_SCRIPT) postCurrentTime(scriptID, -1);
                    else postCurrentTime("undefined", 0);
                }
                // The AR modules are told of the end only on this normal completion path, not when
                // a script is interrupted or finished by a jump.
                if(Lepton.ARMode()) Lepton.tango.animationEnded();
                if(Lepton.ARCoreMode()) Lepton.arcore.animationEnded();
                scriptComplete = true;
            }
            else {
                setState(STATE_WAITING_FOR_TASKS);
                Log.e(TAG, "STATE_WAITING_FOR_TASKS");
            }
        }
        return scriptComplete;
    }

    /**
     * Writes the script-level assignments into UI globals; called when a script finishes in
     * stepCurrent or jumpCurrent, never on interruption.
     */
    private void setAssignments() {
        if (assign !=null)  {
            for(Enumeration<String> keys = assign.keys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                UI.setGlobalVar(key, assign.get(key), true);
            }
        }
    }


    /**
     * The id "undefined" means all scripts. In multi-script mode, every matching active script is
     * marked finished with loop cleared and no assignments applied, and one scene change is posted
     * if any changed. In single-script mode, only Lepton.RUNNING can be interrupted.
     */
    public static void interruptScript(String Id) {
        if (Lepton.MODEL != null && Lepton.MODEL.scripts != null) {
            Log.w(TAG, "Interupt script " +(Id.equals("undefined")?"All":Id) + " MULTI_SCRIPT="+MULTI_SCRIPT);

            if (MULTI_SCRIPT) {
                boolean changed = false;
                for(Enumeration e = Lepton.MODEL.scripts.keys(); e.hasMoreElements();) {
                    LeptonScript script = Lepton.MODEL.scripts.get(e.nextElement());
                    if ((Id.equals("undefined") || script.scriptID.equals(Id)) && script.currentState != STATE_FINISHED) {
                        changed = true;
                        script.setState(STATE_FINISHED);
                        script.loop = false;
                        if(TRACE_CURRENT_TIME_MODE) postCurrentTime(script.scriptID, -1);
                        Log.d(TAG, "*****" + " Script " + script.scriptID + " has been interrupted");
                    }
                }
                if (changed) {
                    POST_PRECONDITIONS = TRACE_PRECONDITIONS;
                    UI.postSceneChange();
                }
            }
            else {
                if (Lepton.RUNNING != null) {
                    if ((Id.equals("undefined") || Id.equals(Lepton.RUNNING.scriptID))) {
                        Log.d(TAG, "*****" + " Interrupt Script " + Lepton.RUNNING.scriptID);
                        Lepton.RUNNING.setState(STATE_FINISHED);
                        Lepton.RUNNING = null;
                        POST_PRECONDITIONS = TRACE_PRECONDITIONS;
                        UI.postSceneChange();
                        if(TRACE_CURRENT_TIME_MODE) postCurrentTime("undefined", 0);
                    }
                }
            }
        }
    }

    public static boolean isRunning() {
        if (MULTI_SCRIPT)
            return (runningCount() > 0);
        else
            return (Lepton.RUNNING != null);
    }

    public static int runningCount() {
        if (MULTI_SCRIPT)
            return RUNNING_COUNT;
        else
            return (Lepton.RUNNING != null) ? 1 : 0;
    }

    /**
     * Refuses when the model is not loaded, the id is unknown, or the script is already active,
     * except the init script, which may restart while running and first interrupts all scripts. In
     * single-script mode a script starts only when none is running. On success it resets LAST_TIME
     * so the first dT is small and stores the snap and loop settings.
     */
    public static boolean playScript(String id, boolean snapAfter, boolean _loop) {
        Log.d(TAG, "LeptonScript.playScript('" + id + "') called");
        if (Lepton.MODEL == null) {
            Log.d(TAG, "LeptonScript.playScript('" + id + "') is called before model is loaded");
            return false;
        }
        if (Lepton.ARMode()) Lepton.tango.animationStarted();
        if (Lepton.ARCoreMode()) Lepton.arcore.animationStarted();
        UI.setSceneStable(false);
        LeptonScript scriptToRun = Lepton.MODEL.scripts.get(id);
        if (scriptToRun == null) {
            Log.e(TAG, "***** Invalid script name " + id);
            return false;
        }
        if (scriptToRun.currentState != STATE_FINISHED && !scriptToRun.isInitScript) {
            Log.d(TAG, "LeptonScript.playScript('" + id + "') is already running");
            return false; // Script NOT Idle
        }
        lastScriptIsInit = scriptToRun.isInitScript;
        if (id == null)
            return false;
        try {

            if (scriptToRun.isInitScript) {
                LeptonScript.interruptScript("undefined");
            }
            if (Lepton.RUNNING == null || scriptToRun.isInitScript || MULTI_SCRIPT) {
                if (scriptToRun.prepareToPlay()) {
                    if (! MULTI_SCRIPT) Lepton.RUNNING = scriptToRun;
                    Lepton.LAST_TIME = Lepton.getTime();
                    LeptonView.CAMERA.snapAfterChange = snapAfter;
                    scriptToRun.loop = _loop;
                    // Snapping on each restart applies only when both snapAfter and looping are
                    // requested.
                    scriptToRun.snapOnLoop = (snapAfter & _loop);
                    return true;
                }
                Log.d(TAG, "scriptToRun.prepareToPlay()=false");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return false;
    }

    /**
     * Per-frame driver: computes the time since the last frame, steps every active script, then
     * sends the batched scene-change and precondition notifications once.
     */
    public static void performScript() {
        Lepton.getTime();

        if (ANIMATION_PAUSED) return;

        if (MULTI_SCRIPT && RUNNING_COUNT == 0)  return;

        POST_SCENE_CHANGE = false;
        POST_PRECONDITIONS = false;

        // Time passing while rendering is paused is discarded, because LAST_TIME still moves
        // forward with dT forced to 0.
        double dT = Lepton.CURRENT_TIME - Lepton.LAST_TIME;

        if (LeptonRenderer.RENDERING_PAUSED) dT = 0;
        Lepton.LAST_TIME = Lepton.CURRENT_TIME;
        // A gap over 0.5 drops this frame's step; LAST_TIME is already updated, so after a 3 s
        // stall this frame does nothing and the next steps normally.
        if (dT > 0.5) {
            return; // skip the step after a long gap
        }


        if (MULTI_SCRIPT) {
            // The whole model is scanned and only non-finished scripts are stepped, so sub-scripts
            // and before scripts that were prepared are included.
            for (Enumeration e = Lepton.MODEL.scripts.keys(); e.hasMoreElements();) {
                LeptonScript scriptToRun = Lepton.MODEL.scripts.get(e.nextElement());
                if (scriptToRun.currentState != STATE_FINISHED)
                    scriptToRun.performScript(dT);
            }
        }
        else if (Lepton.RUNNING != null) // if we have one script running
        {
            Lepton.RUNNING.performScript(dT);
        }

        if (POST_SCENE_CHANGE)
            UI.postSceneChange();
        if (TRACE_PRECONDITIONS && POST_PRECONDITIONS) {
            UI.passPreconditions(); // Inform UI which targets passed preconditions
        }
    }

    /**
     * On completion, a looping script is replayed through playScript. Otherwise scriptDone fires
     * when this was the single running script or, in multi-script mode, when nothing else remains
     * active. During the init phase, the postponed UI calls and renderingStarted run once, after
     * every script has stopped.
     */
    public void performScript(double dT) {
        Lepton.getTime();
        if (stepCurrent(dT)) {
            POST_PRECONDITIONS = TRACE_PRECONDITIONS;
            POST_SCENE_CHANGE = true;
            if (loop) {
                Lepton.RUNNING = null; // playScript will set this again
                playScript(scriptID, snapOnLoop, true);
            }
            else {
                if (this == Lepton.RUNNING || (MULTI_SCRIPT && RUNNING_COUNT == 0)) { // when current is done running
                    Log.d(TAG, "ScriptDone fired");
                    UI.fireEvent("scriptDone(" + scriptID + ")");
                    Lepton.RUNNING = null;
                }
            }

            if (LeptonRenderer.INIT_SCRIPT_RUNNING) {
                // wait for all scripts to finish before posting renderingStarted
                // and executing postponed UI calls
                if (isRunning()) {
                    return;
                }
                LeptonRenderer.INIT_SCRIPT_RUNNING = false;

                UI.execPostponed();
                UI.fireEvent("renderingStarted");
                Log.d("Lepton", "renderingStarted event fired");
            }
        }

    }


    /**
     * Every precondition must equal the global's current string value, and a global that is not
     * set fails. For example, pre door=open passes only while GLOBAL_VAR door is "open"; no
     * preconditions always passes.
     */
    public boolean testPreconditions() {
        if (pre == null) return true;

        for (Enumeration e = pre.keys(); e.hasMoreElements();) {
            String atr = (String) e.nextElement();
            String val = pre.get(atr);
            String vl = UI.GLOBAL_VAR.get(atr);
            if ((vl == null) || (!val.equals(vl)))
                return false;
        }
        return true;
    }

    /**
     * Takes strings from the UI: time "undefined" jumps to getDuration, the full length including
     * sub-scripts, and other text is parsed as a float, so non-numeric text throws
     * NumberFormatException. snap and play are true only for the exact text "true".
     */
    public static void jumpToTime(String scriptID, String time, String snap, String play) { // UI needs to send Strings
        Log.w("Lepton", "Jump To Time "+scriptID+" t="+time);
        LeptonScript script = Lepton.MODEL.scripts.get(scriptID);

        if (script == null) {
            Log.e("Lepton", "Invalid script name: "+scriptID);
            return;
        }

        double t;
        if (time.equals("undefined"))
            t = script.getDuration();
        else
            t = Float.parseFloat(time);

        script.jumpCurrent(t, snap.equals("true"), play.equals("true"));
    }

    /**
     * Jumps to the full end with a camera snap and without playing, so the script finishes at once
     * and applies its assignments if its preconditions pass.
     */
    public static void playInstantly(String scriptID) {
        jumpToTime(scriptID, "undefined", "true", "false");
    }

    /**
     * Scans the init script's steps from last to first and returns the theta of the last step that
     * names a view, or 0 when no step has one.
     */
    public static float getInitScriptTheta() {
        LeptonScript script = Lepton.MODEL.scripts.get(Lepton.INIT_SCRIPT_NAME);
        int i;
        for(i = script.atT.length - 1;  i >= 0;  i--) {
            LeptonAt at = script.atT[i];
            if(at.view != null) {
                LeptonView view = Lepton.MODEL.views.get(at.view);
                Log.d("Lepton", "Init view  found theta=" + view.theta);
                return view.theta;
            }
        }
        Log.d("Lepton", "Init view not found");

        return 0;
    }




}
