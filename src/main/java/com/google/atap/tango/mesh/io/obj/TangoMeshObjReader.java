package com.google.atap.tango.mesh.io.obj;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;

/**
 * Reader to load a mesh file in the .obj format.
 *
 * The .obj format does not encode color information, so the largest supported use case should be
 * files exported directly from the roar SDK.
 */
public class TangoMeshObjReader {
  private static final String TAG = "TangoMeshObjReader";

  private TangoMeshIOProgressListener mListener;

  public TangoMeshObjReader() {}

  public TangoMesh loadMesh(String filePath, TangoMeshIOProgressListener progressListener)
      throws IOException {
    mListener = progressListener;
    return loadMesh(filePath);
  }

  private TangoMesh loadMesh(String filePath) throws IOException {
    LineNumberReader reader = new LineNumberReader(new FileReader(filePath));

    String textureFilename = null;
    boolean hasNormals = false;
    boolean hasTexture = false;
    boolean hasRoarSDKMesh = false;

    String line = reader.readLine();
    if (line == null || !line.startsWith(TangoMeshObjConstants.HEADER_START)) {
      reader.close();
      Log.e(TAG, "Obj now writen with the Tango Library, mesh will be invalid.");
      // Error.
      // TODO: Ideally we would recover gracefully and not assume it is invalid.
      throw new IOException("Invalid file format. Not written by Tango Library.");
    }

    // TODO: We should verify we read the whole mesh (against the count in the header).
    TangoMeshObj meshObj = new TangoMeshObj(new TangoMesh());
    parseHeader(meshObj, line);

    line = reader.readLine();
    while (line != null) {
      // Skip empty lines.
      if (line.length() > 0) {
        if (line.startsWith(TangoMeshObjConstants.MATERIAL_KEY)) {
          // Material line.
          textureFilename = parseMaterialFilename(line);
          hasTexture = !TextUtils.isEmpty(textureFilename);
        } else if (line.startsWith(TangoMeshObjConstants.VERTEX_KEY)) {
          parseVertex(meshObj, line);
        } else if (line.startsWith(TangoMeshObjConstants.VERTEX_NORMALS_KEY)) {
          if (mListener != null) {
            mListener.onProgress(TangoMeshObjConstants.PROGRESS_VERTICES,
                TangoMeshObjConstants.PROGRESS_TOTAL);
          }
          meshObj.addNormal(parseNormal(line));
          hasNormals = true;
        } else if (line.startsWith(TangoMeshObjConstants.VERTEX_TEXCOORD_KEY)) {
          if (mListener != null) {
            mListener.onProgress(TangoMeshObjConstants.PROGRESS_VERTICES,
                TangoMeshObjConstants.PROGRESS_TOTAL);
          }
          meshObj.addTexCoords(parseTexCoord(line));
          hasRoarSDKMesh = true;
        } else if (hasTexture && line.startsWith(TangoMeshObjConstants.MATERIAL_DEF_KEY)) {
          int textureId = parseTextureId(line);
          meshObj.addFaceGroup(textureId);
        } else if (line.startsWith(TangoMeshObjConstants.FACE_KEY)) {
          if (mListener != null) {
            mListener.onProgress(60, TangoMeshObjConstants.PROGRESS_TOTAL);
          }
          // If there is no material entry we add an empty face group for the faces.
          TangoMeshObjFace face = parseFace(line, hasRoarSDKMesh, hasNormals);
          if (face == null) {
            // Invalid face, throw error so the whole mesh gets discarded.
            throw new IOException("Invalid file format. No Faces found");
          }
          meshObj.addFace(face);
        }
      }
      line = reader.readLine();
    }
    reader.close();

    if (hasTexture) {
      // There is texture information attached, we try to load it.
      String texturePath = filePath;
      final String[] filenameSplit = texturePath.split(File.separator);
      final int filenameLength = filenameSplit[filenameSplit.length - 1].length();
      texturePath = texturePath.substring(0, texturePath.length() - filenameLength);
      try {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        reader = new LineNumberReader(new FileReader(texturePath + textureFilename));

        line = reader.readLine();
        while (line != null) {
          if (line.startsWith(TangoMeshObjConstants.TEX_MAP_KEY)) {
            String textureFile = parseTextureFilename(line);
            Bitmap bmp = BitmapFactory.decodeFile(texturePath + textureFile, options);
            if (bmp == null) {
              Log.w(TAG, "Error loading texture: " + textureFile);
            } else {
              TangoTexture texture = new TangoTexture();
              texture.width = bmp.getWidth();
              texture.height = bmp.getHeight();
              texture.stride = texture.width;

              // TODO: Removing the alpha from the texture to satisfy the requirements of the
              // Tango.
              ByteBuffer argb = ByteBuffer.allocateDirect(texture.width * texture.height * 4);
              bmp.copyPixelsToBuffer(argb);
              texture.data =
                  TangoMeshUtils.convertRGBAtoRGB(argb, texture.width, texture.height);

              meshObj.addTexture(texture);
            }
          }
          line = reader.readLine();
        }
        reader.close();
      } catch (FileNotFoundException e) {
        Log.w(TAG, "Error reading material file: " + textureFilename, e);
      }
    }

    if (mListener != null) {
      mListener.onProgress(TangoMeshObjConstants.PROGRESS_TOTAL,
          TangoMeshObjConstants.PROGRESS_TOTAL);
    }

    TangoMesh retMesh = meshObj.getMesh();
    meshObj.setFaceGroups();

    if (retMesh.vertices != null) {
      retMesh.vertices.position(0);
    }
    if (retMesh.normals != null) {
      retMesh.normals.position(0);
    }
    if (retMesh.colors != null) {
      retMesh.colors.position(0);
    }

    if (retMesh.texCoords != null) {
      retMesh.texCoords.position(0);
    }
    if (retMesh.faces != null) {
      retMesh.faces.position(0);
    }
    return retMesh;
  }

