/*
 * Round-trips a textured OBJ through the OBJ reader and the binary PLY writer. The checks cover
 * the header, the exact byte length, chosen vertex and face fields, and the PNG written back out.
 * Native graphics mode gives real pixels, so colours survive PNG encoding and decoding. Two
 * further tests check that texture coordinates without a material still declare a texnumber, and
 * that an unknown extension or an OBJ without the "#tango vertices N faces M" first line is
 * rejected.
 */
package com.google.atap.tango.mesh.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.io.obj.TangoMeshObjReader;
import com.google.atap.tango.mesh.io.ply.TangoMeshPlyWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
// Real pixels (PNG encode/decode); needs --add-opens=java.base/java.io=ALL-UNNAMED in the argLine.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TangoMeshIOTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Four coloured vertices and four uvs, then two faces, each under its own material. Both
     * materials name tex.png, yet the reader gives two face groups, the second starting at face 1
     * with texture 1.
     */
    private static final String OBJ = "#tango vertices 4 faces 2\n"
            + "mtllib mesh.mtl\n"
            + "v 0 0 0 1 0 0\n" + "v 1 0 0 0 1 0\n" + "v 1 1 0 0 0 1\n" + "v 0 1 0 1 1 1\n"
            + "vt 0 0\n" + "vt 1 0\n" + "vt 1 1\n" + "vt 0 1\n"
            + "usemtl material0\n" + "f 1/1 2/2 3/3\n"
            + "usemtl material1\n" + "f 1/1 3/3 4/4\n";
    private static final String MTL = "newmtl material0\nmap_Kd tex.png\n"
            + "newmtl material1\nmap_Kd tex.png\n";

    private File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void objWithTextureAndFaceGroupsIsWrittenAsPly() throws Exception {
        File obj = write("mesh.obj", OBJ);
        write("mesh.mtl", MTL);
        // A 2×1 ARGB bitmap; stored as RGB at 3 bytes per pixel, it takes 2 × 3 = 6 bytes.
        Bitmap tex = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        tex.setPixel(0, 0, Color.rgb(10, 20, 30));
        tex.setPixel(1, 0, Color.rgb(200, 150, 100));
        try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "tex.png"))) {
            tex.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        TangoMesh mesh = new TangoMeshObjReader().loadMesh(obj.getPath(), null);
        assertEquals(2, mesh.faceGroups.length);
        assertEquals(1, mesh.faceGroups[1].startFace);
        assertEquals(1, mesh.faceGroups[1].textureId);
        // The texture is RGB without the bitmap's alpha.
        assertEquals(6, mesh.textures[1].data.capacity());

        File ply = new File(tmp.getRoot(), "out.ply");
        TangoMeshFileWriter writer = new TangoMeshPlyWriter();
        writer.writeMesh(mesh, ply.getPath(), null);

        byte[] bytes = Files.readAllBytes(ply.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // Offset of the first binary byte, just after the header's end line.
        int dataStart = text.indexOf("end_header\n") + "end_header\n".length();
        String header = text.substring(0, dataStart);
        assertTrue(header, header.contains("comment TextureFile out1.png\n"));
        assertTrue(header, header.contains("element vertex 4\n"));
        assertTrue(header, header.contains("element face 2\n"));
        // Vertex: xyz, rgb, uv = 23 bytes; face: count, 3 ints, count, 6 floats, texnumber = 42 bytes.
        assertEquals(dataStart + 4 * 23 + 2 * 42, bytes.length);

        // wrap keeps absolute indices, so the positions set below count from the start of the
        // file.
        ByteBuffer data = ByteBuffer.wrap(bytes, dataStart, bytes.length - dataStart); // big endian
        // Skips two vertices (46 bytes) to the third, v 1 1 0 with colour 0 0 1, which the writer
        // stores as bytes 0, 0, 255, followed by uv 1 1.
        data.position(dataStart + 2 * 23);
        assertArrayEquals(new float[] {1, 1, 0}, new float[] {data.getFloat(), data.getFloat(), data.getFloat()}, 0);
        assertArrayEquals(new byte[] {0, 0, (byte) 255}, new byte[] {data.get(), data.get(), data.get()});
        assertArrayEquals(new float[] {1, 1}, new float[] {data.getFloat(), data.getFloat()}, 0);

        // Jumps to the second face. The OBJ's 1-based indices 1 3 4 come out 0-based as 0 2 3, its
        // 6 uv floats (24 bytes) are skipped, and its texnumber 1 is read last.
        data.position(dataStart + 4 * 23 + 42);
        assertEquals(3, data.get());
        assertArrayEquals(new int[] {0, 2, 3}, new int[] {data.getInt(), data.getInt(), data.getInt()});
        assertEquals(6, data.get());
        data.position(data.position() + 24);
        assertEquals(1, data.getInt());

        // The texture went RGBA -> RGB -> RGBA unchanged.
        Bitmap written = BitmapFactory.decodeFile(new File(tmp.getRoot(), "out1.png").getPath());
        assertEquals(Color.rgb(10, 20, 30), written.getPixel(0, 0));
        assertEquals(Color.rgb(200, 150, 100), written.getPixel(1, 0));
    }

    @Test
    public void texCoordsWithoutATextureKeepTheirTexnumber() throws Exception {
        // No mtllib and no vertex colours, so this mesh has no texture, only uvs.
        File obj = write("uv.obj", "#tango vertices 3 faces 1\nv 0 0 0\nv 1 0 0\nv 1 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nf 1/1 2/2 3/3\n");
        File ply = new File(tmp.getRoot(), "uv.ply");
        new TangoMeshPlyWriter().writeMesh(new TangoMeshObjReader().loadMesh(obj.getPath(), null), ply.getPath(), null);
        String text = new String(Files.readAllBytes(ply.toPath()), StandardCharsets.ISO_8859_1);
        // the face carries a texnumber, so the header declares it
        assertTrue(text, text.contains("property int texnumber\n"));
    }

    @Test
    public void rejectsUnknownFiles() throws Exception {
        assertEquals(TangoMeshFileType.UNSUPPORTED_EXTENSION, TangoMeshFileType.getFileExtension(".stl"));
        // The same OBJ with a different first comment is refused with IOException.
        File obj = write("plain.obj", OBJ.replace("#tango", "# blender"));
        assertThrows(IOException.class, () -> new TangoMeshObjReader().loadMesh(obj.getPath(), null));
    }
}
