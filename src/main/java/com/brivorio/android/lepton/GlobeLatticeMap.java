/*
 * Loads an image covering a longitude/latitude box and answers whether a coordinate lands on a
 * bright pixel, or where it falls in texture space. createLatticeMap parses string parameters,
 * registers the map by name in a shared static table and then decodes the bitmap. The float
 * getPixel scales a coordinate into pixel indices and flips the row, and the int getPixel reads
 * the pixel itself.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Hashtable;

public class GlobeLatticeMap {
	static Hashtable<String, GlobeLatticeMap> latticeMaps;
	private static String TAG = "Lepton";
	private String name;
	private String filename;
	private float min_lon;
	private float max_lon;
	private float min_lat;
	private float max_lat;

	private Bitmap bitmap;
	private int imageWidth;

	private int imageHeight;

	/**
	 * params[0] is never read: index 1 is the name, 2 the file, 3 to 6 min/max longitude then
	 * min/max latitude; a parse failure returns null before registration.
	 */
	public static GlobeLatticeMap createLatticeMap(String[] params) {
		String name = params[1];
		String filename = params[2]; 
		float min_lon;
		float max_lon;
		float min_lat;
		float max_lat;

		try {
			min_lon = Float.parseFloat(params[3]);
			max_lon = Float.parseFloat(params[4]);
			min_lat = Float.parseFloat(params[5]);
			max_lat = Float.parseFloat(params[6]);
		} catch (Exception e) {
			Log.e(TAG, "Invalid parameters of lepton.createLatticeMap");
			return null;
		}
		GlobeLatticeMap m = new GlobeLatticeMap(name, filename, min_lon, max_lon, min_lat, max_lat);

		// A repeated name replaces the earlier map.
		if (latticeMaps==null)
			latticeMaps = new Hashtable<String, GlobeLatticeMap>();
		latticeMaps.put(name, m);
		
		// The map is registered before loading, so one whose image fails to decode stays in the
		// table and all its pixel tests return false.
		m.load();

		return m;
	}

	GlobeLatticeMap(String name, String filename, float min_lon, float max_lon,
			float min_lat, float max_lat) {
		this.name = name;
		this.filename = filename;
		this.min_lon = min_lon;
		this.max_lon = max_lon;
		this.min_lat = min_lat;
		this.max_lat = max_lat;
	}


	private void load() {
		filename ="../../"+filename; 
		String s_filename = ContentManagerQS.sanitizeFilename(Lepton.BASE_DIR+"/"+filename);
		Log.e(TAG, "Load Bitmap "+s_filename);
		byte[] bytes;
		bytes = ContentManagerQS.loadFileBytes(s_filename);
		bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap==null) {
			Log.e(TAG, "Bitmap "+filename+" not found");
			return;
		}
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
		Log.w(TAG, "Map Image decoded "+filename+" "+imageWidth+"x"+imageHeight);
		// coarse text preview of the map, one character per 50x50 pixels
		for(int i=0; i < imageHeight; i+=50)
		{
			String s="";
			for(int j=0; j < imageWidth; j+=50)
			{
				s += getPixel(j, i)?"*":" ";
			}
			Log.d(TAG, s);
		}
	}

	public boolean getPixel(float lon, float lat) {
		if ((lon<min_lon)||(lon>max_lon)||(lat<min_lat)||(lat>max_lat))
			return false;
		// E.g. range -180..180 with width 360: lon 0 gives 180; lon equal to max_lon gives 360,
		// one past the last column.
		int ilon = (int) Math.floor((lon - min_lon)/(max_lon-min_lon)*imageWidth);		
		int ilat = (int) Math.floor((lat - min_lat)/(max_lat-min_lat)*imageHeight);
		// Row 0 is the top of the image, i.e. max_lat.
		return getPixel(ilon, (imageHeight-ilat-1));
	}
	
	public boolean getPixel(int ilon, int ilat)
	{
		if (bitmap==null)
			return false;
		try {
			// Only the lowest byte of the ARGB colour, the blue channel, is compared.
			return (bitmap.getPixel(ilon, ilat)&0xFF)>128;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}		
	}

	/**
	 * Both values are clamped to 0..1, and v is inverted so max_lat gives 0, matching the flipped
	 * row in getPixel.
	 */
	void getUV(float[] uv, float lon, float lat) {
		if (lon<min_lon)
			uv[0] = 0;
		else if (lon>max_lon)
			uv[0] = 1f;
		else
			uv[0] = (lon - min_lon)/(max_lon-min_lon);
		if (lat<min_lat)
			uv[1] = 0;
		else if (lat>max_lat)
			uv[1] = 1f;
		else 
			uv[1] = 1-(lat - min_lat)/(max_lat-min_lat);
	}

}
