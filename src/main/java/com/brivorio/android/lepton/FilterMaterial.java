/*
 * Holds one colour filter read from XML: an alpha override, the ids of the materials it affects,
 * and a 256-entry RGBA colour curve that is uploaded as a 256x1 texture on unit 2. Parsing relies
 * on the static currentFilter: the constructor sets it, so addSelect and addCurve must come after
 * the constructor of the filter they fill. apply() links the filter to the named materials in
 * Lepton.MODEL, and setFilterTexture uploads the curve lazily and binds it at draw time. copyTo,
 * copyColor and interpolate change the curve and mark it for upload again.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.xml.sax.Attributes;

public class FilterMaterial {
    private static final String TAG = "Lepton";
    private static FilterMaterial currentFilter; // the most recently constructed filter
    private Vector<String> mats;
    /**
     * -1 means no GL texture name exists yet; release puts it back to -1.
     */
    private int[] texID = new int[] {-1};
    /**
     * A value of -1 or less leaves the material's own alpha unchanged in apply.
     */
    private float alpha;
    /**
     * 256 texels of 4 bytes each, in R, G, B, A order.
     */
    private byte[] color = new byte[256*4];
    /**
     * False whenever the curve bytes have changed since the last upload.
     */
    private boolean loaded;
    public boolean colorCurveSet = false;

    public FilterMaterial(Attributes s){
        this.mats = new Vector<String>();
        if(s != null){
            alpha = LeptonModel.getFloatValue(s,"alpha", -1);
        }else{
            alpha = 1;
        }
        loaded = false;
        currentFilter = this;
     }

    public static void addSelect(Attributes s){
        currentFilter.mats.add(LeptonModel.getStringValue(s,"id", null));
    }

    public static void addCurve(Attributes s){
        String curve = LeptonModel.getStringValue(s,"color", null);
        currentFilter.setColor(curve);
    }

    private void setColor(String c){
        // Each space-separated hex token fills one texel, and at most 256 tokens are taken; for
        // example "FF8000" becomes 255, 128, 0, 255.
        String[] cs = c.split(" ", 256);
        int cur = 0;
        for(String ci : cs){
            int cii = Integer.parseInt(ci.trim(), 16);
            color[cur++] = (byte)(cii >> 16);
            color[cur++] = (byte)((cii >> 8) & 0xFF);
            color[cur++] = (byte)(cii & 0xFF);
            color[cur++] = (byte)255;
        }
        colorCurveSet = true;
    }


    public void apply(){
        for(int mati = 0; mati < mats.size(); mati ++){
            String mat = mats.elementAt(mati);
            LeptonMaterial m = Lepton.MODEL.materialsByName.get(mat);
            if(m != null){
                if(alpha > -1.)m.alpha = alpha;
                m.filterMaterial = this;
            }
        }
    }

    private void loadFilterTexture(){
        // The texture name is made only once and reused on later uploads.
        if(texID[0] == -1)GLES20.glGenTextures(1, texID, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);


        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
        ByteBuffer colorBuf = ByteBuffer.wrap(color);

        GLES20.glTexImage2D
                (GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                        256, 1, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, colorBuf);
        GLES20.glTexParameteri
                (GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S,
                        GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri
                (GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T,
                        GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri
                (GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER,
                        GLES20.GL_LINEAR);

        GLES20.glTexParameteri
                (GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER,
                        GLES20.GL_LINEAR);

        Lepton.MODEL.filters.add(this);
        loaded = true;

    }

    public void setFilterTexture(){
        // Without a curve nothing is bound.
        if(!colorCurveSet)return;
        if(!loaded){
            loadFilterTexture();
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
        // Sets uniform 7 to 2, the texture unit the curve is bound to above.
        Uniforms.setUniform1i(7, 2);
    }
    
    public void copyTo(FilterMaterial fm, boolean cccopy){
        // The material list is shared with fm, not copied.
        fm.mats = this.mats;
        fm.alpha = this.alpha;
        if(cccopy && this.colorCurveSet)fm.copyColor(this.color);
    }
    
    public void copyColor(byte[] c){
        System.arraycopy(c, 0, color, 0, 256*4);
        loaded = false;
        colorCurveSet = true;
    }
    
    public void interpolate(float s, FilterMaterial fm0, FilterMaterial fm1){
        alpha += (fm1.alpha - fm0.alpha) * s;
        if(fm0.color != null && fm1.color != null){
            for(int n = 0; n < 256*4; n ++){
                // Masking with 255 reads each byte as unsigned; for example, with s = 0.5, texels
                // of 0 and 255 give 127.
                color[n] = (byte)(int)(((float)(255 & fm0.color[n]) * (1f - s)) + ((float)(255 & fm1.color[n]) * s));
            }
            loaded = false;
        }
    }

    public void release(){
        if(texID[0] != -1){
            GLES20.glDeleteTextures(1, texID, 0);
            texID[0] = -1;
        }
    }

}
