/*
 * Builds, stores and draws textured ribbons that follow a path of lon/lat control points over a
 * globe lattice, in either its flat or its spherical projection. Static command handlers take
 * string tokens to create, join or scroll splines by name. Each spline snaps its end points to
 * lattice dots, inserts a point one Catmull-Rom step inside each end, samples the curve, projects
 * the samples and turns each consecutive pair into two triangles whose width comes from a
 * per-point radius. Splines of one lattice with identical drawing state are grouped so that one of
 * them uploads and draws all their meshes in a single call.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One ribbon on one lattice; shared static scratch vectors are used while meshing, so meshes must
 * be built one at a time.
 */
public class GlobeLatticeSpline implements GlobeLatticeCascadeElement {

	private static String TAG = "Lepton";

	private GlobeLattice lattice;
	public GlobeLatticeProjection proj;
	private LeptonMaterial mat; 

	private String name, material, parent;
	/**
	 * coords holds 4 floats per point (lon, lat, a third value passed to the projection, radius);
	 * createdWithCoords keeps the snapped but not yet extended input so the spline can be rebuilt;
	 * origCoords keeps the extended control points.
	 */
	private float[] origCoords, coords, createdWithCoords;
	private LeptonObject object;

	/**
	 * Raised after every creation, join, offset change or finished animation of any spline.
	 */
	public static boolean dirtySplines = true;
	public boolean above; // draw under or over stars and dots
	public boolean dirty = true;
	/**
	 * A zero entry means no GL buffer has been generated yet.
	 */
	private int[] vbo = new int[1];

	private double startAnimationTime = 0;
	private boolean paused = false;
	private double duration;
	public float alpha = 1;
	/**
	 * UV scroll offsets sent to the shader; during an animation du and dv are interpolated from
	 * the start to the end values.
	 */
	private float du = 0, dv = 0, startU = 0, startV = 0, endU = 0, endV = 0;

	public boolean deleted = false;
	private boolean repeatV;

	public GlobeLatticeCascade cascade;
	public boolean onSphereOnly = false, onFlatOnly = false;
	private boolean ADJUST_INITIAL_FINAL = true, ADJUST_SPLINES_TO_DOTS = true;

	/**
	 * Tokens are: 1 name, 2 material, 3 parent lattice, 4 repeatV flag, 5 above flag, then from
	 * index 6 the coordinates in groups of 4. A spline whose name already exists on the lattice is
	 * re-initialised in place; a new one is registered in the lattice map, the global map and the
	 * lattice list.
	 */
	public static void createGlobeSpline(String[] tokens){
		String name = tokens[1];
		int nCoords = tokens.length - 6;
		float[] coords = new float[nCoords];
		try{
			for (int i = 0; i < nCoords; i++){
				coords[i] = Float.parseFloat(tokens[i + 6]);
			}
		}catch(Exception e){
			UI.printError("Invalid coordinates in spline "+name);
			return;
		}
		String material = tokens[2];
		LeptonMaterial mat = GlobeLattice.getMaterial(material, "createGlobeSpline"); if (mat == null) return; 
		String parent = tokens[3];
		GlobeLattice lattice = GlobeLattice.globeLattices.get(parent);
		if (lattice == null){
			UI.printError("Invalid parent "+parent+" in lepton.createGlobeSpline()");
			return;
		}
		// At least two points of 4 floats are required; for example 9 numbers after the flags are
		// rejected because 9 is not a multiple of 4.
		if (nCoords == 0 || (nCoords % 4) != 0 || nCoords < 8){
			UI.printError("Invalid spline coordinates array in lepton.createGlobeSpline()");
			return;
		}
		if (lattice.splines == null) lattice.splines = new Hashtable<String, GlobeLatticeSpline>();
		GlobeLatticeSpline spline = lattice.splines.get(name);
		boolean repeatV = tokens[4].equals("true");
		boolean above = tokens[5].equals("true");
		if (spline != null) { 
			spline.init(name, material, parent, repeatV, coords, above);
		}else{
			spline = new GlobeLatticeSpline();
			lattice.splines.put(name, spline);
			spline.init(name, material, parent, repeatV, coords, above);
			if (GlobeLattice.globeSplines == null) GlobeLattice.globeSplines = new Hashtable<String, GlobeLatticeSpline>();
			GlobeLattice.globeSplines.put(name, spline);
			if (lattice.splinesArray == null) lattice.splinesArray = new ArrayList<GlobeLatticeSpline>();
			lattice.splinesArray.add(spline);
			spline.object = lattice.object;
		}
		dirtySplines = true;
	}

