/*
 * Materials for an OpenGL ES 2.0 renderer are built from scene attributes, from a name with
 * defaults, for a video wall, or as a text box drawn into a bitmap. During scene parsing,
 * startMaterial and endMaterial must be called in pairs, and material elements nested inside a
 * top-level one become its swap materials. Image textures are shared through the model's texture
 * cache. In viewer or Instart mode they are loaded on background threads that joinThreads later
 * waits on and decodes. For each drawn object, setMaterialProperties pushes color, texture,
 * lighting, filter, culling and blending into uniforms and GL state, and static fields mirror that
 * GL state so repeated calls can be skipped.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.Attributes;

/**
 * Implements Runnable so that run can load this material's texture on a background thread started
 * by createTexture.
 */
public class LeptonMaterial implements Runnable
{
	/**
	 * Picked from the first character of the composite attribute: "=" EQ, "+" PLUS, "@" AT, "&"
	 * AMP, "%" GREEN, and anything else EQ.
	 */
	public enum Composite {EQ, PLUS, AT, AMP, GREEN};
	public String matID;
	public String color;
	/**
	 * Channels in 0..1, multiplied by alpha and opacity before being sent to uniform 2.
	 */
	public float r, g, b;
	public float alpha;
	public float ambient;
	public float diffuse;
	public float glossiness;
	public float specular;
	public float chrome;
	public boolean light;
	public boolean backface;
	public String imageName;
	public boolean wrapU, wrapV;
	public LeptonTexture texture;
	public int index;
	public String swap;
	/**
	 * When non-null, setMaterialProperties hands the whole job to this material after setting the
	 * post-processing shader uniform.
	 */
	private LeptonMaterial swapmat;
	public Hashtable<String, LeptonMaterial> swaps;
	public Composite composite;
	public ShaderPostProc shader;
	/**
	 * Static mirrors of GL state shared by all materials, so enableCullFace and the composite
	 * check can skip calls that would change nothing.
	 */
	public static boolean isCullFaceEnabled;
	/**
	 * Holds the GL_BLEND query made just before PLUS or AT blending is enabled; EQ disables
	 * blending only when the stored value equals GL_ONE.
	 */
	public static int[] prevBlendMode = new int[1];
	public static Composite currentCompositeMode = Composite.EQ;
	private static String TAG = "Lepton";
	/**
	 * Registers itself in the model's list and name map and takes the next index. It starts white,
	 * opaque and unlit with no image, and its texture stays null.
	 */
	public LeptonMaterial(String id)
	{
		this.matID = id;
		Lepton.MODEL.materials.add(this);
		Lepton.MODEL.materialsByName.put(matID, this);
		index = materialsCount++;
        r = 1.0f;
        g = 1.0f;
        b = 1.0f;
		alpha = 1.0f;
		light = false;
		ambient = 1.0f;
		backface = true;
		imageName = null;
		setGreenScreenAttrs();
	}

