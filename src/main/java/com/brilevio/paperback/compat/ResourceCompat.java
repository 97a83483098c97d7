/*
 * Chooses by the running API level between the older framework calls and the API 23 (M) ones, so
 * callers need no version checks of their own.
 */
package com.brilevio.paperback.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;
import android.widget.TimePicker;

public class ResourceCompat {

	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(Context context, int id){
		
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return context.getResources().getDrawable(id);
		}
		
		// From API 23 on, the null theme resolves the drawable without any theme attributes.
		return context.getResources().getDrawable(id, null);
		
	}

	@SuppressWarnings("deprecation")
	public static int getColor(Context context, int id){
		
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return context.getResources().getColor(id);
		}
		
		return context.getResources().getColor(id, null);
		
	}
	
	@SuppressWarnings("deprecation")
	public static TextView applyTextAppearance(TextView t, Context context, int id){
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			t.setTextAppearance(context, id);
		}else{
			t.setTextAppearance(id);
		}
		
		// The same TextView is returned, so the call can be chained.
		return t;
		
	}
	
	@SuppressWarnings("deprecation")
	public static int getHour(TimePicker timePicker){
		
		
		int hour;
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			// getCurrentHour returns an Integer, unboxed here into the same 0 to 23 hour that
			// getHour gives.
			hour = timePicker.getCurrentHour();
		}else{
			hour = timePicker.getHour();
		}
		
		return hour;
		
	}

	@SuppressWarnings("deprecation")
	public static int getMinute(TimePicker timePicker){

		int min;

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			min = timePicker.getCurrentMinute();
		}else{
			min = timePicker.getMinute();
		}

		return min;
		
	}
	
}
