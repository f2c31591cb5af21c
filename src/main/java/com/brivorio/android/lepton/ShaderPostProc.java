/*
 * Manages named GLSL snippets that are spliced into the main fragment shader and faded in or out
 * over time on chosen objects and materials. handleCommands runs the commands queued by
 * addCommand: applying creates a shader that loads its text, binds it to objects and materials,
 * registers it in postShaders and sets RELOAD_MAIN. After the main program is rebuilt,
 * addPostShaders inserts each registered snippet at marker comments and getUniforms fetches its
 * uniform locations. Each frame, setPostShaderParams drives every snippet's progress and custom
 * uniforms, and setPostShaderUniform switches which snippet's enable flag is on. Reverting runs
 * the progress back to 0, then unbinds the shader and installs any queued replacement of the same
 * name.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ShaderPostProc {
	
	/** Post processing shaders currently applied to objects, by shader name */
	static Hashtable<String, ShaderPostProc> postShaders;

	private String name;
	private String objects;
	private String materials;
	/**
	 * Fade length in the units of Lepton.getTime(); 0 makes the switch happen at once.
	 */
	private float duration;
	/**
	 * 0 means the clock has not started; setPostShaderParam stores the first frame's time here.
	 */
	private double startTime;
	/**
	 * Float uniform named name_t that replaces the word time in the shader text and carries the
	 * 0..1 progress.
	 */
	private String timeVar;
	/**
	 * Set by revert, which makes the progress run from 1 down to 0.
	 */
	private boolean reverseMode;
	/**
	 * Shader of the same name that takes this one's place once its revert finishes.
	 */
	private ShaderPostProc postponed;
	private String shaderText;
	/**
	 * Valid only for the main program that getPostShaderUniforms last queried.
	 */
	private int nameLocation;
	private int timeVarLocation;

	/** Set when a shader has been applied and the main shader has to be reloaded */
	public	 static boolean RELOAD_MAIN = false;
	
	/** To keep track on uniform changes processing */
	public static boolean UNIFORM_CHANGED = false;
	/**
	 * Both markers must be in the fragment source; addPostShaders writes each marker back at the
	 * start of its replacement, so several shaders can be inserted in turn.
	 */
	private static String INCLUDE_UNIFORMS_HERE = "// INCLUDE UNIFORMS HERE";
	private static String INCLUDE_SHADERS_HERE = "// INCLUDE SHADERS HERE";
	public static final boolean POSTPROC_SHADER_UNIFORMS = true;

	/** Currently active postproc shader */
	static ShaderPostProc activeShader;
	/** Uniforms of postproc shader - names and types */
	private static Hashtable<String, String> postProcShaderUniformsDeclared;
	/** New values of postproc shader uniforms */
	private static Hashtable<String, String> postProcShaderUniformsDefined;
	/** Current values of postproc shader uniforms */
	private static Hashtable<String, String> postProcShaderUniformsSet;
	/** Set while any postproc shader is animating */
	public static boolean postProcShadersChanging;
	private static String TAG = "Lepton";
	/**
	 * Filled by addCommand and drained by handleCommands, which both lock the class, so commands
	 * added during a drain wait until it ends.
	 */
	private static Vector<String[]>commandsQueue = new Vector<String[]> ();
	private static boolean first = true; 
	private String codepath;
	
	public static synchronized void addCommand(String[] command) {
		commandsQueue.add(command);
	}
	
	/**
	 * The first entry of each command picks the action: applyShader name objects materials time
	 * [codepath], revertShader name [time], or setUniform text. Unknown actions are skipped, and
	 * the queue is emptied once all commands have run.
	 */
	public static synchronized void handleCommands() {
		if(commandsQueue.size() > 0) {
			Log.w(TAG, "ShaderPostProc.handleCommands:");
			for(int i = 0; i < commandsQueue.size(); i++) {
				String command[] = commandsQueue.elementAt(i);
				if(command[0].equals("applyShader")) {
					String name = command[1];
					String objects = command[2];
					String materials = command[3];
					String time = command[4];
					String codepath = null;

					if(command.length > 5) {
						codepath = command[5];
					}
					Log.w(TAG, command[0]+" "+command[1]+" "+command[2] + " " + command[3] + " " + command[4] + " " + codepath);
					applyShader(name, objects, materials, time, codepath);
					
				} else if(command[0].equals("revertShader")) {
					// undefined keeps the duration given when the shader was applied.
					String time = "undefined";

					if(command.length > 2) {
						time = command[2];
					}					
					Log.w(TAG, command[0]+" "+command[1]+" "+time);
					revertShader(command[1], time);
					
				} else if(command[0].equals("setUniform")) {
					Log.w(TAG, command[0]+" "+command[1]);
					setShaderUniform(command[1]);
				}
			}
			commandsQueue.clear();
		}	
	}
	
	/**
	 * Stores a new value of a postproc shader uniform; it is applied to the shader program
	 * when the post shader parameters are set.
	 * @param uniform - String as "uniform_name value..."
	 */
	public static void setShaderUniform(String uniform) {
		if(postProcShaderUniformsDefined == null) {
			postProcShaderUniformsDefined = new Hashtable<String, String>(20);
		}
		String params[] = uniform.split(" ");
		Log.d(TAG, "setShaderUniform "+uniform);
		// Keyed by the first word with the whole string as the value; e.g. tint 1 0.5 0 is stored
		// under tint and parsed in setPostShaderParam.
		ShaderPostProc.postProcShaderUniformsDefined.put(params[0], uniform);
		ShaderPostProc.UNIFORM_CHANGED = true;
	}
	
	public ShaderPostProc(String name, String objects, String materials, String time, String codepath) {
		this.name = name;
		this.reverseMode = false;
		this.objects = objects;
		this.materials = materials;
		// On a bad duration the constructor returns early, leaving shaderText and timeVar null, so
		// addPostShaders skips this shader.
		try {
			duration = Float.parseFloat(time);
		} catch(Exception e) {
			Log.e(TAG, "Invalid duration parameter of shader: "+name);
			return;
		}
		startTime = 0;
		timeVar = name + "_t";
		postponed = null;		
		// Without a path the file is name.glsl in the web view's folder; e.g. glow in folder fx
		// gives fx/glow.glsl.
		if(codepath == null) {
			String folder = UI.webView.getFolder();
			if (folder.equals("")) {
				codepath = this.name + ".glsl";
			} else {
				codepath = folder + File.separator + this.name
						+ ".glsl";
			}
		}
		Log.d(TAG, "Load shader "+codepath);
		byte[] bytes = ContentManagerQS.loadFileBytes(codepath, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
		if (bytes == null) {
			Log.e(TAG,"Shader text not found: "+codepath);
			return;
		}
		this.shaderText = new String(bytes);
	}
	
		
	/**
	 *  Apply shader to objects and materials: 
	 *  	Loads shader text thru ContentManagerQS; 
	 *  	Binds the shader to the listed objects and materials;
	 *  	Varies shader parameter over the time interval.
	 */	
	public static void applyShader(String name, String objects, String materials, String time, String codepath) {
		if(Lepton.MODEL == null) {
			Log.e(TAG, "applyShader() is ignored. Model is not loaded yet");
			return;
		}
		ShaderPostProc shader = new ShaderPostProc(name, objects, materials, time, codepath);
		shader.applyShader();
	}
	
	public static void revertShader(String name, String time) {
		Log.d(TAG, "************************************** revertShader called");
		if(Lepton.MODEL == null) {
			Log.d(TAG, "Error: revertShader is ignored. Model is not loaded yet");
			return;
		}
		if (postShaders == null) {
			return;
		}	
		ShaderPostProc shader = postShaders.get(name);
		if(shader != null) {
			if(!time.equals("undefined")) {
				try {
					shader.duration = Float.parseFloat(time);
				} catch(NumberFormatException e) {
					Log.e(TAG, "Invalid time parameter of revertShader()");
				}
			}
			shader.revert();
		}
		else {
			Log.d(TAG,"Error: Invalid shader name in revertShader: "+name);
		}
	}
	
	private void applyShader() {
		Log.d(TAG,"******************************************** applyShader called");
		if(Lepton.MODEL == null) {
			Log.e(TAG, "Error: applyShader is ignored. Model is not loaded yet");
			return;
		}
		if(postShaders == null) {
			postShaders = new Hashtable<String, ShaderPostProc>();
		}
		// An existing shader of the same name is reverted and this one is parked in its postponed
		// field. It is bound only when that revert ends: at once for zero duration, otherwise when
		// the fade reaches 0.
		ShaderPostProc prevShader = postShaders.get(name);
		if(prevShader != null) {
			prevShader.postponed = this;
			prevShader.revert();
		} else {
			int bindings = setShaderToObjsMats(this);
			// A shader that bound nothing is not registered, and no rebuild is requested.
			if(bindings > 0) {
				postShaders.put(name, this);
				Log.d(TAG, "call reloadMain");
				RELOAD_MAIN = true;
			}
		}
	}
	
	private void getPostShaderUniforms() {
		// Locations change whenever the main program is relinked, so they are fetched again
		// through getUniforms after each rebuild.
		nameLocation = GLES20.glGetUniformLocation(Shaders.program[Shaders.MAIN_SHADER], name);
		timeVarLocation = GLES20.glGetUniformLocation(Shaders.program[Shaders.MAIN_SHADER], name + "_t");
	}
	
	public static void getUniforms() {
		if (postShaders == null) {
			return;
		}
		Enumeration<String> pShaders = postShaders.keys();
		while (pShaders.hasMoreElements()) {
			String pName = pShaders.nextElement();
			ShaderPostProc pShader = postShaders.get(pName);
			
			pShader.getPostShaderUniforms();
		}
	}
	
	private void revert() {
		reverseMode = true;
		// Resetting startTime restarts the clock, so the fade back runs a full duration. With zero
		// duration the swap happens here; otherwise setPostShaderParam finishes it when the
		// progress reaches 0.
		startTime = 0;
		if(duration == 0) {
			Log.w(TAG, "Revert shader "+name+" immediately");
			setShaderToObjsMats(null);
			postShaders.remove(name);
			if(postponed != null) {
				postponed.setShaderToObjsMats(postponed);
				postShaders.put(name, postponed);
				RELOAD_MAIN = true;
			}
		}
 	}
	
	/**
	 * Passing null unbinds. Object entries are comma-separated: a leading minus clears that
	 * object's shader instead, and a name in parentheses passes true for submaterials, so -(car)
	 * clears car and its submaterials. Returns the number of objects and materials given the
	 * shader, excluded ones not counted; unknown names are logged and skipped.
	 */
	private int setShaderToObjsMats(ShaderPostProc shader) {
		if(Lepton.MODEL == null) {
			return 0;
		}
		int bindings = 0;
		String[] objs = objects.split(",");
		for (int i = 0; i < objs.length; i++) {
			String obj = objs[i];
			if(obj.length() == 0)
				continue;
			boolean exclude = obj.charAt(0) == '-';
			if(exclude) {
				obj = obj.substring(1);
			}
			boolean submaterials = obj.charAt(0) == '(';
			if(submaterials) {
				obj = obj.substring(1, obj.length()-1);
			}
			LeptonObject ob = Lepton.MODEL.objects.get(obj);
			if(ob == null) {
				Log.e(TAG, "Error: non-existing object in applyShader: "+obj);
			} else {
				if(exclude) {
					ob.setShader(null, submaterials);
					Log.d(TAG,"Shader "+(shader==null?null:shader.name)+": object "+obj+" excluded");					
				} else {
					if(shader != null) {
						Log.d(TAG, "Shader "+name+" applied to object " + obj);
					} else {
						Log.d(TAG, "Shader "+name+" reset for object " + obj);
					}
					ob.setShader(shader, submaterials);						
					bindings++;
				}
			}
		}
		String[] mats = materials.split(",");
		for (int i = 0; i < mats.length; i++) {
			String mat = mats[i];
			if(mat.length() == 0)
				continue;
			LeptonMaterial mt = Lepton.MODEL.materialsByName.get(mat);
			if(mt == null) {
				Log.e(TAG, "Error: non-existing material in applyShader: "+mat);
			} else {
				mt.shader = shader;		
				bindings++;
				if(shader != null) {
					Log.d(TAG, "Shader "+name+" applied to material " + mat);
				} else {
					Log.d(TAG, "Shader "+name+" reset for material " + mat);
				}
			}
		}
		return bindings;
	}
	
	/** add postprocessing shaders stored in hashtable to fragment shader code 
	 * @return the fragment shader code with the post shaders inserted
	 * */
	public static String addPostShaders(String fragmentCode) {
		int startIndexPostShaders;
		if(postShaders == null) {
			return fragmentCode;
		}

		startIndexPostShaders = fragmentCode.indexOf(ShaderPostProc.INCLUDE_UNIFORMS_HERE);
		if(startIndexPostShaders == -1) {
			return fragmentCode;
		}

	
		Log.d(TAG,"addPostShaders called");
		Enumeration<String> pShaders = postShaders.keys();
		while (pShaders.hasMoreElements()) {
			String pName = pShaders.nextElement();
			ShaderPostProc pShader = postShaders.get(pName);
			if(pShader.shaderText != null) {
				// Every occurrence of the substring time, even inside longer words, becomes
				// name_t.
				String postShader = pShader.shaderText.replace(
						"time", pShader.timeVar);
				String endl = "\n";
				String ename = pShader.name;
				// For a shader named glow the header declares uniform bool glow; and uniform float
				// glow_t;, then gathers the snippet's own uniform lines.
				String header = ShaderPostProc.INCLUDE_UNIFORMS_HERE + endl
						+ "uniform bool " + ename + ";" + endl + "uniform float "
						+ pShader.timeVar + ";" + endl;
				StringBuffer s = new StringBuffer(fragmentCode);
				String lines[] = postShader.split(endl);
				String code = "";
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					String words[] = line.split(" ");
					// A line such as uniform vec3 tint; records tint as vec3, which picks the
					// glUniform call later. Lines whose first word is // are dropped, and all
					// other lines form the body.
					if (words[0].equals("uniform")) {
						header += line + endl;		
						String type = words[1];
						String name = words[2].split(";")[0];
						if(postProcShaderUniformsDeclared == null) {
							postProcShaderUniformsDeclared = new Hashtable<String, String>(20);
						}
						postProcShaderUniformsDeclared.put(name, type);
					} else if(!words[0].equals("//")) {
						code += line + endl;
					}
				}
				startIndexPostShaders = s.indexOf(ShaderPostProc.INCLUDE_UNIFORMS_HERE);
				s.replace(startIndexPostShaders, startIndexPostShaders
						+ ShaderPostProc.INCLUDE_UNIFORMS_HERE.length(), header);
				startIndexPostShaders = s.indexOf(ShaderPostProc.INCLUDE_SHADERS_HERE);
				// The body is wrapped in if (name), so it runs only while setPostShaderUniform has
				// that flag on. Since the marker is written back before the block, a later
				// shader's block lands above this one.
				s.replace(startIndexPostShaders, startIndexPostShaders
						+ ShaderPostProc.INCLUDE_SHADERS_HERE.length(),
						ShaderPostProc.INCLUDE_SHADERS_HERE + endl + "if (" + ename + ") {"
								+ endl + code + "}" + endl);
				fragmentCode = s.toString();		
			}
		}
		// A fresh table makes every defined custom uniform be sent again to the newly built
		// program.
		postProcShaderUniformsSet = new Hashtable<String, String>();
		return fragmentCode;
	}

	public static void setPostShaderParams() {
		postProcShadersChanging = false;
		if (postShaders != null) {
			double ctime = Lepton.getTime();
			Enumeration<String> pShaders = postShaders.keys();
			while (pShaders.hasMoreElements()) {
				String pName = pShaders.nextElement();
				ShaderPostProc pShader = postShaders.get(pName);
				if(pShader != null) {
					pShader.setPostShaderParam(ctime);
				}
			}
		}
		if (activeShader != null) {
			// Each frame starts with all flags off; setPostShaderUniform then turns one on.
			GLES20.glUniform1i(activeShader.nameLocation, 0);
			activeShader = null;
		}
	}

	private void setPostShaderParam(double ctime) {
		double f = 0.0;
		// The first frame only starts the clock, so f is 0, or 1 in reverse mode. Later f is
		// elapsed time over duration, capped at 1; e.g. duration 2 with 0.5 elapsed gives 0.25, or
		// 0.75 when reverting.
		if (startTime == 0) {
			startTime = ctime;
		} else {
			if (duration == 0.0f) {				
				// immediate mode, no animation
				f = 1.0;
			} else {
				f = (ctime - startTime) / duration;			
			}
		}
		if(f > 1) {
			f = 1;
		}
		if(reverseMode) {
			f = 1 - f;
		}
		// set shaderChanging if shader is animating
		if(f > 0 && f < 1) {
			postProcShadersChanging = true;	
		}
		GLES20.glUniform1i(nameLocation, 0);
		GLES20.glUniform1f(timeVarLocation, (float) f);
		
		// set custom uniforms whose defined value differs from the one last set
		if(postProcShaderUniformsDeclared != null && postProcShaderUniformsDefined != null) {
			Enumeration<String> uniforms = postProcShaderUniformsDeclared.keys();
			while(uniforms.hasMoreElements()) {
				String uniformName = uniforms.nextElement();
				String uniformType = postProcShaderUniformsDeclared.get(uniformName);
				String uniformValue = ShaderPostProc.postProcShaderUniformsDefined.get(uniformName);
				if(uniformValue != null) {
					String uniformValuePrev = ShaderPostProc.postProcShaderUniformsSet.get(uniformName);
					if(uniformValuePrev != null && uniformValue.equals(uniformValuePrev)) {
						continue; // already set uniform value
					}
					ShaderPostProc.postProcShaderUniformsSet.put(uniformName, uniformValue);
					// Words after the name are the components. One unparsable number makes every
					// component 0, e.g. a vec2 given 1 x sends 0,0; a bool is true only for the
					// exact word true.
					String[] uParams = uniformValue.split(" ");
					int location = GLES20.glGetUniformLocation(Shaders.program[Shaders.MAIN_SHADER], uniformName);
					String param1 = uParams[1];
					if (uniformType.equals("bool")) {
						if(param1.equals("true")) {
							GLES20.glUniform1i(location, 1);
						} else {
							GLES20.glUniform1i(location, 0);
						}
					} else if (uniformType.equals("int")) {
						int value;
						try {
							value = Integer.parseInt(param1);
						} catch (Exception e) {
							value = 0;
						}
						GLES20.glUniform1i(location, value);
					} else if (uniformType.equals("float")) {
						float value;
						try {
							value = Float.parseFloat(param1);
						} catch (Exception e) {
							value = 0;
						}
						GLES20.glUniform1f(location, value);	
					} else {
						String param2 = uParams[2];
						if(uniformType.equals("vec2")) {
							float value1;
							float value2;
							try {
								value1 = Float.parseFloat(param1);
								value2 = Float.parseFloat(param2);
							} catch (Exception e) {
								value1 = 0;
								value2 = 0;
							}
							GLES20.glUniform2f(location, value1, value2);
						} else {
							String param3 = uParams[3];
							if(uniformType.equals("vec3")) {
								float value1;
								float value2;
								float value3;
								try {
									value1 = Float.parseFloat(param1);
									value2 = Float.parseFloat(param2);
									value3 = Float.parseFloat(param3);
								} catch (Exception e) {
									value1 = 0;
									value2 = 0;
									value3 = 0;
								}
								GLES20.glUniform3f(location, value1, value2, value3);
							} else {
								String param4 = uParams[4];
								if(uniformType.equals("vec4")) {
									float value1;
									float value2;
									float value3;
									float value4;
									try {
										value1 = Float.parseFloat(param1);
										value2 = Float.parseFloat(param2);
										value3 = Float.parseFloat(param3);
										value4 = Float.parseFloat(param4);
									} catch (Exception e) {
										value1 = 0;
										value2 = 0;
										value3 = 0;
										value4 = 0;
									}
									GLES20.glUniform4f(location, value1, value2, value3, value4);
								}
							}
						}
					}					
				}
			}
		}

		// At the end of a fade back the shader is unbound. Any postponed replacement is bound,
		// registered under the same name, given its locations, has its clock started, and triggers
		// a rebuild that includes its text.
		if (reverseMode && f <= 0) {
			setShaderToObjsMats(null);
			if(postponed != null) {
				postponed.setShaderToObjsMats(postponed);
				postShaders.put(name, postponed);
				postponed.getPostShaderUniforms();
				postponed.setPostShaderParam(Lepton.getTime());
				RELOAD_MAIN = true;
			} else {
				postShaders.remove(name);
			}
		}
	}

	/** Activates the given shader; the second shader, if not null, takes precedence over the first. */
	public static void setPostShaderUniform(ShaderPostProc newShader, ShaderPostProc oldShader) {
		// If the chosen shader's flag is already on, nothing is sent; two nulls turn the current
		// flag off.
		if(oldShader != null) {
			newShader = oldShader;
		}
		if(newShader == activeShader) {
			return;
		} 
		if(newShader == null) {
			GLES20.glUniform1i(activeShader.nameLocation, 0);
		} else {
			if (activeShader != null) {
				GLES20.glUniform1i(activeShader.nameLocation, 0);
			}
			GLES20.glUniform1i(newShader.nameLocation, 1);
		}
		activeShader = newShader;
	}

	/**
	 * Drops all shared tables, so a later apply starts with no registered shaders and no custom
	 * uniform values.
	 */
	public static void release() {
		postProcShaderUniformsDefined = null;
		postProcShaderUniformsDeclared = null;
		postProcShaderUniformsSet = null;
		postShaders = null;
	}

}
