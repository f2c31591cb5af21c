/*
 * Turns lists of lon, lat points into small quads snapped to a GlobeLattice's dot rows, animates
 * their scale and alpha, and draws them with OpenGL ES 2.0. The static command methods parse
 * string parameter arrays, find or register instances by name in the lattice's table and the
 * global globeQuads table, and call createMesh, which writes two triangles per point through the
 * lattice projection. Each frame renderQuads advances any running animation, uploads the mesh to a
 * VBO when dirty and draws it. createMultiQuads groups compatible quads so one head object uploads
 * and draws all their meshes as a single buffer. The static dirtyQuads flag and the static corner
 * scratch arrays are shared by all instances.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Each instance holds one named point set on one lattice plus its own scale and alpha animation
 * state; an instance that heads a multi-quads group also uploads and draws the meshes of its
 * members.
 */
public class GlobeLatticeQuads implements GlobeLatticeCascadeElement {
static private String TAG="Lepton";
/**
 * Set whenever a mesh, scale or alpha changes; this class only ever sets it to true and never
 * clears it.
 */
static public boolean dirtyQuads;
public GlobeLatticeCascade cascade;
int nPoints;
/**
 * Flat lon, lat pairs, so point i sits at indices 2i and 2i+1; addGlobeQuads grows it by
 * appending.
 */
float[] coords;
boolean deleted;
boolean dirty;
/**
 * Total floats of all member meshes in this head's group; the uploaded byte size is four times
 * this.
 */
private int subMeshesLength;
/**
 * True only for the object that started a group in addToMultiQuads; renderQuads then uploads and
 * draws every member mesh instead of its own.
 */
private boolean isMultiQuads;
private GlobeLatticeQuads inMultiQuads;
GlobeLattice lattice;
/**
 * Single GL buffer name; 0 means none yet, so renderQuads generates one on its first dirty upload.
 */
int []vbo=new int[1];
/**
 * Interleaved vertices of 8 floats each: position (3), texture coords (2), then a 3-float
 * attribute, matching the pointers set in renderQuads.
 */
float[] mesh;
int triCount=0;
int vertCount=0;
private ArrayList<GlobeLatticeQuads> subMeshes;
/**
 * Snapped center lon and lat of each point, two floats per point, in mesh order.
 */
ArrayList<Float> centers;
String name;
String material;
String parent;
LeptonMaterial mat;
float elevation;
float quadScale;
double scaleTime;
/**
 * Nonzero while a scale animation runs; holds the ANIM_CURRENT_TIME at which the current leg
 * began.
 */
double startAnimationTimeScale;
double alphaTime;
double startAnimationTimeAlpha;
float initialScale;
float targetScale;
String easeScale;
boolean scaleLoop;
float initialAlpha;
float targetAlpha;
String easeAlpha;
boolean alphaLoop;
GlobeLatticeProjection proj;
/**
 * Per-object opacity, multiplied by the owning object's effective alpha when drawing; animateAlpha
 * keeps it within 0 to 1.
 */
float alpha=1f;
boolean updateScheduled; // Set by addGlobeQuads()
LeptonObject object;

GlobeLatticeQuads () {
}

/**
 * Resets the object for a new point set and rebuilds its mesh; parent must name an existing
 * lattice, since its projection is read without a null check. With copyFrom, scale and alpha
 * animation endpoints, timings and loop flags carry over, while the current alpha still resets to
 * 1.
 */
private void init (String n, String m, String parName, float el, float quadS, float[] coords, GlobeLatticeQuads copyFrom) {
   name=n;
   material=m;
   mat=GlobeLattice.getMaterial(m,"createGlobeQuads");
   parent=parName;
   elevation=el;
   quadScale=quadS;
   this.coords=coords;
   lattice=GlobeLattice.globeLattices.get(parent);
   proj=lattice.proj;
   triCount=0;
   vertCount=0;
   updateScheduled=false;
   alpha=1f;
   if (copyFrom!=null) {
      // Copy scale and alpha into new createGlobeQuads()
      quadScale=copyFrom.quadScale;
      initialScale=copyFrom.initialScale;
      targetScale=copyFrom.targetScale;
      startAnimationTimeScale=copyFrom.startAnimationTimeScale;
      initialAlpha=copyFrom.initialAlpha;
      targetAlpha=copyFrom.targetAlpha;
      startAnimationTimeAlpha=copyFrom.startAnimationTimeAlpha;
      scaleTime=copyFrom.scaleTime;
      alphaTime=copyFrom.alphaTime;
      scaleLoop=copyFrom.scaleLoop;
      alphaLoop=copyFrom.alphaLoop;
   }
   else {
      quadScale=1;
      startAnimationTimeScale=0;
      startAnimationTimeAlpha=0;
      scaleTime=alphaTime=0;
      scaleLoop=alphaLoop=false;
      initialScale=targetScale=initialAlpha=targetAlpha=1;
   }
   // createMesh reads coords, lattice and proj, so it must run after they are assigned.
   createMesh();
   dirtyQuads=true;
}

@Override
public void setCascade (GlobeLatticeCascade cascade) {
   this.cascade=cascade;
}

/**
 * Expects pars[1] name, pars[2] material, pars[3] parent lattice, pars[4] elevation, pars[5]
 * scale, then lon, lat pairs from pars[6] on; ten entries give two points. A name already on the
 * parent lattice is rebuilt in place rather than registered twice.
 */
public static void createGlobeQuads (String[] pars) {
   String name=pars[1];
   String material=pars[2];
   String parName=pars[3];
   float elevation;
   float quadScale;
   try {
      elevation=Float.parseFloat(pars[4]);
      quadScale=Float.parseFloat(pars[5]);
   }
   catch (Exception e) {
      UI.printError("Invalid elevation/scale paramater in lepton.createGlobeQuads()");
      return;
   }
   LeptonMaterial m=GlobeLattice.getMaterial(material,"createGlobeQuads");
   if (m==null)
      return;
   GlobeLattice g=GlobeLattice.globeLattices.get(parName);
   if (g==null) {
      UI.printError("Invalid parent "+parName+" in lepton.createGlobeQuads()");
      return;
   }
   int nPoints=pars.length-6;
   float []coords=new float[nPoints];
   for (int i=0; i<coords.length; i++) {
      try {
         coords[i]=Float.parseFloat(pars[i+6]);
      }
      catch (Exception e) {
         UI.printError("Invalid coordinates in quads "+name);
         return;
      }
   }
   // An odd count would leave a lon without its lat, and fewer than two entries means no point at
   // all.
   if (coords==null || coords.length%2!=0 || coords.length<2) {
      UI.printError("Invalid quads coordinates array in lepton.createGlobeQuad()");
      return;
   }
   if (g.quads==null) {
      g.quads=new Hashtable<String,GlobeLatticeQuads>();
   }
   if (GlobeLattice.globeQuads==null) {
      GlobeLattice.globeQuads=new Hashtable<String,GlobeLatticeQuads>();
   }
   if (g.quadsArray==null)
      g.quadsArray=new ArrayList<GlobeLatticeQuads>();
   GlobeLatticeQuads quads=g.quads.get(name);
   // Reusing the existing instance keeps its table entries, its place in quadsArray and its VBO
   // name.
   if (quads!=null) {
      // Modify existing globe quad
      quads.init(name,material,parName,elevation,quadScale,coords,null);
   }
   else {
      // Add a new globe quad
      quads=new GlobeLatticeQuads();
      quads.init(name,material,parName,elevation,quadScale,coords,null);
      g.quads.put(name,quads);
      GlobeLattice.globeQuads.put(name, quads);
      // renderQuads multiplies this object's effective alpha into the color, so it must be set
      // before the first draw.
      quads.object=g.object;
      g.quadsArray.add(quads);
   }
}

// Parses extra coordinates for an existing globe quads object and schedules an update
public static void addGlobeQuads (String[] pars) {
   String name=pars[1];
   int len=pars.length-2;
   float []coords=new float[len];
   for (int i=0; i<coords.length; i++) {
      try {
         coords[i]=Float.parseFloat(pars[i+2]);
         Log.d(TAG,"addQuad "+pars[1]+" "+coords[i]);
      }
      catch (Exception e) {
         UI.printError("Invalid coordinates in quads "+name);
         return;
      }
   }
   // The name must already exist from createGlobeQuads; new pairs go after the old ones and the
   // whole mesh is rebuilt, not just the added points.
   GlobeLatticeQuads g=GlobeLattice.globeQuads.get(name);
   if (g==null) {
      UI.printError("Invalid globe quads object "+name+" in lepton.addGlobeQuads()");
      return;
   }
   float []tmp=new float[g.coords.length+coords.length];
   System.arraycopy(g.coords, 0, tmp, 0, g.coords.length);
   System.arraycopy(coords, 0, tmp, g.coords.length, coords.length);
   g.coords=tmp;
   g.createMesh();
   dirtyQuads=true;
   g.updateScheduled=true;
}

private void createMesh () {
   nPoints=coords.length/2;
   // Two triangles of three vertices of 8 floats give 48 floats per point.
   mesh=new float[nPoints*2*3*8];
   triCount=0;
   vertCount=0;
   centers=new ArrayList<Float>();
   int vertexCount=0;
   // Gen quad for each point

   for (int i=0; i<nPoints; i++) {
      float lon=coords[i*2+0];
      float lat=coords[i*2+1];

      float el=elevation;
      float xCenter;

      // Find matching dots coords, if any
      int latIndex=(int)(Math.floor((lat-lattice.min_lat)/lattice.interval_lat));
      // Snaps lat to the center of its lattice row: with min_lat -90 and interval_lat 2, lat 10.5
      // gives row floor(100.5/2)=50 and center 11.
      float lat_center=lattice.min_lat+latIndex*lattice.interval_lat+lattice.interval_lat/2;

      // If lat is between dots lat min and max, find map point 
      float maxLon=-1000000;

      float width=0;
      // A row index outside dotCoords gives null, so the point falls back to a virtual tile.
      ArrayList<Float> lonIndex=(latIndex>=0 && latIndex<lattice.dotCoords.length)?lattice.dotCoords[latIndex]:null;

      if (lonIndex!=null) {
         // Each row is a list of min, max lon pairs read two at a time; the first interval with
         // min <= lon < max wins.
         for (int j=0; j<lonIndex.size(); j+=2) {

            float min=lonIndex.get(j);
            float max=lonIndex.get(j+1);
            width=max-min;
            if (lon>=min && lon<max) {
               lon=min;
               maxLon=max;
               break;
            }
         }
      }
      // -1000000 is the sentinel left in maxLon when no interval matched.
      if (maxLon==-1000000) {
         // Not inside any dot interval, use a 'virtual' tile instead
         width=width/2;
         // Half the width of the last interval scanned is used, or 0 if the row had none, which
         // yields a zero-width quad at the raw lon.
         xCenter=lon;

      }
      else {
         // Inside a segment, look at size of current segment
         width=(maxLon-lon)/2;
         // Example: lon 5 inside interval [4,6] gives center 5 and half-width 1, so the quad spans
         // lon 4 to 6.
         xCenter=(maxLon+lon)/2;

      }
      // Quad corners
      float minLat=lat_center-lattice.interval_lat/2;
      // The quad spans the full row height, so quads in one row line up with its dots.
      float maxLat=lat_center+lattice.interval_lat/2;

      // Save center
      centers.add(xCenter);
      centers.add(lat_center);

      // Generate quads
      proj.transform(corner0, xCenter-width, minLat, el);
      // Corners 0 and 1 form the lower-longitude edge (bottom, top), 2 and 3 the higher one, all
      // at the same elevation.
      proj.transform(corner1, xCenter-width, maxLat, el);
      proj.transform(corner2, xCenter+width, minLat, el);
      proj.transform(corner3, xCenter+width, maxLat, el);
      proj.transform(centerXYZ, xCenter, lat_center, el);
      // Triangles 0-1-3 and 0-3-2 cover the quad; each vertex also gets the projected center and a
      // corner texture coordinate.
      vertexCount=lattice.createVertex(mesh, vertexCount, corner0, centerXYZ, 0, 1);
      vertexCount=lattice.createVertex(mesh, vertexCount, corner1, centerXYZ, 0, 0);
      vertexCount=lattice.createVertex(mesh, vertexCount, corner3, centerXYZ, 1, 0);

      vertexCount=lattice.createVertex(mesh, vertexCount, corner0, centerXYZ, 0, 1);
      vertexCount=lattice.createVertex(mesh, vertexCount, corner3, centerXYZ, 1, 0);
      vertexCount=lattice.createVertex(mesh, vertexCount, corner2, centerXYZ, 1, 1);

      triCount+=2;
      vertCount+=6;
      dirty=true;
   }
}
/**
 * Scratch buffers shared by every instance and overwritten for each point in createMesh.
 */
private static float[] corner0=new float[3];
private static float[] corner1=new float[3];
private static float[] corner2=new float[3];
private static float[] corner3=new float[3];
private static float[] centerXYZ=new float[3];

public void renderQuads () {
   // Nothing is drawn while the lattice's own animation is running.
   if (lattice.startAnimationTime>0)
      return;
   Shaders.useProgram(Shaders.LATTICE_SHADER);
   if (deleted)
      return;
   // Animation in progress?
   if (startAnimationTimeScale>0) {
      animateScale();
   }
   if (startAnimationTimeAlpha>0) {
      animateAlpha();
   }
   // dirty is set by createMesh and when a group head is formed, so the buffer is re-uploaded only
   // after such a change.
   if (dirty) {
      if (vbo[0]==0)
         GLES20.glGenBuffers(1,vbo,0);
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,vbo[0]);
      if(isMultiQuads) {
         // Allocates the whole group buffer first, then copies each member mesh right behind the
         // previous one; offsets are in bytes, hence the factor 4.
         GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, subMeshesLength*4,null, GLES20.GL_STATIC_DRAW);

         int offset=0;
         for(int i=0;i<subMeshes.size(); i++) {
            float[] km=subMeshes.get(i).mesh;
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset, km.length*4, FloatBuffer.wrap(km));
            offset+=subMeshes.get(i).mesh.length*4;
         }
         Log.d(TAG,"Load mesh of "+name);
      }
      else {
         GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.length*4, FloatBuffer.wrap(mesh), GLES20.GL_STATIC_DRAW);
      }
      dirty=false;
   }
   else
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,vbo[0]);

   // Set color & texture
   float inverseEffectiveAlpha=object.effectiveAlpha*alpha;
   // Color is premultiplied by the combined opacity: material red 1 at opacity 0.5 becomes red 0.5
   // with alpha 0.5.
   Uniforms.setUniform4f(2, mat.r*inverseEffectiveAlpha, mat.g*inverseEffectiveAlpha,
                         mat.b*inverseEffectiveAlpha, inverseEffectiveAlpha);

   mat.texture.setTexture(false, false, false, true);
   // Set cascade uniforms
   if (cascade!=null)
      cascade.setUniforms();
   else
      Uniforms.setUniform1f(Uniforms.cascadeA, -1);

   Uniforms.setUniform1f(Uniforms.quadScale, quadScale);
   Uniforms.setUniform1f(Uniforms.quadAlpha, alpha);

   // Blending is turned on only when the quads are translucent or the material has alpha.
   if (object.effectiveAlpha*alpha<1 || mat.hasAlpha())
      GlobeLattice.enableBlend(true);

   GLES20.glColorMask(true,true,true,true);
   GLES20.glDepthMask(true);
   GLES20.glEnable(GLES20.GL_DEPTH_TEST);

   // Set vertex, texture coords and normal vector attributes
   GLES20.glEnableVertexAttribArray(0);
   // A stride of 32 bytes is 8 floats; the three attributes start at floats 0, 3 and 5.
   GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 8*4, 0);
   GLES20.glEnableVertexAttribArray(1);
   GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 8*4, 3*4);
   GLES20.glEnableVertexAttribArray(2);
   GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 8*4, 5*4);
   LeptonMaterial.enableCullFace(true);
   Uniforms.setUniform1f(12, 0f);
   Uniforms.setUniform1f(13, 0f);
   if (isMultiQuads) {
      // Vertex count is total floats over 8: three members of two points each give 288 floats, 36
      // vertices and 12 triangles.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,subMeshesLength/8);
      Lepton.TRI_COUNT+=subMeshesLength/8/3;
   }
   else {
      GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,vertCount);
      Lepton.TRI_COUNT+=triCount;
   }
   Lepton.BATCH_COUNT++;
   // Depth writes are switched off again once drawing is done.
   GLES20.glDepthMask(false);
   GLES20.glEnable(GLES20.GL_DEPTH_TEST);
}