	/**
	 * Resets animation, alpha, offsets and flags, then rebuilds the mesh from scratch using the
	 * parent lattice's current projection.
	 */
	private void init(String name, String material, String parent, boolean repeatV, float[] coords, boolean above){
		this.name = name;
		this.material = material;
		this.mat = GlobeLattice.getMaterial(material, "createGlobeSpline");
		this.parent = parent;
		this.repeatV = repeatV;
		this.coords = coords;
		this.above = above;
		this.lattice = GlobeLattice.globeLattices.get(parent);
		this.object = lattice.object;
		this.proj = lattice.proj;
		this.startAnimationTime = 0;
		this.paused = false;
		this.alpha = 1;
		this.du = 0;
		this.dv = 0;
		this.deleted = false;
		this.onSphereOnly = false;
		this.onFlatOnly = false;
		// The copy is taken before adjust(), because adjust() writes the snapped end points back
		// into the passed array.
		createdWithCoords = new float[coords.length];
		System.arraycopy(coords, 0, createdWithCoords, 0, coords.length);
		adjust();
		createMesh();
	}

	@Override
	public void setCascade(GlobeLatticeCascade c) {
		this.cascade = c;
	}

	/**
	 * Planar distance using only lon and lat of points i and i+1; the third value and radius are
	 * ignored.
	 */
	private float segmentLength(float[] C, int i) {
		float x1 = C[i * 4 + 0], y1 = C[i * 4 + 1];
		float x2 = C[(i + 1) * 4 + 0], y2 = C[(i + 1) * 4 + 1];
		float dx = (x2 - x1), dy = (y2 - y1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Produces an array 8 floats longer: p0, a new point near p0, p1 … p(N-2), a new point near
	 * p(N-1), p(N-1). For two input points (8 floats) the result is 16 floats with only the two
	 * new points between the originals.
	 */
	private void adjust(){
		float [] c = coords;
		if (ADJUST_SPLINES_TO_DOTS){
			//Adjust initial and final points to dots
			GlobeLatticeProjection.lonLatRoundToQuad(lattice, c[0],c[1], null);
			c[0] = GlobeLatticeProjection.rounded[0];
			c[1] = GlobeLatticeProjection.rounded[1];
			int s = c.length;
			GlobeLatticeProjection.lonLatRoundToQuad(lattice, c[s-4], c[s-3], null);
			c[s-4] = GlobeLatticeProjection.rounded[0];
			c[s-3] = GlobeLatticeProjection.rounded[1];
		}
		//adjust initial and final
		if (ADJUST_INITIAL_FINAL){
			int N = c.length/4;
			float d, t;
			float [] r = new float[c.length + 8];
			ArrayList<Float> ptArray = new ArrayList<Float>();
			//keep the 1st point and add a point one step along the first segment
			for (int i = 0; i < 4; i++) ptArray.add(c[i]);
			d = segmentLength(c, 0);
			r[0] = c[0]; r[1] = c[1]; r[2] = c[2]; r[3] = c[3];
			r[4] = c[4]; r[5] = c[5]; r[6] = c[6]; r[7] = c[6];
			// The new point lies CATMULL_ROM_STEP along the first segment; for example, with a
			// step of 1 and a segment 4 long, t = 0.25 puts it a quarter of the way to p1.
			t = CatmullRom.CATMULL_ROM_STEP / d;
			r[4] = r[0] + (r[4] - r[0]) * t;
			r[5] = r[1] + (r[5] - r[1]) * t;
			r[6] = c[6];
			// It takes the third value of p1 but keeps the radius of p0.
			r[7] = c[3];
			ptArray.add(r[4]); ptArray.add(r[5]); ptArray.add(r[6]); ptArray.add(r[7]);
			for (int i = 4; i < c.length-4; i++) ptArray.add(c[i]);
			//add a point one step before the last point and keep the last point
			d = segmentLength(c, N - 2);
			r[8] = c[(N - 2) * 4 + 0]; r[9] = c[(N - 2) * 4 + 1]; r[10] = c[(N - 2) * 4 + 2]; r[11] = c[(N - 2) * 4 + 3];
			r[12] = c[(N - 1) * 4 + 0]; r[13] = c[(N - 1) * 4 + 1]; r[14] = c[(N - 1) * 4 + 2]; r[15] = c[(N - 1) * 4 + 3];
			// Measured back from the end, the point lies one step before p(N-1); for a segment of
			// length 4 and a step of 1, t = 0.75 from p(N-2).
			t = (d - CatmullRom.CATMULL_ROM_STEP) / d;
			r[12] = r[8] + (r[12] - r[8]) * t;
			r[13] = r[9] + (r[13] - r[9]) * t;
			// The inserted point keeps the third value of the last point and the radius of p(N-2).
			r[15] = r[11];
			ptArray.add(r[12]); ptArray.add(r[13]); ptArray.add(r[14]); ptArray.add(r[15]);
			for (int i = c.length-4; i < c.length; i++) ptArray.add(c[i]);
			c = new float[ptArray.size()];
			for (int i = 0; i < c.length; i++) c[i] = ptArray.get(i);
		}
		coords = c;
	}

	private int nPoints;
	private float totalLength, currLength;
	public float [] mesh;
	private float [][] xyz;
	private float [] length;
	private float [] normal;
	private int triCount, vertCount, vertexIndex = 0;
	private float[] radius;

	/**
	 * Turns the control points into a triangle list of 8 floats per vertex: position (3), uv (2)
	 * and center (3), matching the 32-byte stride used when drawing.
	 */
	private void createMesh(){
		nPoints = coords.length / 4;
		triCount = vertCount = 0;
		// A flat projection uses a fixed +z normal; on a sphere the normal is recomputed for each
		// point in createTrapezoid.
		if (proj.isFlat){ normal = new float[]{0,0,1}; }
		if (proj.isSphere){normal = new float[3]; }
		vertexIndex = 0;
		this.totalLength = this.currLength = 0;

		origCoords = coords;

		// Catmull-Rom: calculate spline points
		CatmullRom newCR = new CatmullRom(coords, CatmullRom.CATMULL_ROM_STEP);
		newCR.calculate();	
		// From here on coords holds the sampled curve, still 4 floats per sample.
		this.coords = newCR.getSpline();	
		int nSpline = coords.length;

		nPoints = nSpline / 4;
		xyz = new float[nPoints][];
		this.radius = new float[nPoints];
		this.length = new float[nPoints];

		int auxPointIndex = 0;
		float prevX = 0, prevY = 0, prevZ = 0;
		for (int i = 0; i < nSpline; i += 4) {
			//Transform and store xyz and radius of the point
			xyz[auxPointIndex] = new float[3];
				proj.transform(xyz[auxPointIndex], coords[i], coords[i + 1], coords[i + 2]);
			// A zero radius becomes 0.001 so the ribbon keeps a tiny width.
			radius[auxPointIndex] = coords[i+3] == 0? 0.001f: coords[i + 3];
			if (auxPointIndex > 0){
				length[auxPointIndex] = (float) Math.sqrt((xyz[auxPointIndex][0]-prevX)*(xyz[auxPointIndex][0]-prevX) + 
				(xyz[auxPointIndex][1]-prevY)*(xyz[auxPointIndex][1]-prevY) + (xyz[auxPointIndex][2]-prevZ)*(xyz[auxPointIndex][2]-prevZ));
				totalLength += length[auxPointIndex];
			}
			prevX = xyz[auxPointIndex][0];
			prevY = xyz[auxPointIndex][1];
			prevZ = xyz[auxPointIndex][2];
			//Points with no length are overwritten by the next one
			if (auxPointIndex == 0 || length[auxPointIndex] > 0) auxPointIndex++;
		}

		//recalculate nPoints without the non-visible points
		nPoints = auxPointIndex;
		
		//Create mesh
		mesh = new float[(nPoints - 1) * 2 * 3 * 8];
		// Calls must run in order, because each trapezoid starts from the end vertices and
		// direction left by the previous call.
		for (int idx = 0; idx < nPoints - 1; idx++){
			createTrapezoid(idx, idx + 1);
		}
		dirty = true;
	}

	// Build the vertices of the trapezoid between idx-th and curPos point
	private static float startLeft[] = new float[3], startRight[] = new float[3],
	endLeft[] = new float[3], endRight[] = new float[3];
	private static float[] prev2 = new float[3], prev3 = new float[3];
	private static float[] prevXYZ = new float[3];
	private static float[] temp0 = new float[3], 
	temp1 = new float[3], temp2 = new float[3], 
	dir0 = new float[3], dir1 = new float[3];
	private static float[] dummyCenter = new float[3];

	/**
	 * Each end vertex is pushed sideways by the radius along the normalized vec3CrossProduct2 of
	 * the travel direction and the surface normal, one side with +radius and the other with
	 * -radius.
	 */
	private void createTrapezoid(int idx, int curPos) {
		// On a sphere the normal is the unit vector from the projection center to the current
		// point.
		if (proj.isSphere){
			MatrUtil.vec3Subtract(temp0, xyz[curPos], proj.center);
			MatrUtil.vec3Normalize(normal, temp0);
		}
		// Only the first segment computes its own start vertices; later segments reuse the
		// previous end vertices.
		if (idx == 0){ //Initial case: Build start vertices from the first point

			MatrUtil.vec3Subtract(dir0, xyz[curPos], xyz[idx]);
			System.arraycopy(dir0, 0, dir1, 0, 3);
			System.arraycopy(dir0, 0, temp2, 0, 3);

			MatrUtil.vec3CrossProduct2(temp1, temp2, normal);// aux[] = derecha
			MatrUtil.vec3Normalize(temp0, temp1);
			//get this direction to full radius
			MatrUtil.vec3MultByScalar(temp1, temp0, radius[idx]);
			//and add start point to get this vertex point
			MatrUtil.vec3Add(startLeft, xyz[idx], temp1);
			//opposite side
			MatrUtil.vec3MultByScalar(temp1, temp0, -radius[idx]);
			MatrUtil.vec3Add(startRight, xyz[idx], temp1);
		}

		// At the last point dir1 equals dir0, so the end edge is perpendicular to the last
		// segment.
		if (curPos == nPoints - 1) { //Final case
			System.arraycopy(dir0, 0, temp2, 0, 3);
		} else {
			if (xyz[curPos + 1] != null) {
				MatrUtil.vec3Subtract(dir1, xyz[curPos + 1], xyz[curPos]);
				// At interior points the side vector is taken from the sum of the incoming and
				// outgoing directions, which sets the end edge between the two segments.
				if (MatrUtil.vec3Length(dir1) > 0.0) //average of both directions
					MatrUtil.vec3Add(temp2, dir0,dir1);
				else System.arraycopy(dir0, 0, temp2, 0, 3);
			} else System.arraycopy(dir0, 0, temp2, 0, 3);
		}
			MatrUtil.vec3CrossProduct2(temp1, temp2, normal); // aux[] = derecha
			MatrUtil.vec3Normalize(temp0, temp1); //normal del triangulo que lleva al siguiente
			MatrUtil.vec3Normalize(temp1, dir1);
			// corr widens the offset at bends: mod is the side vector projected on the outgoing
			// direction, times the radius; on a straight run they are perpendicular, mod is 0 and
			// corr equals the radius.
			float mod = MatrUtil.vec3DotProduct(temp0, temp1) * radius[curPos];
			float corr = (float) Math.sqrt(radius[curPos] * radius[curPos] + mod * mod);
			MatrUtil.vec3MultByScalar(temp1, temp0, corr);
			MatrUtil.vec3Add(endLeft, xyz[curPos], temp1);
			MatrUtil.vec3MultByScalar(temp1, temp0, -corr);
			MatrUtil.vec3Add(endRight, xyz[curPos], temp1);

		//Texture coordinate along the spline
		float u0, u1;
		// With repeatV, u drops by segment length over the diameter, so the texture repeats; for
		// example radius 0.5 and a segment of length 2 take u from 1 to -1.
		if (repeatV) { 
			u0 = 1 - currLength / (2 * radius[curPos]);
			u1 = 1 - (currLength  + length[curPos])/ (2 * radius[curPos]);
			currLength += length[curPos];
		} else {
			// Without repeatV, u runs from 1 to 0 over the whole spline; with totalLength 10,
			// currLength 4 and a segment of 2, u0 = 0.6 and u1 = 0.4.
			u0 = 1 - currLength / totalLength;
			u1 = 1 - (currLength + length[curPos]) / totalLength;
			currLength += length[curPos];
		}

		// Def vertices

		vertexIndex = lattice.createVertex(mesh, vertexIndex, startLeft, dummyCenter, 1, u0);
		vertexIndex = lattice.createVertex(mesh, vertexIndex, startRight, dummyCenter, 0, u0);
		vertexIndex = lattice.createVertex(mesh, vertexIndex, endLeft, dummyCenter, 1, u1);
		vertexIndex = lattice.createVertex(mesh, vertexIndex, startRight, dummyCenter, 0, u0);
		vertexIndex = lattice.createVertex(mesh, vertexIndex, endRight, dummyCenter, 0, u1);
		vertexIndex = lattice.createVertex(mesh, vertexIndex, endLeft, dummyCenter, 1, u1);
		triCount += 2;
		vertCount += 6;

		// New start is previous end
		System.arraycopy(dir1, 0, dir0, 0, 3);
		System.arraycopy(endLeft, 0, startLeft, 0, 3);
		System.arraycopy(endRight, 0, startRight, 0, 3);


	}

	/**
	 * Vertex attribute locations matching the layout written by createVertex: offsets 0, 12 and 20
	 * bytes in a 32-byte vertex.
	 */
	private static final int POSITION = 0, UV = 1, CENTER = 2;

	/**
	 * Nothing is drawn while the parent lattice is animating; the shader program is selected
	 * before the deleted check.
	 */
	public void renderSpline(){
		if (lattice.startAnimationTime > 0) return;
		Shaders.useProgram(Shaders.LATTICE_SHADER);
		if (deleted) return;
		Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, object.projectionModelViewMatrix);
		if (startAnimationTime > 0)
			animate();
		if (dirty) {
			if (vbo[0] == 0) GLES20.glGenBuffers(1, vbo, 0);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
			// A multi-spline head reserves room for every grouped mesh and copies each at
			// consecutive byte offsets in subMeshes order.
			if (isMultiSpline){
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, subMeshesLength * 4, null, GLES20.GL_STATIC_DRAW);
				//Load all meshes into buffer
				int offset = 0;
				for (int m = 0; m < subMeshes.size(); m++){
					float [] meshData = subMeshes.get(m).mesh;
					GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset, meshData.length *4, 
					FloatBuffer.wrap(meshData));
					offset += subMeshes.get(m).mesh.length * 4; 
				}
				Log.d(TAG, "Load mesh of "+name);
			}else{
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.length * 4, FloatBuffer.wrap(mesh), GLES20.GL_STATIC_DRAW);
			}
			dirty = false;
		} else {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
		}
		float a = object.effectiveAlpha;
		// Color is premultiplied by the object's effective alpha before being sent to uniform
		// location 2.
		Uniforms.setUniform4f(2, mat.r * a, mat.g * a, mat.b * a, a);
		mat.texture.setTexture(false, false, false, true);
		if (repeatV) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		} else {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		if (cascade != null) {
			cascade.setUniforms();
		} else {
			// Without a cascade, -1 is written to cascadeA.
			Uniforms.setUniform1f(Uniforms.cascadeA, -1);
		}
		GlobeLattice.enableBlend(true);

		GLES20.glColorMask(true, true, true, true);

		// Depth is tested but not written, so ribbons do not hide each other or later blended
		// geometry.
		GLES20.glDepthMask(false); // disable z buffer write, but read
		GLES20.glEnable(GLES20.GL_DEPTH_TEST); 
		GLES20.glEnableVertexAttribArray(POSITION);
		GLES20.glVertexAttribPointer(POSITION, 3, GLES20.GL_FLOAT, false, 32, 0);
		GLES20.glEnableVertexAttribArray(UV);
		GLES20.glVertexAttribPointer(UV, 2, GLES20.GL_FLOAT, false, 32, 12);
		GLES20.glEnableVertexAttribArray(CENTER);
		GLES20.glVertexAttribPointer(CENTER, 3, GLES20.GL_FLOAT, false, 32, 20);
		// Culling is off so the ribbon shows from both sides.
		LeptonMaterial.enableCullFace(false);

		
		Uniforms.setUniform1f(Uniforms.du, du); Uniforms.setUniform1f(Uniforms.dv,  dv);
		
		if (isMultiSpline){
			// The buffer holds 8 floats per vertex, so the vertex count is subMeshesLength / 8 and
			// the triangle count that divided by 3.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, subMeshesLength/8);
			Lepton.TRI_COUNT += subMeshesLength/8/3;
		}else{
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertCount);
			Lepton.TRI_COUNT += triCount;
		}
		
		Lepton.BATCH_COUNT++;
		GLES20.glDepthMask(false); // disable z buffer write, but read
		GLES20.glEnable(GLES20.GL_DEPTH_TEST); 

	}
	
	
	/**
	 * Logs and returns null for an unknown name; the global spline map must already exist.
	 */
	private static GlobeLatticeSpline getSpline(String name, String context){
		GlobeLatticeSpline spline = GlobeLattice.globeSplines.get(name);
		if (spline == null){
			UI.printError("Invalid name " + name + " in "+context);
		}
		return spline;
	}

	/**
	 * Tokens are: 1 name, 2 du or "true"/"false", 3 dv, 4 duration or "undefined". "false" pauses
	 * and "true" resumes a running offset animation; numbers set or animate the offset.
	 */
	public static void setGlobeSplineUVOffset(String[] tokens){
		if (GlobeLattice.globeSplines == null){
			UI.printError("No globe splines found");
			return;
		}
		String name = tokens[1];
		GlobeLatticeSpline spline = GlobeLattice.globeSplines.get(name);
		if (spline == null){
			UI.printError("Invalid name " + name + " in setGlobeSplineUVOffset");
			return;
		}
		if (spline.deleted) return;
		float newDu, newDv;
		String newDuToken = tokens[2];
		String newDvToken = tokens[3];
		String paramDurationToken = tokens[4];
		double paramDuration = 0;
		if (!paramDurationToken.equals("undefined")){
			try{
				paramDuration = Double.parseDouble(paramDurationToken);
			}catch(Exception e){
				UI.printError("Invalid parameter duration in setGlobeSplineUVOffset");
				return;
			}
		}
		if (newDuToken.equals("true") || newDuToken.equals("false")){
			double now = GlobeLattice.ANIM_CURRENT_TIME;
			if (spline.startAnimationTime > 0 && newDuToken.equals("false")){
				// Pausing keeps only the remaining time; with a duration of 4 paused after 1
				// second, 3 seconds remain.
				spline.duration -= (now - spline.startAnimationTime);
				Log.w(TAG, "spline paused duration="+spline.duration);
				spline.startAnimationTime = 0;
				spline.paused = true;
			}
			if (spline.paused && newDuToken.equals("true")){
				// Resuming restarts from the current offset towards the unchanged end values over
				// the remaining duration.
				spline.startAnimationTime = GlobeLattice.ANIM_CURRENT_TIME;
				spline.startU = spline.du;
				spline.startV = spline.dv;
				spline.paused = false;
				Log.w(TAG, "spline resumed this.duration="+paramDuration);
			}
			return;
		}
		try{
			newDu = Float.parseFloat(newDuToken);
			newDv = Float.parseFloat(newDvToken);
		}catch (Exception e){
			UI.printError("Invalid parameters in setGlobeSplineUVOffset");
			return;
		}
		// With a positive duration the numbers are relative, so the end offset is the current
		// offset plus them; otherwise they replace the offset at once.
		if (paramDuration > 0) {
			spline.startAnimationTime = GlobeLattice.ANIM_CURRENT_TIME;
			spline.startU = spline.du;
			spline.startV = spline.dv;
			spline.endU = spline.du + newDu;
			spline.endV = spline.dv + newDv;
			spline.duration = paramDuration;
		}else{
			if (!newDuToken.equals("undefined") && !newDvToken.equals("undefined")){
				spline.du = newDu;
				spline.dv = newDv;
			}
			spline.startAnimationTime = 0;
		}
		dirtySplines = true;
	}

	/**
	 * Linear interpolation between the start and end offsets; with a duration of 2 and 0.5
	 * elapsed, t = 0.25, so an offset going from 0 to 1 is at 0.25.
	 */
	private void animate() {
		if (deleted) return;
		float t = (float) ((GlobeLattice.ANIM_CURRENT_TIME - this.startAnimationTime) / this.duration);
		if (t >= 1.0f) {
			startAnimationTime = 0;
			paused = false;
			du = endU;
			dv = endV;
			dirtySplines = true;
		} else {
			du = startU * (1 - t) + endU * t;
			dv = startV * (1 - t) + endV * t;
		}
	}

	/**
	 * Tokens are: 1 new name, 2 first spline, 3 second spline or "undefined". With two names, the
	 * first spline is copied under the new name as a sphere-only spline, and both originals become
	 * flat-only and are marked deleted. With "undefined", the spline already named by token 1 is
	 * joined with the spline named by token 2.
	 */
	public static void joinGlobeSplines(String[] tokens) {
		String newSplineName = tokens[1];
		String joinSpline1 = tokens[2];
		String joinSpline2 = tokens[3];
		Log.d(TAG,"joinGlobeSplines " + newSplineName+" "+joinSpline1+" "+joinSpline2);
		GlobeLatticeSpline spline1 = GlobeLatticeSpline.getSpline(joinSpline1, "joinGlobeSplines"); 
		if (spline1 == null) return;
		float[] P2 = spline1.createdWithCoords;
		int nPoints2 = P2.length / 4;
		if (!joinSpline2.equals("undefined")) {
			GlobeLatticeSpline newSpline = new GlobeLatticeSpline();
			newSpline.init(newSplineName, spline1.material, spline1.parent, spline1.repeatV, spline1.createdWithCoords, spline1.above);
			newSpline.onSphereOnly = true;
			GlobeLattice.globeSplines.put(newSplineName, newSpline);
			spline1.lattice.splines.put(newSplineName, newSpline);
			spline1.lattice.splinesArray.add(newSpline);
			Log.d(TAG, "Created targetSpline "+newSplineName+" spline1.lattice.splinesArray.size()="
				+spline1.lattice.splinesArray.size());
			spline1.deleted = true;
			newSpline.object = spline1.lattice.object;
			newSpline.lattice.splines.put(newSplineName, newSpline);
			spline1.onFlatOnly = true;
			spline1 = GlobeLatticeSpline.getSpline(joinSpline2, "joinGlobeSplines");
			if (spline1 == null) return;
			P2 = spline1.createdWithCoords;
			nPoints2 = P2.length / 4;
			spline1.onFlatOnly = true;
		}
		GlobeLatticeSpline targetSpline = GlobeLatticeSpline.getSpline(newSplineName, "joinGlobeSplines");
		if (targetSpline == null) return;

		float[] P1 = targetSpline.createdWithCoords;
		int nPoints1 = P1.length / 4;
		// Each point list is oriented so its first longitude is below its last one before joining.
		boolean direction1 = P1[0] < P1[(nPoints1 - 1) * 4]; //true si gira a la derecha
		if (!direction1) P1 = reverseSpline(P1);

		boolean direction2 = P2[0] < P2[(nPoints2 - 1) * 4]; //true si gira a la derecha
		if (!direction2) P2 = reverseSpline(P2);

		// The list that starts further west comes first.
		if (P1[0] < P2[0]) targetSpline.coords = joinSpline(P1, P2); else targetSpline.coords = joinSpline(P2, P1);
		targetSpline.createdWithCoords = targetSpline.coords; 
		targetSpline.adjust();
		targetSpline.createMesh(); 
		if (!joinSpline2.equals("undefined")) {
			spline1.deleted = true;
		}
		dirtySplines = true;
	}

	/**
	 * Reverses the point order and moves negative longitudes into 0..360, for example -10 becomes
	 * 350.
	 */
	private static float[] reverseSpline(float[] coords) {
		Log.d(TAG, "reverseSpline "+coords.length);
		float lon;
		int nPoints = coords.length / 4;
		float[] R = new float[coords.length];
		for (int i = 0, j = nPoints - 1; i < nPoints; i++, j--) {
			lon = coords[i * 4 + 0];
			R[j * 4 + 0] = lon < 0 ? lon + 360 : lon;
			R[j * 4 + 1] = coords[i * 4 + 1];
			R[j * 4 + 2] = coords[i * 4 + 2];
			R[j * 4 + 3] = coords[i * 4 + 3];
		}
		return R;
	}

	/**
	 * join the end point of spline1 to the start point of spline2
	 */
	private static float[] joinSpline(float[] P1, float[] P2) {
		// Trailing points of P1 less than 1 degree of longitude from their predecessor are
		// dropped; for P1 longitudes 10, 20, 20.5 the list ends at 20.
		int nPoints1 = P1.length / 4;
		//drop trailing points of P1 that repeat the previous longitude
		while (nPoints1 > 1 && Math.abs(P1[(nPoints1 - 1) * 4] - P1[(nPoints1 - 2) * 4]) < 1) {
			nPoints1--;
		}

		//skip leading points of P2 that match the end of P1
		int idx2 = 0;
		// Leading points of P2 less than 1 degree from the end of P1 are skipped, but its last
		// point is always kept; P2 longitudes 20.3, 30 after the P1 above give 10, 20, 30.
		while (idx2 < P2.length - 4 && Math.abs(P1[(nPoints1 - 1) * 4] - P2[idx2]) < 1) {
			idx2 += 4;
		}
		float[] R = new float[nPoints1 * 4 + P2.length - idx2];
		int next = 0;
		for (int i = 0; i < nPoints1 * 4; i++)
			R[next++] = P1[i];
		for (int i = idx2; i < P2.length; i++)
			R[next++] = P2[i];
		return R;            
	}

	/**
	 * Frees this spline's buffer and, unless it is deleted, rebuilds it from createdWithCoords
	 * under the lattice's current projection, keeping the object and sphere/flat flags and
	 * replacing it in both name maps.
	 */
	public void changeProjection() {
		if (vbo[0] != 0) GLES20.glDeleteBuffers(1, vbo, 0);
		if (deleted) return; //already deleted
		GlobeLatticeSpline newSpl = new GlobeLatticeSpline();
		newSpl.init(name, material, parent, repeatV, createdWithCoords, above);
		newSpl.object = object;
		newSpl.onSphereOnly = onSphereOnly;
		newSpl.onFlatOnly = onFlatOnly;
		lattice.splines.put(name, newSpl);
		lattice.splinesArray.add(newSpl);
		GlobeLattice.globeSplines.put(name, newSpl);
		dirtySplines = true;
		
	}
	
	/**
	 * Two splines can share a buffer only if every state used while drawing matches; floats are
	 * compared exactly.
	 */
	private boolean similarTo(GlobeLatticeSpline i){
		return  
			this.parent.equals(i.parent) &&	this.alpha == i.alpha &&
			this.above == i.above &&
			this.material.equals(i.material) &&
			this.repeatV == i.repeatV &&
			this.du == i.du && this.dv == i.dv &&
			this.duration == i.duration &&
			(this.startAnimationTime > 0) == (i.startAnimationTime > 0) &&
			this.paused == i.paused &&
			this.onSphereOnly == i.onSphereOnly && this.onFlatOnly == i.onFlatOnly;
	}
	
	// Build multis splines for the mesh computed by different splines in the same lattice

	public static void createMultiSplines(){
		Enumeration<GlobeLattice> e = GlobeLattice.globeLattices.elements();
		while (e.hasMoreElements()){
			createMultiSplines(e.nextElement());
		}
	}
	/**
	 * Rebuilds the lattice's grouping from splinesArray, skipping null, deleted and fully
	 * transparent splines; splinesArray must not be null.
	 */
	public static void createMultiSplines(GlobeLattice lat){
		lat.multiSplinesArray = new ArrayList<GlobeLatticeSpline>();
		GlobeLatticeSpline spline;
		int size = lat.splinesArray.size();
		for (int i = 0; i < size; i++){
			spline = lat.splinesArray.get(i);
			if (spline != null && !spline.deleted && spline.alpha != 0)
			spline.addToMultiSpline();
		}
		Log.d(TAG, lat.name + " " + lat.multiSplinesArray.size() + " multi-splines created.");

	}
	
	private ArrayList<GlobeLatticeSpline> subMeshes;
	private int subMeshesLength;
	private GlobeLatticeSpline inMultiSpline;
	private boolean isMultiSpline;

	/**
	 * Joins the first existing head with the same drawing state, adding its mesh length; otherwise
	 * it becomes a new head whose buffer is re-uploaded on the next draw.
	 */
	private void addToMultiSpline(){
		GlobeLattice lat = this.lattice;
		boolean createNewMultiSpline = true;
		
		for (int j = 0; j < lat.multiSplinesArray.size(); j++){
			GlobeLatticeSpline mspline = lat.multiSplinesArray.get(j);
			if (similarTo(mspline)){
				this.inMultiSpline = mspline;
				this.isMultiSpline = false;
				mspline.subMeshes.add(this);
				mspline.subMeshesLength += mesh.length;
				createNewMultiSpline = false;
				break; //keep first multispline available for similar splines
			}
		}

		if (createNewMultiSpline){
			this.inMultiSpline = this;
			this.isMultiSpline = true;
			this.subMeshesLength = mesh.length;
			this.subMeshes = new ArrayList<GlobeLatticeSpline>();
			this.subMeshes.add(this);
			dirty = true;
			lat.multiSplinesArray.add(this);
		}
		
	}

}
