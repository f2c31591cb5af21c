/*
 * Holds one keyframe of an animation: its position along the sequence (p), translation, rotation
 * angles, pivot, alpha, scale, texture offsets, a material swap and, for mask 128, a
 * four-component value with target and value ids. Three constructors fill it from a SAX XML
 * element, from a JSON record, or from a sequence plus one scalar. The XML and JSON readers negate
 * z, theta, pivZ and dv as they read them. Both readers set the shared Lepton.MODEL.hasDUDV flag
 * when texture offsets appear, and the JSON reader also reloads the shader program the first time.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Waypoint
{
    private static String TAG = "Lepton" ;

    public String wpID ;
    public float p ;

    public float x ;
    public float y ;
    public float z ;
    public float theta ;
    public float phi ;
    public float psi ;

    public float pivX ;
    public float pivY ;
    public float pivZ ;
    public float alpha ;
    public float scaleX ;
    public float scaleY ;
    public float scaleZ ;
    public float du ;
    public float dv ;

    /**
     * Bit flags for the channels a waypoint carries; the JSON constructor sets 1 for position, 2
     * for pivot, 4 for rotation, 8 for alpha, 0x20 for a mat/swap pair and 0x40 for du/dv, while
     * 128 marks a value waypoint.
     */
    public int mask ;
    public float[] value ;
    public String mat ;
    public String swap ;

    public FilterMaterial filterMaterial ;

    public String targetName ;
    public String valueID ;

    /**
     * Each attribute falls back to a default when absent: alpha and the scales to 1, other numbers
     * to 0, strings to null.
     */
    public Waypoint(Attributes attributes)
    {
        wpID = LeptonModel.getStringValue(attributes, "id", null) ;
        p = LeptonModel.getFloatValue(attributes, "wp", 0.0f) ;
        mask = LeptonModel.getIntValue(attributes, "mask", 0) ;

        x = LeptonModel.getFloatValue(attributes, "x", 0.0f) ;
        y = LeptonModel.getFloatValue(attributes, "y", 0.0f) ;
        z = -LeptonModel.getFloatValue(attributes, "z", 0.0f) ;
        theta = -LeptonModel.getFloatValue(attributes, "theta", 0.0f) ;
        phi = LeptonModel.getFloatValue(attributes, "phi", 0.0f) ;
        psi = LeptonModel.getFloatValue(attributes, "psi", 0.0f) ;

        pivX = LeptonModel.getFloatValue(attributes, "pivX", 0.0f) ;
        pivY = LeptonModel.getFloatValue(attributes, "pivY", 0.0f) ;
        pivZ = -LeptonModel.getFloatValue(attributes, "pivZ", 0.0f) ;
        alpha = LeptonModel.getFloatValue(attributes, "alpha", 1.0f) ;
        scaleX = LeptonModel.getFloatValue(attributes, "scaleX", 1.0f) ;
        scaleY = LeptonModel.getFloatValue(attributes, "scaleY", 1.0f) ;
        scaleZ = LeptonModel.getFloatValue(attributes, "scaleZ", 1.0f) ;

        du = LeptonModel.getFloatValue(attributes, "du", 0.0f) ;
        dv = -LeptonModel.getFloatValue(attributes, "dv", 0.0f) ;

        // Only a nonzero offset sets the flag; an explicit 0 does not.
        if (du != 0.0f || dv != 0.0f)
        {
            Lepton.MODEL.hasDUDV = 1 ;
        }

        mat = LeptonModel.getStringValue(attributes, "mat", null) ;
        swap = LeptonModel.getStringValue(attributes, "swap", null) ;

        filterMaterial = null ;

        // Target, valueID and value are read only for COLLADA models with mask 128; otherwise
        // value stays null.
        if (Lepton.MODEL.COLLADA && mask == 128)
        {
            targetName = LeptonModel.getStringValue(attributes, "target", null) ;
            valueID = LeptonModel.getStringValue(attributes, "valueID", null) ;

            String valueString = LeptonModel.getStringValue(attributes, "value", null) ;
            // Splits on single spaces, so "1 0.5" gives {1, 0.5, 0, 0}; components past the fourth
            // are ignored.
            String[] valueStringArray = valueString.split(" ") ;

            // Up to four space-separated components, missing ones are zero
            value = new float[4] ;

            for (int i = 0 ; i < 4 ; i++)
            {
                if (i < valueStringArray.length)
                {
                    value[i] = Float.parseFloat(valueStringArray[i]) ;
                }
                else
                {
                    value[i] = 0.0f ;
                }
            }
        }
    }

    /**
     * Builds a value waypoint at p with the scalar in value[0]; the other three components are 0
     * from the array allocation, and the target ids come from the sequence.
     */
    public Waypoint(LeptonSequence sequence, float p, float value)
    {
        wpID = "" ;
        mask = 128 ;
        this.p = p ;

        this.value = new float[4] ;
        this.value[0] = value ;

        this.targetName = sequence.targetName ;
        this.valueID = sequence.valueID ;
    }

    /**
     * An absent id becomes an empty string and an absent wp gives 0.
     */
    public Waypoint(JSONObject recordObject)
    {
        wpID = (String)recordObject.opt("id") ;

        if (wpID == null) wpID = "" ;

        p = (float)recordObject.optDouble("wp", 0.0) ;

        // Each field present in the record sets its bit in the mask
        mask = 0x00 ;

        // optDouble without a default returns NaN for a missing or non-numeric key, and the float
        // cast keeps NaN, so the test detects absence. A record holding only "y": 2 gives y = 2, x
        // = z = 0 and mask 1.
        x = (float)recordObject.optDouble("x") ;
        if (!Double.isNaN(x))
        {
            mask |= 1 ;
        }
        else
        {
            x = 0.0f ;
        }

        y = (float)recordObject.optDouble("y") ;
        if (!Double.isNaN(y))
        {
            mask |= 1 ;
        }
        else
        {
            y = 0.0f ;
        }

        // Negating before the test is harmless because -NaN is still NaN.
        z = -(float)recordObject.optDouble("z") ;
        if (!Double.isNaN(z))
        {
            mask |= 1 ;
        }
        else
        {
            z = 0.0f ;
        }

        theta = -(float)recordObject.optDouble("theta") ;
        if (!Double.isNaN(theta))
        {
            mask |= 4 ;
        }
        else
        {
            theta = 0.0f ;
        }

        phi = (float)recordObject.optDouble("phi") ;
        if (!Double.isNaN(phi))
        {
            mask |= 4 ;
        }
        else
        {
            phi = 0.0f ;
        }

        psi = (float)recordObject.optDouble("psi") ;
        if (!Double.isNaN(psi))
        {
            mask |= 4 ;
        }
        else
        {
            psi = 0.0f ;
        }

        pivX = (float)recordObject.optDouble("pivX") ;
        if (!Double.isNaN(pivX))
        {
            mask |= 2 ;
        }
        else
        {
            pivX = 0.0f ;
        }

        pivY = (float)recordObject.optDouble("pivY") ;
        if (!Double.isNaN(pivY))
        {
            mask |= 2 ;
        }
        else
        {
            pivY = 0.0f ;
        }

        pivZ = (float)recordObject.optDouble("pivZ") ;
        if (!Double.isNaN(pivZ))
        {
            mask |= 2 ;
            pivZ = -pivZ ;
        }
        else
        {
            pivZ = 0.0f ;
        }

        alpha = (float)recordObject.optDouble("alpha") ;
        if (!Double.isNaN(alpha))
        {
            mask |= 8 ;
        }
        else
        {
            // An absent alpha means fully opaque, not 0.
            alpha = 1.0f ;
        }

        du = (float)recordObject.optDouble("du") ;
        if (!Double.isNaN(du))
        {
            mask |= 0x40 ;
        }
        else
        {
            du = 0.0f ;
        }

        dv = -(float)recordObject.optDouble("dv") ;
        if (!Double.isNaN(dv))
        {
            mask |= 0x40 ;
        }
        else
        {
            dv = 0.0f ;
        }

        // The flag is set before the reload, so only the first du/dv waypoint triggers
        // Shaders.loadProperProgram; later ones skip it.
        if (((mask & 0x40) != 0) && Lepton.MODEL.hasDUDV == 0)
        {
            Lepton.MODEL.hasDUDV = 1 ;
            Log.w(TAG, "dU/dV in waypoint, Reload shader") ;
            Shaders.loadProperProgram() ;
        }

        mat = (String)recordObject.opt("mat") ;
        swap = (String)recordObject.opt("swap") ;

        // Bit 0x20 needs both mat and swap; either one alone leaves it clear.
        if (mat != null && swap != null) mask |= 0x20 ;
    }
}
