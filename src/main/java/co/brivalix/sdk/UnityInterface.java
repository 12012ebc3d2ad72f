/*
 * Static entry points called from Unity scripts, forwarding game state, comfort ratings, headset
 * removal, quit and performance samples into BrivalixSDK's analytics and ad services, and relaying
 * ad outcomes back through an IUnityCallbacks object. A single instance is tracked in a static
 * field set by the constructor. SetUnityCallbacks needs that instance to exist first, and it also
 * creates the PerformanceTracker; performance samples submitted before that are dropped.
 */
package co.brivalix.sdk;

import android.app.Activity;

import co.brivalix.ads.AdViewResult;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.analytics.ComfortRatingEvent;
import co.brivalix.analytics.HmdRemovalEvent;
import co.brivalix.analytics.PerformanceTracker;
import co.brivalix.localstore.LocalStore;

import com.unity3d.player.UnityPlayer;

public class UnityInterface {
	
	/**
	 * Last constructed instance; a new construction replaces it.
	 */
	private static UnityInterface instance;
	private IUnityCallbacks callbacks;
	private static PerformanceTracker performanceTracker;
	
	public UnityInterface() {
		instance = this;
	}
	
	public static void SetUnityCallbacks(IUnityCallbacks callbacks) {
		instance.callbacks = callbacks;
		// A new tracker is made on every call, discarding the previous one.
		performanceTracker = new PerformanceTracker();
	}
	
	public static String GetBrivalixFolder() {
		// make sure the local store is set up before asking for its path
		LocalStore.initialize();
		return LocalStore.getStorePath();
	}
	
	public static void SubmitGameState(String key, String val) {
		BrivalixSDK.Analytics.setBlobValue("GameState", key, val);
	}
	public static void SubmitGameState(String key, double val) {
		// The double is narrowed to float before storage.
		BrivalixSDK.Analytics.setBlobValue("GameState", key, (float)val);
	}
	
	public static void SubmitGameState(String key, float val) {
		BrivalixSDK.Analytics.setBlobValue("GameState", key, val);
	}
	
	public static void SubmitGameState(String key, boolean val) {
		BrivalixSDK.Analytics.setBlobValue("GameState", key, val);
	}
	
	public static void SubmitGameState(String key, int val) {
		BrivalixSDK.Analytics.setBlobValue("GameState", key, val);
	}
	
	public static void SubmitComfortRating(int rating, String comment) {
		ComfortRatingEvent event = new ComfortRatingEvent(rating, comment);
		BrivalixSDK.Analytics.logEvent(event);
	}
	
	public static void OnHMDRemoval() {
		HmdRemovalEvent event = new HmdRemovalEvent();
		BrivalixSDK.Analytics.logEvent(event);
	}
	
	public static void OnHMDRemoval(float x, float y, float z) {
		HmdRemovalEvent event = new HmdRemovalEvent(x, y, z);
		BrivalixSDK.Analytics.logEvent(event);
	}
	
	public static void OnQuit() {
		// The session is closed first, then a plain AnalyticsEvent named SessionEnd is logged,
		// matching the SessionEnd entry in the config's event list.
		BrivalixSDK.GetSessionData().endSession();
		
		AnalyticsEvent event = new AnalyticsEvent();
		event.name = "SessionEnd";
		BrivalixSDK.Analytics.logEvent(event);
	}
	
	public static void SubmitPerformanceData(float[] data, int floatCount) {
		if(performanceTracker != null) {
			performanceTracker.addData(data, floatCount);
		}
		
	}
	
	/**
	 * Requests that an ad is shown to the user. 
	 */
	public static void ShowAd() {
		// Uses Unity's current activity to host the ad.
		Activity activity = UnityPlayer.currentActivity;
		BrivalixSDK.Ads.ShowAd(activity);
	}

	/**
	 * The result is not passed on, so callbacks only learn that the ad finished. This and the
	 * other callback relays do nothing until SetUnityCallbacks has supplied a target.
	 */
	public void OnAdFinished(AdViewResult result) {
		if(callbacks != null) {
			callbacks.OnAdFinished();
		}
	}
	
	public void OnAdError(String error) {
		if(callbacks != null) {
			callbacks.OnAdError(error);
		}
	}
	
	public void OnAdReady() {
		if(callbacks != null) {
			callbacks.OnAdReady();
		}
	}
}
