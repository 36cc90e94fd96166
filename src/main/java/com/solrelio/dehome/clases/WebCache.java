/*
 * Disk cache of Java-serialized objects keyed by URL, held in a singleton. `init` must run first
 * to set the folder "wcache" under the app cache directory. Each entry is a file named by the hex
 * MD5 of its URL. `save` writes on a new thread, while `load` reads synchronously and returns null
 * when the file is absent, expired, empty or unreadable. `sanitize` deletes entries older than a
 * week and `clearCacheFolder` deletes every entry.
 */
package com.solrelio.dehome.clases;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public final class WebCache {
	private static WebCache _instance = new WebCache();
	private File _cacheDir;
	private static boolean _cacheEnabled;
	/**
	 * 60 × 24 = 1440 minutes, so default loads accept files up to one day old.
	 */
	private static final long _expirationMinutesDefault = 60*24;
	
	public static WebCache get(){
		if (null == _instance){
			_instance = new WebCache();
		}
		return _instance;
	}
	
	private WebCache(){}
	
	public void init(Context context) {
		_cacheDir = new File(context.getCacheDir(), "wcache");
		
		if (!_cacheDir.exists()){
		    if (_cacheDir.mkdirs()){
		    	_cacheEnabled = true;
		    }else{
		    	_cacheEnabled = false;
		    }
		}else{
			_cacheEnabled = true;
		}
		
		if (_cacheEnabled){
			log("Cache enabled at "+_cacheDir.getAbsolutePath());
		}else{
			log("Can't create cache folders");
		}		
	}
	    
	/**
	 * Each byte is appended as hex without zero padding (0x0A gives "a"), so names vary in length
	 * but stay the same for the same URL. If MD5 is unavailable, the fallback strips URL
	 * punctuation and "http".
	 */
	private String hashUrl(String url){
		String hashedUrl = "";
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(url.getBytes());
	        byte[] messageDigest = digest.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	        hashedUrl = hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	    	hashedUrl = url.replaceAll("[.:/,%?#&=]", "").replace("http", "");
	    }
	    return hashedUrl;
	}
	
	private static void log(String msg){
		if (Globals.DEBUG){
			Log.i("WebCache", msg);
		}
	}
	
	/**
	 * Returns the number of files listed, even if some deletes fail.
	 */
	public int clearCacheFolder(){
		int archivosBorrados = 0;
		File[] oldFiles = _cacheDir.listFiles();
		
		if (oldFiles != null) {
			archivosBorrados	= oldFiles.length;
			for (File f : oldFiles) {
				WebCache.log("Limpiando archivo:"+f.toString());
				f.delete();
			}
		}
		
		return archivosBorrados;
	}
	
	public void sanitize(){		
		File[] oldFiles = _cacheDir.listFiles();
		
		if (oldFiles != null){
			// 10080 minutes = 7 × 24 × 60, one week.
			long expire = 10080;//1 Semana
			
			for(File f : oldFiles){
				if (isOldFile(f,expire)){
					WebCache.log("Cleanning:"+f.toString());
					f.delete();
				}
			}
		}
	}
	
	/**
	 * The write is asynchronous, so a `load` made straight after may not see the entry. A
	 * non-serializable object makes `writeObject` throw an IOException, which is only printed.
	 */
	public void save(final String url, final Object obj){
		(new Thread(){
			public void run() {
				String hash_key = hashUrl(url);
				File cacheFile = new File(_cacheDir, hash_key);
				
				ObjectOutputStream output = null;
	            try {
	            	if (!cacheFile.exists()) {
	            		cacheFile.createNewFile();
	            	}
	                output = new ObjectOutputStream(new FileOutputStream(cacheFile));
	                output.writeObject(obj); // should be Serializable                       
	            } catch (FileNotFoundException e) {
	                e.printStackTrace();
	            } catch (IOException e) {
	                e.printStackTrace();
	            } finally {
	            	closeSilently(output);
	            }
			}
		}).start();
	}
	
	public void remove(String url){
		String hash_key = hashUrl(url);
		File cacheFile =  new File(_cacheDir, hash_key);
		if (cacheFile != null){
			WebCache.log("Remove cache for:"+hash_key);
			cacheFile.delete();
		}
	}
	
	/**
	 * Uses the one-day default expiry.
	 */
	public Object load(String url){
		return load(url, _expirationMinutesDefault);
	}
	
	/**
	 * Returns null in every failure case, so callers must treat null as a miss and fetch again.
	 */
	public Object load(String url, long timeoutMinutes){
		Object obj = null;
		String hash_key = hashUrl(url);
		File cacheFile;

		try	{
			cacheFile =  new File(_cacheDir, hash_key);
			if (!cacheFile.exists()){
				WebCache.log("Cache not found for:"+hash_key);
				return obj;
			}
		} catch (Exception e) {
			WebCache.log("Cache not found for:"+hash_key);
			e.printStackTrace();
			return obj;
		}
		WebCache.log(String.format("Cache file:%s || size:%d",cacheFile.getAbsolutePath(),cacheFile.length()));
		// Expiry is judged by the file's last-modified time, which `save` renews on each write.
		if (isOldFile(cacheFile, timeoutMinutes)){
			WebCache.log("Expired:"+cacheFile.getAbsolutePath());
			return obj;
		}
		ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(cacheFile));
            obj = input.readObject();
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeSilently(input);
        }
		
        return obj;
	}
    
	/**
	 * A zero-length file always counts as old, so empty or unwritten entries are never read. Age
	 * is whole minutes by integer division: a file written 90 seconds ago has age 1, which is
	 * fresh under the 1440 default.
	 */
	private boolean isOldFile(File f,Long minutes){
		boolean result = true;
		if (f.length() != 0) {
			long lastModified 	= f.lastModified();
			Date today 			= new Date();
			long ageFile 		= (today.getTime() - lastModified)/(60000);			
			if (ageFile < minutes){
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Close errors are only printed, so they do not replace the result of the read or write.
	 */
	private void closeSilently(Closeable c) {
	    if (c == null) return;
	    try {
	        c.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
}
