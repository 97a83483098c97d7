/*
 * Application class that keeps a static reference to itself, so static helpers can reach
 * preferences and system services without being passed a Context. These helpers read the private
 * "settings" preferences for the UI language, the current user and the Wi-Fi-only sync flags. They
 * also check the active network to decide whether notes or photos may sync. Instance methods
 * supply the external files directory, the content provider authority, MIME type strings and one
 * analytics tracker created on first use.
 */
package com.brilevio.paperback;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Locale;

public class Paperback extends Application
{
	private static Paperback mThis;
	private Tracker mTracker;

	public Paperback()
	{
		super();
		// Stored at construction so the static helpers can reach the app; getInstance returns null
		// until this has run.
		mThis = this;
	}

	public static void applyLanguage(Activity activity)
	{
		// Reads LANGUAGE, defaulting to "en", and sets it as the locale of the activity's
		// resources; callers run this before setContentView, so inflated layouts use that
		// language.
		SharedPreferences sp = getInstance().getSharedPreferences("settings", MODE_PRIVATE);
		String language = sp.getString("LANGUAGE", "en");
		Resources res = activity.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		conf.locale = new Locale(language);
		res.updateConfiguration(conf, dm);
	}

	public static void setCurrentUser(String userName)
	{
		SharedPreferences sp = getInstance().getSharedPreferences("settings", MODE_PRIVATE);
		String existingUserName = sp.getString("CURRENT_USER", "");
		// A null name compares as empty, so a change from none to null does nothing; only a real
		// change is stored and reinitialises the database. Writing a null name removes the key, so
		// getCurrentUser then returns null.
		if(!existingUserName.equals(userName != null ? userName : ""))
		{
			sp.edit().putString("CURRENT_USER", userName).apply();
			NoteProvider.initDatabase(userName);
		}
	}

	public static void openMainActivity(final Activity activity)
	{
		Intent openMain = new Intent(activity, MainActivity.class);
		// CLEAR_TOP closes any activities above an existing MainActivity in the task.
		openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(openMain);
	}

	private static NetworkInfo getActiveNetworkInfo()
	{
		ConnectivityManager cm = (ConnectivityManager)getInstance().getSystemService(CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static Paperback getInstance()
	{
		return mThis;
	}

	public static String getCurrentUser()
	{
		SharedPreferences sp = getInstance().getSharedPreferences("settings", MODE_PRIVATE);
		return sp.getString("CURRENT_USER", null);
	}

	public static boolean hasCamera()
	{
		PackageManager pm = mThis.getPackageManager();
		return (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
	}

	public static boolean canSyncNotes()
	{
		SharedPreferences sp = getInstance().getSharedPreferences("settings", MODE_PRIVATE);
		// Notes default to syncing on any connection, while photos below default to Wi-Fi only.
		if(sp.getBoolean("NOTES_OVER_WIFI_ONLY", false))
			return isOnWifi();
		else
			return isOnline();
	}

	public static boolean canSyncPhotos()
	{
		SharedPreferences sp = getInstance().getSharedPreferences("settings", MODE_PRIVATE);
		if(sp.getBoolean("PHOTOS_OVER_WIFI_ONLY", true))
			return isOnWifi();
		else
			return isOnline();
	}

	public static boolean isOnline()
	{
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static boolean isOnWifi()
	{
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected()
			&& activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public File getExternalStorageDir()
	{
		// Returns the app's external files directory, or null when storage is not mounted, the
		// directory is unavailable or it cannot be created.
		boolean storageAccessible = false;
		String state = Environment.getExternalStorageState();
		File workingDir = null;
		if(state.equals(Environment.MEDIA_MOUNTED))
		{
			storageAccessible = true;
			workingDir = getInstance().getExternalFilesDir(null);
			if(workingDir != null && !workingDir.exists())
			{
				if(!workingDir.mkdir())
				{
					storageAccessible = false;
					workingDir = null;
				}
			}
		}
		if(!storageAccessible)
			workingDir = null;
		return workingDir;
	}

	public String getAttachmentDirType()
	{
		return "vnd.android.cursor.dir/vnd.brilevio.paperback.attachment";
	}

	public String getAttachmentItemType()
	{
		return "vnd.android.cursor.item/vnd.brilevio.paperback.attachment";
	}

	public String getProviderAuthority()
	{
		return "com.brilevio.paperback.PaperbackProvider";
	}

	public String getFolderDirType()
	{
		return "vnd.android.cursor.dir/vnd.brilevio.paperback.folder";
	}

	public String getFolderItemType()
	{
		return "vnd.android.cursor.item/vnd.brilevio.paperback.folder";
	}

	public String getNoteDirType()
	{
		return "vnd.android.cursor.dir/vnd.brilevio.paperback.note";
	}

	public String getNoteItemType()
	{
		return "vnd.android.cursor.item/vnd.brilevio.paperback.note";
	}

	public synchronized Tracker getTracker()
	{
		// Synchronized so concurrent callers share one tracker, built on first use from the
		// analytics XML with advertising id collection turned on.
		if (mTracker == null)
		{
			mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
			mTracker.enableAdvertisingIdCollection(true);
		}
		return mTracker;
	}

	public String getVersionName()
	{
		return "1.1.0-beta3";
	}
}
