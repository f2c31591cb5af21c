/*
 * Builds textured ribbon meshes along 3D paths described by script commands and draws them with
 * OpenGL ES 2. Static entry points parse string parameter arrays, then act on a Spline3D looked up
 * by name in a shared static table. Creation stores the control points, gets a cached texture,
 * links the spline to a LeptonObject and builds the first strip: the points are padded, smoothed
 * with CatmullRom and turned into two triangles per segment in meshArray. Later add calls append
 * more strips made from shifted copies of the original points. renderSpline3D uploads meshArray to
 * a VBO only when it is dirty, advances any running UV-offset animation and draws every vertex.
 * Scratch vectors are instance fields carried from one createTrapezoid call to the next, so each
 * strip's quads must be built in order starting at point 0.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One named ribbon whose mesh grows with each add call; create3DSpline under an existing name puts
 * a fresh instance in the table in its place.
 */
public class Spline3D
{
/*
  How it works

  The spline is generated as series of quads (two triangles each) along which a texture is wrapped.
  A bunch adds several copies of the spline, each with a random shift.
 */

  private static boolean RANDOMIZE_ALL = true; // new random shift per point, else one random shift per copy

  private static String TAG = "Lepton";

  /**
   * Created lazily by the first create3DSpline; the add and set commands look splines up here by
   * name.
   */
  private static Hashtable<String,Spline3D> splines3D; // splines by name

  /**
   * Outer index is the power-of-two exponent computed from gap in create3DSplineTexture, so equal
   * images with gaps that round to the same power share one texture.
   */
  private static Hashtable<String,LeptonTexture>[] spline3DTextures; /* reusable textures per gap power of two; data: URLs keyed by their first 100 chars */

  String name;
  String imageName;
  LeptonTexture texture;

  LeptonObject object; // object the spline belongs to

  /**
   * One-element array so glGenBuffers can write the handle into it; 0 means no buffer generated
   * yet.
   */
  private int vbo[] = new int[1]; // common per the spline

  /**
   * Multiplies avgWidth to give spacing, which sets the V repeat length and the particle count.
   */
  int gap = 1;
  /**
   * U span across the ribbon: left-edge vertices get initU+widthU and right-edge vertices get
   * initU.
   */
  float widthU;
  float phi; // degrees. For instance 90 means direction parallel to Axis Z
  float coords[]; // { x,y,z,w, x,y,z,w ... }
  /**
   * Raw points as parsed; adjust and CatmullRom replace coords with new arrays, so every add call
   * rebuilds from this array.
   */
  float origCoords[]; // coords the spline was created with
  float createdWithCoords[]; // coords the spline was created with
  /**
   * Zero widths from the input become 0.001 in addMesh.
   */
  float[] width; // width per point
  /**
   * Entry 0 stays 0; entries with equal neighbouring points are overwritten by the duplicate skip
   * in addMesh.
   */
  float[] length; // distance from the previous point
  float avgWidth; // average width
  float[][] xyz; // { {x,y,z}, {x,y,z} ... }

  boolean repeatV; // texture is stretched along entire spline or repeated in V
  boolean dual; // also draw a second strip, rotated by -90 degrees

  int catmullRomPointCount;
  /**
   * Arc length between smoothed points: control-polygon length / (pointCount-1), e.g. 100 units
   * and 51 points give 2.
   */
  float catmullRomStep;

  /**
   * Greater than 0 while a UV animation runs; renderSpline3D calls animate only then.
   */
  double startAnimationTime = 0;
  boolean paused = false;

  float alpha = 1; // spline's alpha
  /**
   * 101 samples, so u is rounded to the nearest hundredth when indexed.
   */
  float[] alphaArray; /* permanent alpha  value[0] corresponds to u=0, value[N] corresponds to u=1 */

  /**
   * du and dv are the current UV offsets passed to the shader; startU/startV hold where an
   * animation began.
   */
  float startU, startV, du = 0, dv = 0;
  float endU, endV;
  /**
   * Remaining animation time; a pause subtracts the time already spent.
   */
  double duration;

  /**
   * avgWidth * gap of the latest strip, e.g. width 5 and gap 4 give 20.
   */
  float spacing = 0;

  boolean deleted = false;

  boolean meshCreated;

  /**
   * vertCount and triCount accumulate over the created strip and every added strip.
   */
  int vertCount = 0;
  int triCount = 0;
  /**
   * Floats written so far in the current addMesh pass, 8 per vertex; reset at the start of each
   * pass.
   */
  int meshOffset;

  // bounding box
  float minX = Float.MAX_VALUE;
  /**
   * These box fields are reset only in createMesh, so strips added later widen the same box.
   */
  float maxX = Float.MIN_VALUE;
  float minY = Float.MAX_VALUE;
  float maxY = Float.MIN_VALUE;
  float minZ = Float.MAX_VALUE;
  float maxZ = Float.MIN_VALUE;

  // initial UV values, per the head 
  float initU = 0;
  /**
   * initU, initV, speedU and speedV are written into every vertex of a strip; they keep their
   * defaults for the strip built at creation and are replaced by each add call.
   */
  float initV = 0;

  // UV increments rates, per the head 
  float speedU = 1;
  float speedV = 1;

  /**
   * Interleaved vertex data, 8 floats each: x,y,z, u,v, speedU,speedV, alpha.
   */
  ArrayList<Float> meshArray = new ArrayList<Float>();
  /**
   * Summed from particleCount on every draw of any spline.
   */
  private static int PARTICLE_COUNT;

  int nPoints; // number of points on center line

  /**
   * Adds totalLength/spacing for each strip built; reset in createMesh.
   */
  int particleCount = 0;

  /**
   * Set by addMesh and cleared once renderSpline3D has uploaded meshArray.
   */
  boolean dirty; // mesh is changed after creation
  /**
   * Texture height over width, set at the start of addMesh and used for repeated V coordinates.
   */
  float aspect = -1;

  boolean depthTest = true;
  boolean depthMask = false;

  // working arrays -- to avoid constant new-s
  float prevLeft[] = new float[3];
  /**
   * prevLeft and prevRight hold the edge points of the last built quad so the next quad shares
   * that edge.
   */
  float prevRight[] = new float[3];
  float curLeft[] = new float[3];
  float curRight[] = new float[3];
  float prev2[] = new float[3];
  float prev3[] = new float[3];
  float prevXYZ[] = new float[3];

