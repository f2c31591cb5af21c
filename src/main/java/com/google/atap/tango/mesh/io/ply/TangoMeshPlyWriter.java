package com.google.atap.tango.mesh.io.ply;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshFileType;
import com.google.atap.tango.mesh.io.TangoMeshFileWriter;
import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Manages the writing of the TangoMeshs to disk in the PLY format.
 */
public class TangoMeshPlyWriter implements TangoMeshFileWriter {
    private static final int SIZE_OF_FLOAT = 4;
    private static final int SIZE_OF_INT = 4;
    private static final int MAX_STEPS = 100;

    private static final String TAG = TangoMeshPlyWriter.class.getSimpleName();

    private int mCurrentStep = 0;
    private int mElementsPerUpdate;
    private int mElementsWritten;
    private TangoMeshIOProgressListener mListener;

    /**
     * Save a TangoMesh under the given path.
     *
     * @param tangoMesh Mesh to be saved.
     * @param pathToFile Path under which the mesh will be written.
     * @param ioProgressListener Listener which will be called with the current progress step out
     *                           of 100. Can be null.
     * @throws IOException Thrown if the file writing fails.
     */
    @Override
    public void writeMesh(TangoMesh tangoMesh, String pathToFile,
            TangoMeshIOProgressListener ioProgressListener) throws IOException{
        mListener = ioProgressListener;
        saveMeshToFile(pathToFile, tangoMesh);
    }

    private void reportProgress() {
        if (mListener == null) {
            return;
        }
        // Reports on call 0 and then on every mElementsPerUpdate-th call. mCurrentStep is not
        // reset here, so steps keep counting across writeMesh calls.
        if (mElementsWritten % mElementsPerUpdate == 0) {
            // The maximum value for the progress bar is 100, we're calling it for each time we write
            // mElementsPerUpdate elements.
            mListener.onProgress(++mCurrentStep, MAX_STEPS);
        }

        mElementsWritten++;
    }