  private void parseHeader(TangoMeshObj meshObj, String line) {
    StringTokenizer tokens = new StringTokenizer(line);
    tokens.nextToken();
    tokens.nextToken();
    int vertices = Integer.parseInt(tokens.nextToken());
    tokens.nextToken();
    int faces = Integer.parseInt(tokens.nextToken());
    meshObj.setDimensions(vertices, faces);
  }

  private void parseVertex(TangoMeshObj meshObj, String line) {
    float[] vertex = new float[3];
    StringTokenizer tokens = new StringTokenizer(line);
    tokens.nextToken();
    vertex[0] = Float.parseFloat(tokens.nextToken());
    vertex[1] = Float.parseFloat(tokens.nextToken());
    vertex[2] = Float.parseFloat(tokens.nextToken());

    meshObj.addVertex(vertex);

    if (tokens.hasMoreTokens()) {
      float[] color = new float[3];
      color[0] = Float.parseFloat(tokens.nextToken());
      color[1] = Float.parseFloat(tokens.nextToken());
      color[2] = Float.parseFloat(tokens.nextToken());
      // Allows colors with a fourth channel to be read.
      if (tokens.hasMoreTokens()) {
        float[] rgba = new float[4];
        rgba[0] = color[0];
        rgba[1] = color[1];
        rgba[2] = color[2];
        rgba[3] = Float.parseFloat(tokens.nextToken());
        color = rgba;
      }
      meshObj.addColor(color);
    }
  }

  private static String parseMaterialFilename(String line) {
    StringTokenizer tokens = new StringTokenizer(line);
    tokens.nextToken();
    return tokens.nextToken();
  }

  private static String parseTextureFilename(String line) {
    StringTokenizer tokens = new StringTokenizer(line);
    tokens.nextToken();
    return tokens.nextToken();
  }

  private static int parseTextureId(String line) {
    line = line.replace("usemtl material", "");
    return Integer.parseInt(line);
  }

  /**
   * Parse the face key, verifies if normals and texture coordinates need to be added.
   *
   * NOTE: If the mesh vertex format does not match the number of included indices we fail.
   */
  private static TangoMeshObjFace parseFace(String line, boolean hasRoarSdkSubMesh,
      boolean hasNormals) {
    StringTokenizer tokens = new StringTokenizer(line);
    tokens.nextToken();

    int[] vertexIndex = new int[3];
    int[] texCoordIndex = new int[3];
    int[] normalIndex = new int[3];

    int i = 0;
    while (tokens.hasMoreTokens()) {
      if (i >= 3) {
        Log.w("TAG", "Warning, mesh is not made of triangles, all buffers will be empty.");
        return null;
      }

      int[] indexM = parseByteTriple(tokens.nextToken());
      vertexIndex[i] = indexM[0];
      // TRI-MESH support. obj triples are v_idx, vt_idx, vn_dx so we need to offset it to match
      // Tango. This should allow us to import almost any obj with Texture and Normal information.
      if (hasRoarSdkSubMesh)
        texCoordIndex[i] = indexM[1];
      // Mesh has textures and normals.
      if (hasRoarSdkSubMesh && hasNormals)
        normalIndex[i] = indexM[2];
      else if (hasNormals)
        normalIndex[i] = indexM[1];
      i++;
    }

    TangoMeshObjFace face = new TangoMeshObjFace();
    face.setVertices(vertexIndex);
    face.setTexCoords(texCoordIndex);
    face.setNormals(normalIndex);
    return face;
  }

  private static float[] parseNormal(String line) {
    float[] normal = new float[3];
    StringTokenizer tokens = new StringTokenizer(line);
    tokens.nextToken();
    normal[0] = Float.parseFloat(tokens.nextToken());
    normal[1] = Float.parseFloat(tokens.nextToken());
    normal[2] = Float.parseFloat(tokens.nextToken());
    return normal;
  }

  private static float[] parseTexCoord(String line) {
    float[] texCoord = new float[2];
    StringTokenizer tokens = new StringTokenizer(line);
    tokens.nextToken();
    texCoord[0] = Float.parseFloat(tokens.nextToken());
    texCoord[1] = Float.parseFloat(tokens.nextToken());
    return texCoord;
  }

  /**
   * Parses a byte triple in the format of 22/11/33 and returns the corresponding dynamic int array.
   * The array will contain all elements.
   *
   * @param subString the byte triple to parse.
   * @return the dynamic array containing the triplet values
   */
  private static int[] parseByteTriple(String subString) {
    String[] stringArray = subString.split("/");
    int[] retArray = new int[stringArray.length]; // should be 3 but who knows.
    for (int i = 0; i < stringArray.length; i++) {
      String elem = stringArray[i];
      if (stringArray[i].isEmpty()) {
        if (i > 0 && !stringArray[0].isEmpty()) {
          elem = stringArray[0];
        } else {
          Log.w("TangoMeshObjReader", "Warning, invalid face");
          return retArray;
        }
      }
      retArray[i] = Integer.parseInt(elem) - 1;
    }
    return retArray;
  }
}
