package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

/*
 * A material texture. The bytes are read by load() (worker threads: I/O only) and uploaded by decode()
 * on the GL thread: PNG/JPEG (BitmapFactory), .ktx (ETC1/ETC2, optionally CTFC-packed) and .astc.pvr (ASTC).
 * A texture made from a Bitmap (text boxes) is uploaded on first use; one made from null holds a video texture.
 */
public class LeptonTexture
{
	private static String TAG = "Lepton";

	public static boolean ON_DEMAND_TEXTURE_LOADING;
	public static int currentlyBoundTexture = -1;	// texture bound on unit 0
	public static byte[] temp;						// RGBA scratch of decode(), freed at </materials>

	private static long residentPixels;				// pixels of the textures on the GPU (on-demand budget)

	public String imageName;
	public int[] texID = new int[1];
	public int width, height;
	public boolean hasAlpha;
	public boolean isASTC;
	public AlphaBitMap alphaBitmap;					// bit set: pixel not opaque (FakeAlpha)
	public int alphaWidth, alphaHeight;
	public Bitmap bitmap;							// alpha mask (alpha in r,g,b) of a digger image
	public Bitmap boxObjectBitmap;
	public Thread loadingThread;
	public VideoTexture videoTexture;
	public int extendedForSpline3D;

	private byte[] imageData;
	private ASTC astc;
	private int[] alphaTexID = new int[1];
	private int texPixels;
	private boolean failed;
	private boolean progressive;
	private double lastUsed;

	// KTX glInternalFormat values of the ETC2 formats with alpha
	private static final int GL_COMPRESSED_RGB8_PUNCHTHROUGH_ALPHA1_ETC2 = 0x9276;
	private static final int GL_COMPRESSED_SRGB8_PUNCHTHROUGH_ALPHA1_ETC2 = 0x9277;
	private static final int GL_COMPRESSED_RGBA8_ETC2_EAC = 0x9278;
	private static final int GL_COMPRESSED_SRGB8_ALPHA8_ETC2_EAC = 0x9279;

	public LeptonTexture(String imageName)
	{
		this.imageName = imageName;
	}

	public LeptonTexture(Bitmap b)
	{
		boxObjectBitmap = b;
	}

	/*
	 * Called after LeptonMaterial.joinThreads(): the textures whose loading is still running are counted in
	 * Lepton.IS_PROGRESSIVE_UPDATE and uploaded on the GL thread one by one as their bytes arrive (setTexture).
	 */
	public static void startProgressiveUpdates()
	{
		int pending = 0;
		Enumeration<LeptonTexture> e = Lepton.MODEL.textures.elements();
		while (e.hasMoreElements())
		{
			LeptonTexture t = e.nextElement();
			if (t.texID[0] == 0 && !t.failed && t.loadingThread != null && t.loadingThread.isAlive())
			{
				t.progressive = true;
				pending++;
			}
		}
		Lepton.IS_PROGRESSIVE_UPDATE = pending;
		Log.w(TAG, "startProgressiveUpdates: " + pending + " textures still loading");
	}

	// Worker thread: reads the bytes, no GL
	public void load()
	{
		if (imageName == null)
			return;
		byte[] data = loadBytes(true);

		if (data != null && data.length > 2 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B)
			data = gunzip(data);

		if (data != null && Lepton.USE_CTFC && data.length > 8 && data[0] == (byte)0xAD && data[1] == (byte)0xAD)
		{
			int size = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
			byte[] dest = new byte[size];
			new CTFC().decompressInPlace(data, dest);
			data = dest;
		}

		if (data != null && isPVR(data))
		{
			isASTC = true;
			astc = new ASTC(this, imageName, data);	// parses the header, sets hasAlpha
		}
		imageData = data;
	}