// Can be called many times, simply modify
public static void setGlobeQuadScale (String[] pars) {
   // Expects pars[2] target scale, pars[3] duration or "undefined", pars[4] ease name or
   // "undefined", and pars[5] "true" to loop.
   String name=pars[1];
   boolean loop=pars[5].equals("true");
   float newScale=0;
   float time=0;
   try {
      newScale=Float.parseFloat(pars[2]);
      if (!pars[3].equals("undefined")) {
         time=Float.parseFloat(pars[3]);
      }
   }
   catch (Exception e) {
      UI.printError("Invalid scale in setGlobeQuadScale  "+name);
      return;
   }
   GlobeLatticeQuads g=GlobeLattice.globeQuads.get(name);
   if (g!=null) {
      // If 0 time, stop current animation, if any
      if (time>0) {
         g.scaleTime=time;
         // The animation starts from the current scale, so a call during a running animation
         // continues from the present value.
         g.initialScale=g.quadScale;
         g.targetScale=newScale;
         // Optional ease
         if (!pars[4].equals("undefined"))
            g.easeScale=pars[4];
         g.scaleLoop=loop;
         g.startAnimationTimeScale=GlobeLattice.ANIM_CURRENT_TIME;
      }
      else {
         // A duration of 0 or "undefined" sets the scale at once and cancels any running scale
         // animation.
         g.quadScale=newScale;
         g.scaleLoop=false;
         g.startAnimationTimeScale=0;
         g.easeScale=null;
      }
      dirtyQuads=true;
   }
   else
      UI.printError("Invalid quad "+name+" in setGlobeQuadScale");
}

