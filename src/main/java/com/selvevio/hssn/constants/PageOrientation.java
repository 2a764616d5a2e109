/*
 * Maps the two page orientations to a lowercase name and an integer code, and converts in both
 * directions: from a name or code to a constant, and from the display's current rotation to a
 * constant. A static map filled from values() backs the name lookups.
 */
package com.selvevio.hssn.constants;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;

public enum PageOrientation 
{
	PORTRAIT("portrait", 0),
	LANDSCAPE("landscape", 1);
	
	private String name;
	private int code;
	private static HashMap<String, PageOrientation> nameToOrientation = new HashMap<String, PageOrientation>();
	
	static
	{
		for(PageOrientation orientation : PageOrientation.values())
		{
			nameToOrientation.put(orientation.getName(), orientation);
		}
	}
	
	PageOrientation(String value, int code)
	{
		name = value;
		this.code = code;
	}
	
	public String getName()
	{
		return name;
	}

	public int getCode()
	{
		return code;
	}

	public static PageOrientation orientationForName(String name)
	{
		PageOrientation result = null;
		
		if(name != null)
		{
			result = nameToOrientation.get(name);
			if(result == null)
			{
				// Falls back to the lowercased name, so "Portrait" or "PORTRAIT" finds PORTRAIT,
				// while null or an unknown name yields null.
				result = nameToOrientation.get(name.toLowerCase());
			}
		}
		
		return result;
	}
	
	public static PageOrientation getPageOrientation(Display display)
	{
		PageOrientation result = LANDSCAPE;
		
		int orientation = display.getOrientation();
		
		// Rotations 0 and 180 count as portrait; 90 and 270 fall through to the LANDSCAPE default.
		if(orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180)
		{
			result = PORTRAIT;
		}
		
		return result;
	}
	
	public static PageOrientation getPageOrientation(View v)
	{
		Display display = ((WindowManager)v.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return getPageOrientation(display);
	}
	
	public static Integer orientationCodeForName(String name) 
	{
		// Integer rather than int, so an unknown or null name can return null instead of a code.
		Integer result = null;
		
		PageOrientation orientation = PageOrientation.orientationForName(name);
		if (orientation != null)
		{
			result = orientation.getCode();
		}
	
		return result;
		
	}
	
	public static PageOrientation orientationForCode(int orientationCode)
	{
		PageOrientation result = null;
		
		// Only codes 0 and 1 are recognised; any other value returns null.
		switch (orientationCode)
		{
			case 0: 
			{
				result = PageOrientation.PORTRAIT;
				break;
			}
			case 1:
			{
				result = PageOrientation.LANDSCAPE;
				break;
			}
		}
		
		return result;
	}


}