  /**
   * temp0 receives the unit sideways axis and temp2 the tangent used as rotation axis; dir0 is the
   * incoming segment direction and dir1 the outgoing one.
   */
  float temp0[] = new float[3];
  float temp1[] = new float[3];
  float temp2[] = new float[3];
  float temp3[] = new float[3];
  float dir0[] = new float[3];
  float dir1[] = new float[3];
  float dir2[] = new float[3]; // from phi rotation
  float normal[] = new float[3];
  float prevNormal[] = new float[3];

  int flip = 1;
  /**
   * Smoothed length of the current strip; currLength is the running distance used for U-based
   * alpha and V coordinates.
   */
  float totalLength = 0;
  float currLength = 0;

  /**
   * Set once this spline has set REPEAT wrapping on its bound texture.
   */
  boolean texParameterSet = false;

  Spline3D()
  {
  }

  /**
   * Euclidean distance between point idx and idx+1 of an x,y,z,w array, ignoring w; needs idx+1 to
   * be a valid point.
   */
  private static float splineSegmentLength( float[] coordArray, int idx )
  {
    float x,y,z, x2,y2,z2;
    x = coordArray[ idx*4 ];
    y = coordArray[ idx*4+1 ];
    z = coordArray[ idx*4+2 ];
    x2 = coordArray[ (idx+1)*4 ];
    y2 = coordArray[ (idx+1)*4+1 ];
    z2 = coordArray[ (idx+1)*4+2 ];
    return (float)Math.sqrt( (x-x2)*(x-x2) + (y-y2)*(y-y2) + (z-z2)*(z-z2) );
  }

  /**
   * Sums every consecutive segment; zero or one point gives 0.
   */
  private static float splineLength( float[] coordArray )
  {
    int i;
    int len = coordArray.length/4;
    float sum = 0;
    for( i=0; i<len-1; i++ )
      sum += splineSegmentLength( coordArray, i );
    return sum;
  }

  /**
   * Mean of every fourth value (the width); float division makes an empty array give NaN.
   */
  private static float splineAverageWidth( float[] coordArray )
  {
    int i;
    int len = coordArray.length;
    float sum = 0;
    for( i=3; i<len; i+= 4 )
      sum += coordArray[i];
    return sum/(len/4);
  }

  /**
   * Returns a cached texture for the image and gap, else loads and decodes a new one and caches
   * it. Example: gap 5 walks npot 1,2,4,8, so pot is 3; gap 1 gives pot 0.
   */
  private static LeptonTexture create3DSplineTexture( String urlOrData, int gap )
  {
    LeptonTexture tex;
    // Only strings that start with "data" count as data URLs.
    int isData = urlOrData.indexOf("data") == 0 ? 1 : 0;
    if( spline3DTextures == null )
    {
      spline3DTextures = new Hashtable[10];
      for( int i=0; i<10; i++ )
        spline3DTextures[i] = new Hashtable<String, LeptonTexture>();
    }

    // smallest power of two not below gap
    int pot = 0;
    int npot = 1;
    while( true )
    {
      if (pot > 10)
        break;
      else if( npot >= gap )
        break;
      else
      {
        npot *= 2;
        pot++;
      }  
    }

    String data = urlOrData;
    if( isData == 1 )
    {
      // Only the cache key is shortened; the full string still goes to LeptonTexture.
      data = urlOrData.substring(0, 100);
    }

    // A hit returns the same object, so splines with the same image and rounded gap share it.
    tex = spline3DTextures[pot].get(data);
    if( tex != null )
    {
      Log.d(TAG, "Texture " + data + " FOUND gap=" + gap + " pot=" + pot);
      return tex;
    }
    else
    {
      Log.d(TAG, "Texture " + urlOrData + " NOT found gap=" + gap + " pot=" + pot );
      tex = new LeptonTexture( urlOrData );
      spline3DTextures[pot].put( data, tex );
      // Stored before load and decode, and it is the exact gap, not the rounded power of two.
      tex.extendedForSpline3D = gap;
      tex.load();
      tex.decode();
      return tex;
    }
  }

  /**
   * Expects params after index 0 as name, image, gap, widthU, repeatV, phi, pointCount, dual, then
   * x,y,z,width values up to the "alphafunc" marker, then x,y alpha pairs or "undefined". An
   * "undefined" field takes the default 1, 1, false, 0, 100 or false. Any parse failure prints an
   * error and returns before the table or object change.
   */
  public static void create3DSpline( String[] params )
  {
    int i, j;

    String name, imageName;
    float[] _coords;
    float[] _alpha;
    boolean dual;
    int _gap;
    float _widthU;
    boolean _repeatV;
    float _phi; // rotation angle
    int _pointCount; // for the entire spline

    // Index 0 is skipped.
    i = 1;
    name = params[i++];
    imageName = params[i++];

    try
    {
      // Each optional field uses the same pattern: i++ in the test, then the value read back at
      // i-1.
      if( !params[i++].equals("undefined") )
        _gap = Integer.parseInt( params[i-1] );
      else // undefined
        _gap = 1;

      if( !params[i++].equals("undefined") )
        _widthU = Float.parseFloat( params[i-1] );
      else // undefined
        _widthU = 1;

      if( !params[i++].equals("undefined") )
        _repeatV = params[i-1].equals("true");
      else // undefined
        _repeatV = false;

      if( !params[i++].equals("undefined") )
        _phi = Float.parseFloat( params[i-1] );
      else // undefined
        _phi = 0;

      if( !params[i++].equals("undefined") )
        _pointCount = Integer.parseInt( params[i-1] );
      else // undefined
        _pointCount = 100;

      if( !params[i++].equals("undefined") )
        dual = params[i-1].equals("true");
      else // undefined
        dual = false;

      ArrayList<Float> floatList = new ArrayList<Float>();
      // Without the marker the index runs past the end, and the exception lands in the catch
      // below.
      for( ; !params[i].equals("alphafunc"); i++ )
      {
        float val = Float.parseFloat(params[i]);
        floatList.add( new Float(val) );
      }
      int len = floatList.size();

      // Points must come in whole x,y,z,width groups.
      if( len % 4 != 0 )
      {
        UI.printError( "Invalid length of coordinates array in create3DSpline" );
        return;
      }
      _coords = new float[len];
      for( j=0; j<len; j++ )
      {
        _coords[j] = floatList.get(j);
      }

      i++; // skip "alphafunc"
      if( !params[i].equals("undefined") )
      {
        // Every remaining parameter goes into the alpha function as alternating x,y values.
        len = params.length - i;
        _alpha = new float[len];
        for( j=0; j<len; j++ )
          _alpha[j] = Float.parseFloat(params[j+i]);
      }
      else
        _alpha = null;
    }
    catch( Exception e )
    {
      UI.printError( "Invalid parameters of create3DSpline" );
      return;
    }

    if( splines3D == null )
      splines3D = new Hashtable<String,Spline3D>();
    // Fetched before the put below replaces it, so its GL buffer handle can be carried over.
    Spline3D oldSpline = splines3D.get(name);

    Spline3D spline = new Spline3D();
    splines3D.put( name, spline );

    spline.init( name, imageName, _gap, _widthU, _repeatV, _phi, _coords, dual );
    if( oldSpline != null )
      spline.vbo = oldSpline.vbo; // reuse the buffer
    // Step from the raw control points, e.g. length 100 with pointCount 101 gives 1.
    spline.catmullRomStep = splineLength(_coords) / ( _pointCount - 1 );
    // Must come before createMesh because addMesh reads the texture's width and height.
    spline.texture = create3DSplineTexture( imageName, _gap );

    LeptonObject object = Lepton.MODEL.objects.get(name);
    if( object == null )
    {
      object = new LeptonObject(name);
      Log.d(TAG, "New object " + name + " created");
    }
    object.spline3D = spline;
    object.hasMesh = true;
    spline.object = object;

    // The alpha table must exist before createMesh, since createTrapezoid reads it for each
    // vertex.
    if( _alpha != null )
      spline.set3DSplineAlpha( _alpha );

    spline.createMesh();
  }

