/*
 * Holds one Collada transform element and animates it. The constructor maps the element name to
 * enumType, and loadMatrix or loadVector parse its space-separated values. startAnimation copies
 * the current vector as the start, computes an end value and records the start time. animate,
 * called per frame, blends vector between the two by LeptonRenderer.FRAME_START_TIME; at the end
 * it snaps to the end value, then starts the next queued Postponed request or runs the script
 * callback. A startAnimationTime of 0 means idle, and requests made while an animation runs are
 * queued in order.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.ArrayList;

public class ColladaTransform 
{
  private static String TAG = "Lepton";
  
  /**
   * Filled by loadMatrix in column-major order.
   */
  public float [] matrix;  // Transformation matrix
  /**
   * Has four slots: translate and scale normally fill three and rotate fills four. Only the first
   * three are interpolated.
   */
  public float [] vector;  // used for translate, rotate and scale. x,y,z,angle
  public String type; // transform, translate, rotate, scale
  public String sid;
  public Type enumType;
  public float duration; // animation length in seconds
  public String callback;
  public boolean colladaAnimationPaused;
  public double pausedTime;
  
  /**
   * Allocated on the first animation and reused by later ones.
   */
  private float [] startVector;
  private float [] endVector;
  /**
   * Reshapes progress; null means linear.
   */
  private Bezier easing;
  public double startAnimationTime; //Start animation time is 0.0f by default => means transform state is not animated
  public ArrayList<Postponed> postponedAnimations = new ArrayList<Postponed>();  // Animations to launch when the current one ends
  
  public enum Type {TRANSFORM, TRANSLATE, ROTATE, SCALE, UNDEFINED};
  
  /**
   * An unrecognised name gives UNDEFINED. Both arrays stay null until a load method runs.
   */
  ColladaTransform(String _type) 
  {
    type = _type;
    if (type.equals("transform")) enumType = Type.TRANSFORM;
    else if (type.equals("translate")) enumType = Type.TRANSLATE;
    else if (type.equals("rotate")) enumType = Type.ROTATE;
    else if (type.equals("scale")) enumType = Type.SCALE;
    else enumType = Type.UNDEFINED;
    
    matrix = null;
    vector = null;
  }
  
  
  public void loadMatrix(String values)
  {
    String[] numbers = values.split(" ");
    matrix = new float[16];
    
    // Stored transposed

    matrix[0] = Float.parseFloat(numbers[0]);
    // numbers is read as a row-major 4x4, so matrix[4*c+r] takes numbers[4*r+c]; numbers[3], [7]
    // and [11] land in matrix[12..14]. At least 16 tokens are needed, and repeated spaces yield
    // empty tokens that parseFloat rejects.
    matrix[1] = Float.parseFloat(numbers[4]);
    matrix[2] = Float.parseFloat(numbers[8]);
    matrix[3] = Float.parseFloat(numbers[12]);
    
    matrix[4] = Float.parseFloat(numbers[1]);
    matrix[5] = Float.parseFloat(numbers[5]);
    matrix[6] = Float.parseFloat(numbers[9]);
    matrix[7] = Float.parseFloat(numbers[13]);
    
    matrix[8] = Float.parseFloat(numbers[2]);
    matrix[9] = Float.parseFloat(numbers[6]);
    matrix[10] = Float.parseFloat(numbers[10]);
    matrix[11] = Float.parseFloat(numbers[14]);
    
    matrix[12] = Float.parseFloat(numbers[3]);
    matrix[13] = Float.parseFloat(numbers[7]);
    matrix[14] = Float.parseFloat(numbers[11]);
    matrix[15] = Float.parseFloat(numbers[15]);
    
  }
  
  public void loadVector(String values)
  {
    String [] numbers = values.split(" ");
   
    vector = new float[4];
  
    // Fewer than four numbers leave the remaining slots at zero; more than four overrun the array.
    for(int i=0; i<numbers.length; i++)
      vector[i] = Float.parseFloat(numbers[i]);
  }
  
  @Override
  public ColladaTransform clone()
  {
    // Only type and vector are carried over, into a fresh array, so animating the copy leaves this
    // one untouched. vector must already be loaded.
    ColladaTransform cln = new ColladaTransform(type);
    cln.vector = new float[4];
    for(int i=0;i<4;i++) cln.vector[i] = vector[i];
    return cln;
  }
  
  private static void callback(String func, String objID)
  {
    // Builds a call of the form func('objID') for UI.execute.
    UI.execute(func+"('"+objID+"');"); 
  }
  
  // Animates towards x, y, z: added (translate) or multiplied (scale) when incr_or_mult is true,
  // set directly otherwise. Postponed while another animation is running.
  
  public void startAnimation(String[] args, float x, float y, float z, float duration, String easing, String callback, boolean incr_or_mult)
  { 
    // A running animation makes this request wait; animate starts it when the current one
    // finishes.
    if (startAnimationTime > 0) {
      postponedAnimations.add(new Postponed(args, x, y, z, duration, easing, callback, incr_or_mult));
      Log.w(TAG, "Animation postponed");
      return;
    } 
    
    if (startVector == null) {
      startVector = new float[4];
      endVector = new float[4];
    }
    // Both ends start as the current vector, so undefined axes and every axis of rotate or
    // transform elements keep their value.
    System.arraycopy(vector, 0, startVector, 0, 4);
    System.arraycopy(vector, 0, endVector, 0, 4);
    
    if (type.equals("translate")) {
      // args[2..4] match x, y, z, and undefined there leaves that axis alone. Example with
      // incr_or_mult true, start (1,2,3), x=2: end x is 3 for translate and 2 for scale.
      if (!args[2].equals("undefined"))
        endVector[0] = (incr_or_mult? startVector[0]+x : x);
     
      if (!args[3].equals("undefined"))
        endVector[1] = (incr_or_mult? startVector[1]+y : y);
      
      if (!args[4].equals("undefined"))
        endVector[2] = (incr_or_mult? startVector[2]+z : z);
    }
    else if (type.equals("scale")) {
      if (!args[2].equals("undefined"))
        endVector[0] = (incr_or_mult? startVector[0]*x : x);
      
      if (!args[3].equals("undefined"))
        endVector[1] = (incr_or_mult? startVector[1]*y : y);
      
      if (!args[4].equals("undefined"))
        endVector[2] = (incr_or_mult? startVector[2]*z : z);
    }
    
    // An undefined easing keeps whatever curve an earlier animation set. An unknown name sets it
    // to null, giving linear motion.
    if (!easing.equals("undefined")) {
      this.easing = (Bezier) Bezier.bezierCurves.get(easing);
      if (this.easing == null) {
        UI.printError("Invalid easing function name: " + easing);
      }
    }
    
    this.callback = callback;
    
    // duration must use the same units as Lepton.getTime.
    startAnimationTime = Lepton.getTime();
    this.duration = duration;
    Log.w(TAG, type + " animation started for "+ duration +" seconds");
  }
  
  public boolean animate(LeptonObject obj)
  {
    // Returns false only when idle; running frames and the finishing frame return true.
    if (startAnimationTime == 0) return false;
    
    if (LeptonRenderer.FRAME_START_TIME >= (startAnimationTime + duration)) {
      // Finished
      System.arraycopy(endVector, 0, vector, 0, 4);
      startAnimationTime = 0; // Marks as not animated
      Log.d(TAG, "animation ended");
      Postponed post = null;
      // Queued requests run first in, first out. The finished animation's callback runs only when
      // nothing is queued, and callback must be non-null here.
      if (postponedAnimations.size() > 0) post = postponedAnimations.remove(0);
      if (post != null) {
        Log.w(TAG, "postponed animation started post="+post);
        startAnimation(post.args, post.x, post.y, post.z, post.time, post.easing, post.callback, post.incr_or_mult);
      } else if (!callback.equals("undefined")) {
        callback(callback, obj.objID);
      }
      
    } else {
      // coef is the elapsed fraction, below 1 in this branch. Example: start 0, end 10, duration 2
      // and 0.5 elapsed give coef 0.25 and 2.5 before easing.
      float coef = (float)(LeptonRenderer.FRAME_START_TIME - startAnimationTime) / duration;
      if (easing != null)
        coef = easing.eval(coef);
      for(int i=0;i<3;i++) {
        vector [i] = startVector[i]*(1-coef) + endVector[i]*coef;
      }
    }
    return true;
  }
  
  /**
   * Arguments of a deferred startAnimation call; time is passed back as its duration.
   */
  static class Postponed
  {
    String [] args;
    float x, y, z;
    float time;
    String easing;
    String callback;
    boolean incr_or_mult;
    
    Postponed(String [] args, float x, float y, float z, float time, String easing, String callback, boolean incr_or_mult)
    {
      this.args = args;
      this.x = x;
      this.y = y;
      this.z = z;
      this.time = time;
      this.easing = easing;
      this.callback = callback;
      this.incr_or_mult = incr_or_mult;
    }
  }
}
