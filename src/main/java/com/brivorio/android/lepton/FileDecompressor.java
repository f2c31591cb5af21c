/*
 * Prepares the .ktx and .bin siblings of a requested file ahead of time: four background threads
 * gunzip them and keep the bytes in memory until a caller claims them. decompressAll lists the
 * directory, queues candidates and starts the threads. Each worker takes a name from the shared
 * queue, marks it in progress, inflates GZIP content and stores the result in a map. getData hands
 * a buffer over and forgets it, or polls while that file is still in progress. Most shared state
 * is guarded by locking on the TAG string object, and waitForCompletion joins the workers so
 * decompressAll can run again.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class FileDecompressor extends Thread{
    public static String TAG = "Lepton";
    private static final int N_THREADS = 4;
    private static int CURRENT_THREADS;
    private static FileDecompressor[] threads = new FileDecompressor[N_THREADS];
    private static Vector<String> decompress = new Vector<String>(32);
    private static Hashtable<String, byte[]> decompressed = new Hashtable<String, byte[]>(32);
    /**
     * Names taken off the queue but not yet finished; getData polls this set to decide whether
     * waiting can still produce a buffer.
     */
    private static HashSet<String> decompressing = new HashSet<String>(32);
    private static boolean THREADS_STARTED = false;
    /**
     * While stored bytes exceed this budget, workers pause instead of taking new files; getData
     * frees budget as buffers are claimed.
     */
    private static int decompressedSizeLimit = 48*1048576; // 0x3000000
    private static int decompressedSize = 0;
    private static double t0;
    private int index;
    private static boolean LOG = false;
 
    public FileDecompressor(int index){
        this.index = index;       
    }
    
    public static void init(){
        THREADS_STARTED = false;
    }
    
    private static boolean isDecompressing(String filename){
        synchronized(TAG){
            return decompressing.contains(filename);
        }
    }
    
    /**
     * Returns and forgets a file's buffer, subtracting its length from the budget; if a worker
     * still holds the file, polls every 33 ms and then looks again. Returns null for files never
     * queued, not GZIP, or already claimed.
     */
    public static byte[] getData(String filename){
        byte[] res = null;
        boolean waitForStartedDecompression = false;
        synchronized(TAG){
            res = decompressed.get(filename);          
            if(res != null){
                decompressed.remove(filename);
                decompressedSize -= res.length;
                if(LOG)Log.d(TAG, "Decompressed Size ="+decompressedSize); 
            }else{
                waitForStartedDecompression = decompressing.contains(filename);
            }
        }
        // Waiting happens outside the lock so workers can take it to finish and store their
        // result.
        if(waitForStartedDecompression){
            // wait for the current decompression completion
            while(isDecompressing(filename)){
                try{
                    if(LOG)Log.w(TAG, "Waiting for file "+filename+" to decompress");
                    sleep(33);
                }catch(Exception e){}
            }

            synchronized(TAG){
            res = decompressed.get(filename);
            if(res == null)
                System.err.println("Decompressed file "+filename+" not found");
            else{
                decompressed.remove(filename);
                decompressedSize -= res.length;
                if(LOG)Log.d(TAG, "Decompressed Size ="+decompressedSize); 
            }
            }
        }
        if(LOG && res != null){
            Log.d(TAG, "******** Get data from decompressed "+filename);
        }
        return res;
    }
    
    /**
     * filename is a path relative to APP_DIR; everything before its last separator is the
     * directory scanned, e.g. "levels/a/scene.bin" scans "levels/a". Does nothing while a batch is
     * active until waitForCompletion resets the flag.
     */
    public static void decompressAll(String filename){
        if(THREADS_STARTED)return;
            
        CURRENT_THREADS = 0;
        decompressed.clear();
        decompress.clear();
        decompressing.clear();
        decompressedSize = 0;
        String dir = filename.substring(0, filename.lastIndexOf(File.separator));
        t0 = Lepton.getTime();
        if(LOG)Log.d(TAG, "Decompressor started dir="+dir);
        File test = new File(ContentManagerQS.APP_DIR, dir);
        String[] filenames = test.list();
        for(int n = 0; n < filenames.length; n ++){
            String fn = filenames[n];
            String path = dir+File.separator+fn;
            // skip the requested file itself, queue the other compressed resources
            if(!filename.equals(path)){
                // Queues only names ending in .ktx or .bin, in any case, that contain no asterisk.
                if((fn.toLowerCase().endsWith(".ktx") || fn.toLowerCase().endsWith(".bin")) && fn.indexOf("*") == -1){
                        if(LOG)Log.d(TAG, "Put into decompress "+path);
                        decompress.add(path);
                }
            }
        }
        // Threads start only after the queue is complete, so an empty queue ends each worker on
        // its first removal.
        for(int t = 0; t < N_THREADS; t ++){
            threads[t] = new FileDecompressor(t);
            threads[t].start();
        }
        THREADS_STARTED = true;
    }
    
    /**
     * Takes a file out of the pending queue and drops any finished buffer for it; a file already
     * being decompressed is not affected.
     */
    public static void remove(String filename){
        if(LOG)Log.d(TAG, "File "+filename+" is removed from TODO list");
        decompress.remove(filename);
        decompressed.remove(filename);
    }
    
    /**
     * Each pass reads a file's first two bytes and inflates only files with the GZIP magic 0x1f
     * 0x8b; other files are skipped and never stored.
     */
    @Override
    public void run(){
        CURRENT_THREADS ++;
        try{
            while(true){
                
                // The budget is checked before a name is taken, so an over-budget worker sleeps 33
                // ms and retries without starting new work.
                if(decompressedSize > decompressedSizeLimit){
                    try{
                        if(LOG)Log.d(TAG, "Decompression thread "+index+" waits for the available memory");
                        sleep(33);
                    }catch(Exception e){}
                    continue;
                }
                
                String s;
                synchronized(TAG){
                    try{
                        // Removing and marking under one lock keeps a name visible to getData
                        // throughout; an empty Vector throws here, which ends the loop.
                        s = decompress.remove(0);
                        decompressing.add(s);
                    }catch(ArrayIndexOutOfBoundsException e){
                        break;
                    }
                }
                try{
                FileInputStream fis2 = new FileInputStream(ContentManagerQS.APP_DIR+File.separator+s);
                byte[] data = new byte[2];
                double ti = Lepton.getTime();
                fis2.read(data, 0, 2);

                // GZIP magic number
                if((data[0] & 0x00FF) == 0x1f && (data[1] & 0x00FF) == 0x8b){
                    // A manifest length sizes the buffer exactly; 0 means unknown, so a 16 MiB
                    // buffer is used and trimmed afterwards.
                    int length = ContentManagerQS.thisContentManager.fileLengthFromManifest(s);
                    boolean exactLength = true;
                    if(length == 0){
                        length = 1024*1024*16;
                        exactLength = false;
                        Log.d(TAG, "!!!!!!!!!!!!!!!!!!! NON EXACT LENGTH");
                    }
                    byte[] data2 = new byte[length];
                    FileInputStream fis = new FileInputStream(ContentManagerQS.APP_DIR+File.separator+s);
                    GZIPInputStream gzi = new GZIPInputStream(fis);

                    int i = 1, n = 0;
                    // read returns -1 at end of stream, or 0 once n reaches length, since no room
                    // is left; either value stops the loop.
                    while(i > 0){
                        i = gzi.read(data2, n, length-n);
                        if(i > 0) n += i;
                    }
                    gzi.close();
                    if(LOG)Log.d(TAG, "*** FileDecompressor "+index+" loaded from GZIP unzip:"+s+" time="+(Lepton.getTime()-ti)+" "+(n+1)+" bytes");

                    synchronized(TAG){
                        // An exact length stores the whole buffer; the fallback copies just n
                        // bytes, so 300000 bytes read gives a 300000-byte array. A fallback read
                        // that fills all 16 MiB stores nothing.
                        if(exactLength){
                            decompressed.put(s, data2);
                            decompressedSize += data2.length;
                        }else if(n < length){
                            byte[] nonExact = new byte[n];
                            System.arraycopy(data2, 0, nonExact, 0, n);
                            decompressed.put(s, nonExact);
                            decompressedSize += nonExact.length;
                        }
                        if(LOG)Log.d(TAG, "Decompressed Size ="+decompressedSize); 
                        if(LOG)Log.d(TAG, "*** FileDecompressor "+index+" put in decompressed:"+s+" "+n+" bytes");
                    }
                }
 
                // The in-progress mark is cleared only after the buffer is stored, so a polling
                // getData finds it on its next check.
                synchronized(TAG){
                    decompressing.remove(s);
                }
                fis2.close();
                }catch(IOException e){
                    synchronized(TAG){
                        decompressing.remove(s);
                    }
                    throw e;
                }
            }// while(true)
            if(LOG)Log.d(TAG, "Decompression thread "+index+" ended");
        }catch(NoSuchElementException e){
            System.err.println(e);
        }catch(IOException e){
            System.err.println(e);
        }
        
        // The last worker to exit logs completion.
        CURRENT_THREADS--;
        if(CURRENT_THREADS == 0){
            Log.d(TAG, "FileDecompressor Threads completed");
        }
    }
    

    /**
     * Blocks until all four workers exit and clears the started flag; decompressAll must have
     * created the threads first.
     */
    public static void waitForCompletion(){
        // wait for N_THREADS
        for(int t = 0; t < N_THREADS; t ++){
            try{
                threads[t].join();
            }catch(InterruptedException e){}
        }
        THREADS_STARTED = false;
        Log.d(TAG, "Decompressor ended time="+(Lepton.getTime()-t0));
    }

}