// Advances the scale animation
private void animateScale () {
   if (startAnimationTimeScale==0)
      return;
   // ratio is elapsed time over duration: started at 10, now 10.5, duration 2 gives 0.25, so scale
   // going 1 to 3 becomes 1.5.
   float ratio=(float)((GlobeLattice.ANIM_CURRENT_TIME-startAnimationTimeScale)/scaleTime);
   if (easeScale!=null) {
      // With an ease the ratio is clamped to 1 before easing; without one it may pass 1, and the
      // 0.999 check then ends the leg.
      if (ratio>1)
         ratio=1;
      ratio=Ease.ease(easeScale, ratio);
   }
   if (ratio>=0.999f) {
      // New position reached for this quad
      if (scaleLoop) {
         // Looping swaps the endpoints and restarts the clock, so the value goes back and forth.
         float tmp=targetScale;
         targetScale=initialScale;
         initialScale=tmp;
         // Keep going
         startAnimationTimeScale=GlobeLattice.ANIM_CURRENT_TIME;
      }
      else {
         // Stop animation for this quad
         this.startAnimationTimeScale=0;
         quadScale=targetScale;
         easeScale=null;
         dirtyQuads=true;
      }
   }
   else {
      // Set intermediate value, between initial and target positions, according to ratio [0..1].
      quadScale=initialScale*(1-ratio)+targetScale*ratio;
   }
}