  /**
   * coords, origCoords and createdWithCoords all start as the same array; later steps assign new
   * arrays to coords and leave the other two alone.
   */
  private void init( String _name, String _imageName, int _gap, float _widthU, boolean _repeatV, float _phi, float[] _coords, boolean _dual )
  {
    name = _name;
    imageName = _imageName;
    dual = _dual;
    gap = _gap;
    widthU = _widthU;
    repeatV = _repeatV;
    phi = _phi;
    coords = _coords;
    startAnimationTime = 0;
    paused = false;
    deleted = false;

    origCoords = _coords;
    createdWithCoords = _coords;

    vertCount = 0;
    triCount = 0;
  }

  /**
   * Samples the piecewise-linear alpha function at u = 0, 0.01, ... 1 into 101 entries.
   */
  private void set3DSplineAlpha( float[] coordArray )
  {
    int i;

    alphaArray = new float[101];

    int len = coordArray.length;
    for( i=0; i<=100; i++ )
    {
      float u = i / 100.0f;
      float alpha = alphaValue( u, coordArray );
      alphaArray[i] = alpha;
    }
  }

  /**
   * Treats coordArray as x,y pairs in increasing x and interpolates in the first segment
   * containing u; a u outside every segment returns the last y. Example with [0,0, 0.2,1, 0.7,1,
   * 1,0]: u 0.1 gives 0.5, u 0.85 gives 1-0.15/0.3 = 0.5.
   */
  private float alphaValue( float u, float[] coordArray )
  {
    float x, y, x2, y2;
    int i;
    x = coordArray[0];
    y = coordArray[1];
    for( i=2; i<=coordArray.length-2; i+=2 )
    {
      x2 = coordArray[i];
      y2 = coordArray[i+1];
      if( u >= x && u <= x2 )
      {
        return y + (y2-y)*(u-x)/(x2-x);
      }
      else
      {
        x = x2;
        y = y2;
      }
    }
    return y;
  }

  /**
   * Clears counters, bounding box, vertex list and particle count, then builds the first strip
   * from coords.
   */
  private void createMesh()
  {
    vertCount = 0;
    triCount = 0;
    minX = Float.MAX_VALUE;
    maxX = Float.MIN_VALUE;
    minY = Float.MAX_VALUE;
    maxY = Float.MIN_VALUE;
    minZ = Float.MAX_VALUE;
    maxZ = Float.MIN_VALUE;
    meshArray = new ArrayList<Float>();
    particleCount = 0;

    meshCreated = false;
    addMesh( phi );
  }

  /**
   * Appends one 8-float vertex in the order the attribute pointers in renderSpline3D expect and
   * returns idx advanced by 8.
   */
  private int pushVertex( ArrayList<Float> vertArray, int idx, float[] point, float u, float v, float othU, float othV, float alpha )
  {
    int i=0;
    vertArray.add(point[i++]);
    vertArray.add(point[i++]);
    vertArray.add(point[i++]);
    vertArray.add(u);
    vertArray.add(v);
    vertArray.add(othU);
    vertArray.add(othV);
    vertArray.add(alpha);
    return idx + 8;
  }

  // inserts an extra point one catmullRomStep inside each end of coords
  private void adjust()
  {
    // Needs at least two points; with exactly two the middle copy does nothing and four points
    // result. Example: a first segment (0,0,0)->(10,0,0) with step 2 gains (2,0,0), its width
    // interpolated the same way.
    int idx = 0;

    float x2,y2,z2, x4,y4,z4, x5,y5,z5, len;

    float[] coordArray = coords;
    int len0 = coordArray.length / 4;

    ArrayList<Float> adjustedArray = new ArrayList<Float>();
    for( idx=0; idx<4; idx++ )
    {
      adjustedArray.add( coordArray[idx] );
    }

    len = splineSegmentLength( coordArray, 0 );
    x2 = coordArray[0];
    y2 = coordArray[1];
    z2 = coordArray[2];
    float w2 = coordArray[3];
    float x3 = coordArray[4];
    float y3 = coordArray[5];
    float z3 = coordArray[6];
    float w3 = coordArray[7];
    float step = catmullRomStep;
    adjustedArray.add( x2 + (x3-x2)*step/len );
    adjustedArray.add( y2 + (y3-y2)*step/len );
    adjustedArray.add( z2 + (z3-z2)*step/len );
    adjustedArray.add( w2 + (w3-w2)*step/len ); /* interpolate width */

    // Copies points 1 through n-2 unchanged.
    for( idx=4; idx<coordArray.length-4; idx++ )
    {
      adjustedArray.add( coordArray[idx] );
    }

    // Last segment, between points len0-2 and len0-1; the new point is one step back from the end
    // along it.
    len = splineSegmentLength( coordArray, len0-2 );
    x4 = coordArray[(len0-2)*4];
    y4 = coordArray[(len0-2)*4+1];
    z4 = coordArray[(len0-2)*4+2];
    float w4 = coordArray[(len0-2)*4+3];
    x5 = coordArray[(len0-1)*4];
    y5 = coordArray[(len0-1)*4+1];
    z5 = coordArray[(len0-1)*4+2];
    float w5 = coordArray[(len0-1)*4+3];
    adjustedArray.add( x5 - (x5-x4)*step/len );
    adjustedArray.add( y5 - (y5-y4)*step/len );
    adjustedArray.add( z5 - (z5-z4)*step/len );
    adjustedArray.add( w5 - (w5-w4)*step/len ); /* interpolate width */

    for( idx=coordArray.length-4; idx<coordArray.length; idx++ )
    {
      adjustedArray.add( coordArray[idx] );
    }

    // coords now holds the padded list; origCoords is untouched.
    coords = new float[adjustedArray.size()];
    for( idx=0; idx<coords.length; idx++ )
    {
      coords[idx] = adjustedArray.get(idx);
    }
  }