	// Bytes of a data: URL, or of the compressed variant the renderer chose (.astc.pvr / .ktx) when there is one,
	// else of the image. Names are relative to the model folder, as in lepton.xml; without a model, to the content root.
	private byte[] loadBytes(boolean compressed)
	{
		if (imageName.startsWith("data:"))
			return Base64.decode(imageName.substring(imageName.indexOf(',') + 1), Base64.DEFAULT);
		String path = (Lepton.BASE_DIR == null) ? imageName : Lepton.BASE_DIR + "/" + imageName;
		if (path.contains(".."))
			path = ContentManagerQS.sanitizeFilename(path);
		boolean remote = Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE;

		byte[] data = null;
		int dot = path.lastIndexOf('.');
		if (compressed && Lepton.USE_COMPRESSED_TEXTURES && dot > path.lastIndexOf('/'))
		{
			String base = path.substring(0, dot);
			if (Lepton.USE_ASTC_COMPRESSION)
				data = ContentManagerQS.loadFileBytes(base + ".astc.pvr", remote);
			else if (Lepton.USE_ETC_COMPRESSION)
				data = ContentManagerQS.loadFileBytes(base + ".ktx", remote);
		}
		if (data == null)
			data = ContentManagerQS.loadFileBytes(path, remote);
		if (data == null)
			Log.e(TAG, "Texture image not found: " + path);
		return data;
	}

	private static byte[] gunzip(byte[] data)
	{
		try
		{
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Texture gunzip error " + e);
			return null;
		}
	}

	private static boolean isPVR(byte[] d)
	{
		return d.length > 52 && d[0] == 'P' && d[1] == 'V' && d[2] == 'R' && d[3] == 3;
	}

	private static boolean isKTX(byte[] d)
	{
		return d.length > 64 && (d[0] & 0xFF) == 0xAB && d[1] == 'K' && d[2] == 'T' && d[3] == 'X';
	}

	private static int getInt(byte[] d, int offset)
	{
		return (d[offset] & 0xFF) | ((d[offset + 1] & 0xFF) << 8) | ((d[offset + 2] & 0xFF) << 16) | ((d[offset + 3] & 0xFF) << 24);
	}

	private static boolean isPOT(int n)
	{
		return (n & (n - 1)) == 0;
	}