// Can be called many times, simply modify
public static void setGlobeQuadAlpha (String[] pars) {
   String name=pars[1];
   boolean loop=pars[5].equals("true");
   float newAlpha=0;
   float time=0;
   try {
      newAlpha=Float.parseFloat(pars[2]);
      if (!pars[3].equals("undefined")) {
         time=Float.parseFloat(pars[3]);
      }
   }
   catch (Exception e) {
      UI.printError("Invalid scale in setGlobeQuadAlpha  "+name);
      return;
   }
   GlobeLatticeQuads g=GlobeLattice.globeQuads.get(name);
   if (g!=null) {
      // If 0 time, stop current animation, if any
      if (time>0) {
         g.alphaTime=time;
         // As with scale, the animation starts from the current alpha rather than from the old
         // target.
         g.initialAlpha=g.alpha;
         g.targetAlpha=newAlpha;
         // Optional ease
         if (!pars[4].equals("undefined"))
            g.easeAlpha=pars[4];
         g.alphaLoop=loop;
         g.startAnimationTimeAlpha=GlobeLattice.ANIM_CURRENT_TIME;
      }
      else {
         g.alpha=newAlpha;
         g.alphaLoop=false;
         g.startAnimationTimeAlpha=0;
         g.easeAlpha=null;
      }
      dirtyQuads=true;
   }
   else
      UI.printError("Invalid quad "+name+" in setGlobeQuadAlpha");
}

