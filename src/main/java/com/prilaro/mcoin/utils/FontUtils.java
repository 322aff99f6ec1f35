/*
 * Loads typefaces from raw resources and keeps them for the life of the process, keyed by resource
 * id. On a cache miss the resource bytes are copied into a fixed temporary file in the cache
 * directory, a Typeface is built from that file, and the file is deleted. The copy runs only
 * inside the lock on the cache, so two callers never write the shared file at once.
 */
package com.prilaro.mcoin.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class FontUtils {
	
    private static final Hashtable<Integer, Typeface> sCache = new Hashtable<Integer, Typeface>();

    public static Typeface getTypeface(Context context, int resId) {
        synchronized (sCache) {
            if (!sCache.containsKey(resId)) {
                Typeface typeface = getTypefaceFromResourceId(context, resId);
                // Hashtable takes no null, and a font that failed to load is not cached
                if (typeface != null) {
                    sCache.put(resId, typeface);
                }
            }
            // Gives null when loading failed; since nothing was cached, the next call for that id
            // tries again.
            return sCache.get(resId);
        }
    }
	
    private static Typeface getTypefaceFromResourceId(Context context, int resourceId) {
    	InputStream inputStream = context.getResources().openRawResource(resourceId);
    	File file = new File(context.getCacheDir(), "temp.ttf");
    	Typeface fromFile = null;
    	BufferedOutputStream bufferedOutputStream = null;
    	
    	try {
	    	// The buffer is sized from available(); the loop keeps reading until read returns 0 or
	    	// -1, so a resource longer than one buffer is copied in several passes.
	    	byte[] buffer = new byte[inputStream.available()];
	    	
	    	bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
	    	
	        int bytesRead;
	        while ((bytesRead = inputStream.read(buffer)) > 0) {
	            bufferedOutputStream.write(buffer, 0, bytesRead);
	        }
	        // Closed before createFromFile so the buffered bytes are flushed into the file first.
	        bufferedOutputStream.close();
	        
	        fromFile = Typeface.createFromFile(file);
    	} catch (IOException e1) {
    		return null;
		} finally {
			try {
				inputStream.close();
				if (bufferedOutputStream != null) {
					bufferedOutputStream.close();
				}
			} catch (IOException e2) {
				// Nothing more to release
			}
			// Deleted on every path; the returned Typeface no longer needs the file once it is
			// built.
			file.delete();
		}
        
        return fromFile;
    }
}
