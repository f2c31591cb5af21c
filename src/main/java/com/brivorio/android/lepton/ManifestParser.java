/*
 * Reads AndroidManifest.xml from the app's assets with a SAX parser and uses this handler's
 * callbacks to resolve the first activity into a loaded class. The package comes from the manifest
 * element, which precedes activities in a manifest, so it is set before any activity name is
 * resolved. The results are kept in static fields that later code can read after parse returns.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ManifestParser extends DefaultHandler 
{
	private static String TAG = "Lepton";
	private String pkg = "";			
	/**
	 * Static and only set while still null, so it keeps the first activity seen across every parse
	 * call on any instance.
	 */
	public static String mainClassname;
	public static Class mainClass;			

	public void parse(Context ctx)
	{
		AssetManager am = ctx.getAssets();                                                
		
		String filename = "AndroidManifest.xml";   
		
		try                
		{                   
			InputStream is = am.open(filename);                    
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			
			javax.xml.parsers.SAXParser sp = null;                    
			
			sp = spf.newSAXParser();                        
			
			// The parser calls startElement on this handler for each element. A missing asset or
			// malformed XML is only printed, and the static fields keep their earlier values.
			sp.parse(is, this);                
		}                
		catch (Exception e)                
		{                    
			e.printStackTrace();                
		}
	}	    

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) 
	{

		if(qName.equals( "manifest" ))
		{	
			pkg =  atts.getValue("package");
			Log.d(TAG, "ManifestParser: package=" + pkg);			
		}	

		if(qName.equals( "activity" ))
		{	
			if(mainClassname == null)
			{
				String name = atts.getValue("android:name");

				Log.d(TAG, "ManifestParser: name=" + name);

				// Given package com.x, ".Main" becomes com.x.Main, "Main" becomes com.x.Main, and
				// "a.b.Main" stays unchanged.
				mainClassname = name.startsWith(".") ? pkg + name : (name.indexOf('.') < 0 ? pkg + "." + name : name);
				Log.d(TAG, "ManifestParser: mainClassname=" + mainClassname);

				try	{
					// If the class is missing, mainClassname stays set and mainClass stays null,
					// so later activities are not tried.
					mainClass = Class.forName(mainClassname);
					Log.d(TAG, "ManifestParser: mainClass=" + mainClass);
				}
				catch(ClassNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}           
	}		

	@Override
	public void endElement(String namespaceURI, String localName,
			String qName)  
	{

	}

	@Override
	public void endDocument()  
	{

	}

	@Override
	public void startDocument() 
	{

	}
}
