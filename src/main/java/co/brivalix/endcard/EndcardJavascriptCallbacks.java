/*
 * Bridges the endcard web page to native code: each @JavascriptInterface method is callable from
 * the page's script. DownloadLater posts a reminder notification and ends the ad. DownloadNow
 * marks the ad finished but defers the store launch until the headset comes off, detected either
 * by a platform event or by an accelerometer RemovalDetector. Exit ends the ad, choosing its close
 * reason from the flag DownloadNow sets. Destroy stops any detector so the deferred install cannot
 * fire later.
 */
package co.brivalix.endcard;

import android.content.Context;
import android.os.Process;
import android.webkit.JavascriptInterface;

import co.brivalix.ads.AdEndReason;
import co.brivalix.ads.AdUnit;
import co.brivalix.ads.AdViewResult;
import co.brivalix.ads.format.EndcardAdFormat;
import co.brivalix.analytics.AnalyticsEntry;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.errorhandling.SDKException;
import co.brivalix.scheduling.Task;
import co.brivalix.sdk.HeadsetType;
import co.brivalix.sdk.BrivalixSDK;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndcardJavascriptCallbacks {
	/**
	 * Passed as the first argument of the AdViewResult reported when the deferred install runs.
	 */
	private static final boolean BAILOUT = true;
	/**
	 * Returned to the page by GetAPIVersion.
	 */
	private static final int JS_API_VERSION = 1;
	
	private RemovalDetector _cardboardRemovalListener;
	
	private EndcardActions _endcardActions; 
	private EndcardAdFormat _endcard; 
	AdUnit _adUnit;
	
	public EndcardJavascriptCallbacks(AdUnit adUnit, EndcardActions endcardActions, EndcardAdFormat endcard) {
		_adUnit = adUnit;
		_endcardActions = endcardActions;
		_endcard = endcard;
	}

	/**
	 * Turns each array element into one AnalyticsEntry: the "type" key sets the entry type, other
	 * keys are copied only when their value is a String, Integer, Long, Float, Double or Boolean.
	 * Nested objects, arrays and JSON nulls are dropped, e.g. {"type":"T","a":1,"b":{}} gives type
	 * T with data {a:1}. A non-object element throws and aborts the whole message.
	 */
	private void ExtractDatablobs(AnalyticsEvent analyticsEvent, JSONArray datablobArray) throws JSONException
	{
		for (int i = 0; i < datablobArray.length(); i++)
		{
			JSONObject jsonObj = datablobArray.getJSONObject(i);
			AnalyticsEntry data = new AnalyticsEntry();

			Iterator<String> keysIter = jsonObj.keys();
			while(keysIter.hasNext())
			{
				String key = keysIter.next();
				if(key.equals("type")) {
					data.type = jsonObj.getString(key);
				} else {
					Object dataObj = jsonObj.get(key);
					if (dataObj instanceof String) {
						data.data.put(key, dataObj);
					} else if ((dataObj instanceof Integer) || (dataObj instanceof Long)) {
						data.data.put(key, dataObj);
					} else if ((dataObj instanceof Float) || (dataObj instanceof Double)) {
						data.data.put(key, dataObj);
					} else if (dataObj instanceof Boolean) {
						data.data.put(key, dataObj);
					}
				}
			}

			analyticsEvent.entries.add(data);
		}
	}
	
	/**
	 * Calling it again does nothing, because the detector is cleared after it is stopped.
	 */
	public void Destroy() {
		if (_cardboardRemovalListener != null) {
			_cardboardRemovalListener.stop();
			_cardboardRemovalListener = null;
		}
	}
	
	/**
	 * Posts the notification before closing the endcard with InstallLater, then tears down and
	 * ends the ad.
	 */
	@JavascriptInterface
	public void DownloadLater() {
		_endcardActions.showNotification();
		_endcard.closeEndcard(EndcardAnalyticsEvent.CloseReason.InstallLater);
		Destroy();
		_adUnit.endAd(AdEndReason.AD_FINISHED);
	}

	private boolean _hasShownRemoveDialougl = false;
	@JavascriptInterface
	public void DownloadNow() {
		  final EndcardActions actions = _endcardActions;
		    
		  // Guards against repeated taps, so the resume task, install task and detector are each
		  // set up at most once.
		  if (!_hasShownRemoveDialougl) {
			  _hasShownRemoveDialougl = true;
			  
			  _endcard.markDismissed();

			  _adUnit.setEndResult(AdEndReason.AD_FINISHED);
			  
			  // When the ad unit resumes, onComplete is posted to the render thread; isFinished
			  // returning true lets a Scheduler drop the task after one run.
			  _adUnit.resumeEvent.add(new Task() {
				final AdUnit adUnit = _adUnit;

				@Override
				public void run(Object[] parameters) {
					adUnit.postToRender(new Runnable() {
						@Override
						public void run() {
							adUnit.onComplete();
						}
					});
				}

				@Override
				public boolean isFinished() {
					return true;
				}
			  });
		  
			  // Runs once the headset is detected as removed. It reports the ad finished, closes
			  // the endcard as InstallNow, opens the store and then kills the current process in
			  // either headset branch.
			  final Task ProceedWithInstall = new Task() {

				@Override
				public void run(Object[] parameters) {
					_adUnit.clearResult();
					BrivalixSDK.Ads.OnAdFinished(new AdViewResult(BAILOUT, AdEndReason.AD_FINISHED));
					_endcard.closeEndcard(EndcardAnalyticsEvent.CloseReason.InstallNow);
					actions.openStore();
					
					if (BrivalixSDK.GetVRPlatform().getHeadsetType() != HeadsetType.Cardboard) {
						Process.killProcess(Process.myPid());
					} else {
						Process.killProcess(Process.myPid());
					}
				}

				@Override
				public boolean isFinished() {
					return true;
				}
			  };
		  
			  // Proceed with the install once the headset has been taken off
			  if (BrivalixSDK.GetVRPlatform().hasHeadsetRemovedEvent()) {
				  // Platforms with a native headset-removed event run the install task from that
				  // event.
				  BrivalixSDK.GetVRPlatform().getHeadsetRemovedEvent().add(ProceedWithInstall);	  
			  } else {
				  // Other platforms fall back to the accelerometer detector, created only once,
				  // which runs the install task from its sensor callback.
				  if (_cardboardRemovalListener == null) {
					  Context context = BrivalixSDK.GetAdContext();
					  _cardboardRemovalListener = new co.brivalix.endcard.RemovalDetector(context, ProceedWithInstall);
				  }
			  }
		  }
	}
	
	@JavascriptInterface
	public void Exit() {
		// An exit after DownloadNow has started waiting is logged as ExitBackout rather than a
		// plain Exit.
		if (this._hasShownRemoveDialougl) {
			_endcard.closeEndcard(EndcardAnalyticsEvent.CloseReason.ExitBackout);
		} else {
			_endcard.closeEndcard(EndcardAnalyticsEvent.CloseReason.Exit);
		}
		
		
		// Stops the detector so a later sensor reading cannot run the install task after the ad
		// has ended.
		Destroy();
		_adUnit.endAd(AdEndReason.AD_FINISHED);
	}

	@JavascriptInterface
	public int GetAPIVersion(){
		return JS_API_VERSION;
	}
	
	/**
	 * Expects JSON of the form {"Event":name,"Dependencies":[strings],"Datablobs":[objects]}; the
	 * last two keys are optional. A missing Event or malformed input throws JSONException, which
	 * is reported through HandleError, and nothing is logged.
	 */
	@JavascriptInterface
	public void SendAnalyticsMessage(String strBeaconJson) {		
		AnalyticsEvent analyticsEvent = new AnalyticsEvent();
		
		//EXTRACT EVENT, DEPS, DATABLOBS FROM JSON
		try {
			JSONObject beaconJson = new JSONObject(strBeaconJson);
			analyticsEvent.name = beaconJson.getString("Event");
		
			JSONArray depArray = beaconJson.optJSONArray("Dependencies");
			if (depArray != null) {
				for (int i = 0; i < depArray.length(); i++) {
					analyticsEvent.dependencies.add(depArray.getString(i));
				}
			}
			
			JSONArray datablobArray = beaconJson.optJSONArray("Datablobs");
			if (datablobArray != null) {
				ExtractDatablobs(analyticsEvent, datablobArray);
			}
			BrivalixSDK.Analytics.logEvent(analyticsEvent);			
		} catch (JSONException e) { BrivalixSDK.HandleError(new SDKException("Error in Javascript SendAnalyticsMessage",e)); }
		
	}	
}
