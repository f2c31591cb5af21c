/*
 * Decodes mesh headers and vertex data from binary blobs into float arrays of 8 floats per vertex
 * (position, UV, normal) and uploads them into GL array buffers. decodeAllMeshes first tries a
 * combined raw file, then a combined quantized file, and otherwise falls back to one file per
 * object. With the raw file, decodeMesh only reads the headers and per-material boxes in sequence
 * and reserves space, and a second pass in the same object order calls decodeRawMesh to read the
 * float vertices that follow. Static state shared by these methods includes the duplicate table,
 * the last bound VBO and Lepton.COMMON_VERTEX_BUFFER_INDEX as the running float offset, and a
 * current GL context is required.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;

public class MeshDecoder 
{
	private static String TAG = "Lepton";

	/**
	 * Keyed by bin name, it holds the first object decoded for each name when the duplicates flag
	 * is set, and it is cleared on every decodeAllMeshes call.
	 */
	private static Hashtable <String,LeptonObject> decodedMeshes = new Hashtable <String,LeptonObject> ();

	/**
	 * The last VBO bound by decodeRawMesh. The value -1 forces a bind for the first object.
	 */
	private static int currentVBO = -1;
	static private final int DUPLICATES_ELIMINATED_FLAG = 8;
	static private int PRECISE_FP_FLAG = 16;
	static private int BBZ_NEG_FLAG = 32;

	private static boolean PRECISE_MESSAGE_PRINTED = false;
	
	static public void decodeAllMeshes() 
	{
		Log.d(TAG, "decodeAllMeshes Lepton.MODEL.objects.size()=" + Lepton.MODEL.objects.size());
		
		PRECISE_MESSAGE_PRINTED = false;
		
		long t1 = Lepton.getTimeMicros();
		
		decodedMeshes.clear();

		ByteBuffer preciseByteBuffer = null;
		
		boolean isPrecise = false;
		// Makes the combined file load once, on the first loop pass.
		boolean first = true;
		
		for(int i = 0; i < Lepton.MODEL.objectsVector.size(); i++)
		{
			LeptonObject obj = Lepton.MODEL.objectsVector.get(i);
			
			if(first)
			{
				{
					String filename = Lepton.BASE_DIR + "/" + "geometry_raw.bin";

					Log.d(TAG, "Load " + filename + " Lepton.BASE_DIR=" + Lepton.BASE_DIR);
					
					byte[] bb = ContentManagerQS.loadFileBytes(filename, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);

					if(bb != null)
					{
						preciseByteBuffer = ByteBuffer.wrap(bb);
						Log.d(TAG, "***** Using RAW geometry bin length=" + bb.length + " " + preciseByteBuffer.remaining());
						isPrecise = true;
					}
					else
						Log.d(TAG, "***** RAW geometry bin not found");
				}

				if(!isPrecise)
				{
					String filename = Lepton.BASE_DIR + "/geometry.bin";

					byte[] bb = ContentManagerQS.loadFileBytes(filename, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);

					if(bb != null)
					{
						preciseByteBuffer = ByteBuffer.wrap(bb);
						Log.d(TAG, "***** Using single geometry bin");
					}
					else
						Log.d(TAG, "***** Single geometry bin not found");
				}	
								
				first = false;
			}	
												
			if(obj.hasMesh)
				decodeMesh(obj, !first ? preciseByteBuffer : null, isPrecise);
		}
		
		if(isPrecise)
		{
			// Headers are made of shorts, ints and floats, so they may end 2 bytes short of a
			// 4-byte boundary, and one short is skipped. For example, position 1046 becomes 1048.
			if(preciseByteBuffer.position() % 4 != 0)
				preciseByteBuffer.getShort();
			
			int preciseGeomStartPosition = preciseByteBuffer.position();

			// Headers were read big-endian, which is the ByteBuffer default, while the raw float
			// section is little-endian.
			preciseByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			currentVBO = -1;

			for (int i = 0; i < Lepton.MODEL.objectsVector.size(); i++) 
			{

				LeptonObject obj = Lepton.MODEL.objectsVector.get(i);

				if (obj.hasMesh) 
				{
					// Duplicates share the first copy's array and region, so only that copy is
					// read and uploaded.
					if(!obj.isDuplicate)
						decodeRawMesh(obj, preciseByteBuffer);
				}
			}
		}
		
		long t2 = Lepton.getTimeMicros();
		Log.d(TAG, "Mesh decoding time = " + (t2-t1) + " mcs");
		
		if(Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)
		{
			Lepton.MODEL.componentsLoaded++;
			InstartProgressbar.setLoading(Lepton.MODEL.componentsLoaded, Lepton.MODEL.componentsToLoad);
		}
	}

	static private void decodeRawMesh(LeptonObject obj, ByteBuffer bb) 
	{
		int size;
		float v[];

		// 3 vertices per face and 8 floats per vertex.
		size = obj.faces * 3 * 8;

		v = obj.VERTEX_BUFFER;

		for(int i = 0; i < size; i += 8)
		{
			((Buffer) bb).mark();
			// An int from 1 to 4194303 is a back-reference of that many vertices and takes only 4
			// bytes. Any other value is re-read as x together with the next 7 floats, 32 bytes in
			// all. For example, at i=80 (vertex 10) a delta of 3 copies vertex 7 from index 56.
			int delta = bb.getInt();

			if (delta > 0 && delta < 4*1024*1024) // delta coded
			{
				int srcIndex = i - delta * 8;

				if(srcIndex < 0)
				{
					Log.e(TAG, "Wrong delta offset " + delta + " in " + obj.bin);
					return;
				}

				System.arraycopy(v, srcIndex, v, i, 8);
			}
			else	// not delta coded
			{
				((Buffer) bb).reset();
				v[i+0] = bb.getFloat(); // x
				v[i+1] = bb.getFloat(); // y
				v[i+2] = bb.getFloat(); // z
				v[i+3] = bb.getFloat(); // u
				v[i+4] = bb.getFloat(); // v
				v[i+5] = bb.getFloat(); // nx
				v[i+6] = bb.getFloat(); // ny
				v[i+7] = bb.getFloat(); // nz
			}
		}

		// Objects in the same VBO usually come in sequence, so a rebind happens only when the VBO
		// changes.
		if(currentVBO != obj.vboIndex)
		{
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[obj.vboIndex]);
			currentVBO = obj.vboIndex;
		}

		// The offset is counted in bytes as vertexIndex × 8 floats × 4 bytes, so vertexIndex 1000
		// gives 32000.
		GLES20.glBufferSubData(	GLES20.GL_ARRAY_BUFFER,
				obj.vertexIndex * 8 * 4, // offset
				obj.faces * 3 * 8 * 4,		 // size
				FloatBuffer.wrap(v));

		LeptonObject.allocatedTriangleCount += obj.faces;

		if(LeptonObject.allocatedTriangleCount > 8)
			Lepton.MODEL.is2D = false;
	}

	static public void decodeMesh(LeptonObject obj, ByteBuffer buffer, boolean isPrecise)
	{
		ByteBuffer bb;
		
		// With null, the object's own file is read. A shared buffer is read in sequence, leaving
		// its position at the next object's header.
		if(buffer == null)
		{
			byte[] data = ContentManagerQS.loadFileBytes(Lepton.BASE_DIR + "/" + obj.bin, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);

			if(data == null)
			{
				Log.e(TAG, "Mesh file not found " + obj.bin);
				return;
			}

			bb = ByteBuffer.wrap(data);
		}
		else
			bb = buffer;
		
		if(bb.remaining() == 0)
		{
			Log.e(TAG, "Empty byte buffer");
			return;
		}

		// The mask drops the sign extension from getShort, so the 16-bit magic is compared.
		short header = bb.getShort();

		if((header & 0xFFFF) != 0xADFF)
		{
			Log.e(TAG, "Wrong header magic=" + header);
			return;
		}

		int flags = bb.getInt();
				
		if(isPrecise && (PRECISE_FP_FLAG & flags) != 0)
		{
			if(!PRECISE_MESSAGE_PRINTED)
			{		
				Log.d(TAG, "***** Using precise geometry");
				PRECISE_MESSAGE_PRINTED = true;
			}
		}

		int faces = bb.getInt();

		// Each face needs at least 6 bytes, and faces*24 must fit an int for the vertex array
		// size.
		if(faces < 0 || faces > bb.remaining() / 6 || faces > Integer.MAX_VALUE / 24)
		{
			Log.e(TAG, "Wrong face count " + faces + " in " + obj.bin);
			return;
		}
		
		if(faces > 32)
			Lepton.MODEL.is2D = false;

		bb.getInt();
		// Quantization bit counts are unsigned 16-bit values.
		int bitsPosition = ((int)bb.getShort()) & 0x0FFFF;
		int bitsUV = bb.getShort() & 0x0FFFF;
		int bitsNormal = bb.getShort() & 0x0FFFF;

		if(faces != obj.faces)
		{
			Log.e(TAG, "Face count of " + obj.bin + " is " + obj.faces + " in XML and " + faces + " in binary file. Value from binary is used." );
			obj.faces = faces;
		}

		float bbmin[] = obj.minXYZ;
		float bbmax[] = obj.maxXYZ;

		float uvmin[] = obj.minUV;
		float uvmax[] = obj.maxUV;

		for(int i = 0; i < 3; i++)
		{
			bbmin[i] = bb.getFloat();
			bbmax[i] = bb.getFloat();
		}

		if(Lepton.MODEL.COLLADA)
		{
			bbmin[2] = - bbmin[2];
			bbmax[2] = - bbmax[2];
		}

		// Corner z values are negated, which matches the negation applied to vertex z below.
		obj.bb = new float[8][];

		obj.bb[0] = new float[] {bbmin[0],bbmin[1],-bbmax[2]};
		obj.bb[1] = new float[] {bbmin[0],bbmin[1],-bbmin[2]};
		obj.bb[2] = new float[] {bbmin[0],bbmax[1],-bbmax[2]};
		obj.bb[3] = new float[] {bbmin[0],bbmax[1],-bbmin[2]};
		obj.bb[4] = new float[] {bbmax[0],bbmin[1],-bbmax[2]};
		obj.bb[5] = new float[] {bbmax[0],bbmin[1],-bbmin[2]};
		obj.bb[6] = new float[] {bbmax[0],bbmax[1],-bbmax[2]};
		obj.bb[7] = new float[] {bbmax[0],bbmax[1],-bbmin[2]};


		for(int i = 0; i < 2; i++)
		{
			uvmin[i] = bb.getFloat();
			uvmax[i] = bb.getFloat();
		}

		// When the UV range is all zero, the stream carries no UV shorts for each vertex.
		boolean uvzero = (uvmin[0] == 0 && uvmax[0] == 0 && uvmin[1] == 0 && uvmax[1] == 0);

		obj.matLen = bb.getShort();

		// Zero materials are rejected in the box modes because matCount[0] is read below.
		if(obj.matLen < 0 || ((Lepton.OM_CULL || isPrecise) && obj.matLen == 0))
		{
			Log.e(TAG, "Wrong material count " + obj.matLen + " in " + obj.bin);
			return;
		}

		obj.mat = new int [obj.matLen];
		obj.matCount = new int [obj.matLen];

		for (int i = 0; i < obj.matLen; i++) 
		{
			obj.mat[i] = bb.getShort();
			obj.matCount[i] = bb.getInt();
		}

		int currentMat = 0;
		int nextMatBoundary = 0;

		if(Lepton.OM_CULL || isPrecise)
		{
			obj.ombbox = new BoundingBox[obj.matLen];

			for (int i = 0; i < obj.ombbox.length; i++) 
			{
				obj.ombbox[i] = new BoundingBox();
			}

			// The boundary is counted in vertices: the first material's faces × 3.
			nextMatBoundary = obj.matCount[0] * 3;
		}

		bb.getInt();	// unknown
		bb.getInt();	// unknown
		bb.getInt();	// unknown
		bb.getInt();	// unknown

		boolean eliminateDuplicates = isPrecise && ((flags & DUPLICATES_ELIMINATED_FLAG) != 0);

		// A repeat of an already decoded bin reuses the first object's array, VBO and offset, so
		// no new space is reserved.
		if(eliminateDuplicates)
		{		
			LeptonObject oldobj = decodedMeshes.get(obj.bin);
			if(oldobj != null)
			{
				obj.vboIndex = oldobj.vboIndex;
				obj.VERTEX_BUFFER = oldobj.VERTEX_BUFFER;
				obj.vertexIndex = oldobj.vertexIndex;
				obj.isDuplicate = true;
							
				Log.w(TAG, "Mesh duplicate detected " + obj.bin + " this.vboIndex=" + obj.vboIndex);
			}
		}

		float v[] = null;
		int vertexIndex = 0;

		// COMMON_VERTEX_BUFFER_INDEX counts floats, so dividing by 8 gives the vertex index.
		if(!isPrecise || !obj.isDuplicate)
		{
			v = new float [faces * 3 * 8];

			obj.VERTEX_BUFFER = v;
			vertexIndex  = Lepton.COMMON_VERTEX_BUFFER_INDEX;
			obj.vertexIndex = vertexIndex / 8;

			// If the region would pass 256 MiB, a new VBO is allocated and the offset restarts at
			// 0. For example, (8,000,000 + 1,200,000 vertices) × 32 = 294,400,000 bytes, which is
			// more than 268,435,456.
			if((obj.vertexIndex + faces * 3) * 8 * 4 > 256 * 1024 * 1024)
			{
				LeptonObject.allocateVBO();
				Lepton.COMMON_VERTEX_BUFFER_INDEX = 0;
				vertexIndex  = Lepton.COMMON_VERTEX_BUFFER_INDEX;
				obj.vertexIndex = vertexIndex / 8;
			}

			obj.vboIndex = LeptonObject.currentVBOIndex;
		}

		if(eliminateDuplicates && !obj.isDuplicate)
		{
			decodedMeshes.put(obj.bin, obj);						
		}

		// The precise path reserves faces*24 floats now and reads 8 corners per material.
		// decodeRawMesh fills the vertices later, and nothing is uploaded here.
		if(isPrecise)
		{
			if(!obj.isDuplicate)
				Lepton.COMMON_VERTEX_BUFFER_INDEX += faces * 3 * 8;

			for(int k = 0; k < obj.ombbox.length; k++)
				for(int i = 0; i < 8; i++)
				{
					float x = bb.getFloat();
					float y = bb.getFloat();
					float z = bb.getFloat();
					
					if((PRECISE_FP_FLAG & flags) != 0 && (BBZ_NEG_FLAG & flags) == 0 && !Lepton.MODEL.COLLADA)
						z = -z;
					
					obj.ombbox[k].put(i, x, y, z);
				}

			return;
		}		

		float dd[] = new float[3];

		for(int i = 0; i < 3; i++)
		{
			float nbb = bbmax[i] -  bbmin[i];

			// Positions are signed, so the steps are 2^(bits-1)-1. With 16 bits that is 32767
			// steps, and a span of 10 gives a step of about 0.000305.
			float steps = (float) ( (1 << (bitsPosition-1)) - 1 );
			dd[i] = (nbb / steps);
		}

		float ddd[] = new float[2];
		for(int i = 0; i < 2; i++)
		{
			float nbb = uvmax[i] -  uvmin[i];

			// UVs are unsigned, with 2^bits-1 steps.
			float steps = (float) ( (1 << (bitsUV)) - 1 );
			ddd[i] = (nbb / steps);
		}

		// Maps 0..2^bits-1 onto -1..1. With 8 bits, 255 gives 1.
		float iAdj = 2.0f / (float)((1 << bitsNormal) - 1);

		int jmax = faces * 3;

		for(int j = 0; j < jmax; j++)
		{
			int idx = j;

			int x = bb.getShort();

			if(x < 0)
			{
				// A negative first short starts a 32-bit back-offset. For example, 0xFFFF followed
				// by 0xFFFD gives -3, which copies vertex j-3.
				int bdelta = (x << 16 | (bb.getShort() & 0x0FFFF));

				if(idx + bdelta < 0)
				{
					Log.e(TAG, "Wrong delta offset " + bdelta + " in " + obj.bin);
					return;
				}

				for(int k = 0; k < 8; k++)
					v[idx*8+k] = v[(idx+bdelta)*8+k];
			}
			else
			{
				int ix = x;

				v[idx*8+0] = (ix*dd[0]+bbmin[0]);
				v[idx*8+1] = ((int)bb.getShort()*dd[1]+bbmin[1]);
				v[idx*8+2] = - ((int)bb.getShort()*dd[2]+bbmin[2]);

				if(uvzero)
				{
					v[idx*8+3] = 0;
					v[idx*8+4] = 0;
				}
				else
				{
					v[idx*8+3] = ((int)bb.getShort()*ddd[0]+uvmin[0]);
					v[idx*8+4] = ((int)bb.getShort()*ddd[1]+uvmin[1]);
				}

				// With a zero UV range, v ends up as 1.
				v[idx*8+4] = 1.0f - v[idx*8+4]; // OpenGL TC inversion

				// Only nx and ny are stored, and the top bit of the second short sets the z sign.
				// z is rebuilt as sqrt(1-nx²-ny²), with the squared sum clamped at 1.
				if((flags & 0x1) != 0)		// optimized normals (nx, ny, side)
				{
					int oix = bb.getShort();

					v[idx*8+5] = (oix*iAdj-1.0f);

					oix = bb.getShort();
					float sign = 1.0f;

					if((oix & 0x8000) != 0)
					{
						oix = oix & 0x7FFF;
						sign = -1.0f;
					}

					v[idx*8+7] = - sign;
					v[idx*8+6] = (oix*iAdj-1.0f);

					float nlen = (v[idx*8+5] * v[idx*8+5]) + (v[idx*8+6] * v[idx*8+6]);

					if(nlen > 1.0f)
						nlen = 1.0f;

					int zsign = -1;

					if(sign != 1.0f)
						zsign *= - 1;

					v[idx*8+7] = zsign * (float) Math.sqrt(1.0f - nlen);
				}
				else
				{
					v[idx*8+5] = ((int)bb.getShort()*iAdj-1.0f);
					v[idx*8+6] = ((int)bb.getShort()*iAdj-1.0f);
					v[idx*8+7] = - ((int)bb.getShort()*iAdj-1.0f);
				}				
			}

			// Advances by 8 for every vertex, copies included.
			Lepton.COMMON_VERTEX_BUFFER_INDEX += 8;	
	
			if(Lepton.OM_CULL || isPrecise)
			{
				// For matCount {2,5}, vertices 0..5 go to material 0. At j=6 the index moves to
				// material 1 and the next boundary becomes 21.
				if(j >= nextMatBoundary && currentMat + 1 < obj.matLen)
				{
					currentMat++;
					nextMatBoundary += obj.matCount[currentMat] * 3;
				}
	
				obj.ombbox[currentMat].put(v[idx*8+0], v[idx*8+1], v[idx*8+2]);
			}
		}

		// No bind happens here, so the data goes into whatever buffer is bound to GL_ARRAY_BUFFER.
		// The offset is counted in floats × 4 bytes.
		GLES20.glBufferSubData(	GLES20.GL_ARRAY_BUFFER,
				vertexIndex * 4, // offset
				jmax * 8 * 4,		 // size
				FloatBuffer.wrap(v));

		LeptonObject.allocatedTriangleCount += faces;
		System.out.println("decoded geometry " + obj.objID + " object.vboIndex=" + obj.vboIndex);
	}

	static private float roundTo2Decimals(float d)
	{
		return ((float)Math.floor(100 * d) / 100);
	}
}
