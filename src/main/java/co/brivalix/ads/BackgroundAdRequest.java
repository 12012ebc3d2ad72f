/*
 * Runs one ad load on its own thread. run calls loadAdInBackground, which times each stage into
 * the current transaction details and reports failures through BrivalixSDK.Ads.OnAdFailedToLoad.
 * On success it logs load diagnostics and calls the listener's OnPreloadAdFinished. The VAST
 * session, media player and scene are left in public fields.
 */
package co.brivalix.ads;

import android.content.Context;

import co.brivalix.scheduling.Stopwatch;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.scene.Scene;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.VASTRequest;
import co.brivalix.vast.VastSession;
import co.brivalix.vast.extensions.BrivalixSceneEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loader thread that requests VAST, loads the media, then loads the scene. It reports through
 * BrivalixSDK.Ads and the listener.
 */
public class BackgroundAdRequest extends Thread {

    /**
     * Counts retries after the first request, so a load makes at most 11 VAST requests.
     */
    public final static int MAX_VAST_RETRIES = 10;

	private PreloadListener listener;
	
	private Context context;
	private String vastUrl;
	private String defaultSceneUrl;

    private String placementId;
	
	public VastSession vastAd;
	public AdVideoPlayer mediaLoader;
	public Scene scene;
	
	private Boolean loaded = false;
    private int vastRetries = 0;
	
	public Boolean isLoaded() {
		return loaded;
	}
	
	public BackgroundAdRequest(String vastUrl, String defaultSceneUrl, String placementId, Context context, PreloadListener callback){
        this.context = context;
        this.vastUrl = vastUrl;
        this.defaultSceneUrl = defaultSceneUrl;
        this.listener = callback;
        this.placementId = placementId;
    }

    /**
     * Only error codes 303 and 300 are retried, and only while retryLimit is above 0. Each retry
     * appends the current transaction's adRequestKey to the shared key list and counts in
     * vastRetries. Starting at 10, the eleventh failure is rethrown, as is any other code.
     */
    private void requestVastWithRetry(List<String> parentRequestKeys, int retryLimit) throws VASTException{

        //create a new list if none was given
        if(parentRequestKeys == null){
            parentRequestKeys = new ArrayList<>();
        }

        try{
            vastAd = VASTRequest.request(vastUrl, placementId, parentRequestKeys);

        }catch(VASTRequest.VASTRequestError e){
            BrivalixSDK.Log.error("No ad, reason:" + e.errorCode);
            //retry on error codes 303 and 300 while retries remain
            if((e.errorCode == 303 || e.errorCode == 300) && retryLimit > 0){
                parentRequestKeys.add(BrivalixSDK.Ads.GetCurrentTransactionDetails().adRequestKey);
                vastRetries++;

                requestVastWithRetry(parentRequestKeys,retryLimit-1);
            }else{
                throw e;
            }
        }

    }

    private void requestVast() throws VASTException{
        requestVastWithRetry(new ArrayList<String>(), MAX_VAST_RETRIES);
    }
	
	/**
	 * Stages run in the order VAST, media load, scene. The scene name and URL come from the VAST
	 * scene extension; without one they fall back to defaultSceneUrl and "SceneCache", giving the
	 * file "SceneCache.isf". A VASTException in these stages reports the failure and returns
	 * before prepare.
	 */
	public void loadAdInBackground(){
		final AdTransactionDetails transactionDetails = BrivalixSDK.Ads.GetCurrentTransactionDetails();

        transactionDetails.totalTimer = new Stopwatch();

		//set this thread to the lowest priority
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		
		try {
			transactionDetails.vastTimer = new Stopwatch();

			requestVast();

			transactionDetails.vastTimer.stop();

			mediaLoader = new AdVideoPlayer();
			mediaLoader.load(vastAd, context);

			transactionDetails.sceneTimer = new Stopwatch();
			BrivalixSceneEvent sceneEvent = vastAd.getScene();
			String sceneUrl = sceneEvent == null ? defaultSceneUrl : sceneEvent.sceneUrl;
			String sceneName = sceneEvent == null ? "SceneCache" : sceneEvent.sceneName;

			this.scene = BrivalixSDK.SceneCache.loadScene(sceneName+ ".isf", sceneUrl);
			transactionDetails.sceneTimer.stop();

		} catch (VASTException e) {
			e.printStackTrace();
			BrivalixSDK.HandleError(e);
			BrivalixSDK.Ads.OnAdFailedToLoad(this,e);
			return;
		} 

		// Preparing happens after the try, so a player that does not become ready is reported as
		// its own failure.
		mediaLoader.prepare();

		if(!mediaLoader.getReady()){
			VASTException e = new VASTException("Ad Video failed to load",null);
			BrivalixSDK.Ads.OnAdFailedToLoad(this,e);
		}else{
            transactionDetails.mediaTimer.stop();

            loaded = true;

            transactionDetails.totalTimer.stop();

            HashMap<String, Object> loadParams = new HashMap<String, Object>();
            loadParams.put("LoadtimeTotal", transactionDetails.totalTimer.getElapsedMillis());
            loadParams.put("LoadtimeVAST", transactionDetails.vastTimer.getElapsedMillis());
            loadParams.put("LoadtimeScene", transactionDetails.sceneTimer.getElapsedMillis());
            loadParams.put("LoadtimeMedia", transactionDetails.mediaTimer.getElapsedMillis());
            loadParams.put("WrapperDepth", vastAd.getWrapperCount());
            loadParams.put("VASTRetries", vastRetries);
            loadParams.put("WasLocalAdCacheHit", transactionDetails.localCacheHit);
            loadParams.put("LocalAdCacheSize", transactionDetails.localCacheSize);
            loadParams.put("MediaSize", transactionDetails.mediaSize);

            AdEvent event = new AdEvent("AdLoadDiagnostic", loadParams);
            BrivalixSDK.Analytics.logEvent(event);

            // A null listener just skips the callback; loaded is still set.
            if (listener != null)
                listener.OnPreloadAdFinished(this);
        }
	}
	
	@Override
    public void run() {

    	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    	// Any other failure is reported as a failed load too.
    	try{
    		loadAdInBackground();
    	}catch(Throwable t){
    		t.printStackTrace();
    		BrivalixSDK.Ads.OnAdFailedToLoad(this, new VASTException("Ad failed to load", t));
    	}
    }
}
