/*
 * Builds and draws a tube mesh whose centerline is a cubic Hermite curve from the owning object to
 * a target object looked up by ID. The constructor reads the attributes and calls initEHL, which
 * sets the material, the cross-section loop, the array sizes and the triangle indices once.
 * initEHLs links each hull to its target and marks both ends dirty, and updateEHLs calls updateEHL
 * on hulls whose dirty flag is set, refilling coords, normals and texCoords. render uploads those
 * arrays through setEHLBufferObjects and issues one indexed draw.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import org.xml.sax.Attributes;

// Elastic hull: a tube swept along a curve from this object to its target object.

public class EHL {

	public LeptonObject	object;
	public String	targetID;
	public LeptonObject	target = null;
	/**
	 * updateEHLs rebuilds this hull only while this is true, and clears it afterwards.
	 */
	public boolean	dirty;
	/**
	 * Equals (segmentsAround+1)*(segmentsLong+1). For example, 4 around and 3 long gives 20
	 * vertices and 24 triangles.
	 */
	private int		ehlVertexCount = 0;
	/**
	 * Scale the Hermite tangent terms at the source end and the target end.
	 */
	private float	sourceWeight, targetWeight;
	private int		segmentsLong, segmentsAround;
	private float	radius, flatten;
	private float	texP, texD;
	private int		ehlTris = 0;
	private String	ehlMatID;
	private LeptonMaterial ehlMat = null;
	/**
	 * loopP and loopN hold 2D points and normals of the cross-section loop, and loopU holds each
	 * point's arc-length fraction from 0 to 1. The other three arrays are per-vertex and
	 * ring-major.
	 */
	private float[]	loopP = null, loopN = null, loopU = null, coords = null, normals = null, texCoords = null;
	private float[]	segmentLength = null;
	/**
	 * Four 3-vectors at offsets 0, 3, 6 and 9, written by updateEHL from both world transforms.
	 */
	private float	frame[];
	private short	index[] = null;
	/**
	 * Byte size of the vertex buffer; 0 until the first upload allocates it.
	 */
	private int		bufferSize = 0;

	/**
	 * GL buffer names; both stay null until the first setEHLBufferObjects call.
	 */
	private int		[] ehlVertexBufferObject = null;
	private int		[] ehlIndexBufferObject = null;
	
	private static float PI = (float)(Math.PI);

	public static boolean dirties = false;
	private static String TAG = "Lepton";


	/**
	 * Missing attributes fall back to the defaults given. Both segment counts default to 0, so a
	 * usable mesh needs them set.
	 */
	public EHL(LeptonObject object, Attributes attributes) {
		this.object = object;
		object.isEHL = true;

		this.targetID = LeptonModel.getStringValue(attributes, "target", null);

        target = null;
		ehlVertexCount = 0;
		sourceWeight = LeptonModel.getFloatValue(attributes, "sourceWeight", 1);
		targetWeight = LeptonModel.getFloatValue(attributes, "targetWeight", 1);
		segmentsLong = LeptonModel.getIntValue(attributes, "segmentsLong", 0);
		segmentsAround = LeptonModel.getIntValue(attributes, "segmentsAround", 0);
		radius = LeptonModel.getFloatValue(attributes, "radius", 1);
		flatten = LeptonModel.getFloatValue(attributes, "flatten", 1);
		texP = LeptonModel.getFloatValue(attributes, "texP", 1);
		texD = LeptonModel.getFloatValue(attributes, "texD", 1);

		this.ehlMatID = LeptonModel.getStringValue(attributes, "mat", null);
		ehlMat = null;
		ehlTris = 0;

		loopP = null;
		loopN = null;
		loopU = null;
		coords = null;
		normals = null;
		texCoords = null;

		object.alphaCount = null;

		// initEHL looks up the material in Lepton.MODEL by name, so the model's materials must
		// already be loaded.
		initEHL();
		Lepton.MODEL.hasEHL = true;
	}

	public static void initEHLs(Vector<EHL> e) {
		EHL ehl;

		LeptonObject object;

		Log.d(TAG, "***** Model contains " + e.size() + " EHL objects");

		for (int i=0; i<e.size(); i++) {
			ehl = e.elementAt(i);

			// the EHL's target object
			object = Lepton.MODEL.objects.get(ehl.targetID);
			// A target that is not found stays null, and updateEHL retries the lookup by ID later.
			ehl.target = object;
			if (object == null) {
				Log.e(TAG, "EHL target " + ehl.targetID + " not found");
			}
			else {
				if (object.ehlObject == null)
					ehl.target.ehlObject = new Vector<LeptonObject>();
				// The object is appended with no duplicate check, so linking the same hull twice
				// lists it twice.
				ehl.target.ehlObject.add(ehl.object);

				Log.d(TAG, "EHL target of " + ehl.object.objID + " target: " + ehl.targetID + " found");

				// mark both ends for an update
				ehl.target.dirty = true;

				ehl.object.dirty = true;
			}
		}
	}

	public static void updateEHLs(){

		// nothing to update without a model
		if (Lepton.MODEL == null) 				return;
		// nothing to update without EHL objects
		if (Lepton.MODEL.ehlVector == null) 	return;
		// Update each EHL's vertex array buffer
		for (int i=0; i<Lepton.MODEL.ehlVector.size(); i++) {
			// A rebuild runs even when updateEHL returns false after only resolving the target,
			// and the flags are still set and cleared.
			EHL ehl = Lepton.MODEL.ehlVector.elementAt(i);
			if(ehl.dirty){
				ehl.updateEHL();
				ehl.object.ehlReady = true;
				ehl.dirty = false;
			}
		}
	}
	
	private void initEHL()
	{
		int i;
		float len, lastX, lastY;
				
		// the hull uses a single material
		{
			object.matLen = 1;
			object.matCount = new int[1];
			object.mat = new int[1];
			
			ehlMat = Lepton.MODEL.materialsByName.get(this.ehlMatID);
			object.mat[0] = ehlMat.index;
		}



		frame = new float[12];
		
		// Two triangles for each quad between neighbouring rings.
		object.matCount[0] = segmentsAround * segmentsLong * 2;
		ehlTris = object.matCount[0];
		
		// construct the loop
		segmentLength = new float[segmentsLong];
		
		// The loop has segmentsAround+1 points, so the last point repeats the first at angle 2π.
		// That gives a seam whose u runs from 0 to 1.
		loopP = new float[2 * (segmentsAround + 1)];
		loopN = new float[2 * (segmentsAround + 1)];
		loopU = new float[segmentsAround + 1];
		
		len = 0;
		for (i = 0, lastX = 1.f, lastY = 0, len = 0; i <= segmentsAround; i++) {
			float sinl, cosl;
			sinl = (float)Math.sin (PI*2 * i / (float)segmentsAround);
			cosl = (float)Math.cos (PI*2 * i / (float)segmentsAround);
			float x = cosl, y = sinl * flatten;
			loopP[i*2] = x;
			loopP[i*2+1] = y;
			
			// Adds the chord length from the previous point; for i = 0 the point equals the start
			// (1, 0), so it adds 0.
			len += Math.sqrt ((x - lastX)*(x - lastX) + (y - lastY)*(y - lastY));
			lastX = x; lastY = y;
			loopU[i] = len;
			
			// normal of the flattened loop
			float lx = cosl * flatten, ly = sinl;
			// For an ellipse point (cos, flatten*sin) the outward normal points along
			// (flatten*cos, sin). For example, with flatten 0.5 at 90° the point is (0, 0.5) and
			// the normal is (0, 1).
			float llen = 1.0f / (float)Math.sqrt (lx*lx + ly*ly);
			loopN[i*2] = lx * llen;
			loopN[i*2+1] = ly * llen;
		}
		// Dividing by the full perimeter maps loopU onto 0..1.
		for (i = 0; i <= segmentsAround; i++)
			loopU[i] /= len;
		
		this.ehlVertexCount = ((segmentsAround+1) * (segmentsLong+1));
		coords = new float[ehlVertexCount * 3];
		normals = new float[ehlVertexCount * 3];
		texCoords = new float[ehlVertexCount * 2];

		index = new short[ehlTris * 3];
		int index_index = 0;

		int j;
		for (i = 0; i < segmentsLong; i++)
			for (j = 0; j < segmentsAround; j++) {
				// Ring i starts at vertex i*(segmentsAround+1). With 4 around, the first quad is
				// triangles 0,5,1 and 1,5,6. Indices are cast to short, which limits the vertex
				// count.
				index[index_index++] = (short)(i * (segmentsAround+1) + j);
				index[index_index++] = (short)((i+1) * (segmentsAround+1) + j);
				index[index_index++] = (short)(i * (segmentsAround+1) + (j+1));
				index[index_index++] = (short)(i * (segmentsAround+1) + (j+1));
				index[index_index++] = (short)((i+1) * (segmentsAround+1) + j);
				index[index_index++] = (short)((i+1) * (segmentsAround+1) + (j+1));
			}
	}

	/**
	 * Returns false without building anything if the target had to be resolved in this call. It
	 * only marks both ends dirty, so the build happens on a later pass.
	 */
	public boolean updateEHL () {
		int frame_index = 0;

		float x, y, z, dx, dy, dz, px, py, pz, lx, ly, lz, len, tx, ty, tz, nx, ny, nz, ux, uy, uz, s, v;
		float cosu = 0, sinu = 0, texOffset = 0;
		int i, j;
	
		if (target == null) {
			// the EHL's target object
			LeptonObject object = Lepton.MODEL.objects.get(this.targetID);
			// Same linking as initEHLs, for hulls whose target was not resolved there.
			target = object;
			if (object == null) {
				Log.e(TAG, "EHL target " + this.targetID + " not found");
				return false;
			} else {
				if (target.ehlObject == null)
					target.ehlObject = new Vector<LeptonObject>();
				target.ehlObject.add(this.object);
	
				Log.e(TAG, "EHL target of " + this.object.objID + " target: "
						+ this.targetID + " found");
	
				// mark both ends for an update
				target.dirty = true;
	
				this.object.dirty = true;

				return false;
			}
		}
		
		// compute the transform from target space to source space
		float[] sourceFrame = object.worldTransform;
		float[] targetFrame = target.worldTransform;
		// The first three calls take the target's negated axis columns, and the last takes the
		// difference of the world translations at entries 12 to 14. Each result goes into frame at
		// the given offset.
		MatrUtil.matMulInverseNP (-targetFrame[0], -targetFrame[1], -targetFrame[2], sourceFrame, frame, frame_index+0);
		MatrUtil.matMulInverseNP (-targetFrame[4], -targetFrame[5], -targetFrame[6], sourceFrame, frame, frame_index+3);
		MatrUtil.matMulInverseNP (-targetFrame[8], -targetFrame[9], -targetFrame[10], sourceFrame, frame, frame_index+6);
		MatrUtil.matMulInverseNP (targetFrame[12] - sourceFrame[12],
				targetFrame[13] - sourceFrame[13],
				targetFrame[14] - sourceFrame[14],
				sourceFrame, frame, frame_index+9);
		
		// the first pass measures the twist and texture offset, the second builds the vertices
		for (j = 0; j < 2; j++) {
			
			int vertex = 0;
	
			len = 0;
			px = py = pz = 0;
			ux = 0; uy = 1; uz = 0;
			
			for (i = 0; i <= segmentsLong; i++) {
				// point on the Hermite curve from the source to the target
				float t = i / (float)segmentsLong;
				float t2 = t * t;
				float t3 = t2 * t;
				// Hermite basis: h01 = -2t³+3t² weights the end point frame[9..11], h10 = t³-2t²+t
				// adds the source tangent along -z, and h11 = t³-t² weights the target tangent
				// frame[6..8]. At t = 0.5 this gives 0.5, 0.125 and -0.125.
				float w = -2 * t3 + 3 * t2;
				x = w * frame[frame_index+9];
				y = w * frame[frame_index+10];
				z = w * frame[frame_index+11] - sourceWeight * (t3 - 2 * t2 + t);
				w = targetWeight * (t3 - t2);
				x += frame[frame_index+6] * w;
				y += frame[frame_index+7] * w;
				z += w * frame[frame_index+8];
				
				// The first tangent is fixed at -z, matching the curve's start tangent.
				if (i == 0) {
					tx = 0;
					ty = 0;
					tz = -1.0f;
				} else {
					dx = x - px; dy = y - py; dz = z - pz;
					
					float segLen = (float)Math.sqrt (dx*dx + dy*dy + dz*dz);
					segmentLength[i - 1] = segLen;
					len += segLen;
					
					if (i == segmentsLong) {
						// Pass 0 stops here, before any vertex is written. It keeps only the twist
						// and the texture offset that pass 1 uses.
						if (j == 0) {
							// gather the twist between the last frame and the target
							v = (float)((float)(Math.atan2 (frame[frame_index+3] * ux +
									frame[frame_index+4] * uy +
									frame[frame_index+5] * uz,
									frame[frame_index+0] * ux +
									frame[frame_index+1] * uy +
									frame[frame_index+2] * uz) - 0.5 * Math.PI) + Math.PI);
							// The angle of the final up vector within the target's first two axes,
							// shifted by π/2, is split evenly over the segments as one rotation
							// step.
							cosu = (float)Math.cos(v / segmentsLong);
							sinu = (float)Math.sin(v / segmentsLong);
							
							s = texD * len;
							// This makes the texture end on a whole repeat. For example, if
							// texD*len is 3.3, texOffset is -0.3, and at the last ring v = texP +
							// 3.
							texOffset = Math.round (s) - s;
							break;
						}
						
						// The last ring takes its tangent from the target frame, not from the
						// final chord.
						tx = frame[frame_index+6]; ty = frame[frame_index+7]; tz = frame[frame_index+8];
					} else {
						// Normalizes the chord into the tangent; a zero-length segment would give
						// infinities here.
						s = 1.0f / segLen;
						tx = dx * s; ty = dy * s; tz = dz * s;
					}
				}
				
				// side vector from the up vector and the tangent
				lx = uy * tz - ty * uz;
				ly = uz * tx - tz * ux;
				lz = ux * ty - uy * tx;
				// The side vector is up × tangent, and the new up is tangent × side. This carries
				// the previous ring's up forward so the frame does not flip between rings.
				s = 1.0f / (float)Math.sqrt (lx*lx + ly*ly + lz*lz);
				nx = lx * s;
				ny = ly * s;
				nz = lz * s;
				
				// up vector from the tangent and the side vector
				ux = ty * nz - ny * tz;
				uy = tz * nx - nz * tx;
				uz = tx * ny - nx * ty;
				
				if (j == 1) {
					// Only interior rings are rotated, using Rodrigues' formula about the tangent.
					// Because up carries over, the step adds up along the tube, and the side
					// vector is then rebuilt as up × tangent.
					if (i > 0 && i < segmentsLong) {
						// rotate the up vector about the tangent to spread the twist
						float cosu_ = 1-cosu;
						float txy = tx * ty * cosu_, tzs = tz * sinu;
						float txz = tx * tz * cosu_, tys = ty * sinu;
						float tyz = ty * tz * cosu_, txs = tx * sinu;
						float rx = (cosu + tx * tx * cosu_) * ux + (txy + tzs) * uy + (txz - tys) * uz;
						float ry = (txy - tzs) * ux + (cosu + ty * ty * cosu_) * uy + (tyz + txs) * uz;
						float rz = ux * (txz + tys) + uy * (tyz - txs) + uz * (cosu + tz * tz * cosu_);
						ux = rx; uy = ry; uz = rz;
						
						nx = uy * tz - ty * uz;
						ny = uz * tx - tz * ux;
						nz = ty * ux - tx * uy;
					}
					
					// The v coordinate grows with the arc length so far, plus a share of
					// texP+texOffset in proportion to the ring index.
					v = (texP + texOffset) * i / segmentsLong + texD * len;
					
					for (int k = 0; k <= segmentsAround; k++, vertex++) {
						texCoords[vertex*2+0] = loopU[k];
						texCoords[vertex*2+1] = 1.0f - v;
						// The loop's x lies along the side vector and its y along up, scaled by
						// radius around the curve point.
						coords[vertex*3+0] = (x + (nx * loopP[k*2+0] + ux * loopP[k*2+1]) * radius);
						coords[vertex*3+1] = (y + (ny * loopP[k*2+0] + uy * loopP[k*2+1]) * radius);
						coords[vertex*3+2] = (z + radius * (loopP[k*2+0] * nz + loopP[k*2+1] * uz));
						normals[vertex*3+0] = nx * loopN[k*2+0] + ux * loopN[k*2+1];
						normals[vertex*3+1] = ny * loopN[k*2+0] + uy * loopN[k*2+1];
						normals[vertex*3+2] = loopN[k*2+0] * nz + loopN[k*2+1] * uz;
					}
				}
				
				px = x; py = y; pz = z;
			}

			
		}
	
		Lepton.dirtyMinY = true;
        object.ehlIsRecalculated = true;
        return true;
	}

	// Serialize data to vertex buffer
	public void setEHLBufferObjects () {
		// the buffers are generated and the index buffer filled only once
		if (ehlIndexBufferObject == null) {
			// Generates both buffers and fills the static index buffer the first time only; the
			// indices never change after initEHL.
			ehlVertexBufferObject = new int [1];
			ehlIndexBufferObject = new int [1];
			GLES20.glGenBuffers (1, ehlVertexBufferObject, 0);
	        GLES20.glGenBuffers (1, ehlIndexBufferObject, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ehlIndexBufferObject[0]);
			GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, index.length * 2, ShortBuffer.wrap(index), GLES20.GL_STATIC_DRAW);
		}
		// upload recalculated coords, normals and texture coordinates in that order
        if (object.ehlIsRecalculated) {
            // The buffer holds three blocks: coords, then normals, then texCoords. With 20
            // vertices that is 60+60+40 floats, or 640 bytes.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ehlVertexBufferObject[0]);
            LeptonRenderer.checkGLError("onDrawFrame 3.1.12");
            if (bufferSize == 0) {
                bufferSize = (coords.length + normals.length + texCoords.length) * 4;
                // Allocated zero-filled once; later updates only overwrite it with
                // glBufferSubData.
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bufferSize, FloatBuffer.wrap(new float[bufferSize/4]), GLES20.GL_STATIC_DRAW);
            }
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, coords.length * 4, FloatBuffer.wrap(coords));
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, coords.length * 4, normals.length * 4, FloatBuffer.wrap(normals));
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, coords.length * 4 + normals.length * 4, texCoords.length * 4, FloatBuffer.wrap(texCoords));
            object.ehlIsRecalculated = false;
        }

		// positions on attribute 0
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ehlVertexBufferObject[0]);
		// Each attribute reads its own tightly packed block, so the stride is one element of that
		// block.
		GLES20.glVertexAttribPointer (0, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);
		GLES20.glEnableVertexAttribArray (0);

		// texture coordinates on attribute 1
		GLES20.glVertexAttribPointer (1, 2, GLES20.GL_FLOAT, false, 2 * 4, (coords.length + normals.length) * 4);
		GLES20.glEnableVertexAttribArray (1);

		// normals on attribute 2
		GLES20.glVertexAttribPointer (2, 3, GLES20.GL_FLOAT, false, 3 * 4, coords.length * 4);
		GLES20.glEnableVertexAttribArray (2);
		// The element buffer must be bound for render's glDrawElements, which reads indices from
		// offset 0.
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ehlIndexBufferObject[0]);
    }

	public void render()
	{
		setEHLBufferObjects();
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, ehlTris * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        // Counts the hull's triangles and one draw batch in the renderer's frame statistics.
        Lepton.TRI_COUNT += ehlTris;
        Lepton.BATCH_COUNT++;

        LeptonRenderer.setGlobalBufferObject(object.vboIndex, true);
    }
	
	// ---------------------------LIFECYCLE---------------------------

	public void release() {
		// Drops the object links and deletes any generated GL buffers. The CPU-side arrays are
		// kept.
		object = null;
		target = null;

		if(ehlVertexBufferObject != null && ehlVertexBufferObject[0] != -1)
			GLES20.glDeleteBuffers(1, ehlVertexBufferObject, 0);
		if(ehlIndexBufferObject != null && ehlIndexBufferObject[0] != -1)
			GLES20.glDeleteBuffers(1, ehlIndexBufferObject, 0);
	}

}