// Advances the alpha animation
private void animateAlpha () {
   if (startAnimationTimeAlpha==0)
      return;
   float ratio=(float)((GlobeLattice.ANIM_CURRENT_TIME-startAnimationTimeAlpha)/alphaTime);
   if (easeAlpha!=null) {
      if (ratio>1)
         ratio=1;
      ratio=Ease.ease(easeAlpha, ratio);
   }
   if (ratio>=0.999) {
      // New position reached for this quad
      if (alphaLoop) {
         float tmp=targetAlpha;
         targetAlpha=initialAlpha;
         initialAlpha=tmp;
         // Keep going
         startAnimationTimeAlpha=GlobeLattice.ANIM_CURRENT_TIME;
      }
      else {
         // Stop animation for this quad
         startAnimationTimeAlpha=0;
         alpha=targetAlpha;
         // Kept within 0 to 1 because alpha scales the color and decides whether blending is on.
         if (alpha<0)
            alpha=0;
         if (alpha>1)
            alpha=1;
      }
   }
   else {
      // Set intermediate value, between initial and target positions, according to ratio [0..1].
      alpha=initialAlpha*(1-ratio)+targetAlpha*ratio;
      if (alpha<0)
         alpha=0;
      if (alpha>1)
         alpha=1;
   }
}

