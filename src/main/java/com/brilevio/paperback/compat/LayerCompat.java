/*
 * Sets the given view to a software layer and returns true, or returns false when the view is
 * null.
 */
package com.brilevio.paperback.compat;

import android.view.View;

public class LayerCompat {

	public static boolean setSoftwareLayer(View v){
		
		if(v != null){
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			return true;
		}
		
		return false;
		
	}
	
}