	// Constructor from Scene definition
	public LeptonMaterial(Attributes attrs)
	{
		// The index is read but not incremented here: startMaterial increments the counter only
		// for top-level materials, so a swap material shares its index with the next top-level
		// one.
		index = materialsCount;
		// Null when the element has no id attribute.
		matID = LeptonModel.getStringValue(attrs, "id", null);

		// Hex color with an optional "0x" prefix and white as the default, converted to r, g and b
		// by setColorRGB.
		color = LeptonModel.getStringValue(attrs, "color", "ffffff");
		setColorRGB();

		imageName = LeptonModel.getStringValue(attrs, "image", null);
		// The literal text "null" is treated the same as a missing image.
		if ((imageName != null) && (imageName.equals("null")))
			imageName = null;

		backface = LeptonModel.getBooleanValue(attrs, "backface", true);
		// Lighting is on only for the exact value "phong"; any other value means unlit.
		light = LeptonModel.getStringValue(attrs, "light", "none").equals("phong");

		// Negative values from the scene are clamped to 0 here and in the lines that follow.
		alpha = Math.max(0.0f, LeptonModel.getFloatValue(attrs, "alpha", 1.0f));
		ambient = Math.max(0.0f, LeptonModel.getFloatValue(attrs, "ambient", 1.0f));
		if (!light)
			ambient = 1.0f; // if light is OFF, ambient is always 1
		else if (ambient > 1.0f)
			ambient = 1.0f; // for lighted objects, ambience should never exceed 1

		diffuse = Math.max(0.0f, LeptonModel.getFloatValue(attrs, "diffuse", 1.0f));
		specular = Math.max(0.0f, LeptonModel.getFloatValue(attrs, "specular", 1.0f));
		glossiness = Math.max(0.0f, LeptonModel.getFloatValue(attrs, "glossiness", 1.0f));
		chrome = Math.max(0.0f, LeptonModel.getFloatValue(attrs, "chrome", 1.0f));

		wrapU = LeptonModel.getBooleanValue(attrs, "wrapU", true);
		wrapV = LeptonModel.getBooleanValue(attrs, "wrapV", true);

		swap = LeptonModel.getStringValue(attrs, "swap", null);

		// For example "@foo" gives AT and "x" falls back to EQ.
		String compStr = LeptonModel.getStringValue(attrs, "composite", "=");
		if (compStr.equals("="))
			composite = Composite.EQ;
		else if (compStr.equals("+"))
			composite = Composite.PLUS;
		else if (compStr.startsWith("@"))
			composite = Composite.AT;
		// greenscreening
		else if (compStr.startsWith("&"))
			composite = Composite.AMP;
		else if (compStr.startsWith("%"))
			composite = Composite.GREEN;
		else
			composite = Composite.EQ;

		// Without an image, texture stays null and the texture branch of setMaterialProperties is
		// skipped.
		if (imageName != null)
			createTexture();

		// Phong materials get a light map shared by parameter key. Unlit materials get this
		// material's empty map only when the isLit uniform is not used, and otherwise the field
		// stays null.
		lightMap = null;
		if (light)
			lightMap = createLightMap();
		else if (!Lepton.USE_ISLIT_UNIFORM)
			lightMap = createEmptyMap();
		hasDynamicTexture = false;
		setGreenScreenAttrs();
	}

	/**
	 * Resets the index counter and the nesting depth; call it before parsing a new scene.
	 */
	public static void init()
	{
		materialsCount = 0;
		swapLevel = 0;
	}

	/**
	 * Called by every constructor and again after a box texture is built, so each material starts
	 * with the same keying values.
	 */
	private void setGreenScreenAttrs()
	{
		// defaults for chroma key color
		chromaKeyU = 0.2016f;
		chromaKeyV = 0.0775f;
		// set defaults here as well
		similarity = 0.3f;
		smoothness = 0.2f;
        spill = 0.5f;
	}

	// Constructor used for materials in videowall
	public LeptonMaterial(String matid, LeptonVRImage tex)
	{
		// Registered by name only, not in the materials list, and the counter is left unchanged.
		this.matID = matid;
		Lepton.MODEL.materialsByName.put(matID, this);
		index = 0; // don't know if this needs an index

		// Assume the videowall is in greenscreen
		r = 0.0f;
        g = 1.0f;
        b = 0.0f;
		alpha = 1.0f;
		light = false;
		ambient = 1.0f;
		backface = true;
		imageName = null;
		setGreenScreenAttrs();
		// Since imageName is null, this creates an uncached LeptonTexture(null) and returns.
		createTexture();
	}

	// dynamic material constructor
	public LeptonMaterial(int boxWidth, int boxHeight, float r,  float g, float b,
	               float back_r, float back_g, float back_b,
	               String text, String font, int fontSize)
	{
		// Built from the counter before it is incremented, so the first box material is "BoxMat_0"
		// when the counter starts at 0.
		matID = "BoxMat_" + materialsCount;
		Lepton.MODEL.materials.add(this);
		Lepton.MODEL.materialsByName.put(matID, this);
		index = materialsCount++;
	    this.r = r;
	    this.g = g;
	    this.b = b;
		alpha = 1.0f;
		light = false;
		ambient = 1.0f;
		backface = true;
		imageName = null;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		setGreenScreenAttrs();

		// An empty text or the text "null" leaves texture null, giving a plain colored box.
		if (!text.equals("") && !text.equals("null"))
			createBoxTexture(r, g, b, back_r, back_g, back_b, text, font, fontSize);
	}