  /**
   * Builds one strip from the current coords and appends it to meshArray: pad, smooth, collect
   * points, emit quads, set the bounding box, then emit the second strip if dual.
   */
  private void addMesh( float _phi )
  {
    float x, y, z;
    float dist;
    // Requires the texture to be decoded with a nonzero width.
    aspect = (float)texture.height/texture.width;

    // Rewrites coords, so coords must hold unpadded points on entry; add3DSpline rebuilds it from
    // origCoords first.
    adjust();

    nPoints = coords.length/4;
    int len = coords.length;
    normal[0] = 0;
    normal[1] = (float)Math.cos( (float)(_phi/180*Math.PI) );
    normal[2] = (float)Math.sin( (float)(_phi/180*Math.PI) );

    int j;

    meshOffset = 0;
    totalLength = 0;
    currLength = 0;

    /* prepare the spline points first */
    CatmullRom catmullRom = new CatmullRom( coords, catmullRomStep, false );
    catmullRom.calculate();
    // coords becomes the smoothed x,y,z,width array.
    coords = catmullRom.getSpline();

    len = coords.length;
    nPoints = len/4;

    width = new float[nPoints];
    length = new float[nPoints];
    xyz = new float[nPoints][];

    // Averaged over all smoothed points, duplicates included.
    avgWidth = splineAverageWidth( coords );

    float prevX = 0, prevY = 0, prevZ = 0; // previous point
    int ptIndex = 0;
    for( j=0; j<len; j += 4 )
    {
      xyz[ptIndex] = new float[]{ coords[j], coords[j+1], coords[j+2] };
      if( xyz[ptIndex][0] < minX )
        minX = xyz[ptIndex][0];
      if( xyz[ptIndex][0] > maxX )
        maxX = xyz[ptIndex][0];
      if( xyz[ptIndex][1] < minY )
        minY = xyz[ptIndex][1];
      if( xyz[ptIndex][1] > maxY )
        maxY = xyz[ptIndex][1];
      if( xyz[ptIndex][2] < minZ )
        minZ = xyz[ptIndex][2];
      if( xyz[ptIndex][2] > maxZ )
        maxZ = xyz[ptIndex][2];
      // A zero width would collapse the quad, so it becomes 0.001.
      width[ptIndex] = coords[j+3] == 0 ? 0.001f : coords[j+3];

      if( ptIndex > 0 )
      {
        x = xyz[ptIndex][0] - prevX;
        y = xyz[ptIndex][1] - prevY;
        z = xyz[ptIndex][2] - prevZ;
        dist = (float)Math.sqrt(x*x+y*y+z*z);
        totalLength += dist;
        length[ptIndex] = dist;
      }

      prevX = xyz[ptIndex][0];
      prevY = xyz[ptIndex][1];
      prevZ = xyz[ptIndex][2];

      // A point at zero distance does not advance ptIndex, so the next point overwrites its slot.
      // Example A,A,B: A stays at 0, the second A sits at 1, then B overwrites 1 with its distance
      // from A.
      if( ptIndex == 0 || length[ptIndex] > 0 )
      {
        ptIndex++;
      } // else skip the duplicate mesh vertex
    }
    nPoints = ptIndex;

    spacing = avgWidth * gap;
    // Example: totalLength 100 and spacing 20 add 5.
    particleCount = (int)(particleCount + totalLength / spacing);

    // Fewer than two distinct points produce no quads.
    for( ptIndex=0; ptIndex<nPoints-1; ptIndex++ )
    {
      createTrapezoid( ptIndex, ptIndex+1 );
    }
    dirty = true;
    flip = 1;

    Log.d(TAG, "Spline " + name + " mesh created triCount=" + triCount );
    // The eight corners list each min/max combination of x, y and z.
    if( object.bb == null )
      object.bb = new float[8][];
    object.bb[0] = new float[]{ minX,minY,minZ };
    object.bb[1] = new float[]{ minX,minY,maxZ };
    object.bb[2] = new float[]{ minX,maxY,minZ };
    object.bb[3] = new float[]{ minX,maxY,maxZ };
    object.bb[4] = new float[]{ maxX,minY,minZ };
    object.bb[5] = new float[]{ maxX,minY,maxZ };
    object.bb[6] = new float[]{ maxX,maxY,minZ };
    object.bb[7] = new float[]{ maxX,maxY,maxZ };

    /* dual */
    if( dual )
    {
      // The second strip restarts currLength so its V runs over the same range and reuses
      // totalLength; phi is lowered by 90 only while it is built. Starting again at index 0
      // re-initialises the carried edge and direction state.
      currLength = 0;
      float save_phi = phi;
      phi -= 90;
      for( ptIndex=0; ptIndex<nPoints-1; ptIndex++ )
      {
        createTrapezoid( ptIndex, ptIndex+1 );
      }
      phi = save_phi;
    }
    meshCreated = true;
  }

  /**
   * Computes vec x (0,1,0) = (-vz, 0, vx), a horizontal vector perpendicular to vec; e.g. (1,0,0)
   * gives (0,0,1), and a vertical vec gives zero.
   */
  private void crossProductWithUnitY( float[] result, float[] vec ) // given vec finds perpendicular vec using y=1 plane direction
  {
    result[0] = -vec[2];
    result[1] = 0;
    result[2] = vec[0];
  }

