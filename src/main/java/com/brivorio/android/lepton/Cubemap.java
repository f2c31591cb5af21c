/*
 * Builds a cubemap from one parent 3D VR image and six child face images, each made by
 * LeptonVRImage.createVRImage. A single 19-entry parameter array is created for the parent, then
 * edited in place before each face call, so any slot not reset for a face keeps the parent's
 * value. The parent gets layer 0 and the faces layer 1, and each face points back to the parent.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class Cubemap {
    private static String TAG = "Lepton";

    /**
     * Reads parameters by index: 1 is the name, 2 the file pattern with a "*", 3 the cube edge
     * size, and 4 and 5 are optional, with "undefined" becoming "0" and "1". An array shorter than
     * six entries throws before anything is created.
     */
    public static void createVRImageCM(String[] parameters) {
        for(int i=0;i<parameters.length;i++) Log.w(TAG,parameters[i]);
        String name=parameters[1];
        String pv,ph;
        pv=parameters[4].equals("undefined")?"0":parameters[4];
        ph=parameters[5].equals("undefined")?"1":parameters[5];
        String filename=parameters[2];
        String[] createParameters={"createVRImage","3D",name,"null","1","1","scene","0","0","0",pv,"0","0",ph,"undefined","undefined","undefined","undefined","undefined"};
        LeptonVRImage mainImage=LeptonVRImage.createVRImage(createParameters);
        mainImage.cubemap=true;
        mainImage.layer=0;
        mainImage.behind=true;
        mainImage.face=new LeptonVRImage[6];
        // Each face sits half an edge from the centre, so a size of 10 puts faces at offsets of
        // plus or minus 5 along one axis.
        float dists = Float.parseFloat(parameters[3]);
        float dist = dists/2;
        // The parent is already created when this returns, so its face array then holds six nulls.
        if(filename.lastIndexOf("*") == -1) {
            UI.printError("No wildcard in cubemap filename");
            return;
        }
        mainImage.finishedCount=0;
        createParameters[2]="$CM_"+name+"_0";
        // Every "*" is replaced, so "sky_*.jpg" becomes "sky_0.jpg", and the digit matches the
        // face index.
        createParameters[3]=filename.replace("*","0");
        // A float turns into text with a decimal point, so 10 becomes "10.0".
        createParameters[4]=""+dists;
        createParameters[5]=""+dists;
        createParameters[7]= "0"; //px
        createParameters[8]=""+dist; //py
        createParameters[9]= "0"; //pz
        createParameters[10]= "0"; //rx
        createParameters[11]= "90"; //ry
        createParameters[12]= "0"; //rz
        mainImage.face[0]=LeptonVRImage.createVRImage(createParameters);
        createParameters[2]="$CM_"+name+"_1";
        createParameters[3]=filename.replace("*","1");
        createParameters[7]= "0";
        createParameters[8]= "0";
        createParameters[9]=""+dist;
        createParameters[10]= "0";
        createParameters[11]= "0";
        createParameters[12]= "0";
        mainImage.face[1]=LeptonVRImage.createVRImage(createParameters);
        createParameters[2]="$CM_"+name+"_2";
        createParameters[3]=filename.replace("*","2");
        createParameters[7]=""+dist;
        createParameters[8]= "0";
        createParameters[9]= "0";
        createParameters[10]= "-90";
        createParameters[11]= "0";
        createParameters[12]= "0";
        mainImage.face[2]=LeptonVRImage.createVRImage(createParameters);
        createParameters[2]="$CM_"+name+"_3";
        createParameters[3]=filename.replace("*","3");
        createParameters[7]= "0";
        createParameters[8]= "0";
        createParameters[9]= "-"+dist;
        createParameters[10]= "180";
        createParameters[11]= "0";
        createParameters[12]= "0";
        mainImage.face[3]=LeptonVRImage.createVRImage(createParameters);
        createParameters[2]="$CM_"+name+"_4";
        createParameters[3]=filename.replace("*","4");
        createParameters[7]= "-"+dist;
        createParameters[8]= "0";
        createParameters[9]= "0";
        createParameters[10]= "90";
        createParameters[11]= "0";
        createParameters[12]= "0";
        mainImage.face[4]=LeptonVRImage.createVRImage(createParameters);
        createParameters[2]="$CM_"+name+"_5";
        createParameters[3]=filename.replace("*","5");
        createParameters[7]= "0";
        createParameters[8]= "-"+dist;
        createParameters[9]= "0";
        createParameters[10]= "0";
        createParameters[11]= "-90";
        createParameters[12]= "0";
        mainImage.face[5]=LeptonVRImage.createVRImage(createParameters);
        // These fields are set after each face is created, so they replace whatever values
        // createVRImage gave the faces.
        for(int i=0;i<6;i++) {
            mainImage.face[i].parentCubemap=mainImage;
            mainImage.face[i].layer=1;
            mainImage.face[i].behind = true;
        }
    }


}
