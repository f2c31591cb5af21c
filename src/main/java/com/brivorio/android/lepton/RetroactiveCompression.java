/*
 * Compresses the app's content files in place on a background thread, rewriting each matching
 * .ktx, .bin (and, when enabled, .astc.pvr) file as a gzip stream. Files that already start with
 * the gzip magic bytes are skipped. compressAll starts the pass unless a marker file shows an
 * earlier pass finished. stop sets a shared static flag that is checked between files, so an
 * interrupted pass writes no marker and runs again next time. Per-type byte totals are static
 * counters, reset at the start of run and logged as ratios.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class RetroactiveCompression implements Runnable {
   private static String TAG = "Lepton";
   /**
    * Static, so stop() reaches whichever instance is running; it is checked before each file and
    * after each subdirectory.
    */
   private static boolean stopped;
   private static int compressedBIN, totalBIN;
   private static int compressedKTX, totalKTX;
   private byte [] buffer;

   public RetroactiveCompression() {
      // Reused for every file; a larger file replaces it with one 1 MiB bigger than that file, so
      // later files up to that size fit.
      this.buffer = new byte[4194304]; // initial compression buffer, grown on demand
   }

   /**
    * apk_path is used only to build log messages.
    */
   private void compressDir(File dir, String apk_path) {
      File [] files = dir.listFiles();
      for (int i = 0; i < files.length; ++i) {
         if (stopped) break;
         File file = files[i];
         if (file.isDirectory()) {
            compressDir(file, apk_path + "/" + file.getName());
            if (stopped) break;
         } else {
            String lowerCase = file.getName().toLowerCase();
            if (lowerCase.endsWith(".ktx") || lowerCase.endsWith(".bin") ||
                (Lepton.KEEP_GZIPPED_ASTC && lowerCase.endsWith(".astc.pvr"))) {
               if (lowerCase.contains("*")) {
                  continue;
               }

               // check if already compressed
               try {
                  DataInputStream reader = new DataInputStream(new FileInputStream(file));
                  // 0x1F 0x8B is the gzip header, so a file compressed by an earlier pass is left
                  // as it is.
                  reader.read(buffer, 0, 2);
                  if (buffer[0] == 0x1F && buffer[1] == (byte)0x8B) {
                     reader.close();
                     continue;
                  }
                  int length = (int) file.length();
                  if (length < 2) {
                     reader.close();
                     continue;
                  }
                  if (length > buffer.length) {
                     byte [] larger = new byte[ 1024*1024*1 + length ]; // we need more
                     // keep the two header bytes already read from the file
                     larger[0] = buffer[0];
                     larger[1] = buffer[1];
                     buffer = larger;
                     
                     Log.d(TAG, "Reallocate compression buffer to "+buffer.length);
                  }
                  // Read after the two header bytes, so buffer[0..length) holds the whole original
                  // file.
                  reader.readFully(buffer, 2, length-2);
                  reader.close();

                  if (stopped) break;

                  // The original is replaced only after the gzip stream is fully written and
                  // closed; if the rename fails, the temporary file is removed.
                  File tmp = new File(file.getPath() + ".tmp");
                  GZIPOutputStream writer = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
                  writer.write(buffer, 0, length);
                  writer.close();
                  if (!tmp.renameTo(file)) {
                     tmp.delete();
                     throw new IOException("Cannot replace " + file.getPath());
                  }
                  
                  Log.d(TAG, "Compressed " + apk_path + File.separator + file.getName()+" new length="+file.length());
                  
                  if (lowerCase.endsWith(".ktx")) {
                     totalKTX += length;
                     // After the rename, file.length() is the compressed size.
                     compressedKTX += file.length();
                  }
                  if (lowerCase.endsWith(".bin")) {
                     totalBIN += length;
                     compressedBIN += file.length();
                  }
               } catch (IOException e) {
                  e.printStackTrace(System.err);
               }
            }
         }
      }
   }

   @Override
   public void run() {
      stopped = false;
      compressedBIN = 0;
      totalBIN = 0;
      compressedKTX = 0;
      totalKTX = 0;
      compressDir(new File(ContentManagerQS.APP_DIR), ContentManagerQS.ROOT_DIR);
      // The ratio is compressed over original size, so 10 MB shrunk to 4 MB logs 0.4; a type with
      // no files logs 0/0 as NaN.
      Log.d(TAG, "Retroactive compression ended " +
            "KTX compression ratio="+((float)compressedKTX/totalKTX)+" "+
            "BIN compression ratio="+((float)compressedBIN/totalBIN));
      // An interrupted pass leaves no marker, so compressAll runs it again later.
      if (stopped) return;
      try {
         ContentManagerQS.write(ContentManagerQS.RETRO_COMPRESSION_FILE, "compressed".getBytes());
      } catch (Exception e) {
         e.printStackTrace(System.err);
      }
   }

   public static void compressAll() {
      if (!Lepton.KEEP_GZIPPED) return;
      // A non-null result means a full pass already completed.
      if (ContentManagerQS.loadFileBytes(ContentManagerQS.RETRO_COMPRESSION_FILE) != null) {
         Log.d(TAG, "Retroactive compression skipped, nothing to do.");
         return;
      }
      new Thread(new RetroactiveCompression()).start();
   }

   /** stop compression thread */
   public static void stop() {
      stopped = true;
   }
   
}