	/**
	 * args[1] is the material id and args[2] the new image name. The call is ignored while
	 * IGNORE_CALLS is set or no model is loaded.
	 */
	public static void showImageTexture(String[] args)
	{
		if (LeptonVRImage.IGNORE_CALLS)
			return;
		if (Lepton.MODEL == null)
		{
			Log.e(TAG, "showImageTexture() called while 3D model is undefined. " +
			           "Ignored.e");
			return;
		}

		String matId = args[1];
		String texImageName = args[2];
		LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matId);
		if (mat == null)
		{
			Log.e(TAG, "Invalid material " + matId + " in showImageTexture");
			return;
		}

		mat.replaceTextureImage(texImageName);
	}

	/**
	 * Passing the current image name does nothing, so repeated calls do not reload the texture.
	 */
	private void replaceTextureImage(String texImageName)
	{
		if (texImageName.equals(imageName))
			return;
		imageName = texImageName;
		createTexture();
	}

	/**
	 * Returns the smallest power of two that is at least size, but never less than 2 because the
	 * exponent starts at 1: 70 gives 128, 64 gives 64, and 1 gives 2.
	 */
	public static int powerOfTwo(int size)
	{
		int pow2 = 1;
		while ((1 << pow2) < size)
			pow2++;

		return (1 << pow2);
	}

	private int boxWidth;
	private int boxHeight;

	/**
	 * Draws the text centered on a solid background inside a power-of-two bitmap, then works out
	 * the UV window that shows it at the box's scale.
	 */
	private void createBoxTexture(float fore_r, float fore_g, float fore_b,
	                      float back_r, float back_g, float back_b,
	                      String text, String font, int fontSize)
	{
		Typeface typeFace = Typeface.create(font, 0);
		Log.e (TAG, "Font created " + font + " " + typeFace );
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeFace);
		paint.setTextSize(fontSize);
		paint.setARGB(255, (int)(fore_r * 255), (int)(fore_g * 255),
		              (int)(fore_b * 255));

		paint.measureText(text);
		Rect textBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), textBounds);
		Log.e(TAG, "text width = " + textBounds.width() + " height=" +
		      textBounds.height());
		// Text 60 pixels wide gives sizeWidth 70, which powerOfTwo rounds up to 128.
		int sizeWidth = textBounds.width() + 10; // allow a 5 pixel margin on sides
		int sizeHeight = textBounds.height() + 10;
		Log.e(TAG, "sizeWidth=" + sizeWidth + " sizeHeight=" + sizeHeight);

		// make sure we create a bitmap which has power of two dimensions
		int actualWidthInPoints = powerOfTwo(sizeWidth);
		int actualHeightInPoints = powerOfTwo(sizeHeight);
		Log.e(TAG, "actualWidthInPoints=" + actualWidthInPoints + " actualHeightInPoints=" +
		      actualHeightInPoints);

		// ARGB_8888 keeps a full alpha channel for the texture.
		Bitmap textBitmap = Bitmap.createBitmap(actualWidthInPoints, actualHeightInPoints, Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(textBitmap);

		// fill the bg with desired color
		bitmapCanvas.drawARGB(255, (int)(back_r * 255), (int)(back_g * 255),
		                      (int)(back_b * 255));

		// Make sure to set this color to white so that there is no multiplication effect
		// with fill color
		r = 1.0f;
		g = 1.0f;
		b = 1.0f;

		// center the text on the bitmap
		float dx = (actualWidthInPoints - textBounds.width()) / 2;
		float dy = (actualHeightInPoints - textBounds.height()) / 2;
		// canvas.drawText() draws text above given coordinates, so y is the baseline
		float x = dx;
		float y = actualHeightInPoints - dy;

		bitmapCanvas.drawText(text, 0, text.length(), x, y, paint);

		// This texture comes straight from the bitmap and is not put in the model's texture cache.
		texture = new LeptonTexture(textBitmap);
		imageName = "Box Text Texture";

		// now based on the texture coordinates, we need to scale the u,v coordinates
		// so the text appears in correct size aspect ratio
		// TODO: these could be wrong if box width and height are not equal
		float scaledWidth = boxWidth * TEXT_BOX_FONT_SCALE;
		float scaledHeight = boxHeight * TEXT_BOX_FONT_SCALE;
		Log.e(TAG, "scaledWidth=" + scaledWidth + " scaledheight=" + scaledHeight);

		// The window is symmetric around 0.5. With boxWidth 1000, scaledWidth is 100; with a
		// 128-pixel bitmap and sizeWidth 70, U0 = 0.109375 + 0.2265625 = 0.3359375 and U1 =
		// 0.6640625.
		boxmatU0 = -(scaledWidth / actualWidthInPoints - 1.0f) / 2.0f
		           + (actualWidthInPoints - sizeWidth) / 2.0f / actualWidthInPoints;
		boxmatU1 = 1.0f - boxmatU0;
		boxmatV0 = -(scaledHeight / actualHeightInPoints - 1.0f) / 2.0f
		           + (actualHeightInPoints - sizeHeight) / 2.0f / actualHeightInPoints;
		boxmatV1 = 1.0f - boxmatV0;

		setGreenScreenAttrs();
	}

	/**
	 * Running index shared by the name constructor, the box constructor and startMaterial for
	 * top-level materials.
	 */
	public static int materialsCount;
	public static float TEXT_BOX_FONT_SCALE = 0.1f;
	/**
	 * With no image, a fresh uncached texture is made. A cached image is reused and returns before
	 * any loading. A new image is cached first, then loaded on a thread (counted in
	 * componentsToLoad) in viewer or Instart mode, or else loaded and decoded at once unless
	 * textures load on demand.
	 */
	public void createTexture()
	{

		if (imageName == null)
		{
			texture = new LeptonTexture(imageName);
			return;
		}
		texture = Lepton.MODEL.textures.get(imageName);
		if (texture == null)
		{
			texture = new LeptonTexture(imageName);
			Lepton.MODEL.textures.put(imageName, texture);
		}
		else
			return;

		if ((Lepton.LEPTON_VIEWER) || (Lepton.INSTART_MODE))
		{
			Lepton.MODEL.componentsToLoad++;
			// The thread runs this object's run method, which loads whatever the texture field
			// holds when it executes.
			texture.loadingThread = new Thread(this);
			texture.loadingThread.start();
		}
		else
		{
			if (!LeptonTexture.ON_DEMAND_TEXTURE_LOADING)
			{
				texture.load();
				texture.decode();
			}
		}
	}

	/**
	 * Only loads the image; decoding happens later in joinThreads. On an exception the trace is
	 * printed and componentsLoaded is not incremented.
	 */
	public void run() // Threaded Texture loading
	{
		try
		{
			texture.load();
			if ((Lepton.LEPTON_VIEWER) || (Lepton.INSTART_MODE))
			{
				Lepton.MODEL.componentsLoaded++;
				InstartProgressbar.setLoading(Lepton.MODEL.componentsLoaded, Lepton.MODEL.componentsToLoad);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Goes through every cached texture that has a loading thread, waits at most 2000 ms for it,
	 * and then calls decode on the calling thread.
	 */
	public static void joinThreads()
	{
		Enumeration<String> e = Lepton.MODEL.textures.keys();
		while (e.hasMoreElements())
		{
			String key = e.nextElement();
			LeptonTexture tex = Lepton.MODEL.textures.get(key);
			if (tex.loadingThread != null)
			{
				try
				{
					Log.e(TAG, "joinThreads waiting for " + tex.imageName);
					tex.loadingThread.join(2000);
					tex.decode();
					Log.e(TAG, "joinThreads " + tex.imageName + " decoded");
				}
				catch (Exception e1)
				{
					e1.printStackTrace(System.err);
				}
			}
		}
		Log.e(TAG, "joinThreads ended");
	}

	public LightMap lightMap;

	/**
	 * Materials with the same rounded percentages share one LightMap. For example glossiness 0.5,
	 * specular 1 and chrome 0 give the key "50 100 0", and with diffuse in the light map, ambient
	 * 1 and diffuse 0.5 the key becomes "100 50 50 100 0".
	 */
	private LightMap createLightMap()
	{
		String ln = (int)(ambient * 100) + " ";
		String dn = (int)(diffuse * 100) + " ";
		String gn = (int)(glossiness * 100) + " ";
		String sn = (int)(specular * 100) + " ";
		String cn = "" + (int)(chrome * 100);
		String maptype = gn + sn + cn;

		if (Lepton.DIFFUSE_IN_LIGHTMAP)
			maptype = ln + dn + maptype;

		LightMap lm = Lepton.MODEL.lightMaps.get(maptype);
		if (lm == null)
		{
			lm = new LightMap(ambient, diffuse, glossiness, specular, chrome);
			Lepton.MODEL.lightMaps.put(maptype, lm);
		}
		return lm;
	}
	private LightMap emptyLightMap;
	/**
	 * Created lazily, once per material, and returned on every later call.
	 */
	private LightMap createEmptyMap()
	{
		if (emptyLightMap == null)
			emptyLightMap = new LightMap();
		return emptyLightMap;
	}

	public boolean hasDynamicTexture;

	/**
	 * Same as the three-argument form with overlay mode off.
	 */
	public void setMaterialProperties(float opacity, LeptonObject o)
	{
		setMaterialProperties(opacity, o, false);
	}

	/**
	 * Records the program index that is active after the greenscreen program is selected.
	 */
	public static int greenscreenShader = -1;
	public float boxmatU0, boxmatU1, boxmatV0, boxmatV1;

	/**
	 * The order of steps matters. GREEN returns first and skips swaps, color and lighting. The
	 * post-processing uniform is set before delegating to a swap, so it uses this material's
	 * shader. Overlay mode stops after culling, and a video texture outside overlay mode stops
	 * right after compositing.
	 */
	public void setMaterialProperties(float opacity, LeptonObject o, boolean isOverlayMode)
	{
		LeptonRenderer.checkGLError(matID + " setMatProp 0");
		if (composite == Composite.GREEN)
		{
			Shaders.useProgram(Shaders.GREENSCREEN_SHADER);
			// green-related
			// set projection*modelview and other uniforms
			Uniforms.setUniformMatrix4x4(0, o.projectionModelViewMatrix);
			// do chromakey stuff
			Uniforms.setUniform3f(Uniforms.chromaKey, chromaKeyU, chromaKeyV, 0.0f);
			Uniforms.setUniform1f(Uniforms.similarity, similarity);
			Uniforms.setUniform1f(Uniforms.smoothness, smoothness);
			Uniforms.setUniform1f(Uniforms.spill, spill);
			greenscreenShader = Shaders.activeProgramIndex;


			// here we set the video texture
			if (texture != null && texture.videoTexture != null)
			{
				texture.videoTexture.setVideoTexture(true);
				Uniforms.setUniform1i(Uniforms.videoTexGS, 5);
			}
			else
				// forces GS shader to show green when no video texture is set
				Uniforms.setUniform1i(Uniforms.videoTexGS, 0);

			LeptonRenderer.checkGLError(matID + " setMatProp GS");
			// opengl state related
			enableCompositing(composite);
			return;
		}

		if (Lepton.POST_PROC_SHADERS &&
			ShaderPostProc.postShaders != null && !ShaderPostProc.RELOAD_MAIN && !LeptonRenderer.REFLECTION_PASS)
		{
			ShaderPostProc.setPostShaderUniform(shader, o.shader);
		}

		if (swapmat != null)
		{
			swapmat.setMaterialProperties(opacity, o, isOverlayMode);
			return;
		}

		// False during the reflection pass, which skips the texture-flag and lighting uniform
		// writes.
		boolean renderCreateCall = (!LeptonRenderer.REFLECTION_PASS);

		// if boxObjectBitmap is not null, we need to create a texture
		if (texture != null && texture.boxObjectBitmap != null) // addresses a very specialized case that does not have a textureID and since there is a bitmap, we create one
		{
			texture.loadBoxObjectTexture();
		}

		// set material color
		float scaledAlpha = alpha * opacity;
		Uniforms.setUniform4f(2, r * scaledAlpha, g * scaledAlpha, b * scaledAlpha, scaledAlpha);
		LeptonRenderer.checkGLError(matID + " setMatProp 4");

		// set material texture
		if (texture != null)
		{
			// set texture image and wrapping mode
			texture.setTexture(wrapU, wrapV, isOverlayMode);
			LeptonRenderer.checkGLError(matID + " setMatProp 5");

			// opengl state related
			if (!isOverlayMode)
			{
				// Outside overlay mode, a video texture returns here, so lighting, filter and
				// culling are not touched for it.
				if (texture.videoTexture == null)
				{
					if (renderCreateCall) Uniforms.setUniform1i(17, 0);
				}
				else
				{
					// opengl state related
					enableCompositing(composite);
					return;
				}
			}

		}
		else
		{
			if (renderCreateCall)
				Uniforms.setUniform1i(3, 0);
		}

		// set lighting
		boolean usingLight = true;
		if ((renderCreateCall) && (!isOverlayMode))
		{
			if ((light) && (!SCENE_UNLIT))
			{
				usingLight = true;
				if (Lepton.USE_ISLIT_UNIFORM)
					Uniforms.setUniform1i(4, 1);

				float alphaScaledAmbient = ambient;
				// The material's ambient is scaled by the scene-wide ambient intensity.
				Uniforms.setUniform1f(9, alphaScaledAmbient * Lepton.ambientLightIntensity);
				Uniforms.setUniform1f(10, diffuse);
			}
			else
			{
				usingLight = false;
				// return and set fallback no-lit material
				if (Lepton.USE_ISLIT_UNIFORM)
					Uniforms.setUniform1i(4, 0);
				else
					Uniforms.setUniform1f(9, 1.0f);
			}
		}

		if (!isOverlayMode)
		{
			// Uniform 5 is 1 only when a filter exists and has a color curve set; otherwise it is
			// 0.
			if (filterMaterial != null)
			{
				if (filterMaterial.colorCurveSet)
				{
					filterMaterial.setFilterTexture();
					Uniforms.setUniform1i(5, 1);
				}
				else
				{
					Uniforms.setUniform1i(5, 0);
				}
			}
			else
			{
				Uniforms.setUniform1i(5, 0);
			}
		}

		// opengl state related
		boolean isBackfaceCulled = !backface && !Lepton.ARMode();
		if (isBackfaceCulled != isCullFaceEnabled)
			enableCullFace(isBackfaceCulled);

		if (isOverlayMode)
			return;

		// opengl state related
		if (composite != currentCompositeMode)
			enableCompositing(composite);

		// With the isLit uniform, an unlit material needs no light map because the shader was
		// already told it is unlit.
		if (Lepton.USE_ISLIT_UNIFORM)
		{
			if (!usingLight)
				return;
		}
		if (lightMap != null)
		{
			if (!usingLight)
			{
				// Only bind an empty lightmap if we can't be sure it is empty.
				// This is an optimization which prevent repeated binding the same
				// texture many times in a scene.
				if (emptyLightMap == null)
					emptyLightMap = createEmptyMap();
				emptyLightMap.setLightMap();
			}
			else
				lightMap.setLightMap();
		}
    }

    /**
     * PLUS is additive (ONE, ONE) and AT is standard alpha blending; both save the previous
     * GL_BLEND state and set uniform 20. AMP and GREEN alpha-blend without touching uniform 20 or
     * the saved state. EQ uses premultiplied blending and sets uniform 20 to 0.
     */
    private void enableCompositing(Composite mode)
    {
	    if (mode == Composite.PLUS)
	    {
		    // PLUS compositing
		    GLES20.glGetIntegerv(GLES20.GL_BLEND, prevBlendMode, 0);
		    GLES20.glEnable(GLES20.GL_BLEND);
		    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		    Uniforms.setUniform1i(20, 0);
	    }
	    else if (mode == Composite.AT)
	    {
		    // @ compositing
		    GLES20.glGetIntegerv(GLES20.GL_BLEND, prevBlendMode, 0);
		    GLES20.glEnable(GLES20.GL_BLEND);
		    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		    Uniforms.setUniform1i(20, 1);
	    }
	    else if ((mode == Composite.AMP) || (mode == Composite.GREEN))
	    {
		    GLES20.glEnable(GLES20.GL_BLEND);
		    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    }
	    else if (mode == Composite.EQ)
	    {
		    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		    if (prevBlendMode[0] == GLES20.GL_ONE)
			    GLES20.glDisable(GLES20.GL_BLEND);
		    Uniforms.setUniform1i(20, 0);
	    }
	    currentCompositeMode = mode;
    }

	/**
	 * Changes GL only when the requested state differs from the mirrored one.
	 */
	public static void enableCullFace(boolean val)
	{
		if (val == isCullFaceEnabled) return;
		if (val)
			GLES20.glEnable(GLES20.GL_CULL_FACE);
		else
			GLES20.glDisable(GLES20.GL_CULL_FACE);
		isCullFaceEnabled = val;
	}

	/**
	 * Nesting depth of material elements while parsing; 0 means outside any material.
	 */
	public static int swapLevel = 0;
	public static LeptonMaterial currMat;
	public boolean hasSwaps; 

	/**
	 * At depth 0, a new top-level material becomes currMat. At any deeper level, the new material
	 * is a swap attached to currMat and to the model's swap map, but not to the materials list or
	 * the name map, and the counter is not incremented.
	 */
	public static void startMaterial(Attributes attrs)
	{
		if (swapLevel == 0)
		{
			currMat = new LeptonMaterial(attrs);
			currMat.hasSwaps = false;
			Lepton.MODEL.materials.add(currMat);
			Lepton.MODEL.materialsByName.put(currMat.matID, currMat);
			materialsCount++;
		}
		else
		{
			currMat.hasSwaps = true;
			LeptonMaterial swapMaterial = new LeptonMaterial(attrs);
			if (currMat.swaps == null)
				currMat.swaps = new Hashtable<String, LeptonMaterial>();
			currMat.swaps.put(swapMaterial.matID, swapMaterial);
			Lepton.MODEL.swaps.put(swapMaterial.matID, swapMaterial);
			Log.d(TAG, "swaps added " + swapMaterial.matID);
		}
		swapLevel++;
	}

	/**
	 * The default swap is resolved only when the top-level element closes, because its swap
	 * children exist only after they have been parsed.
	 */
	public static void endMaterial()
	{
		swapLevel--;
		if (swapLevel == 0)
		{
			if (currMat.swap != null)
				currMat.setSwap(currMat.swap); // to init mat default swap
		}
	}

	/**
	 * "0xff8000" and "ff8000" both give r = 1, g = 128/255 and b = 0; only the low 24 bits of the
	 * parsed value are used.
	 */
	private void setColorRGB()
	{
		if (color.substring(0, 2).equals("0x"))
			color = color.substring(2);
		int rgbVal = Integer.parseInt(color, 16);
        r = ((rgbVal >> 16) & 0xff) / 255.0f;
        g = ((rgbVal >> 8) & 0xff) / 255.0f;
        b = ((rgbVal >> 0) & 0xff) / 255.0f;
    }

    /**
     * Copies the stored properties of the named swap material from the model's swap map. The
     * lightMap reference is shared with it rather than rebuilt.
     */
    public void initSwap()
    {
	    if (swap == null)
		    return;
	    LeptonMaterial defMat = Lepton.MODEL.swaps.get(swap);
	    color = defMat.color;
	    setColorRGB();
	    imageName = defMat.imageName;
	    backface = defMat.backface;
	    light = defMat.light;
	    alpha = defMat.alpha;
	    ambient = defMat.ambient;
	    diffuse = defMat.diffuse;
	    specular = defMat.specular;
	    glossiness = defMat.glossiness;
	    chrome = defMat.chrome;
		wrapU = defMat.wrapU;
		wrapV = defMat.wrapV;
	    swap = defMat.swap;
	    lightMap = defMat.lightMap;
		hasDynamicTexture = defMat.hasDynamicTexture;
	}

	/**
	 * An unknown id sets swapmat to null, which turns off delegation, and leaves the swap name
	 * unchanged.
	 */
	public void setSwap(String id)
	{
		swapmat = Lepton.MODEL.swaps.get(id);
		if (swapmat != null)
			swap = id;
	}

	/**
	 * The alpha answer through the current swap is computed once and then reused.
	 */
	private boolean swapMatAlphaIsSet = false;
	private boolean swapMatAlpha = false;
	/**
	 * Goes through the current swap from this material's own swap table when there is one.
	 * Otherwise it is true for alpha below 1, a texture with alpha, or PLUS or AT compositing.
	 */
	public boolean hasAlpha()
	{
		if (hasSwaps && swaps != null && this.swap!=null)
		{
			if (swapMatAlphaIsSet)
				return swapMatAlpha;

			LeptonMaterial lpTempMat = swaps.get(swap);
			if (lpTempMat != null)
			{
				swapMatAlpha = lpTempMat.hasAlpha();
				swapMatAlphaIsSet = true;
				return swapMatAlpha;
			}
		}
		return ((alpha < 1.0) || ((texture != null) && (texture.hasAlpha))
		        || (composite == Composite.PLUS) || (composite == Composite.AT));
	}

	/**
	 * sa[1] is the id, sa[2] a color "#rrggbb" or "0xrrggbb", then sa[3] alpha, sa[4] ambient,
	 * sa[5] diffuse, sa[6] lit and sa[7] backface. The value "undefined" leaves a field as it is.
	 * Values are stored without the clamping the attribute constructor applies.
	 */
	public static void setMaterialProp(String[] sa)
	{
		if (Lepton.MODEL == null)
		{
			UI.printError("setMaterialProp: Model is not loaded");
			return;
		}

		LeptonMaterial mat = Lepton.MODEL.materialsByName.get(sa[1]);
		if (mat == null)
		{
			UI.printError("setMaterialProp: Material " + sa[1] + " not found");
			return;
		}

		String input = sa[2];
		if (!input.equals("undefined"))
		{
			if (input.indexOf("#") == 0)
			{
				mat.color = input;
				mat.r = Integer.parseInt(mat.color.substring(1, 3), 16) / 255.0f;
				mat.g = Integer.parseInt(mat.color.substring(3, 5), 16) / 255.0f;
				mat.b = Integer.parseInt(mat.color.substring(5, 7), 16) / 255.0f;
			}
			else if (input.indexOf("0x") == 0)
			{
				mat.color = input;
				mat.r = Integer.parseInt(mat.color.substring(2, 4), 16) / 255.0f;
				mat.g = Integer.parseInt(mat.color.substring(4, 6), 16) / 255.0f;
				mat.b = Integer.parseInt(mat.color.substring(6, 8), 16) / 255.0f;
			}
			else
			{
				UI.printError("Invalid color string: " + input);
				// An invalid color stops the call before any of the remaining fields are applied.
				return;
			}
		}

		// set alpha
		input = sa[3];
		if (!input.equals("undefined"))
			mat.alpha = Float.parseFloat(input);

		// set ambient
		input = sa[4];
		if (!input.equals("undefined"))
			mat.ambient = Float.parseFloat(input);

		// set diffuse
		input = sa[5];
		if (!input.equals("undefined"))
			mat.diffuse = Float.parseFloat(input);

		// set lit
		input = sa[6];
		if (!input.equals("undefined"))
		{
			// An invalid value is reported but still sets the material to unlit.
			if (!input.equals("none") && !input.equals("phong"))
				UI.printError("setMaterialProp: Invalid 'lit' parameter. Must be 'none' or 'phong'");
			mat.light = input.equals("phong");
		}

		// set backface
		
		input = sa[7];
		if (!input.equals("undefined"))
		{
			mat.backface = input.equals("true");
		}
	}

	/**
	 * sa[2] equal to "true" makes the material double-sided; any other value enables culling for
	 * it.
	 */
	public static void setMaterialBackface(String[] sa)
	{
		if (Lepton.MODEL == null)
		{
			UI.printError("setMaterialBackface: Model is not loaded");
			return;
		}
	
		LeptonMaterial mat = Lepton.MODEL.materialsByName.get(sa[1]);
		if (mat == null)
		{
			UI.printError("setMaterialBackface: Material " + sa[1] + " not found");
			return;
		}
		
		mat.backface = sa[2].equals("true");
	}
	
	/**
	 * When true, every material takes the unlit path, whatever its light flag.
	 */
	public static boolean SCENE_UNLIT = false;

	public float similarity;
	public float smoothness;
	public float spill;
	public float chromaKeyU, chromaKeyV;

    // greenscreening methods
    public static void setMaterialGreenScreen(String[] args)
    {
	    if ( Lepton.MODEL == null)
	    {
		    UI.printError( "setMateriaGreenScreen: Model is not loaded");
		    return;
	    }

	    LeptonMaterial mat = Lepton.MODEL.materialsByName.get(args[1]);
	    if (mat == null)
	    {
		    UI.printError( "setMaterialGreenScreen: Material " + args[1] + " not found");
		    return;
	    }

	    mat.composite = Composite.GREEN;

	    if (!args[2].equals("undefined"))
		    mat.similarity = Float.parseFloat(args[2]);

	    if (!args[3].equals("undefined"))
		    mat.smoothness = Float.parseFloat(args[3]);

	    if (!args[4].equals("undefined"))
		    mat.spill = Float.parseFloat(args[4]);

	    if (!args[5].equals("undefined"))
		    mat.chromaKeyU = Float.parseFloat(args[5]);

        if (!args[6].equals("undefined"))
	        mat.chromaKeyV = Float.parseFloat(args[6]);
    }

    public FilterMaterial filterMaterial;
} // Material