	// GL thread: creates the GL texture from the loaded bytes
	public void decode()
	{
		if (imageName == null || texID[0] != 0)
			return;
		if (loadingThread != null && loadingThread.isAlive())
		{
			Log.w(TAG, "Texture " + imageName + " still loading, uploaded when it arrives");
			return;
		}
		byte[] data = imageData;
		imageData = null;
		if (data == null)
		{
			failed = true;
			progressiveDone();
			return;
		}

		double time = Lepton.getTime();
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glGenTextures(1, texID, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
		currentlyBoundTexture = texID[0];

		boolean mipmaps;
		if (astc != null)
			mipmaps = decodeASTC(data);
		else if (isKTX(data))
			mipmaps = decodeKTX(data);
		else
			mipmaps = decodeBitmap(data);

		if (texID[0] == 0)
		{
			failed = true;
			progressiveDone();
			return;
		}
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
		                       mipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		residentPixels += texPixels;
		lastUsed = Lepton.CURRENT_TIME;
		if (ON_DEMAND_TEXTURE_LOADING)
			makeRoom();
		progressiveDone();
		LeptonRenderer.checkGLError("LeptonTexture.decode " + imageName);
		Log.d(TAG, "Texture " + imageName + " " + width + "x" + height + " hasAlpha=" + hasAlpha
		      + " time=" + (Lepton.getTime() - time));
	}

	private void progressiveDone()
	{
		if (progressive)
		{
			progressive = false;
			if (Lepton.IS_PROGRESSIVE_UPDATE > 0)
				Lepton.IS_PROGRESSIVE_UPDATE--;
		}
	}

	private boolean decodeASTC(byte[] data)
	{
		width = astc.width;
		height = astc.height;
		int mipmapCount = getInt(data, 44);
		if (isPOT(width) && isPOT(height))
		{
			astc.load();
		}
		else
		{
			mipmapCount = 1;
			astc.loadNonPOT(Integer.highestOneBit(width - 1) << 1, Integer.highestOneBit(height - 1) << 1);
		}
		if (astc.error)
		{
			Log.e(TAG, "ASTC texture " + imageName + " not uploaded");
			GLES20.glDeleteTextures(1, texID, 0);
			texID[0] = 0;
		}
		astc = null;
		alphaWidth = width;
		alphaHeight = height;
		texPixels = width * height;
		return mipmapCount > 1;
	}

	/*
	 * KTX: 64-byte header (glInternalFormat at 28, size at 36/40, mip levels at 56, key/value bytes at 60),
	 * then per level a 4-byte image size and the data, padded to 4 bytes.
	 */
	private boolean decodeKTX(byte[] data)
	{
		int internalFormat = getInt(data, 28);
		width = getInt(data, 36);
		height = getInt(data, 40);
		int levels = Math.max(1, getInt(data, 56));
		int offset = 64 + getInt(data, 60);
		hasAlpha = (internalFormat == GL_COMPRESSED_RGBA8_ETC2_EAC || internalFormat == GL_COMPRESSED_SRGB8_ALPHA8_ETC2_EAC
		            || internalFormat == GL_COMPRESSED_RGB8_PUNCHTHROUGH_ALPHA1_ETC2
		            || internalFormat == GL_COMPRESSED_SRGB8_PUNCHTHROUGH_ALPHA1_ETC2);

		int w = width, h = height, level = 0;
		for (int i = 0; i < levels; i++)
		{
			int size = getInt(data, offset);
			offset += 4;
			if (i == 0 && levels > 1 && LeptonVRImage.DOWNSCALE_BITMAPS_16M && (width > 2048 || height > 2048))
				Log.w(TAG, "Skip level 0 of " + imageName + " " + width + "x" + height);
			else
				GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level++, internalFormat, w, h, 0, size,
				                              ByteBuffer.wrap(data, offset, size));
			offset += (size + 3) & ~3;
			if (w > 1) w /= 2;
			if (h > 1) h /= 2;
		}
		alphaWidth = width;
		alphaHeight = height;
		if (hasAlpha && Lepton.DETECT_FAKE_ALPHA)
			alphaBitmap = allSet(width, height);	// compressed alpha is not read back: all pixels count as translucent
		texPixels = width * height;
		return level > 1;
	}

	private static AlphaBitMap allSet(int w, int h)
	{
		AlphaBitMap a = new AlphaBitMap(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				a.setBit(x, y);
		a.close();
		return a;
	}

	private Bitmap decodeImage(byte[] data)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		o.inSampleSize = 1;
		if (LeptonVRImage.DOWNSCALE_BITMAPS_16M)
			while (o.outWidth / o.inSampleSize > 2048 || o.outHeight / o.inSampleSize > 2048)
				o.inSampleSize *= 2;
		o.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
		if (b == null)
			Log.e(TAG, "Texture " + imageName + " can't be decoded");
		return b;
	}

	private boolean decodeBitmap(byte[] data)
	{
		Bitmap b = decodeImage(data);
		if (b == null)
		{
			GLES20.glDeleteTextures(1, texID, 0);
			texID[0] = 0;
			return false;
		}
		width = b.getWidth();	// for Spline3D the image's own size, not the extended one
		height = b.getHeight();

		// Spline3D repeats the image along V every gap sizes: the image keeps the top of a texture
		// taller by the power of two not below the gap, the rest transparent
		if (extendedForSpline3D > 1)
		{
			int npot = 1;
			while (npot < extendedForSpline3D && npot < 1024)
				npot *= 2;
			Bitmap ext = Bitmap.createBitmap(width, height * npot, Bitmap.Config.ARGB_8888);
			new Canvas(ext).drawBitmap(b, 0, 0, null);
			b.recycle();
			b = ext;
		}

		// Alpha: scan the rows, build the fake-alpha bitmap and for a digger image its alpha mask
		int w = b.getWidth(), h = b.getHeight();
		alphaWidth = w;
		alphaHeight = h;
		hasAlpha = false;
		boolean digger = bitmap == null && Digger.diggerImages.contains(imageName);
		if (b.hasAlpha())
		{
			AlphaBitMap a = Lepton.DETECT_FAKE_ALPHA ? new AlphaBitMap(w, h) : null;
			Bitmap mask = digger ? Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) : null;
			int[] row = new int[w];
			for (int y = 0; y < h; y++)
			{
				b.getPixels(row, 0, w, 0, y, w, 1);
				for (int x = 0; x < w; x++)
				{
					int alpha = row[x] >>> 24;
					if (alpha != 255)
					{
						hasAlpha = true;
						if (a != null)
							a.setBit(x, y);
					}
					if (mask != null)
						row[x] = 0xFF000000 | (alpha << 16) | (alpha << 8) | alpha;
				}
				if (mask != null)
					mask.setPixels(row, 0, w, 0, y, w, 1);
			}
			if (a != null)
			{
				a.close();
				if (hasAlpha)
					alphaBitmap = a;
			}
			if (mask != null)
				bitmap = mask;
		}
		if (digger && bitmap == null)
			bitmap = opaqueMask(w, h);