  /**
   * Passes the side axis temp0, phi and the tangent in temp2 to MatrUtil.vec3RotateAround to get
   * dir2, then places the two edge points at xyz[idx] plus and minus halfWidth times dir2.
   */
  private void rotate( int idx, float halfWidth, float[] toLeft, float[] toRight ) // rotate a bit around given tangent, which is perp to (0,1,0 )
  {
    MatrUtil.vec3RotateAround( dir2, temp0, phi, temp2[0], temp2[1], temp2[2] );
    MatrUtil.vec3MultByScalar( temp3, dir2, halfWidth );
    MatrUtil.vec3Add( toLeft, xyz[idx], temp3 );
    MatrUtil.vec3MultByScalar( temp3, dir2, -halfWidth );
    MatrUtil.vec3Add( toRight, xyz[idx], temp3 );
  }

  /**
   * Emits the quad from point prevIdx to idx, reusing the edge points and direction left by the
   * previous call, so calls must run 0-1, 1-2, ... in order.
   */
  private void createTrapezoid( int prevIdx, int idx )
  {
    // First quad: the tangent is the first segment and point 0 gets its edges at plain half width.
    if( prevIdx == 0 ) // initialize
    {
      MatrUtil.vec3Subtract( dir0, xyz[idx], xyz[prevIdx] );
      System.arraycopy( dir0, 0, dir1, 0, 3 );
      System.arraycopy( dir0, 0, temp2, 0, 3 );
      crossProductWithUnitY( temp1, temp2 );
      MatrUtil.vec3Normalize( temp0, temp1 );
      rotate( prevIdx, width[prevIdx]/2, prevLeft, prevRight );
    }
    // At the last point the tangent is just the incoming segment.
    if( idx == nPoints-1 ) // last point
    {
      System.arraycopy( dir0, 0, temp2, 0, 3 );
    }
    else if( xyz[idx+1] == null ) // no next point
    {
      System.arraycopy( dir0, 0, temp2, 0, 3 );
    }
    else
    {
      // Elsewhere the tangent is the sum of the incoming and outgoing segments, which bisects the
      // joint.
      MatrUtil.vec3Subtract( dir1, xyz[idx+1], xyz[idx] );
      if( MatrUtil.vec3Length(dir1) > 0 )
        MatrUtil.vec3Add( temp2, dir0, dir1 );
      else
        System.arraycopy( dir0, 0, temp2, 0, 3 );
    }

    crossProductWithUnitY( temp1, temp2 );
    MatrUtil.vec3Normalize( temp0, temp1 );
    MatrUtil.vec3Normalize( temp1, dir1 );

    // Dot of the joint's side axis with the unit outgoing direction; the half width grows to
    // h*sqrt(1+dot^2) so turns keep their width. Example: h 2.5 and dot 0.5 give about 2.80; a
    // straight joint keeps 2.5.
    float angle = MatrUtil.vec3DotProduct( temp0, temp1 );
    float temp = angle * width[idx]/2;
    temp = (float)Math.sqrt(width[idx]/2*width[idx]/2 + temp*temp);
    rotate( idx, temp, curLeft, curRight ); // builds full rect

    float alpha1, alpha2;
    // Fractions of the strip length at both ends, e.g. currLength 20, segment 5 and total 100 give
    // 0.2 and 0.25, so alphaArray[20] and [25].
    float u1 = currLength / totalLength;
    float u2 = (currLength+length[idx]) / totalLength;
    if( alphaArray != null )
    {
      alpha1 = alphaArray[ (int)Math.floor(u1*100.0+0.5) ];
      alpha2 = alphaArray[ (int)Math.floor(u2*100.0+0.5) ];
    }
    else
    {
      alpha1 = alpha2 = 1.0f;
    }

    float v1, v2;
    // Repeated mode drops V by 1 every spacing*aspect units, e.g. spacing 20, aspect 1 and
    // currLength 40 give v1 = initV-1; the REPEAT wrap set at draw time tiles it. Otherwise V runs
    // from 1 to 0 over the whole strip.
    if( repeatV )
    {
      v2 = initV+1-(currLength+length[idx])/spacing/aspect;
      v1 = initV+1-currLength/spacing/aspect;
    }
    else
    {
      v2 = 1-(currLength+length[idx])/totalLength;
      v1 = 1-currLength/totalLength;
    }
    // Advanced only after both V values and both U fractions are computed from the old distance.
    currLength += length[idx];

    // two triangles per quad 0-1-2-3: tri1=(0,1,2), tri2=(1,3,2)
    meshOffset = pushVertex( meshArray, meshOffset, prevLeft, initU+widthU, v1, speedU, speedV, alpha1 );
    // Each vertex carries speedU and speedV as its second UV pair.
    meshOffset = pushVertex( meshArray, meshOffset, prevRight, initU, v1, speedU, speedV, alpha1 );
    meshOffset = pushVertex( meshArray, meshOffset, curLeft, initU+widthU, v2, speedU, speedV, alpha2 );
    meshOffset = pushVertex( meshArray, meshOffset, prevRight, initU, v1, speedU, speedV, alpha1 );
    meshOffset = pushVertex( meshArray, meshOffset, curRight, initU, v2, speedU, speedV, alpha2 );
    meshOffset = pushVertex( meshArray, meshOffset, curLeft, initU+widthU, v2, speedU, speedV, alpha2 );

    triCount += 2;
    vertCount += 6;

    // Handing the outgoing direction and current edges to the next call makes adjacent quads share
    // an edge.
    System.arraycopy( dir1, 0, dir0, 0, 3 );
    System.arraycopy( curLeft, 0, prevLeft, 0, 3 );
    System.arraycopy( curRight, 0, prevRight, 0, 3 );
  }