/**
 * Frees this object's VBO and registers a rebuilt copy under the same name in both tables, so
 * later lookups by name reach the copy.
 */
public void changeProjection () {
   // Delete previous VBO (will be replaced and repainted on next frame)
   if (vbo[0]!=0)
      GLES20.glDeleteBuffers(1, vbo, 0);
   // Re-compute mesh according to new projection, in a newly allocated GlobeQuads
   proj=lattice.proj;
   // Keep old alpha/scale animation
   GlobeLatticeQuads quads=new GlobeLatticeQuads();
   // Passing this as copyFrom carries over the scale and alpha animation state.
   quads.init(name,material,parent,elevation,quadScale,coords,this);
   quads.object=object;
   GlobeLattice.globeQuads.put(name,quads);
   lattice.quads.put(name,quads);
   // The copy is appended to quadsArray while this instance remains in the list.
   lattice.quadsArray.add(quads);
   dirtyQuads=true;
}

// True if both quads can share one multi-quads buffer
private boolean similarTo (GlobeLatticeQuads quads) {
   // Grouping needs the same lattice, material, alpha and scale; only this object's animation
   // times are checked, and it must have none running, because a group is drawn with one set of
   // uniforms.
   return parent.equals(quads.parent) && alpha==quads.alpha && material.equals(quads.material) &&
          quadScale==quads.quadScale && startAnimationTimeAlpha==0 && startAnimationTimeScale==0;
}

/**
 * Rebuilds the groups of every registered lattice.
 */
public static void createMultiQuads () {
   Enumeration<GlobeLattice>it=GlobeLattice.globeLattices.elements();
   while(it.hasMoreElements())
      createMultiQuads(it.nextElement());
}

public static void createMultiQuads (GlobeLattice lattice) {
   double t0=Lepton.getTime();
   // Groups are rebuilt from scratch each call; null, deleted and fully transparent quads are left
   // out.
   lattice.multiQuadsArray=new ArrayList<GlobeLatticeQuads>();
   int s=lattice.quadsArray.size();
   for (int i=0; i<s; i++) {
      GlobeLatticeQuads quads=lattice.quadsArray.get(i);
      if (quads!=null && !quads.deleted && quads.alpha!=0)
         quads.addToMultiQuads();
   }
   Log.d(TAG,lattice.name+" "+lattice.multiQuadsArray.size()+" multi-quads created. time="+(Lepton.getTime()-t0));
}

/**
 * First fit: joins the first existing head it matches, adding its mesh length to that head's
 * total, or else becomes a new head of its own group.
 */
private void addToMultiQuads () {
   GlobeLattice lattice=this.lattice;
   for (int i=0; i<lattice.multiQuadsArray.size(); i++) {
      GlobeLatticeQuads quads=lattice.multiQuadsArray.get(i);
      if (similarTo(quads)) {
         inMultiQuads=quads;
         // A member no longer draws as a head, even if it headed a group in an earlier pass.
         isMultiQuads=false;
         quads.subMeshes.add(this);
         quads.subMeshesLength+=mesh.length;
         return;
      }
   }
   // Start a new multi-quads with this mesh
   inMultiQuads=this;
   isMultiQuads=true;
   subMeshesLength=mesh.length;
   subMeshes=new ArrayList<GlobeLatticeQuads>();
   subMeshes.add(this);
   // dirty forces the next renderQuads on this head to upload the merged group buffer.
   dirty=true;
   lattice.multiQuadsArray.add(this);
}
}
