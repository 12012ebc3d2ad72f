/*
 * Drives one ad at a time through load, ready and show for the Unity side, tracking state in the
 * adLoading and adReady flags. The constructor blocks on a background fetch of the advertising ID
 * and keeps any error for HandlePendingAdInfoError. LoadAd validates the placement, starts a
 * BackgroundAdRequest and then expects either OnPreloadAdFinished or OnAdFailedToLoad. ShowAd
 * needs adReady, and OnAdFinished stores the result, logs analytics and clears the transaction.
 */
package co.brivalix.ads;

import android.content.Context;

import co.brivalix.analytics.AdvertisingIdClient;
import co.brivalix.analytics.AnalyticsEntry;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.errorhandling.SDKException;
import co.brivalix.localstore.VideoCache;
import co.brivalix.scheduling.TimedLatch;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.SDKConfig;
import co.brivalix.vast.VASTException;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class AdComponent implements PreloadListener{
	private volatile AdvertisingIdClient.AdInfo advertisingInfo;
	private volatile Exception pendingAdInfoError = null;
	private AdTransactionDetails transactionDetails;
	
	public BackgroundAdRequest Preload;
	private boolean adLoading = false, adReady = false;
	private VideoCache videoCache; 
	
	
	/**
	 * Waits on a latch that the fetch thread releases. If await returns before the thread has
	 * stored anything, or is interrupted, advertisingInfo is still null, so an empty AdInfo is
	 * used and a timeout error is recorded. The thread may still assign advertisingInfo after
	 * that.
	 */
	public AdComponent(){
		final TimedLatch latch = new TimedLatch(false,1000);
		
		new Thread(new Runnable(){
			public void run(){
				try{
                    advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(BrivalixSDK.GetAppContext());
				} catch (Exception e) {
                    pendingAdInfoError = e;

                    BrivalixSDK.Log.info("Failed to collect android advertising info");
                    advertisingInfo = AdvertisingIdClient.AdInfo.createEmpty();
                }
				latch.release();
			}
		}).start();
		
		try {
			latch.await();
		} catch (InterruptedException e) {
		}
		if(advertisingInfo == null){
			BrivalixSDK.Log.info("Failed to collect android advertising info");
			pendingAdInfoError = new SDKException("Get Advertising ID timed out, using null ID");
			advertisingInfo = AdvertisingIdClient.AdInfo.createEmpty();
		}else{
			BrivalixSDK.Log.info("Android advertising ID:" + advertisingInfo.getId());
		}
		
		videoCache = new VideoCache();
	}
	
	/**
	 * Accepts exactly three dash-separated groups of four digits, such as "1234-5678-9012";
	 * "1234-567-89012" fails on group length. Character.isDigit also accepts non-ASCII Unicode
	 * digits.
	 */
	private boolean isValidPlacementId(String placementId){
		String[] keyParts = placementId.split("-");
		
		if(keyParts.length != 3) return false;
		
		for(String part:keyParts){
			if(part.length() != 4) return false;
			
			for(int i=0;i<4;i++){
				if(Character.isDigit(part.charAt(i)))
					continue;
				else 
					return false;
			}
		}
		
		return true;
	}
	
	private AdViewResult lastAdResult;
	private int lastResultValue;
	
	public AdViewResult ConsumeLastAdViewResult(){
		return lastAdResult;
	}
	
	/**
	 * Packs the last result into two bytes: success as 1 or 0, then the reason code. The cast
	 * keeps only the low 8 bits, so code 200 becomes -56. Returns null when no result is stored.
	 */
	public byte[] ConsumeLastAdViewResultAsBinary(){
		AdViewResult result = ConsumeLastAdViewResult();
		if(result == null) return null;
		return new byte[]{ (byte)(result.succeeded ?1:0), (byte)result.reason.resultCode};
	}
	
	public AdTransactionDetails GetCurrentTransactionDetails(){
		return transactionDetails;
	}
	
	public boolean GetIsAdLoading(){
		return adLoading;
	}
	
	public boolean GetIsAdReady(){
		return adReady;
	}
	
	public int GetLastAdResultValue(){
		return lastResultValue;
	}
	
	public AdvertisingIdClient.AdInfo GetTrackingInfo(){
		return advertisingInfo;
	}
	
	public VideoCache GetVideoCache(){
		return videoCache;
	}
	
	/**
	 * Reports the error stored by the constructor. SDKException instances go to HandleError as
	 * they are; anything else is wrapped and passed with false.
	 */
	public void HandlePendingAdInfoError(){
		if(pendingAdInfoError != null){
			if(pendingAdInfoError instanceof SDKException){
				BrivalixSDK.HandleError((SDKException)pendingAdInfoError);
			}else{
				BrivalixSDK.HandleError(	new SDKException("Error fetching advertiser ID", pendingAdInfoError), false);
			}
		}
	}
	
	/**
	 * Checks run in order: trimmed ID format, SDK init, then whether a load is already running,
	 * and any failure only logs. New transaction details are created before the thread starts
	 * because the loader reads them through BrivalixSDK.Ads as soon as it runs.
	 */
	public void LoadAd(String placementId){
		placementId = placementId.trim();
		if(!isValidPlacementId(placementId)){
			BrivalixSDK.Log.error("Invalid placement ID");
			return;
		}
		
		if(!BrivalixSDK.GetIsInit()){
			BrivalixSDK.Log.error("SDK not initialized");
			return;
		}
		
		if(adLoading){
			BrivalixSDK.Log.info("Ad already loading");
			return;
		}
		
		adLoading = true;
		lastAdResult = null;
		transactionDetails = new AdTransactionDetails(placementId);
		
		SDKConfig config = BrivalixSDK.GetCurrentConfiguration();		
		
		Preload = new BackgroundAdRequest(config.getAdUrl(),config.getSceneUrl(),placementId,UnityPlayer.currentActivity,this);
		Preload.setPriority(Thread.MIN_PRIORITY);
		Preload.start();

	    AdEvent eventAttempt = new AdEvent("AdAttempt",null);
	    eventAttempt.dependencies.add("Device");
	    BrivalixSDK.Analytics.logEvent(eventAttempt);

	}
	
	/**
	 * Clears both flags and the request so a new LoadAd can start, then tells Unity.
	 */
	public void OnAdFailedToLoad(BackgroundAdRequest backgroundTask,
			VASTException exception) {
		BrivalixSDK.Log.error("Ad failed to load");
		adReady = false;
		adLoading = false;
		Preload = null;
		
		BrivalixSDK.GetUnityInterface().OnAdError("Ad failed to load");
		
		transactionDetails = null;
	}
	
	/**
	 * Logs the end reason twice: as an AnalyticsEvent entry, with the message when present, and as
	 * an AdEvent. It then clears the transaction before notifying Unity.
	 */
	public void OnAdFinished(AdViewResult result){
		adReady = false;
		adLoading = false;
		Preload = null;
		
		lastAdResult = result;
		
		AnalyticsEvent finishEvent = new AnalyticsEvent();
	  	finishEvent.name = "AdViewFinished";
	  	AnalyticsEntry entry = new AnalyticsEntry();
	  	entry.type = "AdViewFinished";
	  	entry.data.put("Reasoan",result.reason.toString());
	  	if(result.message != null)
	  		entry.data.put("Message",result.message);
	  	finishEvent.entries.add(entry);
	  	BrivalixSDK.Analytics.logEvent(finishEvent);
	  	
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("Reason",result.reason.toString());
	  	AdEvent event = new AdEvent("AdViewFinished",params);
	  	BrivalixSDK.Analytics.logEvent(event);
	  	
	  	transactionDetails = null;
	  	BrivalixSDK.GetUnityInterface().OnAdFinished(result);
	}
	
	
	@Override
	public void OnPreloadAdFinished(BackgroundAdRequest backgroundTask) {
		adReady = true;
		adLoading = false;
				
		BrivalixSDK.GetUnityInterface().OnAdReady();
	}
	
	/**
	 * Needs the SDK initialized and a ready ad. contextObject must be a Context or the cast throws
	 * ClassCastException. Shared AdUnit resources are released before the VR platform initializes,
	 * and adReady stays set until OnAdFinished or StopAdFromBecomingStale clears it.
	 */
	public void ShowAd(Object contextObject){
		if(!BrivalixSDK.GetIsInit()){
			BrivalixSDK.Log.error("SDK not initialized");
			return;
		}
		
		if(!adReady){
			BrivalixSDK.Log.info("Ad not ready");
			return;
		}
		
		Context context = (Context)contextObject;

	  	BrivalixSDK.GetSessionData().onAdShown();
	  	
	  	AnalyticsEvent event = new AnalyticsEvent();
	  	event.name = "AdView";
	  	BrivalixSDK.Analytics.logEvent(event);
	  	
	  	AdUnit.releaseSharedResources();
	  	BrivalixSDK.GetVRPlatform().initialize(context);
	}
		
	public void StopAdFromBecomingStale(){
		adReady = false;
		adLoading = false;
	}
}
