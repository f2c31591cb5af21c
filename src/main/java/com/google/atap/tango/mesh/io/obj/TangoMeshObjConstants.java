package com.google.atap.tango.mesh.io.obj;

/*
 * Static constants for the obj file parser.
 */
class TangoMeshObjConstants {

  // Constant strings for attributes extracted from the obj files.
  // Tango header of the file.
  static final String HEADER_START = "#tango ";
  // Vertex location information.
  static final String VERTEX_KEY = "v ";
  // Vertex normals information.
  static final String VERTEX_NORMALS_KEY = "vn ";
  // Vertex texture coordinate information.
  static final String VERTEX_TEXCOORD_KEY = "vt ";
  // Face set information.
  static final String FACE_KEY = "f";
  // Optional material information.
  static final String MATERIAL_KEY = "mtllib";
  static final String MATERIAL_DEF_KEY = "usemtl";
  static final String TEX_MAP_KEY = "map_Kd";
  // Progress updates.
  static final int PROGRESS_VERTICES = 30;
  static final int PROGRESS_FACES = 40;
  static final int PROGRESS_TOTAL = 100;

  private TangoMeshObjConstants() {
  }
}