		// GLES2 repeats and mipmaps only power-of-two textures
		int potW = nearestPOT(w);
		int potH = nearestPOT(h);
		Bitmap pot = b;
		if (potW != w || potH != h)
		{
			pot = Bitmap.createScaledBitmap(b, potW, potH, true);
			b.recycle();
		}

		if (hasAlpha)
		{
			// Android bitmaps are premultiplied; the shader wants straight alpha, which getPixels gives
			int n = potW * potH * 4;
			if (temp == null || temp.length < n)
				temp = new byte[n];
			int[] row = new int[potW];
			int k = 0;
			for (int y = 0; y < potH; y++)
			{
				pot.getPixels(row, 0, potW, 0, y, potW, 1);
				for (int x = 0; x < potW; x++)
				{
					int c = row[x];
					temp[k++] = (byte)(c >> 16);
					temp[k++] = (byte)(c >> 8);
					temp[k++] = (byte)c;
					temp[k++] = (byte)(c >>> 24);
				}
			}
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, potW, potH, 0, GLES20.GL_RGBA,
			                    GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(temp, 0, n));
		}
		else
		{
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, pot, 0);
		}
		GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		pot.recycle();

		texPixels = potW * potH;
		return true;
	}

	private static int nearestPOT(int n)
	{
		int lower = Integer.highestOneBit(n);
		return (n - lower > lower / 2) ? lower * 2 : lower;
	}

	private static Bitmap opaqueMask(int w, int h)
	{
		Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mask.eraseColor(Color.WHITE);
		return mask;
	}

	// On-demand budget (megapixels on the GPU): evict the least recently used textures not used in this frame
	private void makeRoom()
	{
		long limit = UI.getIntProp("on-demand-textures-limit-mpels", 0) * 1000000L;
		if (limit <= 0 || Lepton.MODEL == null)
			return;
		while (residentPixels > limit)
		{
			LeptonTexture oldest = null;
			Enumeration<LeptonTexture> e = Lepton.MODEL.textures.elements();
			while (e.hasMoreElements())
			{
				LeptonTexture t = e.nextElement();
				if (t != this && t.texID[0] != 0 && t.lastUsed < Lepton.CURRENT_TIME
				    && (oldest == null || t.lastUsed < oldest.lastUsed))
					oldest = t;
			}
			if (oldest == null)
				break;
			Log.w(TAG, "On-demand textures: evict " + oldest.imageName);
			oldest.deleteTexture();
			oldest.loadingThread = null;	// loaded again on its next use
		}
	}

	private void deleteTexture()
	{
		if (texID[0] != 0)
		{
			if (currentlyBoundTexture == texID[0])
				currentlyBoundTexture = -1;
			GLES20.glDeleteTextures(1, texID, 0);
			texID[0] = 0;
			residentPixels -= texPixels;
			texPixels = 0;
		}
	}

	public void release()
	{
		deleteTexture();
		if (alphaTexID[0] != 0)
		{
			GLES20.glDeleteTextures(1, alphaTexID, 0);
			alphaTexID[0] = 0;
		}
		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
		if (boxObjectBitmap != null)
		{
			boxObjectBitmap.recycle();
			boxObjectBitmap = null;
		}
		imageData = null;
		astc = null;
		alphaBitmap = null;
	}

	public void setTexture(boolean wrapU, boolean wrapV, boolean overlay)
	{
		setTexture(wrapU, wrapV, overlay, false);
	}

	/*
	 * Binds the texture on unit 0 with its wrap modes. Unless bindOnly (other shaders, e.g. the lattice one)
	 * it sets isTextured, and in the main shader the alpha texture (unit 7) and hasAlphaTexture.
	 */
	public void setTexture(boolean wrapU, boolean wrapV, boolean overlay, boolean bindOnly)
	{
		if (videoTexture != null)
		{
			if (bindOnly)
				return;
			if (overlay)
				Uniforms.setUniform1i(3, 0);
			else
				videoTexture.setVideoTexture();
			return;
		}

		if (texID[0] == 0 && imageName != null && !failed)
		{
			if (ON_DEMAND_TEXTURE_LOADING && loadingThread == null && imageData == null)
			{
				loadingThread = new Thread(new Runnable()
				{
					public void run()
					{
						load();
					}
				});
				loadingThread.start();
			}
			else if (loadingThread == null || !loadingThread.isAlive())
			{
				decode();
			}
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		if (texID[0] == 0)
		{
			if (!bindOnly)
				Uniforms.setUniform1i(3, 0);
			return;
		}
		lastUsed = Lepton.CURRENT_TIME;
		if (currentlyBoundTexture != texID[0])
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
			currentlyBoundTexture = texID[0];
		}
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapU ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapV ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
		if (bindOnly)
			return;

		Uniforms.setUniform1i(3, 1);
		if (!overlay && Shaders.activeProgramIndex == Shaders.MAIN_SHADER)
		{
			if (alphaTexID[0] != 0)
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTexID[0]);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				Uniforms.setUniform1i(15, 1);
			}
			else
				Uniforms.setUniform1i(15, 0);
		}
	}

	// Uploads the text-box bitmap once
	public void loadBoxObjectTexture()
	{
		width = boxObjectBitmap.getWidth();
		height = boxObjectBitmap.getHeight();
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glGenTextures(1, texID, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
		currentlyBoundTexture = texID[0];
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, boxObjectBitmap, 0);
		GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		boxObjectBitmap.recycle();
		boxObjectBitmap = null;
		LeptonRenderer.checkGLError("loadBoxObjectTexture");
	}

	/*
	 * Digger: an RGBA texture of alphaWidth x alphaHeight holding the image's alpha in its red channel
	 * (what the main shader reads as alphaTex), created from the alpha mask on first call.
	 */
	public int getAlphaTexID()
	{
		if (alphaTexID[0] == 0)
		{
			if (bitmap == null)
			{
				byte[] data = loadBytes(false);
				Bitmap b = (data != null && !isKTX(data) && !isPVR(data)) ? decodeImage(data) : null;
				if (b != null && b.getWidth() == alphaWidth && b.getHeight() == alphaHeight && b.hasAlpha())
				{
					bitmap = Bitmap.createBitmap(alphaWidth, alphaHeight, Bitmap.Config.ARGB_8888);
					int[] row = new int[alphaWidth];
					for (int y = 0; y < alphaHeight; y++)
					{
						b.getPixels(row, 0, alphaWidth, 0, y, alphaWidth, 1);
						for (int x = 0; x < alphaWidth; x++)
						{
							int alpha = row[x] >>> 24;
							row[x] = 0xFF000000 | (alpha << 16) | (alpha << 8) | alpha;
						}
						bitmap.setPixels(row, 0, alphaWidth, 0, y, alphaWidth, 1);
					}
				}
				else
					bitmap = opaqueMask(alphaWidth, alphaHeight);
				if (b != null)
					b.recycle();
			}
			GLES20.glGenTextures(1, alphaTexID, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTexID[0]);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			LeptonRenderer.checkGLError("getAlphaTexID");
		}
		return alphaTexID[0];
	}
}
