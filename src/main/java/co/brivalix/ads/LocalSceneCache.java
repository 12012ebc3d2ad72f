/*
 * Keeps downloaded scene files in a cache folder under the store root, keyed by scene name, and
 * decides on each loadScene whether the cached copy is fresh. Freshness compares the file's
 * modification time with the server's Last-Modified header from a HEAD request. Stale, missing or
 * unreadable entries are downloaded whole into memory, written back to the cache and parsed with
 * Scene.fromBytes. Each file lookup goes through cacheFile, which rejects names that resolve
 * outside the folder.
 */
package co.brivalix.ads;

import android.os.Environment;
import android.util.Log;

import co.brivalix.localstore.LocalStore;
import co.brivalix.sdk.scene.Scene;
import co.brivalix.vast.VASTException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalSceneCache {
  public final static String CACHE_DIR = "/cache/"; 
  public final static int MAX_CACHE_BYTES = 1024 * 1024 * 25;//25MB
  
  private File cacheDir;
  
  public LocalSceneCache(){
	  String path = LocalStore.getRootDirectory().getAbsolutePath() + CACHE_DIR ;
	  
	  cacheDir = new File(path);
	  
	  if(!cacheDir.exists()){
		  cacheDir.mkdirs();
	  }
  }
  
  /**
   * Compares canonical paths, so a name like "../x" that resolves outside the cache folder gives
   * null; an IOException during resolution also gives null.
   */
  private File cacheFile(String name){
	  File f = new  File(cacheDir.getAbsolutePath() + "/" + name);
	  try {
		  String base = cacheDir.getCanonicalPath() + File.separator;
		  if(f.getCanonicalPath().startsWith(base))
			  return f;
	  } catch (IOException e) {
	  }
	  return null;
  }
  
  /**
   * Writes only when external storage is mounted writable. An existing file is deleted and
   * recreated, and IO errors are ignored, which can leave no entry or a partly written one.
   */
  private void writeToCache(String name, byte[] sceneBytes){
	  if(isExternalStorageWritable()){
		  File f = cacheFile(name);
		  if(f == null){
			  return;
		  }
		  if(f.exists()){
			  f.delete();
		  }
			 	
		  try {
			f.createNewFile();
			
			try (FileOutputStream fos = new FileOutputStream(f)) {
				fos.write(sceneBytes);
			}
		  } catch (IOException e) {
		  }
	  }
  }
  
  
  private boolean isExternalStorageWritable(){
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

	 /* Checks if external storage is available to at least read */
	 private boolean isExternalStorageReadable(){
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	 }
	 
	 /**
	  * Returns the header as epoch milliseconds. It returns -1 when the header is missing, the URL
	  * is malformed, the request fails, or the date does not parse with the RFC 1123 style pattern
	  * in the US locale.
	  */
	 private long fetchLastModified(String sceneUrl){
		 try {
			URL url = new URL(sceneUrl);
			 
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("HEAD");

			InputStream in = connection.getInputStream();
			String lastModifiedString = connection.getHeaderField("Last-Modified");
			in.close();

			if(lastModifiedString == null){
				return -1;
			}
				
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			
			Date date = format.parse(lastModifiedString);
			return date.getTime();
		} catch (MalformedURLException e) {
			return -1;
		} catch (IOException e) {
			return -1;
		} catch (ParseException e) {
			return -1;
		}
	 }
  
  /**
   * Reads the whole response into memory in 1 KB blocks; any URL or IO failure becomes a
   * VASTException.
   */
  private byte[] downloadScene(String sceneUrl) throws VASTException{
		//download the scene file to a buffer
		byte[] buffer = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		try{
			URL url = new URL(sceneUrl);
			try (BufferedInputStream in = new BufferedInputStream(url.openStream())) {
				byte[] block = new byte[1024];
				int n = 0;
				
				while ((n = in.read(block)) != -1) {
					outputStream.write(block, 0, n);
				}
			}
		}catch(MalformedURLException malformed){
			throw new VASTException("Could not load scene file",malformed);
		}catch (IOException e) {
			throw new VASTException("Could not load scene file",e);
		}
		buffer = outputStream.toByteArray();
		
		return buffer;
  }
  
  public void saveStream(String sceneName, InputStream stream){
	  
  }
  
  public boolean isCached(String sceneName){
	  if(isExternalStorageReadable() && cacheDir != null && cacheDir.exists()){
		  File f = cacheFile(sceneName);
		  return f != null && f.exists();
	  }
	  
	  return false;
  }
  
  public long getCacheTime(String sceneName){
	  if(isExternalStorageReadable() && cacheDir != null && cacheDir.exists()){
		  File f = cacheFile(sceneName);
		  if(f != null && f.exists())
			  return f.lastModified();
	  }
	  
	  return -1;
  }
  
  /**
   * Returns null when the file is missing or reading fails with an IOException; a VASTException
   * from Scene.fromStream still propagates.
   */
  public Scene loadFromCache(String sceneName) throws VASTException{
	  if(isCached(sceneName)){
		  File f = cacheFile(sceneName);
		  if(f == null)
			  return null;
		  try {
			try (FileInputStream s = new FileInputStream(f)) {
				return Scene.fromStream(s);
			}
		
		  } catch (FileNotFoundException e) {
		  }catch (IOException e) {
		  }
	  }
	  
	  return null;
  }
  
  public Scene loadFromCacheOrThrow(String sceneName) throws VASTException{
	  if(isCached(sceneName)){
		  Log.i("Cache", "Attempting load from cache");
		  Scene scene = loadFromCache(sceneName);
		 
		 if(scene != null)
			 return scene; 
	  }
	  throw new VASTException("Could not load from cache", null);
  }
  
  public Scene loadScene(String sceneName, String sceneUrl) throws VASTException{
	  Log.i("Cache", "Load scene:" + sceneName);
	  Log.i("Cache", "from:" + sceneUrl);

		if(isCached(sceneName)){
			//check its not stale
			long cacheTime = getCacheTime(sceneName);
			long lastModified = fetchLastModified(sceneUrl);
			
			// The cached copy is used when its time is not older than the server's. Because
			// fetchLastModified returns -1 on failure, an unreachable server keeps the cache in
			// use. For a cache time of 5000 ms and a server time of 7000 ms, the scene is
			// downloaded.
			if(cacheTime >= lastModified){
				Log.i("Cache", "Attempting load from cache");
				
				Scene scene = loadFromCache(sceneName);
				
				if(scene != null)
					return scene;
			}

		}
		
		Log.i("Cache", "Downloading from internet");

		byte[] buffer = downloadScene(sceneUrl);

		// A failed cache write does not stop the load; the downloaded bytes are parsed either way.
		writeToCache(sceneName, buffer);

		return Scene.fromBytes(buffer);
  }
}