  /**
   * Expects params after index 0 as name, initU, initV, speedU, speedV, then shift values in
   * groups of four; the shift count is params.length-6. Parsing finishes before the spline is
   * looked up.
   */
  public static void add3DSpline( String[] params )
  {
    int i, j;

    String name;
    float initU,initV, speedU, speedV;
    ArrayList<Float> floatList = new ArrayList<Float>();
    Spline3D spline;

    i = 1;
    name = params[i++];
    try
    {
      initU = Float.parseFloat(params[i++]);
      initV = Float.parseFloat(params[i++]);
      speedU = Float.parseFloat(params[i++]);
      speedV = Float.parseFloat(params[i++]);

      int len = params.length - 6;
      if( len % 4 != 0 )
      {
        UI.printError( "Invalid shift array of add3DSpline" );
        return;
      }
      for( j=0; j<len; j++ )
      {
        floatList.add( Float.parseFloat(params[i++]) );
      }
    }
    catch( Exception e )
    {
      UI.printError( "Invalid parameters of add3DSpline" );
      return;
    }

    spline = splines3D.get(name);
    if( spline == null )
    {
      UI.printError( "Invalid parental spline in add3DSpline" );
      return;
    }

    spline.add3DSpline( initU, initV, speedU, speedV, floatList );
  }

  /**
   * Pads a short shift list by repeating its last group, adds it point by point to origCoords,
   * widths included, and appends a new strip. Example: 5 points and shifts [0,10,0,0] move the
   * whole path 10 up in y.
   */
  private void add3DSpline( float initU, float initV, float speedU, float speedV, ArrayList<Float> floatList )
  {
    int i;

    if( floatList.size() % 4 != 0 )
    {
      UI.printError( "Invalid shift array in add3DSpline" );
      return;
    }

    while( floatList.size() < origCoords.length )
    { /* fill by repeating the tail */
      for( i=0; i<4; i++ )
        floatList.add( floatList.get(floatList.size()-4) );
    }

    // Stored before addMesh because createTrapezoid writes them into every vertex of the new
    // strip.
    this.initU = initU;
    this.initV = initV;
    this.speedU = speedU;
    this.speedV = speedV;
    // Built from origCoords, so shifts are relative to the created points, not to earlier added
    // strips.
    coords = new float[origCoords.length];
    for( i=0; i<origCoords.length; i++ )
      coords[i] = origCoords[i] + floatList.get(i);

    addMesh( phi );
  }

  /**
   * Expects params after index 0 as name, copy count, initU, initV, speedU, speedV, then spread
   * values in groups of four (params.length-7 of them). The spread list is padded to the full
   * point count before the loop, then each iteration adds one randomly shifted strip.
   */
  public static void add3DSplineBunch( String[] params )
  {
    int i, j;

    String name;
    int particleCount;
    float initU,initV, speedU, speedV;
    ArrayList<Float> widthList = new ArrayList<Float>();
    Spline3D spline;

    i = 1;
    name = params[i++];
    try
    {
      particleCount = Integer.parseInt(params[i++]);
      initU = Float.parseFloat(params[i++]);
      initV = Float.parseFloat(params[i++]);
      speedU = Float.parseFloat(params[i++]);
      speedV = Float.parseFloat(params[i++]);

      int len = params.length - 7;
      if( len % 4 != 0 )
      {
        UI.printError( "Invalid width array of add3DSplineBunch" );
        return;
      }
      for( j=0; j<len; j++ )
      {
        widthList.add( Float.parseFloat(params[i++]) );
      }
    }
    catch( Exception e )
    {
      UI.printError( "Invalid parameters of add3DSpline" );
      return;
    }

    spline = splines3D.get( name );
    if( spline == null )
    {
      UI.printError( "Invalid parental spline in add3DSplineBunch" );
      return;
    }

    while( widthList.size() < spline.origCoords.length )
    { /* fill by repeating the tail */
      for( i=0; i<4; i++ )
        widthList.add( widthList.get(widthList.size()-4) );
    }

    for( i=0; i<particleCount; i++ ) // make bunch of splines, shifted
    {
      spline.add3DSplineBunch( initU, initV, speedU, speedV, widthList );
    }
  }

  /**
   * Scales each point's x, y and z spread by random factors in [-0.5, 0.5) and keeps the width
   * spread at factor 1, e.g. spread 4 and factor -0.3 give -1.2. initV is scaled by a random [0,1)
   * and speedV becomes 1 + r*(speedV-1), so between 1 and speedV; speedV 2 and r 0.25 give 1.25.
   */
  private void add3DSplineBunch( float initU, float initV, float speedU, float speedV, ArrayList<Float> widthList )
  {
    int i;
    // These first factors serve every point only when RANDOMIZE_ALL is false; otherwise each point
    // draws new ones.
    float random = (float)(Math.random() * 2 -1) /2.0f;
    float random2 = (float)(Math.random() * 2 -1) /2.0f;
    float random3 = (float)(Math.random() * 2 -1) /2.0f;

    float initV2 = (float)Math.random();
    float speedV2 = (float)Math.random();

    int len = origCoords.length;
    ArrayList<Float> atop = new ArrayList<Float>();
    for( i=0; i<len; i+=4 )
    {
      if( RANDOMIZE_ALL )
      {
        random = (float)(Math.random() * 2 - 1) / 2.0f;
        random2 = (float)(Math.random() * 2 - 1) / 2.0f;
        random3 = (float)(Math.random() * 2 - 1) / 2.0f;
      }
      atop.add( widthList.get(i) * random );
      atop.add( widthList.get(i+1) * random2 );
      atop.add( widthList.get(i+2) * random3 );
      atop.add( widthList.get(i+3) * 1.0f );
    }

    initV *= initV2;
    speedV2 *= (speedV-1);
    speedV2 += 1;
    add3DSpline( initU, initV, speedU, speedV2, atop );
  }

