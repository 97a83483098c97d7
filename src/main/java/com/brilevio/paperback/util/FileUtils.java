/*
 * Small file helpers: extracting a file name's extension, copying a file or a whole directory tree
 * byte for byte, and creating a single directory with a toast shown when that fails.
 */
package com.brilevio.paperback.util;

import android.widget.Toast;

import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	/**
	 * For "a/b.txt", the dot at index 3 lies after the separator at 1, giving "txt". For "a.b/c",
	 * the result is null, as it is when there is no dot at all.
	 */
	public static String getExtension(String path) {
		int dot = path.lastIndexOf(".");
        
		/* If it comes before the most recent separator then ignore */
		if (dot > path.lastIndexOf(File.separator)) { 
			return path.substring(dot + 1);
		}
        
		return null; 
	}
	
    public static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            // If the destination directory can be neither found nor created, the children are
            // skipped without an error.
            if (dst.exists() || dst.mkdir()) {
            	String[] children = src.list();
            	for (int i = 0, count = children.length; i < count; i++) {
            		copy(new File(src, children[i]), new File(dst, children[i]));
            	}
            }
        } else {
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;

                // Copies in 1024-byte chunks until `read` returns -1; both streams are closed by
                // try-with-resources.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }
 
    public static void copy(String src, String dst) throws IOException {
        copy(new File(src), new File(dst));
    }
    
    public static boolean createDirectory(String dir) {
    	File folder = new File(dir);

		if (!folder.exists()) {
			// `mkdir` creates only the last path level, so a missing parent makes this fail.
			if (!folder.mkdir()) {
				try { 
					Toast.makeText(Paperback.getInstance(), Paperback.getInstance().getString(R.string.error_picture_storage_not_available), Toast.LENGTH_LONG).show();
				} catch (Exception e) { }
				
				return false;
			}
		}
    	
    	return true;
    }
}
