/*
 * Loads a module's lepton.xml as a SAX handler and keeps the resulting scene data in its fields.
 * load resolves the module path and parses either a local file or a URL built from the base URL,
 * with this instance as the handler. startElement and endElement then fill the lights, views and
 * filters directly and pass materials, objects, sequences and scripts to static builders in other
 * classes. After parsing, load decodes all meshes, updates the progress bar and initializes EHL
 * data. unload either caches the model or releases its textures, buffers and collections.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class LeptonModel extends DefaultHandler {
	private String TAG = "Lepton";
	public String title;
	public float mm;
	public String COLLADA_VERSION;
	/**
	 * Used only in viewer or INSTART mode: load sets the target to 2 and counts the finished XML
	 * parse as one component.
	 */
	public int componentsToLoad, componentsLoaded;									//number of components to be loaded and the current component loaded
	public int hasFilterMaterials = 0;												//flag to check if there are filter materials in the module
	public int hasDUDV = 0;															//flag to check if there are dudv samplers in the module
	public float sphericalNormalsScale = 0;											//the scale factor for spherical normals
	/**
	 * startElement resets any value outside 0..2 to 0.
	 */
	public int alphaSortMode = 0;													//0=parallel, 1=unsorted, 2=sequential
	public boolean COLLADA = false;
	public boolean OPTIMIZE_WAYPOINTS_EXPORT = false;
	public boolean is2D = true;
	public boolean hasEHL = false;
	public boolean currentScriptTimeDefined;
	public boolean hasMirrors = false;
	public Vector<EHL> ehlVector;													//Vector with all EHL objects from model
	public Vector<LeptonLight> lights = new Vector<LeptonLight>();
	public ArrayList<LeptonMaterial> materials = new ArrayList<LeptonMaterial>();
	public Vector<FilterMaterial> filters = new Vector<FilterMaterial>();
	public Hashtable<String, LeptonView> views = new Hashtable<String, LeptonView>();
	public Hashtable<String, LeptonMaterial> materialsByName = new Hashtable<String, LeptonMaterial>();
	public Hashtable<String, LeptonMaterial> swaps = new Hashtable<String, LeptonMaterial>();
	public Hashtable<String, LeptonTexture> textures = new Hashtable<String, LeptonTexture>();
	public Hashtable<String, LeptonObject> objects = new Hashtable<String, LeptonObject>();
	public Hashtable<String, LeptonObject> mirrors;									//Hashtable for mirror/screen objects (if they exist)
	public ArrayList<LeptonObject> mirrorsArray;									//ArrayList for mirror/screen objects
	public ArrayList<LeptonObject> objectsVector = new ArrayList<LeptonObject>();	//objects of the scene (an ArrayList despite the name)
	public Hashtable<String, LeptonSequence> sequences = new Hashtable<String, LeptonSequence>();
	public Hashtable<String, LeptonScript> scripts = new Hashtable<String, LeptonScript>();
	public Hashtable<String, LightMap> lightMaps = new Hashtable<String, LightMap>();
	public int objectCount = 0;

	/**
	 * Expected MD5 of lepton.xml; load compares the local file's digest against it only when
	 * Bluetooth and the VR client are both enabled.
	 */
	public static String leptonXML_MD5 = "";

	/**
	 * Resets the shared vertex buffer index so the buffers of this model are numbered from 0.
	 */
	public LeptonModel(){
		Lepton.COMMON_VERTEX_BUFFER_INDEX = 0;
		hasFilterMaterials = 0;
		currentScriptTimeDefined = false;
	}

	/**
	 * The parser calls back into startElement, endElement and characters during parse, so every
	 * element is handled before mesh decoding starts. Any exception clears Lepton.SCENE,
	 * Lepton.MODEL and the loading flag, and the EHL step still runs afterwards.
	 */
	public void load(String name) {

		FileDecompressor.init();

		if ( Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE ){
			InstartProgressbar.showLoading();
			// Two components are counted, and the XML parse below adds one of them.
			componentsToLoad = 2;
			componentsLoaded = 0;
			Lepton.IS_PROGRESSIVE_UPDATE = 0;
		}

		String dir = name;
		Log.d(TAG, "**********************************************");
		Log.d(TAG, "* Load " + name);

		// Textures load on demand when the megapixel limit property is above 0 or when running as
		// a VR client.
		LeptonTexture.ON_DEMAND_TEXTURE_LOADING = UI.getIntProp("on-demand-textures-limit-mpels", 0) > 0 || Lepton.VR_CLIENT;
		Log.w(TAG, "ON_DEMAND_TEXTURE_LOADING=" + LeptonTexture.ON_DEMAND_TEXTURE_LOADING);

		Lepton.BASE_DIR = dir;
		if (ContentManagerQS.MODULE_DIR != null){
			Lepton.BASE_DIR = ContentManagerQS.MODULE_DIR + File.separator + Lepton.BASE_DIR;
		}
		Log.d(TAG, "* Load Module " + Lepton.BASE_DIR);
		Log.d(TAG, "**********************************************");

		try {
			String url = Lepton.BASE_DIR + "/lepton.xml";

			//load from a local file
			if ((!Lepton.LEPTON_VIEWER && !Lepton.INSTART_MODE) || ContentManagerQS.fileExistsAndComplete(url)){

				if (Lepton.BLUETOOTH_ENABLED && Lepton.VR_CLIENT){
					Log.w(TAG, "leptonxmlurl=" + url);
					byte[] localXML_data = ContentManagerQS.loadFileBytes(url);
					MessageDigest digester = MessageDigest.getInstance("MD5");
					byte[] localMD5_digest = digester.digest(localXML_data);
					String localXML_MD5 = ContentManagerQS.digestString(localMD5_digest);
					Log.w(TAG, "localXML_MD5=" + localXML_MD5);
					// On a digest mismatch the return leaves load before parsing, so neither the
					// progress bar update nor the EHL initialization at the end runs.
					if (localXML_MD5.equals(leptonXML_MD5)  == false){
						LeptonRenderer.VERSION_MISMATCH_ERROR = true;
						Bluetooth.sendToServer("Error Mismatch");
						return;
					}
				}

				Log.d(TAG, "Call XML parser with file URL " + ContentManagerQS.APP_DIR + File.separator + url);
				// The path is resolved against APP_DIR, so url is relative to the app directory.
				File file = new File(ContentManagerQS.APP_DIR, url);
				SAXParserFactory.newInstance().newSAXParser().parse(file, this);
			}

			//load from the base URL
			else{
				// This URL is built from name, so the MODULE_DIR prefix given to BASE_DIR does not
				// apply here.
				url = ContentManagerQS.BASE_URL + "/" + name + "/lepton.xml";

				//resolve relative path segments
				if (url.contains("..")){
					url = ContentManagerQS.sanitize(url);
				}

				Log.d(TAG, "UI.DOCUMENT_BASE_URI=" + UI.DOCUMENT_BASE_URI);
				Log.d(TAG, "Call XML parser with URL " + url);

				SAXParserFactory.newInstance().newSAXParser().parse(url, this);
			}

			//the parsing has finished ok
			Log.d(TAG, "XML parser ended");

			//Report the update to INSTART
			if ((Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)){
				// The counter is updated through Lepton.MODEL rather than this, so Lepton.MODEL
				// must be set before load; the objects element handling depends on it in the same
				// way.
				Lepton.MODEL.componentsLoaded += 1;
				InstartProgressbar.setLoading(Lepton.MODEL.componentsLoaded, Lepton.MODEL.componentsToLoad);
			}

			//all meshes are decoded before the next block
			MeshDecoder.decodeAllMeshes();

			if ((Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)){
				// Material worker threads are joined before progressive texture updates start.
				LeptonMaterial.joinThreads();
				if (Lepton.PROGRESSIVE_TEXTURES){
					LeptonTexture.startProgressiveUpdates();
				}
			}

			//All the material definition phase and textures processing end here
			if ((Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)){
				InstartProgressbar.hideLoading();
			}

		} catch (Exception e) {
			Log.e(TAG, "Exception on XML parsing " + e + " " + e.getMessage());
			e.printStackTrace(System.out);
			TerminalError.showNonTerminal("3D Loading Error", "Error on loading 3D model " + LeptonRenderer.MODEL_TO_LOAD);
			Lepton.SCENE = null;
			Lepton.MODEL = null;
			LeptonRenderer.MODEL_LOADING = false;
		}

		//Initialize EHL data
		if(ehlVector != null)
			EHL.initEHLs(ehlVector);
	}

	public void startDocument() {
	}

	public void endDocument() {
		UI.getDefaultProperties(null);
	}

	/**
	 * Elements are dispatched by qName, and their order matters. "lights" replaces the light
	 * vector, "materials" and "objects" reset their builders, and the first "object" after
	 * "objects" becomes Lepton.SCENE because the objects element clears it.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes){
		if (qName.equals("lepton")){
			title = attributes.getValue("title");
			COLLADA_VERSION = getStringValue(attributes, "collada", null);
			COLLADA = COLLADA_VERSION != null;
			int opt = 1;
			if (COLLADA){
				// Bit 2 of opt enables waypoint generation: opt="3" gives 3 & 2 = 2, so it is
				// enabled, while opt="1" gives 0.
				opt = Integer.parseInt(getStringValue(attributes, "opt", "1"));
				OPTIMIZE_WAYPOINTS_EXPORT = (opt & 2) == 2;
			}
			Log.d(TAG,"***** Title=" + title + " Collada="+COLLADA+" Opt="+ opt);

		}else if (qName.equals("lights")){
			lights = new Vector<LeptonLight>();

		}else if (qName.equals("light")){
			boolean ambient = getBooleanValue(attributes, "ambient", false);
			float intensity = getFloatValue(attributes, "intensity", 1.0f);
			float x = getFloatValue(attributes, "x", 0.0f);
			float y = getFloatValue(attributes, "y", 0.0f);
			// The z coordinate is negated when the light is stored.
			float z = -getFloatValue(attributes, "z", 0.0f);
			lights.add(new LeptonLight(ambient, intensity, x, y, z));

		}else if (qName.equals("materials")){
			LeptonMaterial.init();

		}else if (qName.equals("material")){
			LeptonMaterial.startMaterial(attributes);

		}else if (qName.equals("objects")){
			LeptonObject.init();
			Lepton.SCENE = null;

			Lepton.MODEL.mm = getFloatValue(attributes, "mm", 1.0f);
			Log.w(TAG, "Model Unit (mm): " + Lepton.MODEL.mm);

			Lepton.MODEL.sphericalNormalsScale =
				getFloatValue(attributes, "spherical-normal-effect", 0.f);
			// Lepton.ALPHA_UNSORTED_ALWAYS forces mode 1. An attribute value such as 5 fails the
			// range check below, is logged and becomes 0.
			Lepton.MODEL.alphaSortMode = getIntValue(attributes, "lepton-alpha", 0);
			if ( Lepton.ALPHA_UNSORTED_ALWAYS ){
				Lepton.MODEL.alphaSortMode = 1;
			}
			if ((Lepton.MODEL.alphaSortMode < 0) || (Lepton.MODEL.alphaSortMode > 2)){
				Log.e(TAG, "Invalid value of lepton-alpha attribute");
				Lepton.MODEL.alphaSortMode = 0;
			}else{
				Log.w(TAG, "Alpha sort mode: " + ((Lepton.MODEL.alphaSortMode==0) ? "Parallel" :
							((Lepton.MODEL.alphaSortMode==1) ? "Unsorted" : "Sequential")));
			}
			LeptonAlphaSort.setAlphaSortMode(Lepton.MODEL.alphaSortMode);

			// Installs a script helper that converts meters to model units: with mm=10, meters(2)
			// returns 2*1000/10 = 200.
			UI.execute("Lepton.prototype.meters = function( meters ){return meters*1000.0/" +
						Lepton.MODEL.mm + ";}", true);

		}else if (qName.equals("object")){
			LeptonObject object = LeptonObject.startObject(attributes);
			if (Lepton.SCENE == null){
				Lepton.SCENE = object;
			}

		}else if (qName.equals("mesh")){
			LeptonObject.startMesh(attributes);

		}else if (qName.equals("view")){
			LeptonView view = new LeptonView(attributes);
			// Views without an ID are dropped, and a repeated ID replaces the earlier view.
			if (view.viewID != null) views.put(view.viewID, view);

		}else if (qName.equals("sequences")){
			//nothing to do for the container element

		}else if (qName.equals("sequence")){
			LeptonSequence.addSequence(attributes);

		}else if (qName.equals("waypoint")){
			LeptonSequence.addWaypoint(attributes);

		}else if (qName.equals("filter-material")){
			FilterMaterial filter = new FilterMaterial(attributes);
			// Each filter is registered with LeptonSequence as well as kept in filters, and the
			// flag marks that the module has filter materials.
			LeptonSequence.addFilter(attributes);
			filters.add(filter);
			hasFilterMaterials = 1;

		}else if (qName.equals("select")){
			FilterMaterial.addSelect(attributes);

		}else if (qName.equals("curve")){
			FilterMaterial.addCurve(attributes);

		}else if (qName.equals("scripts")){
			String initScriptName = getStringValue(attributes, "init", null);
			// Stays null when the scripts element has no init attribute.
			Lepton.INIT_SCRIPT_NAME = initScriptName;

		}else if (qName.equals("script")){
			LeptonScript.addScript(attributes);

		}else if (qName.equals("at")){
			LeptonScript.addAt(attributes);

		}else if (qName.equals("pre")){
			LeptonScript.addPre(attributes);

		}else if (qName.equals("before")){
			LeptonScript.addBefore(attributes);

		}else if (qName.equals("assign")){
			// An assign inside an open "at" element goes to that at (endElement clears parsedAt);
			// any other assign goes to the current script.
			if (LeptonAt.parsedAt != null){
				LeptonAt.addAssign(attributes);
			}else{
				LeptonScript.addAssign(attributes);
			}

		}else if (COLLADA && (qName.equals("translate") || qName.equals("rotate") || qName.equals("scale") || qName.equals("transform"))){
			LeptonObject.addTransform(qName, attributes);
		}

	}

	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("material")){
			LeptonMaterial.endMaterial();

		} else if (qName.equals("materials")){
			// Runs once all materials are defined: it drops the temporary texture reference and
			// starts the video textures that were postponed.
			LeptonTexture.temp = null;
			VideoTexture.playPostponedVideoTextures();

		} else if (qName.equals("object")){
			LeptonObject.endObject();

		} else if (qName.equals("objects")){
			// The vertex buffers are allocated only after every object has been parsed, and then
			// the builder stack is freed.
			LeptonObject.allocateVBO();
			LeptonObject.freeStack();

		} else if (qName.equals("script")){
			LeptonScript.endScript();

		} else if (qName.equals("at")){
			LeptonAt.parsedAt = null;

		}
		// After a sequence closes, its waypoints are built when the opt bit is set. parsedSequence
		// is then cleared so characters stops feeding text to it.
		if (qName.equals("sequence")){

			if (Lepton.MODEL.OPTIMIZE_WAYPOINTS_EXPORT){
				LeptonSequence.parsedSequence.createWaypoints();
			}
			LeptonSequence.parsedSequence = null;

		}
	}

	/**
	 * SAX may deliver one text node in several chunks, so each chunk is appended to the open
	 * sequence's float array. Text outside a sequence with a float array is ignored.
	 */
	public void characters(char[] ch, int start, int length) {
		if ((LeptonSequence.parsedSequence != null) && (LeptonSequence.parsedSequence.floatArray != null)) {
			LeptonSequence.parsedSequence.floatArray.addCharacters(ch, start, length);
		}
	}

	/* statics */

	public static float getFloatValue(Attributes a, String attrName, float defaultValue) {
		// Returns the default when the attribute is absent and -1 for "_N". Otherwise the text is
		// parsed, and a NumberFormatException reaches the catch in load.
		String str = a.getValue(attrName);
		if (str == null) {
			return defaultValue;
		}
		//the special token _N maps to -1
		if (str.equals("_N")){
			return -1.0f;
		}
		return Float.parseFloat(str);
	}

	public static int getIntValue(Attributes a, String attrName, int defaultValue) {
		// Throws NumberFormatException on non-integer text, which also ends up in load's catch.
		String str = a.getValue(attrName);
		if (str == null) {
			return defaultValue;
		}
		return Integer.parseInt(str);
	}

	public static boolean getBooleanValue(Attributes a, String attrName, boolean defaultValue) {
		// Only the exact text "true" gives true; "TRUE" or "1" give false.
		String str = a.getValue(attrName);
		if (str == null) {
			return defaultValue;
		} else {
			return str.equals("true");
		}
	}

	public static String getStringValue(Attributes a, String attrName, String defaultValue) {
		String str = a.getValue(attrName);
		if (str == null) {
			return defaultValue;
		} else {
			return str;
		}
	}

	class LeptonLight {
		boolean ambient;
		float intensity;
		float x;
		float y;
		float z;

		LeptonLight(boolean a, float intes, float x_, float y_, float z_) {
			ambient = a;
			//an ambient light sets the global ambient intensity
			if(a) {
				// With several ambient lights, the last one parsed sets the global intensity.
				Lepton.ambientLightIntensity = intes;
			}
			intensity = intes;
			x = x_;
			y = y_;
			z = z_;
		}
	}

	/**
	 * There are two paths: when models are kept in memory, the model is cached and only its
	 * hotspots are released; otherwise textures, light maps, filters, buffers and all collections
	 * are released and cleared.
	 */
	public void unload(){

		//cache
		if (Lepton.KEEP_ALL_MODELS_IN_MEMORY && Lepton.MODEL != null){

			if (LeptonRenderer.modelsInMemory == null){
				LeptonRenderer.modelsInMemory = new Hashtable<String, LeptonModel>(10);
			}

			// The cache is keyed by LeptonRenderer.MODEL_LOADED, so caching under the same key
			// replaces the earlier model.
			LeptonRenderer.modelsInMemory.put(LeptonRenderer.MODEL_LOADED, Lepton.MODEL);

			//release hotspots
			for (int i = 0; i < Lepton.hotspots.size(); i++) {
				Lepton.hotspots.get(i).release();
			}
			Lepton.hotspots.clear();
			LeptonHotspot.hotspotCount = 0;

			Log.w(TAG,"********** Model "+LeptonRenderer.MODEL_LOADED+" put into cache");

			return;
		}

		// release textures
		Enumeration<String> enumer = textures.keys();
		while(enumer.hasMoreElements()) {
			LeptonTexture t = textures.get(enumer.nextElement());
			t.release();
		}

		textures.clear();

		enumer = lightMaps.keys();
		while(enumer.hasMoreElements()) {
			LightMap lm = lightMaps.get(enumer.nextElement());
			lm.release();
		}

		lightMaps.clear();

		for(int i = 0; i < filters.size(); ++i)
		{
			filters.elementAt(i).release();
		}

		filters.clear();

		// When swapping to VR, the hotspots are kept but detached from their objects, and their
		// common GL buffer is deleted and marked -1.
		final boolean _switchToVR = Lepton.VR_ENABLED && VR.REQUEST_VR_SWAP_TO;
		Log.w(TAG, "Unload model switchToVR=" + _switchToVR);
		if(!_switchToVR){
			for (int i = 0; i < Lepton.hotspots.size(); i++) {
				Lepton.hotspots.get(i).release();
			}
			Lepton.hotspots.clear();
			LeptonHotspot.hotspotCount = 0;

		}else{
			for (int i = 0; i < Lepton.hotspots.size(); i++) {
				Lepton.hotspots.get(i).object = null;
			}
			//delete the common hotspot buffer
			GLES20.glDeleteBuffers(1, LeptonHotspot.commonVboID, 0);
			LeptonHotspot.commonVboID[0] = -1;
		}

		LeptonObject.releaseVBO();

		lights.clear();
		materials.clear();
		views.clear();
		sequences.clear();
		scripts.clear();
		materialsByName.clear();
		swaps.clear();

		enumer = objects.keys();
		LeptonObject lo;
		while(enumer.hasMoreElements()) {
			lo = objects.get(enumer.nextElement());

			// EHL objects release their EHL data before the object table is cleared.
			if(lo.isEHL){
				lo.ehl.release();
			}
		}

		objects.clear();

		objectCount = 0;
		objectsVector.clear();

		if(ehlVector != null) {
			ehlVector.clear();
		}

		Lepton.RUNNING = null;
		Lepton.SCENE = null;
		// The gradient is kept while VR is both enabled and active.
		if (!Lepton.VR_ENABLED || !VR.ACTIVE){
			Gradient.release();
		}
		Lepton.IS_PROGRESSIVE_UPDATE = 0;
	}
}
