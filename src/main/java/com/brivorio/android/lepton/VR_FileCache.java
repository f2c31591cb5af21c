package com.brivorio.android.lepton;

import java.util.Hashtable;

public class VR_FileCache {
	    private static String TAG="Lepton";
		private static Hashtable <String,byte[]> cache=new Hashtable<String,byte[]>(100); 

		private static String MODEL="";
		
		public static void clear(){
		}

		// caching is disabled; nothing is ever found
		public static byte[] get(String path){
			return null;
		}

		// caching is disabled; nothing is stored
		public static void put(String path,byte[] ba){
		}
}
