/*
 * Fires tracking URLs in the background. ping queues a URL on a lazily started singleton thread
 * and counts down its latch. run waits on the latch, swaps in a fresh one, then reads and discards
 * each queued URL's response. stopThread sets the flag and releases the latch, so the loop drains
 * the queue once more and exits; the next ping starts a new thread.
 */
package co.brivalix.vast;

import co.brivalix.sdk.BrivalixSDK;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class PingThread extends Thread {
	
	private static PingThread instance;
	
	private boolean stopped = false;
	
	private ConcurrentLinkedQueue<URL> urlQueue = new ConcurrentLinkedQueue<URL>();
	private CountDownLatch signal = new CountDownLatch(1);
	
	public static void stopThread() {
		if (instance != null) {
			instance.stopped = true;
			instance.signal.countDown();
		}
		instance = null;
	}
	
	public static void ping(String url) {
		BrivalixSDK.Log.info("Pinging URL:" + url);
		if (url.trim().length() == 0) {
			return;
		}
		if (instance == null) {
			instance = new PingThread();
			instance.start();
		}
		try {
			instance.urlQueue.add(new URL(url));
			instance.signal.countDown();
		} catch (MalformedURLException ex) {
			BrivalixSDK.Log.info("Malformed URL");
			BrivalixSDK.Log.info(ex.getMessage());
			BrivalixSDK.HandleError(new VASTException("ITURL", ex), false);
		} 
	}
	
	private void fetchUrl(URL url)
	{
		byte[] dataBuffer = new byte[1024];  
		try {
			try (BufferedInputStream in = new BufferedInputStream(url.openStream())) {
		        while ((in.read(dataBuffer)) != -1) {
		        	//IGNORED
		        }
			}
		} catch (IOException ex) {
			BrivalixSDK.Log.info("IOException URL");
			BrivalixSDK.Log.info(ex.getMessage());
			BrivalixSDK.HandleError(new VASTException("ITURL", ex), false);
		}
        
	}
	
	@Override
	public void run() {
		while (!this.stopped) {
			try {
				this.signal.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A counted-down latch stays open, so without a fresh one await would return at once
			// and the loop would spin.
			this.signal = new CountDownLatch(1);
			
			// Fetch all known urls
			while (!this.urlQueue.isEmpty())
			{
				fetchUrl(this.urlQueue.remove());
			}
		}
		
	}

}
