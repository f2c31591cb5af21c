/*
 * Tracks download state for content segments in static tables shared across the app and mirrors it
 * to the embedded UI as JavaScript. Each segment's status is held as a float string: -1 for
 * deleted or unknown, fractions for partly loaded, 1 for complete. setSegmentStatus stores a
 * changed status, pushes it to the UI and optionally saves. Statuses and secure flags persist in
 * two text files of alternating key and value lines through save and load. buildFiles and addFile
 * fill the per-segment file lists, and liveRestore batches restore requests for a background
 * thread that either downloads one file directly or starts a full update.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class LiveSegments implements Runnable
{
    private static final String TAG = "Lepton";
	private static final String LIVE_SEGMENTS_FILE = "$$$livesegments.txt";
	private static final String SECURE_SEGMENTS_FILE = "$$$securesegments.txt";
	/**
	 * Segment name to file names, filled only by buildFiles from the manifest.
	 */
	private static Hashtable<String, Vector<String>> fileTable = new Hashtable<String, Vector<String>>(100);
	/**
	 * Segment name to ContentManagerFile objects, filled by addFile; status computation, deletion
	 * and restore all read these lists.
	 */
	private static Hashtable<String, Vector<ContentManagerFile>> cmfileTable = new Hashtable<String, Vector<ContentManagerFile>>(100);
	/**
	 * Segment name to the Float.toString form of its status; this is the table save and load
	 * persist.
	 */
	private static Hashtable<String, String> liveSegmentsTable = new Hashtable<String, String>();
	/**
	 * A key's presence marks the segment secure; setSegmentSecure stores the value "true".
	 */
	private static Hashtable<String, String> secureSegmentsTable = new Hashtable<String, String>();
	/**
	 * Time in Lepton.getTime units before which the restore thread keeps waiting; each liveRestore
	 * call moves it 0.3 past the current time, so requests close together are handled in one
	 * batch.
	 */
	private static double START_UPDATE_AT = 0;
	/**
	 * Non-null while a restore thread exists, so liveRestore does not start another; run resets it
	 * when finished.
	 */
	private  static  Thread startUpdateThread = null;
	private static Vector<String> segmentsToRestore = new Vector<String>();
    
	/**
	 * Each table is written as a key line followed by a value line, replacing the file; Hashtable
	 * key order is unspecified, so line order may differ between saves. An IOException is printed
	 * and ends the save, so a failure on the live file also skips the secure file.
	 */
	public static synchronized void save() {
		ContentManagerQS.setCurrentDir();
		try {
			PrintWriter out = null;

    	// Save live segments
			File f = new File(ContentManagerQS.APP_DIR, LIVE_SEGMENTS_FILE);
			out = new PrintWriter(f);
			// Keys and values must not contain line breaks, or load would pair the wrong lines.
			for (String key:liveSegmentsTable.keySet()) {
				out.println(key);
				out.println(liveSegmentsTable.get(key));
			}
			out.close();

        // Save secure segments
			f = new File(ContentManagerQS.APP_DIR, SECURE_SEGMENTS_FILE);
			out = new PrintWriter(f);
			for (String key:secureSegmentsTable.keySet()) {
				out.println(key);
				out.println(secureSegmentsTable.get(key));
			}
			out.close();
		} catch (IOException e) {
			System.err.println(e);
			e.printStackTrace(System.err);
		}
	}
		
    public static synchronized void load() {
		// Each table is replaced only when its file exists; a missing file leaves the in-memory
		// entries as they are. Lines are read in pairs, key first, then value.
		ContentManagerQS.setCurrentDir();
		File f = new File(ContentManagerQS.APP_DIR, LIVE_SEGMENTS_FILE);
		if (f.exists()) {
			// Cleared first so entries absent from the file do not survive the reload.
			liveSegmentsTable.clear();
        	
			try {
				BufferedReader in = new BufferedReader(new FileReader(f));
				String key;
				while (true) {
					key = in.readLine();
					if (key == null) {
						break;
					}
					String value = in.readLine();
					liveSegmentsTable.put(key, value);
				}
				in.close();
			} catch (IOException e) {
				System.err.println(e);
				e.printStackTrace(System.err);
			}
		}

    // Reload secure segments
		f = new File(ContentManagerQS.APP_DIR, SECURE_SEGMENTS_FILE);
		if (f.exists()) {
			secureSegmentsTable.clear();

			try {
				BufferedReader in = new BufferedReader(new FileReader(f));
				String key;
				while (true) {
					key = in.readLine();
					if (key == null) {
						break;
					}
					String value = in.readLine();
					secureSegmentsTable.put(key, value);
				}
				in.close();
			} catch (IOException e) {
				System.err.println(e);
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Removes segments not contained in the given set from the live segments list.
	 */
    public static synchronized void cleanUp(HashSet<String> allSegments) {
    	// Removes one stale key per pass and restarts the enumeration after each removal; three
    	// stale keys take four passes, the last finding none. The secure table and file lists are
    	// left alone and nothing is saved.
    	boolean deleted = false;
		do {
			deleted = false;
			Enumeration<String> e = liveSegmentsTable.keys();
			while(e.hasMoreElements()) {
				String key = e.nextElement();
				if (!allSegments.contains(key)) {
					liveSegmentsTable.remove(key);
					Log.w(TAG, "Remove live segment " + key + " from the list");
					deleted = true;
					break;
				}
			}
		} while (deleted);
	}
	
	public static synchronized void setSegmentStatus(String seg, float status, boolean fireEvent, boolean saveNeeded) {
		// Null or empty names are ignored.
		if (seg == null || seg.equals("")) {
			return;
		}
		String s = liveSegmentsTable.get(seg);
		// The comparison is on the string form, so 0.5 against a stored "0.5" changes nothing: no
		// UI update, no event and no save.
		if (s == null || !s.equals(Float.toString(status))) {
			liveSegmentsTable.put(seg, Float.toString(status));
			setSegmentStatusUI(seg, status);
			if (fireEvent) {
				UI.fireEvent("liveUpdate(" + seg + ")");
			}
			if (saveNeeded) {
				// Each save rewrites both files in full.
				LiveSegments.save();
			}
		}
	}
	
  // let the file is/isn't secured be updated
  public static synchronized void setSegmentSecure(String seg, boolean secure) {
    // Only the in-memory table changes; save must run for this to persist.
    if (secure) secureSegmentsTable.put(seg, "true");
    else        secureSegmentsTable.remove(seg);
  } // setSegmentSecure
		
	
  // reports whether a segment is secured or not
  public static boolean isSegmentSecure(String seg) {
    // Null is reported as not secure without touching the table.
    if (seg == null) return false;
    return secureSegmentsTable.containsKey(seg);
  } // isSegmentSecure	

	public static void setSegmentStatusUI(String seg, float status) {
		// Builds one assignment such as lepton.liveSegmentStatus['a']=0.5; and runs it in the UI
		// on every call, without checking the stored status.
		String s = "lepton.liveSegmentStatus['" + seg + "']=" + status + ";";
    if(!Lepton.INSTART_ENABLED) 
        Log.w(TAG, s);
		UI.execute(s);
	}
	
	/**
	 * Computes the segment status from the loaded and expected file sizes, sets it
	 * and optionally fires the UI event. 
	 */
	public static synchronized void updateSegmentStatus(String seg, boolean fireEvent, boolean saveNeeded) {
		// Status is loaded bytes over manifest bytes, summed across the segment's files: files of
		// 300 and 100 bytes with 300 and 0 loaded give 300/400 = 0.75. The segment must already
		// have a list in cmfileTable.
		if (seg == null || seg.equals("")) {
			return;
		}
		Vector<ContentManagerFile> v = cmfileTable.get(seg);
		
		float totalBytesCount = 0.0f, loadedBytesCount = 0.0f;
		for (int i = 0; i < v.size(); i++) {
			ContentManagerFile cmfile = v.elementAt(i);
			totalBytesCount += (float) cmfile.fileLengthFromManifest;
			loadedBytesCount += (float) cmfile.fileLength;
		}
		float status = loadedBytesCount / totalBytesCount;
		// Viewer and instart modes report every segment as complete regardless of bytes.
		if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {
			status = 1.0f;	
		}
		if(!Lepton.INSTART_ENABLED) 		
		    Log.w(TAG, "liveSegmentStatus['" + seg + "']=" + status);
		setSegmentStatus(seg, status, fireEvent, saveNeeded);
	}
	
	public static synchronized float getSegmentStatus(String seg) {
		// Unknown segments return -1, the same value stored for deleted ones, so callers cannot
		// tell them apart.
		String s = liveSegmentsTable.get(seg);
		if (s == null) {
			return -1.0f;
		}
		else return  Float.parseFloat(s);
	}
	
	public static synchronized Vector<ContentManagerFile> getFileList(String seg) {
		return cmfileTable.get(seg);
	}
	
	public static synchronized boolean isSegmentDefined(String seg) {
		// True for any stored status, including -1.
		return (liveSegmentsTable.get(seg) != null);
	}
	
	public static synchronized boolean isSegmentBlacklisted(String seg) {
		if (seg == null) return false;
		// True both for a stored -1 and for segments never defined.
		return (getSegmentStatus(seg) == -1.0);
	}
	
	public static synchronized void clearFileTable() {
		cmfileTable.clear();
	}

	public static synchronized void addFile(String segmentName, ContentManagerFile cmf) {
		// The list is created on first use; adding the same file twice keeps both entries.
		Vector<ContentManagerFile> v = cmfileTable.get(segmentName);
		if (v == null) {
			v = new Vector<ContentManagerFile>();
			cmfileTable.put(segmentName, v);
		}
		v.add(cmf);		
	}

	public static synchronized void removeFile(String segmentName, String filename) {
		// Removes only the first file with a matching name; an emptied list stays in the table.
		Vector<ContentManagerFile> v = cmfileTable.get(segmentName);
		if (v == null) {
			return;
		}
		for (int i = 0; i < v.size(); i++) {
			ContentManagerFile cmf = v.elementAt(i);
			if (cmf.filename.equals(filename)) {
				v.remove(i);
				return;
			}
		}
	}

	/**
	 * Performs live files check and fires appropriate UI event.
	 */
	public static synchronized void liveCheck() {
		// Sends every stored status and the hasLiveUpdates event to the UI as one script. A
		// segment counts as a live update only when its status lies in [0, 1): statuses -1, 1 and
		// 0.4 give true.
		String s = "";
		Enumeration<String> e = liveSegmentsTable.keys();
		boolean hasLiveUpdates = false;
		while(e.hasMoreElements()) {
			String segmentName = e.nextElement();
			float status = Float.parseFloat(liveSegmentsTable.get(segmentName));
			String js = "\nlepton.liveSegmentStatus['" + segmentName + "']=" + status + ";";
			s = s + js;
			if (status >=0.0f && status < 1.0f) {
				hasLiveUpdates = true;
			}
		}
		// Viewer and instart modes always report no live updates.
		boolean b = (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) ? false : hasLiveUpdates;
        s = s + "\nlepton.fireEvent(\"hasLiveUpdates(" + b + ")\");";
		UI.execute(s);
	}
	
    /**
     * Splits the manifest bytes at each newline. A line accepted by isLive starts a segment named
     * by the text after its last space and gets a fresh list, replacing any earlier list of that
     * name; later lines accepted by endsWithMD5 add the text before their last space to the
     * current segment. Text after the final newline is never processed, and nothing happens when
     * the manifest cannot be loaded.
     */
    public static void buildFiles() {
        byte[] toc = ContentManagerQS.loadFileBytes(ContentManagerQS.MANIFEST);
        if (toc == null) {
        	return;
        }
        int tl = toc.length;
        System.out.println("LiveSegment.buildFiles");
        
        Vector<String> v = null;
        int start = 0;
        String segmentName = null;
        for (int i = 0; i < tl; i++) {
			if (toc[i] == '\n') {
				String line = new String(toc, start, i - start);
				int lastSpace = line.lastIndexOf(' ');
				if (lastSpace != -1 && ContentManagerQS.isLive(line)) {
					segmentName = line.substring(lastSpace + 1);
					v = new Vector<String>();
					fileTable.put(segmentName, v);
					System.out.println(segmentName);
				}
				// Lines before the first segment header are skipped because v is still null.
				if (v != null && segmentName != null && ContentManagerQS.endsWithMD5(line)) {
					String fileName = line.substring(0, lastSpace);
					v.add(fileName);
					System.out.println("   " + fileName);
				}
				start = i + 1;
			}
		}
	}
	
    /**
     * Deletes live segment from the device storage.
     */
    public static synchronized void liveDelete(String segmentName) {
		// Does nothing for a segment whose status is -1, deleted or unknown; otherwise the segment
		// must have a file list. Files still loading are interrupted before deletion, then the
		// status becomes -1, the UI event fires and both files are saved.
		Log.d(TAG, "***** liveDelete(" + segmentName + ")");
    	if (getSegmentStatus(segmentName) == -1.0) {
    		return;
    	}
    	Vector<ContentManagerFile> v = LiveSegments.getFileList(segmentName);
        for (int i = 0; i < v.size(); i++) {
        	ContentManagerFile cmfile = v.elementAt(i);
        	if (cmfile.loading) {
				cmfile.interrupt();
        	}
			cmfile.delete();
			Log.d(TAG, "liveDelete(): delete " + cmfile.filename);
        }
	    setSegmentStatus(segmentName, -1.0f, true, true);
    }


   /**
	* UI trigger for LiveRestore operation
	*/
	public static synchronized void liveRestore(String  segmentName) {
		// While a download is running, only an extra worker is started and the segment is not
		// queued. Otherwise the segment is queued, a restore thread is started if none exists, and
		// the deadline moves 0.3 ahead of now, so each new request delays the batch.
		Log.d(TAG, "***** liveRestore(" + segmentName + ")");
		if (ContentManagerQS.isDownloading()) {
			ContentManagerQS.thisContentManager.startExtraWorker();
		}	else {	
			if (startUpdateThread == null) {
				startUpdateThread = new Thread (new LiveSegments());
				startUpdateThread.start();
			}
			segmentsToRestore.add(segmentName);
			START_UPDATE_AT = Lepton.getTime() +  0.3;
		}
	}
	
	public void run() {
		// Polls every 100 ms until the deadline passes, which further liveRestore calls may keep
		// moving; an interrupt only ends the current sleep.
		do {
			try {
				Thread.sleep(100); //0.1 sec
			} catch (InterruptedException e) {
			}
		} while (Lepton.getTime() < START_UPDATE_AT);
		
		// The direct path needs exactly one queued segment holding exactly one file; any other
		// queue goes to the full update below.
		if (segmentsToRestore.size() == 1 && cmfileTable.get(segmentsToRestore.firstElement()).size() == 1) {
			ContentManagerQS.thisContentManager.checkConnectivity();
			// Without connectivity the user is told, the thread field and queue are reset, and
			// statuses are left unchanged.
			if (ContentManagerQS.thisContentManager.connectivity == ContentManagerQS.Connectivity.NO_CONNECTIVITY) {
				TerminalError.showNonTerminal("No connectivity", "Please connect to Internet to download file");
				startUpdateThread = null;
				segmentsToRestore.clear();
				return;
			}
			
			String segmentName = segmentsToRestore.firstElement();	
			// Status 0 marks the segment as in progress before the download starts.
			LiveSegments.setSegmentStatus(segmentName, 0.0f, true, true);
			UI.fireEvent("updateInProgress(true)");
			
			ContentManagerFile cmfile = cmfileTable.get(segmentName).firstElement();
			Log.d(TAG, "cmfile to restore found " + cmfile.filename + " MD5=" + cmfile.md5);
			
			// Progress counters start from this file's manifest length, so the bar measures only
			// this download.
			ContentManagerQS.instartTotalBytes = cmfile.fileLengthFromManifest;
			ContentManagerQS.instartLoadedBytes = 0;
			ContentManagerQS.instartPercent = 0;
			ContentManagerQS.LIVE_RESTORE_SINGLE_FILE = true;
			InstartProgressbar.show();
			
		
			ContentManagerQS.thisContentManager.loadURL(cmfile.filename, cmfile.filename, cmfile.md5,
			           3, cmfile, false);
			
			InstartProgressbar.hide();
			UI.fireEvent("updateInProgress(false)");
			ContentManagerQS.LIVE_RESTORE_SINGLE_FILE = false;
			float downloadStatus;
			// The outcome is read from cmfile.exception after loadURL returns: null gives status
			// 1, anything else gives -1 and a warning.
			if (cmfile.exception == null) {
				downloadStatus = 1.0f;
				LiveSegments.setSegmentStatus(segmentName, downloadStatus, true, true);
				} 
			else {
				downloadStatus = -1.0f;
				LiveSegments.setSegmentStatus(segmentName, downloadStatus, true, true);
				TerminalError.showWarningAndWait("Error", "Network Error on File Downloading", "OK");
			}
		}
		else {
		  // Every queued segment is marked 0 before the full update is started with the
		  // live-restore flag set.
		  for (int i = 0; i < segmentsToRestore.size(); i++) {
			  LiveSegments.setSegmentStatus(segmentsToRestore.elementAt(i), 0.0f, true, true);
		  }
		  ContentManagerQS.UPDATE_INITIATED_BY_LIVERESTORE = true;
		  ContentManagerQS.initiateUpdate();
		}
		
		// Reset on both paths so the next liveRestore starts a fresh thread and queue.
		startUpdateThread = null;
		segmentsToRestore.clear();
	}

}