    private void saveMeshToFile(String pathToFile, TangoMesh mesh) throws IOException {
        File file = new File (pathToFile);
        // RandomAccessFile in "rw" mode does not truncate, so a longer old file would otherwise
        // keep stale bytes past the new data.
        if (file.exists()) {
            file.delete();
        }

        // number of elements written between two progress reports.
        mElementsPerUpdate = calculateElementsPerUpdate(mesh);
        mElementsWritten = 0;

        RandomAccessFile rafMeshFileWriter = new RandomAccessFile(file, "rw");
        FileChannel outChannel = rafMeshFileWriter.getChannel();
        try {
            // Strips the file extension; the base name is used for the texture files.
            String fileName = pathToFile.substring(0, pathToFile.length() -
                    TangoMeshFileType.getFileExtension(1).length());
            // File.separator is used as a regex. Only the last path element goes into the header,
            // so texture names resolve relative to the PLY's own directory.
            String[] separatedFileName = fileName.split(File.separator);
            // The header is built before mapping because its byte length sets the mapping offset.
            String plyHeader = buildHeader(mesh, separatedFileName[separatedFileName.length - 1]);

            // write the header information.
            rafMeshFileWriter.write(plyHeader.getBytes());
            long fileSizeInBytesWithoutHeader = calculateMeshFileSizeInBytesWithoutHeader(mesh);
            // create a byte writer.
            MappedByteBuffer dataBuffer = outChannel.map(FileChannel.MapMode.READ_WRITE,
                    plyHeader.getBytes().length, (int)fileSizeInBytesWithoutHeader);
            // Must match "format binary_big_endian" in the header.
            dataBuffer.order(ByteOrder.BIG_ENDIAN);

            Log.d(TAG, "Writing " + mesh.numVertices + " vertices");
            for (int vertexCount = 0; vertexCount < mesh.numVertices; ++vertexCount) {
                dataBuffer.putFloat(mesh.vertices.get(vertexCount * 3));
                dataBuffer.putFloat(mesh.vertices.get(vertexCount * 3 + 1));
                dataBuffer.putFloat(mesh.vertices.get(vertexCount * 3 + 2));

                // The per-vertex write order (position, colors, normals, texture coordinates) must
                // match the property order in buildHeader.
                if (mesh.hasColors) {
                    dataBuffer.put(mesh.colors.get(vertexCount * mesh.numColorChannels));
                    dataBuffer.put(mesh.colors.get(vertexCount * mesh.numColorChannels + 1));
                    dataBuffer.put(mesh.colors.get(vertexCount * mesh.numColorChannels + 2));
                    if (mesh.numColorChannels > 3 ) {
                        dataBuffer.put(mesh.colors.get(
                                vertexCount * mesh.numColorChannels + 3));
                    }
                    reportProgress();
                }
                if (mesh.hasNormals) {
                    dataBuffer.putFloat(mesh.normals.get(vertexCount * 3));
                    dataBuffer.putFloat(mesh.normals.get(vertexCount * 3 + 1));
                    dataBuffer.putFloat(mesh.normals.get(vertexCount * 3 + 2));
                    reportProgress();
                }
                if (mesh.hasTexCoords) {
                    Log.d(TAG, "Adding texture coordinates.");
                    dataBuffer.putFloat(mesh.texCoords.get(vertexCount * 2));
                    dataBuffer.putFloat(mesh.texCoords.get(vertexCount * 2 + 1));
                    reportProgress();
                }
                reportProgress();
            }

            // write the faces
            reportProgress();
            Log.d(TAG, "Adding " + mesh.numFaces  +" faces");
            // get all the indices and write them to file.
            int[] indices = new int[3];
            // Faces are written group by group, so the groups must cover each of numFaces faces
            // exactly once, or the data will not match the face count in the header and the mapped
            // size.
            for (int i = 0; i < mesh.faceGroups.length; ++i) {
                TangoMeshFaceGroup meshFaceGroup = mesh.faceGroups[i];
                int endIndex = meshFaceGroup.startFace + meshFaceGroup.numFaces;
                for (int faceCounter = meshFaceGroup.startFace; faceCounter < endIndex;
                        ++faceCounter) {
                    indices[0] = mesh.faces.get(faceCounter * 3);
                    indices[1] = mesh.faces.get(faceCounter * 3 + 1);
                    indices[2] = mesh.faces.get(faceCounter * 3 + 2);

                    // there are no quads so we always store the constant
                    // 3.
                    dataBuffer.put((byte) 3);
                    dataBuffer.putInt(indices[0]);
                    dataBuffer.putInt(indices[1]);
                    dataBuffer.putInt(indices[2]);
                    if (mesh.hasTexCoords) {
                        // stores the texture coordinates: a count of 6 floats, the (u,v) pair of
                        // each vertex and the texture id.
                        dataBuffer.put((byte) 6);
                        float[] textureCoordinates = new float[2];
                        for (int vertexNumber = 0; vertexNumber < 3; ++vertexNumber) {
                            // Per-face UVs are looked up through the vertex index, so each face
                            // repeats the per-vertex texture coordinates.
                            textureCoordinates[0] = mesh.texCoords.get(indices[vertexNumber] * 2);
                            textureCoordinates[1] = mesh.texCoords.get(indices[vertexNumber] * 2 + 1);

                            dataBuffer.putFloat(textureCoordinates[0]);
                            dataBuffer.putFloat(textureCoordinates[1]);
                        }
                        // The texnumber indexes the "comment TextureFile" lines, which are
                        // numbered the same way as the PNG files written below.
                        dataBuffer.putInt(meshFaceGroup.textureId);
                    }
                    reportProgress();
                }
            }
            dataBuffer.flip();
            reportProgress();

            // saves the textures if there are any.
            if (mesh.hasTextures) {
                Log.d(TAG, "Starting to save " + mesh.textures.length + " texture(s).");
                for (int textureCounter = 0; textureCounter < mesh.textures.length; ++textureCounter) {
                    TangoTexture tangoTexture = mesh.textures[textureCounter];
                    // checks if the texture is valid.
                    if (tangoTexture.height == 0 || tangoTexture.width == 0 ||
                            tangoTexture.data.capacity() <= 0) {
                        Log.w(TAG, "Invalid texture found: " + textureCounter);
                        continue;
                    }
                    Bitmap bmp = Bitmap.createBitmap(tangoTexture.width, tangoTexture.height,
                            Bitmap.Config.ARGB_8888);

                    ByteBuffer rgbImage = tangoTexture.data;
                    // we need to access a RGBA buffer.
                    rgbImage = TangoMeshUtils.convertRGBtoRGBA(rgbImage, tangoTexture.width,
                            tangoTexture.height);
                    bmp.copyPixelsFromBuffer(rgbImage);
                    FileOutputStream textureFile = null;
                    try {
                        textureFile = new FileOutputStream(
                                fileName + textureCounter + ".png");
                        // PNG is lossless, so the quality argument has no effect.
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, textureFile);
                    } finally {
                        // makes sure the stream is always closed.
                        if (textureFile != null) {
                            textureFile.close();
                        }
                    }
                }
                Log.d(TAG, mesh.textures.length + " texture(s) saved.");
            }
            Log.d(TAG, "Done writing to file.");
        } finally {
            // Closes the file and its channel.
            rafMeshFileWriter.close();
            outChannel.close();
        }
        // This last report is sent only after both files are closed.
        reportProgress();
    }

    private int calculateElementsPerUpdate(TangoMesh mesh) {
        int count = mesh.numVertices + mesh.numFaces;
        if (mesh.hasNormals) count += mesh.numVertices;
        if (mesh.hasColors) count += mesh.numVertices;
        if (mesh.hasTexCoords) count += mesh.numVertices;

        // Math.max keeps the modulo in reportProgress from dividing by zero on small meshes. For
        // example, 1000 vertices with normals and 2000 faces gives count 4000, so 40 elements per
        // step; 50 elements in total would give 0 without the floor.
        return Math.max(1, count / MAX_STEPS);
    }

    private String buildHeader(TangoMesh tangoMesh, String textureFileName) {
        // Define the header information.
        StringBuilder plyHeader = new StringBuilder();
        // The common header.
        plyHeader.append("ply\n");
        plyHeader.append("format binary_big_endian 1.0\n");
        if (tangoMesh.hasTextures) {
            for (int textureCounter = 0; textureCounter < tangoMesh.textures.length;
                    ++textureCounter) {
                plyHeader.append(
                        "comment TextureFile " + textureFileName + textureCounter + ".png\n");
            }
        }
        plyHeader.append("element vertex " + tangoMesh.numVertices + "\n");

        // position of the vertices.
        plyHeader.append("property float x\n");
        plyHeader.append("property float y\n");
        plyHeader.append("property float z\n");

        // The property order here must follow the write order in saveMeshToFile, because binary
        // PLY has no field markers.
        if (tangoMesh.hasColors) {
            // color information of the vertices.
            plyHeader.append("property uchar red\n");
            plyHeader.append("property uchar green\n");
            plyHeader.append("property uchar blue\n");
            if (tangoMesh.numColorChannels > 3) {
                plyHeader.append("property uchar alpha\n");
            }
        }

        if (tangoMesh.hasNormals) {
            // normal information of the vertices.
            plyHeader.append("property float nx\n");
            plyHeader.append("property float ny\n");
            plyHeader.append("property float nz\n");
        }

        if (tangoMesh.hasTexCoords) {
            // texture information of the vertices.
            plyHeader.append("property float texture_u\n");
            plyHeader.append("property float texture_v\n");
        }

        // element face of information.
        plyHeader.append("element face " + tangoMesh.numFaces + "\n");
        // Face properties are read in this order: indices, then texcoord list, then texnumber,
        // matching the write loop.
        plyHeader.append("property list uchar int vertex_indices\n");
        if (tangoMesh.hasTexCoords) {
            plyHeader.append("property list uchar float texcoord\n");
        }
        if (tangoMesh.hasTexCoords) {
            plyHeader.append("property int texnumber\n");
        }
        plyHeader.append("end_header\n");

        return plyHeader.toString();
    }

    /**
     * The calculation of the ply file size is split into 2 parts.  This function returns the size
     * of the vertex and face data only, without the header.  The header size depends on the number
     * of vertices, faces and textures.
     *
     * The following is the layout for the header:
     *
     * ply (line)
     * format binary_big_endian version (line)
     *
     * One entry per line for each texture:
     * comment TextureFile filename
     * comment TextureFile filename
     * comment TextureFile filename
     * ...
     *
     * One entry per line for each data record inside the mesh:
     * element vertex NUMBER_OF_VERTICES (line)
     *   one entry per each attribute of the vertices.
     * element face NUMBER_OF_FACES
     *   one entry per each attribute of the faces.
     * end_header (line)
     */
    private long calculateMeshFileSizeInBytesWithoutHeader(TangoMesh tangoMesh) {
        // vertices and faces take most of the ply components.
        long verticesFileSize = tangoMesh.vertices.capacity() * SIZE_OF_FLOAT;
        long facesFileSize = tangoMesh.faces.capacity() * SIZE_OF_INT;
        // each face has 1 byte that indicates how many vertices the face has.  They are triangles
        // so we always add the constant '3'.
        facesFileSize += tangoMesh.numFaces;
        long normalsSize = 0;
        if (tangoMesh.hasColors) {
            // colors.
            verticesFileSize += tangoMesh.colors.capacity();
        }
        if (tangoMesh.hasNormals) {
            // normals.
            normalsSize = tangoMesh.normals.capacity() * SIZE_OF_FLOAT;
        }
        if (tangoMesh.hasTexCoords) {
            // texture coordinates.
            verticesFileSize += tangoMesh.texCoords.capacity() * SIZE_OF_FLOAT;
            // every face gets 29 more bytes: 1 uchar count, 6 floats for the (u,v) positions
            // of its vertices and 1 int for the texture number.
            facesFileSize += tangoMesh.numFaces * 29;
        }
        return verticesFileSize + facesFileSize + normalsSize;

    }
    /**
     * Returns the size in bytes of the PLY file written for the mesh.
     */
    @Override
    public long calculateMeshFileSizeInBytes(TangoMesh tangoMesh) {
        // Define the header information.
        String plyHeader = buildHeader(tangoMesh, "dummy_texture_name");

        return plyHeader.getBytes().length +
                calculateMeshFileSizeInBytesWithoutHeader(tangoMesh);
    }
}
