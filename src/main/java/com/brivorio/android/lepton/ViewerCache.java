/*
 * Keeps a size-limited disk cache of byte payloads under BASE_DIR/Cache, keyed by relative path.
 * Two tables track a last-use time and a size for each entry. The constructor indexes existing
 * files and starts a worker thread. put only queues data, and the worker writes each file, records
 * it, then evicts least recently used entries until the total fits the limit. get and
 * getFileInputStream read a file and refresh its time stamp, so frequently read entries survive
 * eviction. The table methods synchronize on the instance, and the worker takes the same monitor
 * to update them.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ViewerCache implements Runnable {
	private static String TAG = "Lepton";
	
    private String CACHE_DIR_NAME = "Cache";
    private String CACHE_DIR;

    /**
     * Both tables hold the same keys. The time stamp starts as the file's modification time and is
     * later replaced by the current time on each put or read.
     */
    private Hashtable<String, Long> cacheContentsTimeStamps =  new Hashtable<String, Long>(100);
    private Hashtable<String, Integer> cacheContentsSize =  new Hashtable<String, Integer>(100);
    /**
     * Limit in bytes, for example 50 MB gives 52,428,800. Since the product is an int, a value of
     * 2048 MB or more overflows.
     */
    private int maxSize;

    /**
     * Pending writes in arrival order, filled by callers of put and drained by the worker thread.
     */
    private Vector<PutTask> putQueue = new Vector<PutTask>(32);
    
    public ViewerCache(int maxSizeMB) {
        this.maxSize = maxSizeMB*1024*1024;
        CACHE_DIR = ContentManagerQS.BASE_DIR + File.separator + CACHE_DIR_NAME;
        File cacheDir = new File(CACHE_DIR);
        if (!cacheDir.exists()) cacheDir.mkdir();
        // The index is built before the worker starts, so existing files count toward the size
        // limit from the first put.
        load();
        // offload cache to a separate task
        new Thread(this).start();
    }

    /**
     * Returns at once. The entry becomes visible to get only after the worker has written the file
     * and recorded it.
     */
    public synchronized void put(String fileName, byte[] data) {
    	Log.d(TAG, "ViewerCache: initiate put " + fileName);
    	putQueue.add(new PutTask(fileName, data));    	
    	    	
    	// wake up the worker thread
    	notify();
    }
    
    /**
     * wait releases the monitor so put can enqueue and notify. The loop rechecks the queue after
     * every wakeup.
     */
    public synchronized void waitForTask() {
        while (putQueue.isEmpty()) {
            try {
                Log.d(TAG, "putQueue waiting");
                wait();
            } catch (Exception ex) {}
        }        
    }
    
    /**
     * Handles one task at a time in queue order. The thread never exits.
     */
    public void run() {
    	while (true) {
    		waitForTask();
    		PutTask t = putQueue.firstElement();
    		putQueue.remove(t);
    		t.put();
    	}
    }
    
    /**
     * Writes synchronously on the caller's thread. It records the entry even when the write fails.
     */
    public synchronized void putOld(String fileName, byte[] data) {
    	int idx = fileName.lastIndexOf("/");
    	if (idx != -1) {
    		String subdir = CACHE_DIR + "/" + fileName.substring(0, idx);
    		File n = new File(subdir);
    		if (!n.exists()) n.mkdirs();
    	}

    	long t0 = Lepton.getTimeMicros();
    	File cacheFile = new File(CACHE_DIR, fileName);
        try {
	    	FileOutputStream fos = new FileOutputStream(cacheFile);
	    	fos.write(data);	
	    	fos.close();	
        }
        catch (IOException ex) {
            System.err.println(ex);
        }
        
        cacheContentsTimeStamps.put(fileName, new Long(System.currentTimeMillis()));
        cacheContentsSize.put(fileName, new Integer(data.length));
        
        Log.d(TAG, "ViewerCache: put " + fileName +  " of size " + data.length + " time to store = " + (Lepton.getTimeMicros()-t0) + " mcs");
        
        eraseOldest();
    
    }
        
    /**
     * Drops the base URL plus one separator character and any fragment. For example, base +
     * "/img/a.png#v2" becomes key "img/a.png". A URL no longer than the base yields null.
     */
    public synchronized byte[] getURL(String url) { 
    	int baseSize = ContentManagerQS.BASE_URL.length();
        if (baseSize < url.length()) {
            String fn = url.substring(baseSize+1); // skip the separator after the base URL
            int c = fn.indexOf("#");
            if (c != -1)
                fn = fn.substring(0, c);
            return get(fn, false);
        } else
            return null;
    }
  
    public synchronized byte[] get(String fileName) {
        return get(fileName, false);
    }

    /**
     * Reads the whole file into memory. remove true deletes the file and both entries. Otherwise
     * the entry's time is refreshed, making it the newest candidate for eviction. Untracked names
     * and IOException return null.
     */
    public synchronized byte[] get(String fileName, boolean remove) {
    	Object obj = cacheContentsTimeStamps.get(fileName);
        if (obj != null) {
            byte[] data = null;
            try {
                File cacheFile = new File(CACHE_DIR, fileName);
                FileInputStream fis =  new FileInputStream(cacheFile);
                DataInputStream dis = new DataInputStream(fis);
                int l = (int)cacheFile.length();
                data = new byte[l];
                dis.readFully(data);
                dis.close();
                // remove file from the cache                    
                if (remove) {
                    cacheFile.delete();
                    cacheContentsTimeStamps.remove(fileName);
                    cacheContentsSize.remove(fileName);
                }
                else {
                    // replace time stamp of the requested file with the current one
                    cacheContentsTimeStamps.put(fileName, new Long(System.currentTimeMillis()));
                }
            }
            catch (IOException ex) {
                System.err.println(ex);
                return null;
            }
            
            Log.d(TAG, "ViewerCache: get " +fileName +  " of size " + data.length);
            return data;
        } else {
            return null;
        }
    }

    /**
     * The caller must close the returned stream. The time stamp is refreshed before opening, so it
     * changes even if the open fails.
     */
    public synchronized FileInputStream getFileInputStream(String fileName) {
    	Object obj = cacheContentsTimeStamps.get(fileName);
        if (obj != null) {
            try {
                File cacheFile = new File(CACHE_DIR, fileName);
                cacheContentsTimeStamps.put(fileName, new Long(System.currentTimeMillis()));
                Log.d(TAG, "ViewerCache: getFileInputStream " + fileName + " FOUND");
                return new FileInputStream(cacheFile);
            }
            catch (IOException ex) {
            	return null;
            }
        } else {
            Log.d(TAG, "ViewerCache: getFileInputStream " + fileName + " NOT FOUND");
            return null;
        }
    }

    /**
     * Must be called with the monitor held. Each pass sums all sizes and finds the oldest time
     * stamp; if the total exceeds the limit, it deletes that entry and repeats. Example with a 10
     * MB limit and entries of 6, 5 and 3 MB, oldest first: the total is 14, the 6 MB file is
     * removed, 8 fits, and it stops.
     */
    private void eraseOldest() {
        String oldestCacheEntry = "";
        int totalSize;
        int removed = 0;
        do {
            long oldestTime = Long.MAX_VALUE;
        	totalSize = 0 ;
            int oldestFileSize = 0;
            for (Enumeration<?> e = cacheContentsTimeStamps.keys(); e.hasMoreElements(); ) {
                String fn = (String)e.nextElement();
                Long t = cacheContentsTimeStamps.get(fn);
                int sz = (cacheContentsSize.get(fn)).intValue();
                totalSize += sz;
                // A strict comparison means that with equal time stamps, the first one enumerated
                // is chosen.
                if (t < oldestTime) {
                    oldestTime = t.longValue();
                    oldestCacheEntry = fn;
                    oldestFileSize = sz;
                }
            }
            if (totalSize > maxSize) { // exceededSize
                // erase previous oldest and search again
                File cacheFile = new File(CACHE_DIR, oldestCacheEntry);
                cacheFile.delete();
                totalSize -= oldestFileSize;
                Object obj = cacheContentsTimeStamps.remove(oldestCacheEntry);
                cacheContentsSize.remove(oldestCacheEntry);
                if (obj != null) removed++;
            }
        }
        while (totalSize > maxSize);
        if (removed > 0) {
            // Integer division, so the size is rounded down to whole megabytes.
            Log.d(TAG, "ViewerCache: " + removed + " outdated entries erased currentSize=" + totalSize/1024/1024 +" MB");
        }
    }

    public synchronized void load() {
        Log.d(TAG, "********************* LOAD CACHE ******************");
        File rootFile = new File(CACHE_DIR);
        load(rootFile, "");
        Log.d(TAG, "********************* END OF LOAD CACHE ******************");
    }

    /**
     * Builds each key from its path relative to the cache root, so nested files get keys like
     * "a/b.bin". A directory with no files adds nothing.
     */
    private void load(File dir, String folder) {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                load(file, folder.equals("") ? file.getName()  : folder + "/" + file.getName());
            } else {
            	String fn = folder.equals("") ? file.getName() : folder + File.separator + file.getName();
                Log.d(TAG, fn + " " + file.length() + " bytes");
                // The file's modification time ranks files from earlier runs by when they were
                // written.
                cacheContentsTimeStamps.put(fn, file.lastModified());
                cacheContentsSize.put(fn, (int)file.length());
            }            
        }
    }

    /**
     * Removes every file and subdirectory but keeps the cache root, then empties both tables.
     */
    public synchronized void clear() {
        Log.d(TAG, "********************* CLEAR CACHE ******************");
        File rootFile = new File(CACHE_DIR);
        clear(rootFile, "");
        Log.d(TAG, "********************* END OF CLEAR CACHE ******************");
        cacheContentsTimeStamps.clear();
        cacheContentsSize.clear();
    }

    /**
     * Recurses first so each directory is empty before it is deleted. folder is used only for
     * logging.
     */
    private void clear(File dir, String folder) {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                clear(file, folder.equals("") ? file.getName() : folder + "/" + file.getName());
                file.delete();
            } else {
                String fn = folder + File.separator + file.getName();
                Log.d(TAG, "Delete " + fn);
                file.delete();            	
            }            
        }
    }
    
    /**
     * One pending write, holding the data until the worker stores it.
     */
    class PutTask
    {
    	String filename;
    	byte[] data;
    	
    	public PutTask(String f, byte[] d) {
    		this.filename = f;
    		this.data = d;
    	}
    	
    	/**
    	 * The file is written outside the monitor, so reads and new puts are not blocked by disk
    	 * I/O. On an IOException the partial file and any existing entry under the same name are
    	 * both dropped.
    	 */
    	public void put() {
	    	int idx = filename.lastIndexOf("/");
	    	if (idx != -1) {
	    		String subdir = CACHE_DIR + "/" + filename.substring(0, idx);
	    		File n = new File(subdir);
	    		if (!n.exists()) n.mkdirs();
	    	}
	
	    	long t0 = Lepton.getTimeMicros();
	    	File cacheFile = new File(CACHE_DIR, filename);
	        try {
		    	FileOutputStream fos = new FileOutputStream(cacheFile);
		    	fos.write(data);	
		    	fos.close();	
	        }
	        catch (IOException ex) {
	            System.err.println(ex);
	            synchronized (ViewerCache.this) {
	                cacheFile.delete();
	                cacheContentsTimeStamps.remove(filename);
	                cacheContentsSize.remove(filename);
	            }
	            return;
	        }
	        
	        // eraseOldest is unsynchronized, so it runs inside this block together with the table
	        // updates.
	        synchronized (ViewerCache.this) {
	        cacheContentsTimeStamps.put(filename, new Long(System.currentTimeMillis()));
	        cacheContentsSize.put(filename, new Integer(data.length));
	        
	        Log.d(TAG, "ViewerCache: put " + filename +  " of size " + data.length + " time to store = " + (Lepton.getTimeMicros()-t0) + " mcs");
	        
	        eraseOldest();
	        }
        
    	}
    }
}