  /**
   * Takes either u, v and a duration, or "true"/"false" to resume or pause. A positive duration
   * animates from the current offset by u,v; a zero or "undefined" duration sets du,dv to u,v at
   * once.
   */
  public static void set3DSplineUVOffset( String[] params )
  {
    int i = 1;
    String name = params[i++];
    float u, v;
    Spline3D spline = splines3D.get(name);
    double duration;

    if( spline == null )
    {
      UI.printError( "Invalid spline name in setGlobeSplineUVOffset" );
      return;
    }

    if( !params[i].equals("true") && !params[i].equals("false") )
    {
      try
      {
        u = Float.parseFloat(params[i++]);
        v = Float.parseFloat(params[i++]);
        if( !params[i].equals("undefined") )
          duration = Float.parseFloat(params[i]);
        else
          duration = 0;
      }
      catch( Exception e )
      {
        UI.printError( "Invalid parameters of set3DSplineUVOffset" );
        return;
      }
    }
    else
    {
      // Pausing needs a running animation: it keeps du,dv where animate left them and stores the
      // remaining time.
      double now = Lepton.getTime();
      if (spline.startAnimationTime > 0) {
        if (params[i].equals("false")) { /* turn OFF case */
          spline.duration -= now - spline.startAnimationTime; /* subtract elapsed time */
          spline.startAnimationTime = 0;
          spline.paused = true; // pause the animation
        }
      }

      // Resuming reissues the remaining offset and time through the animated branch. Example:
      // 0->300 over 100, paused at du 120 with 60 left, resumes with u 180 over 60 and still ends
      // at 300.
      if (spline.paused && params[i].equals("true")) { /* turn ON case */
        u = spline.endU - spline.du;
        v = spline.endV - spline.dv;
        duration = spline.duration;
        spline.paused = false;
      } else if (spline.paused) { /* hold current position while paused */
        duration = 0;
        u = spline.du;
        v = spline.dv;
      } else {
        duration = 0;
        u = 0;
        v = 0;
      }
    }

    if( duration > 0 )
    {
      spline.startAnimationTime = Lepton.getTime();
      spline.startU = spline.du;
      spline.startV = spline.dv;
      spline.endU = spline.startU + u;
      spline.endV = spline.startV + v;
      spline.duration = duration;
    }
    else
    {
      spline.du = u;
      spline.dv = v;
      spline.startAnimationTime = 0;
    }
  }

  /**
   * Interpolates linearly from start to end by elapsed/duration, e.g. 0->300 over 100 at 25
   * elapsed gives 75; at 1 or more it snaps to the end and stops.
   */
  private void animate()
  {
    if( deleted )
      return;
    double elapsed = ( Lepton.getTime() - startAnimationTime );
    float transition = (float)(elapsed/duration);
    if( transition >= 1 ) // finish animation
    {
      startAnimationTime = 0;
      paused = false;
      du = endU;
      dv = endV;
    }
    else
    {
      du = transition * endU + (1-transition) * startU;
      dv = transition * endV + (1-transition) * startV;
    }
  }

  /**
   * Any string other than "true" turns the flag off.
   */
  public static void set3DSplineDepth( String name, String depthMaskStr, String depthTestStr )
  {
    Spline3D spline = splines3D.get(name);
    if( spline == null )
    {
      UI.printError( "Invalid spline name in set3DSplineDepth" );
      return;
    }
  
    spline.depthMask = depthMaskStr.equals("true");
    spline.depthTest = depthTestStr.equals("true");
  }

