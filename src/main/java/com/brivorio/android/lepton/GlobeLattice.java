/*
 * Builds and draws a latitude/longitude grid mesh over a globe or flat projection, with splines
 * and quads drawn over it. createGlobeLattice checks string arguments and registers the lattice by
 * name; the constructor snaps the grid intervals, attaches a scene object and calls createMesh,
 * which samples the lattice map per cell and writes interleaved vertex data. renderLattice uploads
 * that data to a GL buffer when it is marked dirty, draws it, then draws splines below, quads, and
 * splines above. setGlobeLatticeProjection rebuilds the grid under another projection and either
 * swaps it in at once or morphs positions frame by frame through interpolateMesh, which
 * renderLattice drives.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

public class GlobeLattice implements GlobeLatticeCascadeElement {

	  /**
	   * Cached GL_BLEND state shared by all lattices; it matches the real GL state only while
	   * every change goes through enableBlend or also updates this field, as renderLattice does.
	   */
	  static boolean currBlend;
	  public String name;
	  private String material;
	  private String latticeMap;
	  private String latticeProjection;
	  private String uv_rule;
	  private LeptonMaterial mat;
	  public float min_lon, max_lon, min_lat, max_lat;
	  private int nLon, nLat;
	  public float interval_lon, interval_lat;
	  /**
	   * Interleaved vertex data, 8 floats per vertex, trimmed to exactly the floats createMesh
	   * wrote, so its length is vertCount*8.
	   */
	  private float[] mesh;
	  /**
	   * Start and end positions of a projection morph; both are set only while startAnimationTime
	   * is non-zero and are cleared when the morph ends.
	   */
	  private float[] originMesh;
	  private float[] targetMesh;
	  private int vertCount;
	  private int triCount;
	  /**
	   * GL buffer id; 0 means not yet generated, which renderLattice checks before calling
	   * glGenBuffers.
	   */
	  private int[] vbo = new int[1];
	  /**
	   * Set whenever mesh changes so the next renderLattice re-uploads it with glBufferData.
	   */
	  private boolean dirty;
	  public GlobeLatticeProjection proj;
	  public GlobeLatticeCascade cascade;
	  private GlobeLatticeMap map;
	  /**
	   * When true and the projection is not a sphere, odd rows are offset by half a cell in
	   * longitude, giving a staggered brick layout.
	   */
	  private boolean shift;
	  public Hashtable<String, GlobeLatticeSpline> splines = new Hashtable<String, GlobeLatticeSpline>();
	  public ArrayList<GlobeLatticeSpline> splinesArray = new ArrayList<GlobeLatticeSpline>();
	  public Hashtable<String, GlobeLatticeQuads> quads = new Hashtable<String, GlobeLatticeQuads>();
	  public ArrayList<GlobeLatticeQuads> quadsArray = new ArrayList<GlobeLatticeQuads>();
	  /**
	   * Starts null, so renderSplines falls back to splinesArray until this list is assigned.
	   */
	  public ArrayList<GlobeLatticeSpline> multiSplinesArray = null;
	  public ArrayList<GlobeLatticeQuads> multiQuadsArray = new ArrayList<GlobeLatticeQuads>();
	  public static Hashtable<String,GlobeLattice> globeLattices;
	  public static Hashtable<String,GlobeLatticeSpline> globeSplines;
	  public static Hashtable<String,GlobeLatticeQuads> globeQuads;
	  public static Hashtable<String,GlobeLatticeCascade> globeCascades;
	  public static ArrayList<GlobeLatticeCascade> globeCascadesArray;
	  private boolean uvRepeat;
	  private boolean uvMap;
	  private boolean uvLocal;
	  /**
	   * Non-zero only while a projection morph runs; renderLattice calls interpolateMesh whenever
	   * it is above zero.
	   */
	  public double startAnimationTime;
	  private float duration;
	  private GlobeLattice targetLattice;
	  /**
	   * Eight bounding-box corners from createMesh, shared with the scene object.
	   */
	  private float[][] bb;
	  public LeptonObject object;

	  /**
	   * Looks a material up by name; an unknown name prints an error tagged with context and
	   * returns null, so callers must check the result.
	   */
	  public static LeptonMaterial getMaterial(String name, String context) {
		  LeptonMaterial mat = Lepton.MODEL.materialsByName.get(name);
		  if (mat == null)
			  UI.printError("Invalid material in lepton."+context);
		  
		  return mat;
	  }

	  /**
	   * Builds the grid at once; name and material may be null, in which case no scene object is
	   * attached and no material is looked up.
	   */
	  GlobeLattice(String name, String material, String latticeMap, String latticeProjection, String uv_rule, float min_lon, float max_lon, float min_lat, float max_lat, float interval_lon, float interval_lat, boolean shift) {

		 float ll;
		 this.name = name;
		 this.material = material;

	    // The literal "undefined" is treated like null and leaves mat unset.
	    if (material != null && !material.equals("undefined")) mat = Lepton.MODEL.materialsByName.get(material);
	    
	    this.latticeMap = latticeMap;
	    this.map = GlobeLatticeMap.latticeMaps.get(latticeMap);
	    
	    this.latticeProjection = latticeProjection;
	    this.proj = GlobeLatticeProjection.latticeProjections.get(latticeProjection);
	    Log.e(TAG,"new GlobeLattice "+this+" "+this.name+" latticeProjection="+latticeProjection+" proj="+this.proj);
	    
	    
	    this.uv_rule = uv_rule;
	    // The three uv flags are exclusive; an uv_rule matching none leaves all false, and
	    // createMesh then writes no triangles.
	    uvRepeat = uvMap = uvLocal = false;
	    if (uv_rule.equals("repeat")) uvRepeat = true;
	    if (uv_rule.equals("map")) uvMap = true;
	    if (uv_rule.equals("local")) uvLocal = true;
	    this.min_lon = min_lon;
	    this.max_lon = max_lon;
	    this.min_lat = min_lat;
	    this.max_lat = max_lat;
	    this.shift = shift;
	    ll = (max_lon-min_lon);
	    // Rounds the span over the requested interval to the nearest whole cell count and then
	    // stretches the interval to fill the span exactly, e.g. span 360 and interval 7 give 51.43
	    // cells, rounded to 51, so interval_lon becomes 360/51 = 7.0588.
	    nLon = (int)Math.floor(ll/interval_lon+0.5);
	    this.interval_lon = (max_lon-min_lon)/nLon;
	    ll = (max_lat-min_lat);
	    nLat = (int)Math.floor(ll/interval_lat+0.5);
	    this.interval_lat = (max_lat-min_lat)/nLat;
	    
	    vertCount = 0;
	    startAnimationTime = 0;

	    // An existing scene object with this name is reused and marked as holding this mesh;
	    // otherwise a new one is created.
	    if (name != null) {
	    	object = Lepton.MODEL.objects.get(name);
		    if (object != null) {
		    	object.globeLattice = this;
		    	object.hasMesh = true;
		    } else {
		    	object = new LeptonObject(name);
		    	object.globeLattice = this;
		    	object.hasMesh = true;
		    }
	    }

	    // createMesh returns null in 'local' mode, so bb and object.bb can be null.
	    bb = createMesh();
	    if (object != null)
	    	object.bb = bb;
	    
	    UI.fireEvent("globeReady("+this.name+")");
	    
	    // Marked dirty so the first renderLattice uploads the new mesh.
	    dirty = true;
	    	    
	  }
	  
	  @Override
	  public void setCascade(GlobeLatticeCascade cascade) {
		  this.cascade = cascade;
	  }
	  
	  /**
	   * Arguments are positional: name, material, lattice map, projection and uv rule in slots 1
	   * to 5, six floats (lon range, lat range, lon and lat intervals) in slots 6 to 11, and
	   * "true" in slot 12 to enable row shifting; slot 0 is not read.
	   */
	  public static GlobeLattice createGlobeLattice(String[] args) {

		String name = args[1];
		String material = args[2];
		LeptonMaterial mat;
		float min_lon, max_lon, min_lat, max_lat;
		float interval_lon, interval_lat;
		GlobeLatticeProjection proj;
		GlobeLatticeMap map;
		String latticeProjection;
		String latticeMap;
		String uv_rule;
		boolean shift;
		
	    // Material, map and projection are each checked before any number is parsed; the first one
	    // that fails prints an error and returns null.
	    mat = getMaterial(material, "createGlobeLattice");
	    if (mat == null)
	    	return null;
	    
	    latticeMap = args[3];
	    map = GlobeLatticeMap.latticeMaps.get(latticeMap);
	    if (map == null) {
	    	UI.printError("Invalid latticeMap in lepton.createGlobeLattice()");
	    	return null;
	    }
	    latticeProjection = args[4];
	    proj = GlobeLatticeProjection.latticeProjections.get(latticeProjection);
	    if (proj == null) {
	    	UI.printError("Invalid projection in lepton.createGlobeLattice()");
	    	return null;
	    }
	    uv_rule = args[5];

	    if (globeLattices == null)
	    	globeLattices = new Hashtable<String,GlobeLattice>();

	    // The lookup result is overwritten below, so a second call with the same name builds a new
	    // lattice and replaces the registry entry.
	    GlobeLattice l = globeLattices.get(name);
	    
	    try {
		    min_lon = Float.parseFloat(args[6]);
		    max_lon = Float.parseFloat(args[7]);
		    min_lat = Float.parseFloat(args[8]);
		    max_lat = Float.parseFloat(args[9]);
		    interval_lon = Float.parseFloat(args[10]);
		    interval_lat = Float.parseFloat(args[11]);
	    } catch (Exception e) {
	    	UI.printError("Invalid parameters in lepton.createGlobeLattice()");
	    	return null;
	    }
	    shift = (args[12].equals("true"));
	    
	    l =  new GlobeLattice(name, material, latticeMap, latticeProjection, uv_rule, min_lon, max_lon, min_lat, max_lat, interval_lon, interval_lat, shift);
	    globeLattices.put(name, l);
	    
	    return l;
	  }
	  
	  /**
	   * Writes one vertex as x,y,z,u,v,nx,ny,nz starting at idx and returns idx+8, the next free
	   * slot; the caller must leave room for eight floats.
	   */
	  public int createVertex(float[] mesh, int idx, float[] v, float[] n, float u, float w) {
	    
	    mesh[idx] = v[0];
	    idx++;
	    mesh[idx] = v[1];
	    idx++;
	    mesh[idx] = v[2];
	    idx++;
	    mesh[idx] = u;
	    idx++;
	    mesh[idx] = w;
	    idx++;
	    mesh[idx] = n[0];
	    idx++;
	    mesh[idx] = n[1];
	    idx++;
	    mesh[idx] = n[2];
	    idx++;
	    
	    return idx;
	  }
	  
	  /**
	   * Per latitude row, a flat list of left and right longitudes (including the shift offset)
	   * for each cell that was emitted; rows with no emitted cell stay null.
	   */
	  public ArrayList<Float>[] dotCoords;
	   
	  /**
	   * Walks the grid row by row, keeping cells whose map pixel is set, and writes two triangles
	   * per kept source cell into a scratch array sized for every cell. On a sphere each row holds
	   * fewer, wider cells, and each wide cell also writes one extra pair for every further source
	   * column it absorbs, so a row never exceeds nLon pairs and the scratch array always fits.
	   */
	  private float[][] createMesh() {
	    
	    int idx = 0;
	    
	    triCount = nLon*nLat*2;

	    dotCoords = new ArrayList[nLat];
	    
	    float[] mesh = new float[triCount*8*3]; // 3 vertices with 8 coordinates each (x,y,z,u,v,nx,ny,nz)
	    
	    float v[] = new float[3];
	    float vll[] = new float[3];
	    float vul[] = new float[3];
	    float vlr[] = new float[3];
	    float vur[] = new float[3];
	    float uvll[] = new float[3];
	    float uvul[] = new float[3];
	    float uvlr[] = new float[3];
	    float uvur[] = new float[3];
	    float min[] = new float[3];
	    float max[] = new float[3];

	    for (int c=0; c<3; c++) {
	      min[c] = Float.POSITIVE_INFINITY;
	      max[c] = Float.NEGATIVE_INFINITY;
	    }
	    
	    float lat = min_lat;
	    float lon;
	    float interval_lon_odd;

	    // Reset after sizing the scratch array; from here it counts only triangles actually
	    // written.
	    triCount = 0;

	    boolean sphere = proj.isSphere;

	    int odd=0;
	    
	    boolean[] existPixels = new boolean[nLon+1];
	    
	    for (int ilat=0; ilat<nLat; ilat++) {

	      float nlat = lat + interval_lat;

	      // Map sampling uses the row's middle latitude, while vertices use the row's bottom and
	      // top edges.
	      float mlat = (lat+nlat)/2;

	      float interval_lon = this.interval_lon;

	      int sphereNLon = nLon;
	      
	      lon = min_lon;

	      if (shift && ilat%2==1 && !sphere)
	        interval_lon_odd = interval_lon/2;
	      else
	        interval_lon_odd = 0;

	      // First pass on a sphere: flags which of the nLon source columns of this row have a map
	      // pixel at their centre, so wider cells below can count them.
	      if (sphere) {
	    	  float c = lon;
	    	  for (int ilon=0; ilon<nLon; ilon++) {
	    		  c += interval_lon;
	    		  float mlon = (lon+c)/2;
	    		  if (map.getPixel(mlon,mlat))
	    			  existPixels[ilon]  = true;
	    		  else
	    			  existPixels[ilon]  = false;
	    		  lon = c;
	    	  }	    	  
	      }
	      
	      if (sphere) {
	        // Cells per row shrink with the cosine of the row's lower latitude, e.g. nLon 72 at 60
	        // degrees gives floor(72*0.5) = 36 cells, each twice as wide; at 90 degrees the count
	        // is 0 and the row is skipped.
	        sphereNLon = (int)Math.floor(nLon*Math.abs(Math.cos(lat/180.0*Math.PI)));
	        interval_lon = (this.max_lon-this.min_lon)/sphereNLon;
	      }
	    
	      lon = min_lon;
	      
	      for (int ilon=0; ilon<sphereNLon; ilon++) {

	      	boolean pixelExists = false;
	        int triMul = 0;

	        float nlon = lon + interval_lon;
	        
	        float mlon = (lon+nlon)/2;

	        if (sphere) {
	        	// Maps the wide cell's edges back to source column indices, e.g. source interval 5
	        	// and wide interval 10 from -180 give columns 0 to 2 inclusive.
	        	int idx1 = (int)Math.floor((lon-this.min_lon)/this.interval_lon);
	        	int idx2 = (int)Math.floor((nlon-this.min_lon)/this.interval_lon);
	        	int counter = 0;
	        	for (int i=idx1; i<=idx2; i++) 
	        		if (existPixels[i]) {
	        			counter++;
	        			// Clearing a counted flag keeps a column shared by two neighbouring wide
	        			// cells from being counted twice.
	        			existPixels[i] = false;
	        		}
	        	// The first counted column is covered by the regular triangle pair, so triMul is
	        	// the number of extra pairs.
	        	triMul = counter-1;
	        	pixelExists = (counter>0);
	        } else {
	        	pixelExists = map.getPixel(mlon, mlat);
	        }
	        
	        if (pixelExists) {

	          // The cell centre v is written into the normal slot of all six vertices.
	          proj.transform(v, mlon, mlat, 0);

	          proj.transform(vll, lon+interval_lon_odd, lat, 0);
	          proj.transform(vul, lon+interval_lon_odd, nlat, 0);
	          if (uvMap) {
	        	  // Texture coordinates come from the unshifted longitudes, so the row shift moves
	        	  // geometry but not the map sampling.
	        	  map.getUV(uvll, lon, lat);
	        	  map.getUV(uvul, lon, nlat);
	          }
	          proj.transform(vlr, nlon+interval_lon_odd, lat, 0);
	          proj.transform(vur, nlon+interval_lon_odd, nlat, 0);
	          if (uvMap) {
	        	  map.getUV(uvlr, nlon, lat);
	        	  map.getUV(uvur, nlon, nlat);
	          }

	          if (uvRepeat) {
	        	  // Triangles (ul, lr, ll) and (ul, ur, lr); the texture corners map ul to (0,0),
	        	  // ur to (1,0), ll to (0,1) and lr to (1,1), so each cell shows the whole
	        	  // texture.
	        	  idx = createVertex(mesh, idx, vul, v, 0, 0);
	        	  idx = createVertex(mesh, idx, vlr, v, 1, 1);
	        	  idx = createVertex(mesh, idx, vll, v, 0, 1);
	        	  idx = createVertex(mesh, idx, vul, v, 0, 0);
	        	  idx = createVertex(mesh, idx, vur, v, 1, 0);
	        	  idx = createVertex(mesh, idx, vlr, v, 1, 1);
	        	  vertCount += 6;
	        	  triCount += 2;
	        	  if (sphere && triMul > 0) {
		        	 // Each extra pair uses only the vul and vll corners of the current cell.
		        	 for (int x=0; x<triMul; x++) {
			        	 idx = createVertex(mesh, idx, vul, v, 0, 0);
			        	 idx = createVertex(mesh, idx, vll, v, 1, 1);
			        	 idx = createVertex(mesh, idx, vll, v, 0, 1);
			        	 idx = createVertex(mesh, idx, vul, v, 0, 0);
			        	 idx = createVertex(mesh, idx, vul, v, 1, 0);
			        	 idx = createVertex(mesh, idx, vll, v, 1, 1);
			        	 vertCount += 6;
			        	 triCount += 2;
		        	 }
	        	  }
	          } else if (uvMap) {
	        	  idx = createVertex(mesh, idx, vul, v, uvul[0], uvul[1]);
	        	  idx = createVertex(mesh, idx, vlr, v, uvlr[0], uvlr[1]);				  
	        	  idx = createVertex(mesh, idx, vll, v, uvll[0], uvll[1]);
	        	  idx = createVertex(mesh, idx, vul, v, uvul[0], uvul[1]);				  
	        	  idx = createVertex(mesh, idx, vur, v, uvur[0], uvur[1]);
	        	  idx = createVertex(mesh, idx, vlr, v, uvlr[0], uvlr[1]);
	        	  if (sphere && triMul > 0) {
	        		  for (int x=0; x<triMul; x++) {
			        	  idx = createVertex(mesh, idx, vul, v, uvul[0], uvul[1]);
			        	  idx = createVertex(mesh, idx, vll, v, uvlr[0], uvlr[1]);				  
			        	  idx = createVertex(mesh, idx, vll, v, uvll[0], uvll[1]);
			        	  idx = createVertex(mesh, idx, vul, v, uvul[0], uvul[1]);				  
			        	  idx = createVertex(mesh, idx, vul, v, uvur[0], uvur[1]);
			        	  idx = createVertex(mesh, idx, vll, v, uvlr[0], uvlr[1]);
			        	  vertCount += 6;
			        	  triCount += 2;
	        		  }
	        	  }
	        	  // Counted after the extra pairs here, while the repeat branch counts before
	        	  // them; the totals are the same.
	        	  vertCount += 6;
	        	  triCount += 2;
	          } else if (uvLocal) {
	        	  UI.printError("'local' mode is not implemented in lepton.createGlobeLattice()");
	        	  // Returning null here leaves the mesh field unassigned and bb null.
	        	  return null;
	          }
	          
	          if (dotCoords[ilat] == null) {
	        	  dotCoords[ilat] = new ArrayList();
	          }
	          dotCoords[ilat].add(lon+interval_lon_odd);
	          dotCoords[ilat].add(nlon+interval_lon_odd);
	        }
	          	        
	        lon = nlon;
	      }
	        
	      lat = nlat;
	    }
	    
	    Log.d(TAG,"Globe lattice Total tris="+nLat*nLon*2+" created tris="+idx/3/8+" this.triCount="+triCount);
	    
	    // Copies only the written floats, so mesh.length always equals vertCount*8 in the repeat
	    // and map modes.
	    this.mesh = new float[idx];
	    System.arraycopy(mesh,0,this.mesh,0,idx);
	    
	    float[][] bb = new float[8][];
	    
	    // The box is taken from the projection's centre and half-sizes rather than from the
	    // vertices; the z half-size reuses sX.
	    min[0] = (proj.cX-proj.sX);
	    min[1] = (proj.cY-proj.sY);
	    min[2] = (proj.cZ-proj.sX);
	    max[0] = (proj.cX+proj.sX);
	    max[1] = (proj.cY+proj.sY);
	    max[2] = (proj.cZ+proj.sX);

	    // Corner order: x is min for indices 0 to 3 and max for 4 to 7, y alternates in pairs, and
	    // z is max at even and min at odd indices.
	    bb[0] = new float[] {min[0],min[1],max[2]};
	    bb[1] = new float[] {min[0],min[1],min[2]};
	    bb[2] = new float[] {min[0],max[1],max[2]};
	    bb[3] = new float[] {min[0],max[1],min[2]};
	    bb[4] = new float[] {max[0],min[1],max[2]};
	    bb[5] = new float[] {max[0],min[1],min[2]};
	    bb[6] = new float[] {max[0],max[1],max[2]};
	    bb[7] = new float[] {max[0],max[1],min[2]};
	    
	    return bb;
	  }
	  
	  /**
	   * Skips the GL call when the requested state equals the cached one.
	   */
	  public static void enableBlend(boolean blend) {
	    if (blend != currBlend) {
	      if (blend)
	        GLES20.glEnable(GLES20.GL_BLEND);
	      else
	        GLES20.glDisable(GLES20.GL_BLEND);
	        
	      currBlend = blend;      
	    }
	  }
	  
	  /**
	   * Time of the current frame, shared by all lattices; renderLattice sets it before
	   * interpolateMesh reads it.
	   */
	  public static double ANIM_CURRENT_TIME;
	  
	  /**
	   * Draws the lattice and its overlays in a fixed order, and must run on the GL thread with a
	   * valid object and material.
	   */
	  public void renderLattice() {
			
			ANIM_CURRENT_TIME = Lepton.getTime();

			// Shader and default uniforms are set only for colour rendering; during hotspot
			// detection or depth rendering the already bound program is kept.
			if (!Lepton.DETECT_HOTSPOTS && !LeptonRenderer.RENDER_DEPTH) {
				Shaders.useProgram(Shaders.LATTICE_SHADER);
				Uniforms.setUniformMatrix4x4(0, object.projectionModelViewMatrix);
				Uniforms.setUniform1f(Uniforms.quadScale, 1);
				Uniforms.setUniform1f(Uniforms.quadAlpha, 1);
				Uniforms.setUniform1i(Uniforms.latticeTex, 0);
				Uniforms.setUniform1i(6, 0);
				// Cascade uniforms get fixed defaults each frame; an attached cascade overrides
				// them below in setUniforms.
				Uniforms.setUniform1f(Uniforms.cascadeAlpha0, 1);
				Uniforms.setUniform1f(Uniforms.cascadeAlpha1, 1);
				Uniforms.setUniform1f(Uniforms.cascadeRad0, 0);
				Uniforms.setUniform1f(Uniforms.cascadeRad1,	1000000.0f);
				Uniforms.setUniform1f(Uniforms.cascadeA, -1);
				Uniforms.setUniform4f(Uniforms.cascadeCenterPosition, 0, 0, 0, 0);
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			}
			
			// Morphing runs before the upload check because interpolateMesh sets dirty on every
			// step.
			if (this.startAnimationTime > 0) {
				Log.e(TAG,"this.startAnimationTime="+this.startAnimationTime+" call interpolateMesh()");
				interpolateMesh();
			}
			
			if (dirty) {
				if (vbo[0] == 0) {
					GLES20.glGenBuffers(1, vbo, 0);
				}

				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
				// Size is in bytes, 4 per float; the whole mesh is sent again on each dirty frame,
				// including every morph step.
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.length * 4,
						FloatBuffer.wrap(mesh), GLES20.GL_STATIC_DRAW);
				dirty = false;

			} else {
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
			}

			float alpha = object.effectiveAlpha;
			// Colour is premultiplied by the object's alpha, matching the GL_ONE,
			// GL_ONE_MINUS_SRC_ALPHA blend function set above.
			Uniforms.setUniform4f(2, mat.r * alpha, mat.g * alpha, mat.b
					* alpha, alpha);
			mat.texture.setTexture(false, false, false, true);

			if (this.cascade != null)
				this.cascade.setUniforms();
			else
				Uniforms.setUniform1f(Uniforms.cascadeA, -1);

			// Forces blending off directly and resets the cache so enableBlend's state matches GL
			// before it decides below.
			GLES20.glDisable(GLES20.GL_BLEND);
			currBlend = false;

			if (object.effectiveAlpha < 1 || mat.hasAlpha())
				enableBlend(true);

			GLES20.glColorMask(true, true, true, true);
			GLES20.glDepthMask(true);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);

			GLES20.glEnableVertexAttribArray(0);
			// Stride is 32 bytes (8 floats): position at offset 0, texture coordinates at 12, and
			// the normal slot at 20, matching createVertex.
			GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 8 * 4,
					0);

			GLES20.glEnableVertexAttribArray(1);
			GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 8 * 4,
					3 * 4);

			GLES20.glEnableVertexAttribArray(2);
			GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 8 * 4,
					5 * 4);

			LeptonMaterial.enableCullFace(true);

			Uniforms.setUniform1f(12, 0);
			Uniforms.setUniform1f(13, 0);

			// vertCount, not the buffer size, decides how many vertices are drawn.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertCount);

			Lepton.TRI_COUNT += triCount;
			Lepton.BATCH_COUNT++;
			
			// Depth writes are turned off after the lattice so the splines and quads drawn next
			// are depth-tested against it without writing depth.
			GLES20.glDepthMask(false);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);

			// These dirty flags are static, so the first lattice to render rebuilds its combined
			// lists and clears the flag for all lattices.
			if (GlobeLatticeSpline.dirtySplines && splinesArray != null) {
				GlobeLatticeSpline.createMultiSplines(this);
				GlobeLatticeSpline.dirtySplines = false;
			}

			if (GlobeLatticeQuads.dirtyQuads && quadsArray != null) {
				GlobeLatticeQuads.createMultiQuads(this);
				GlobeLatticeQuads.dirtyQuads = false;
			}
			
			// Splines below are drawn before quads and splines above after them, which with depth
			// writes off sets their layering.
			if (splinesArray != null)
				renderSplines(false);

			if (quadsArray != null)
				renderQuads();

			if (splinesArray != null)
				renderSplines(true);

			Shaders.useProgram(Shaders.MAIN_SHADER);
			
	  }
	  
	  /**
	   * Draws the splines on the requested layer, skipping deleted ones and those limited to the
	   * other projection kind (sphere-only on a flat projection, flat-only otherwise).
	   */
	  private void renderSplines(boolean above) {
		  ArrayList<GlobeLatticeSpline> a = splinesArray;
		  if (multiSplinesArray != null)
			  a = multiSplinesArray;
		  for (int i = 0; i < a.size(); i++) {
			  GlobeLatticeSpline l = a.get(i);
			  if (l.above != above || l.deleted)
				  continue;
			  boolean g = proj.isFlat;
			  if (l.onSphereOnly && g || l.onFlatOnly && !g)
				  continue;
			  a.get(i).renderSpline();
		  }
	  }
	  
	  /**
	   * multiQuadsArray starts as an empty list rather than null, so quadsArray is read only if
	   * that field has been set to null.
	   */
	  private void renderQuads() {
		  ArrayList<GlobeLatticeQuads> a = quadsArray;
		  if (multiQuadsArray != null)
			  a = multiQuadsArray;
		  for (int i=0; i<a.size(); i++) {
			  if (!a.get(i).deleted)
			  	a.get(i).renderQuads();
		  }
	  }
	  
	  /**
	   * Arguments are positional: lattice name, projection name, and a duration in slot 3, where
	   * "undefined" keeps 0 and gives an instant switch.
	   */
	  public static void setGlobeLatticeProjection(String args[]) {
		  
		  String name = args[1];
		  String projection = args[2];
		  float duration = 0;
		  
		  if (!args[3].equals("undefined")) 
			  try {
				  duration = Float.parseFloat(args[3]);
			  } catch(Exception e) {
				  UI.printError("Invalid duration in setGlobeLatticeProjection");
				  return;
			  }
		  
		  GlobeLattice lattice = globeLattices.get(name);
		  if (lattice == null) {
			  UI.printError("Invalid globe lattice name "+name+" in lepton.setGlobeLatticeProjection()");
			  return;
		  }
		  
	      GlobeLatticeProjection p = GlobeLatticeProjection.latticeProjections.get(projection);
	      if (p == null) {
	    	UI.printError("Invalid projection in lepton.setGlobeLatticeProjection()");
	    	return;
	      }
	      
		  // The already validated projection object is not passed on; changeProjection looks it up
		  // again by name.
		  lattice.changeProjection(name, projection, duration, null);

	  }

	  /**
	   * Builds a hidden lattice with the same grid under the new projection, then takes over its
	   * projection and row data. Asking for the current projection does nothing.
	   */
	  private void changeProjection(String name, String projection, float duration, String p) {
		  
		  Log.e(TAG,"changeProjection  "+name+" "+projection+" duration="+duration);
		  
		  if (projection.equals(this.latticeProjection))
			  return;
		      
	      GlobeLatticeProjection targetProjection = GlobeLatticeProjection.latticeProjections.get(projection);
	      
	      // Null name and material mean this helper lattice gets no scene object and no material.
	      targetLattice = new GlobeLattice(null, null, this.latticeMap, projection, this.uv_rule, this.min_lon, this.max_lon, this.min_lat, this.max_lat, this.interval_lon, this.interval_lat, this.shift);
 
	      this.latticeProjection = projection;
	      
	      // A morph needs both meshes the same length because interpolateMesh pairs values by
	      // index; equal lengths also mean equal vertCount, so the counts need no update.
	      if (duration > 0 && targetLattice.mesh.length == mesh.length) {
	    	  Log.e(TAG,"start animation duration="+duration);
			  originMesh = new float[mesh.length];
			  System.arraycopy(mesh,0,originMesh,0,mesh.length);
			  targetMesh = new float[targetLattice.mesh.length];
			  System.arraycopy(targetLattice.mesh,0,targetMesh,0,targetMesh.length);
			  startAnimationTime = Lepton.getTime();
			  this.duration = duration;
			  // The camera's desired angles are reset to 0 when a morph starts.
			  LeptonView.CAMERA.desiredTheta = 0;
			  LeptonView.CAMERA.desiredPhi = 0;
			  proj = targetLattice.proj;
			  this.dotCoords = targetLattice.dotCoords;
	      } else {
			  proj = targetLattice.proj;
			  this.dotCoords = targetLattice.dotCoords;
			  mesh = new float[targetLattice.mesh.length];
			  System.arraycopy(targetLattice.mesh,0,mesh,0,mesh.length);
			  vertCount = targetLattice.vertCount;
			  triCount = targetLattice.triCount;
			  object.bb = targetLattice.bb;
			  dirty = true;
	      }
	      
	      // reprocess quads
	      {
	    	  // Works from a copy because the live list and table are emptied first, so the loop
	    	  // is unaffected by whatever each changeProjection call does to them.
	    	  ArrayList<GlobeLatticeQuads> l = new ArrayList<GlobeLatticeQuads>();
	    	  l.addAll(quadsArray);
	    	  quads.clear();
	    	  quadsArray.clear();
	    	  for (int i=0; i<l.size(); i++) {
	    		  GlobeLatticeQuads q = l.get(i);
	    		  q.changeProjection();
	    	  }
	      }

	      // reprocess splines
	      {
	    	  ArrayList<GlobeLatticeSpline> l = new ArrayList<GlobeLatticeSpline>();
	    	  l.addAll(splinesArray);
	    	  splines.clear();
	    	  splinesArray.clear();
	    	  for (int i=0; i<l.size(); i++) {
	    		  GlobeLatticeSpline s = l.get(i);
	    		  s.changeProjection();
	    	  }
	      }
		  
	  }

	  /**
	   * Blends positions linearly between originMesh and targetMesh, e.g. duration 2 and 0.5
	   * elapsed give t 0.25, so each coordinate becomes 0.75 of the origin plus 0.25 of the
	   * target.
	   */
	  private void interpolateMesh() {

		  float t = (float) ((ANIM_CURRENT_TIME-startAnimationTime)/duration);

		  // On completion the full target mesh, including texture and normal slots, is copied in
		  // and startAnimationTime returns to 0, which stops further calls.
		  if (t>=1) {
			  dirty = true;
			  System.arraycopy(targetMesh,0,mesh,0,mesh.length);
			  targetMesh = null;
			  originMesh = null;
			  startAnimationTime = 0;
			  object.bb = targetLattice.bb;
			  return;
		  }
		  
		  float t0 = 1-t;
		  
		  int l = vertCount*8;
		  // Only x, y and z are blended; texture and normal slots keep their origin values until
		  // the morph ends.
		  for (int i=0; i<l; i+=8) {
			  mesh[i] = originMesh[i]*t0+targetMesh[i]*t;
			  mesh[i+1] = originMesh[i+1]*t0+targetMesh[i+1]*t;
			  mesh[i+2] = originMesh[i+2]*t0+targetMesh[i+2]*t;
		  }

		  dirty = true;
	  }
	  
	  /**
	   * Log tag used by every log call in this class.
	   */
	  private static String TAG = "Lepton";
}