  /**
   * Switches to the spline shader, uploads the mesh if needed, sets offsets, alpha, texture,
   * attributes and depth state, draws every vertex, then restores the main shader, disables
   * blending and enables the depth test.
   */
  public void renderSpline3D()
  {
    Shaders.useProgram( Shaders.SPLINE_SHADER );
    if( !meshCreated )
      return;

    float alpha3D = object.effectiveAlpha * alpha;
    if( alpha3D == 0 )
      return;

    // Uploads the whole list, 4 bytes per float, only after a mesh build; the buffer handle is
    // generated only while it is 0.
    if( dirty )
    {
      if( vbo[0] == 0 )
        GLES20.glGenBuffers( 1, vbo, 0 );
      GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vbo[0] );

      FloatBuffer meshBuffer = FloatBuffer.allocate( meshArray.size() );
      int size = meshArray.size();
      for( int i=0; i<size; i++ )
      {
        meshBuffer.put(i, meshArray.get(i));
      }
      GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, meshArray.size() * 4, meshBuffer, GLES20.GL_STATIC_DRAW );
      dirty = false;
    }
    else
    {
      GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vbo[0] );
    }

    // Runs before the uniforms are set so this frame uses the updated offsets.
    if( startAnimationTime > 0 )
      animate();
    Uniforms.setUniform1f( 12, du ); // u offset
    Uniforms.setUniform1f( 13, dv ); // v offset
    Uniforms.setUniform4f( 2, alpha3D, alpha3D, alpha3D, alpha3D );

    GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texture.texID[0] );
    // REPEAT wrapping lets V values beyond [0,1] from repeated strips and offsets tile the
    // texture.
    if( !texParameterSet )
    {
      GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT );
      GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT );
      texParameterSet = true;
    }
  
    GLES20.glEnable( GLES20.GL_BLEND );

    // Stride is 32 bytes (8 floats); offsets 0, 12, 20 and 28 follow the order in pushVertex.
    GLES20.glEnableVertexAttribArray( 0 ); // xyz
    GLES20.glVertexAttribPointer( 0, 3, GLES20.GL_FLOAT, false, 8*4, 0 );

    GLES20.glEnableVertexAttribArray( 1 ); // u,v
    GLES20.glVertexAttribPointer( 1, 2, GLES20.GL_FLOAT, false, 8*4, 12 );
  
    GLES20.glEnableVertexAttribArray( 2 ); // othU, othV
    GLES20.glVertexAttribPointer( 2, 2, GLES20.GL_FLOAT, false, 8*4, 20 );

    GLES20.glEnableVertexAttribArray( 3 ); // alpha
    GLES20.glVertexAttribPointer( 3, 1, GLES20.GL_FLOAT, false, 8*4, 28 );

    // With culling off, quads show whichever way they face.
    GLES20.glDisable( GLES20.GL_CULL_FACE );

    GLES20.glDepthMask(depthMask);
    if( depthTest )
      GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    else
      GLES20.glDisable(GLES20.GL_DEPTH_TEST);

    Uniforms.setUniformMatrix4x4( 0, object.projectionModelViewMatrix );
    // vertCount covers the created strip and every added strip in one call.
    GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, vertCount );

    Lepton.TRI_COUNT += triCount;
    Lepton.BATCH_COUNT++;
    PARTICLE_COUNT += particleCount;

    Shaders.useProgram( Shaders.MAIN_SHADER );
    GLES20.glDisable( GLES20.GL_BLEND );
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
}

  /**
   * Feeds script snippets to UI.execute that exercise creation, single adds, bunches, UV-offset
   * animation, alpha and depth settings.
   */
  public static void testSpline()
  {
    // Five-point straight spline with an alpha fade-in and fade-out, one added copy shifted 10 up,
    // and an animated V offset.
    UI.execute( "" +
    "var alpha = " +
    "[ 0.0, 0.0, " +
    "  0.2, 1.0, " +
    "  0.7, 1.0, " +
    "  1.0, 0.0 ]; " +
    "var gap = 4; var size=5; " +
    "lepton.create3DSpline( 'test3', '../../../../yellow_circle.png', gap, 1, true, 90, [ " +
    "50, 0, 30, size,  " +
    "40, 0, 30, size, " +
    "20, 0, 30, size, " +
    "-20, 0, 30, size, " +
    "-50, 0, 30, size,  " +
    "],50,alpha,true  " +
    ");" +
    "lepton.add3DSpline('test3', 0, 0.5, 1, -2,  " +
    "[ 0, 10, 0, 0 ] );" +
    "lepton.set3DSplineUVOffset('test3', 0, 300, 100, undefined );");

    // Two eight-point splines, each with 100 randomly spread copies, animated in opposite V
    // directions.
    UI.execute( "" +
    "var gap = 16;" +
    "lepton.create3DSpline( 'test8', '../../../../yellow_circle.png', gap, 1, true, 90, [50,0,0,1, 40,0,30,1, 30,5,30,1, 10,0,30,1, 0,0,30,1, -20,40,30,1, -35,60,30,1, -50,65,30,1 ], 100,undefined,true " +
    " );" +
    "lepton.add3DSplineBunch( 'test8', 100, 0, 1, 1, 2, [ 1,1,1,0, 2,2,2,0, 3,3,3,0, 4,4,4,0, 4,4,4,0, 3,3,3,0, 2,2,2,0, 1,1,1,0 ] " +
    " );" +
    "lepton.set3DSplineUVOffset('test8', 0, 200, 100 );" +
    "lepton.create3DSpline( 'test9', '../../../../green_circle.png', gap, 1, true, 90, [50,5,0,1, 40,5,30,1, 30,10,30,1, 10,5,30,1, 0,5,30,1, -20,45,30,1, -35,65,30,1, -50,70,30,1 ],100,undefined,true " +
    " );" +
    "lepton.add3DSplineBunch( 'test9', 100, 0, 1, 1, 2, [1,1,1,0, 2,2,2,0, 3,3,3,0, 4,4,4,0, 4,4,4,0, 3,3,3,0, 2,2,2,0, 1,1,1,0 ] " +
    " );" +
    "lepton.set3DSplineUVOffset('test9', 0, -200, 100 );"
    );

    // Bunch of 300 copies whose spread grows along the path, drawn with a low overall alpha.
    UI.execute(" var color = '../../../../az_circle.png';" + "var splinealpha = 0.1;" + "var size = 1;" +
    "var alpha = [ 0.0, 0.0,   0.2, 1.0,   0.7, 1.0,   1.0, 0.0 ];" +
    "lepton.create3DSpline( 'test6', color, 16, 1, true, 90, [50,-50,0,size, 50,50,0,size, 60,70,0,size, 70,50,0,size, 80,-50,0,size ], 50, alpha, true " +
    " );" +
    "lepton.add3DSplineBunch( 'test6', 300, 0, 1, 1, 2, [2,2,2,0, 5,5,5,0, 10,10,10,0, 15,15,15,0, 30,30,30,0 ] " +
    " );" +
    "lepton.set3DSplineUVOffset('test6', 0, 300, 100 );" +
    "lepton.setAlpha('test6', splinealpha );");

    // Bunch of 400 copies with alpha 0.02.
    UI.execute(" lepton.create3DSpline( 'test11', '../../../../blue_circle.png', 8, 1, true, 90, [-50,-20,30,6, -45,30,30,6, -30,40,30,6, 0,50,30,6, 20,60,30,6 ], 50, alpha, true " +
    " );" +
    "lepton.add3DSplineBunch( 'test11', 400, 0, 1, 1, 2, [5,5,5,0, 10,10,10,0, 20,20,20,0, 30,30,30,0, 40,40,40,0, ] " +
    " );" +
    "lepton.set3DSplineUVOffset('test11', 0, 10, 100 );" +
    "lepton.setAlpha('test11', 0.02 );");

    // Single spline with varying widths, a map texture and depth testing and writing enabled.
    UI.execute(
    "var size = 10;" +
    "lepton.create3DSpline( 'test12', '../../../../world_map.png', 1, 1, true, 90, [ 50,2,20,0.5, 40,2,50,4, 30,7,50,5, 10,2,50,5, 0,2,50,5, -20,42,50,5, -35,62,40,8, -50,67,50,2 ], 100 " +
    " );" +
    "lepton.set3DSplineUVOffset('test12', 10, 10, 100 );" +
    "lepton.set3DSplineDepth( 'test12', true, true );" );

    // Draws a square on a 128x128 canvas and passes its data URL as the texture. test14 is a
    // closed circle of radius 50 sampled every 30 degrees (13 points) with phi -45 and no depth
    // writing.
    UI.execute(
    "var canvas = document.createElement('canvas');" +
    "canvas.width = 128;" +
    "canvas.height = 128;" +
    "var ctx = canvas.getContext('2d');" +
    "ctx.fillStyle = '#FF0000';" +
    "ctx.fillRect(16, 16, 96, 96);" +
    "var url = canvas.toDataURL('image/png');" +
    "var size = 3;" +
    "lepton.create3DSpline( 'test13', url, 4, 1, true, 90, [ " +
    "0,0,0,size, " +
    "0,0,20,size, " +
    " 0,10,30,size, " +
    "2,55,30,size, " +
    "3,70,20,size, " +
    "5,75,0,size, " +
    "10,75,-30,size, " +
    "20,75,-50,size ], 50 " +
    ");" +
    "lepton.set3DSplineUVOffset('test13', 0, 200, 100 );" +
    "lepton.set3DSplineDepth( 'test13', true, true );" +
    "var tr = new Array();" +
    "var radius = 50;" +
    "for( var a=0; a<=360; a+=30 ){" +
    "    var rad = a/180*Math.PI;" +
    "    var x = radius*Math.sin(rad);" +
    "    var z = radius*Math.cos(rad);" +
    "    tr.push(x);" +
    "    tr.push(0);" +
    "    tr.push(z);" +
    "    tr.push(size);" +
    "}" +
    "lepton.create3DSpline( 'test14', url, 1, 1, true, -45, tr, 100 " +
    ");" +
    "lepton.set3DSplineUVOffset('test14', 0, 100, 100 );" +
    "lepton.set3DSplineDepth( 'test14', false, true );" );
  }
}
