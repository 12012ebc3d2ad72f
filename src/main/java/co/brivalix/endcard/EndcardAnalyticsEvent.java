/*
 * Records when an endcard opened. On the first close it computes how many seconds the card was
 * open and logs an "EndcardClosed" AdEvent through the SDK analytics. buildEventData renders the
 * same four fields as an "EndcardData" AnalyticsEntry.
 */
package co.brivalix.endcard;

import co.brivalix.ads.AdEvent;
import co.brivalix.analytics.AnalyticsEntry;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.analytics.AnalyticsSource;
import co.brivalix.analytics.AnalyticsUtils;
import co.brivalix.sdk.BrivalixSDK;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EndcardAnalyticsEvent extends AnalyticsEvent
	                               implements AnalyticsSource {

	private boolean closed = false;
	private String url;
	private CloseReason closeReason;
	private Date timeOpened;
	/**
	 * Seconds the endcard stayed open, as a float; stays zero until close runs.
	 */
	private float timeToClose;
	
	public EndcardAnalyticsEvent(String anEndcardUrl)
	{
		name = "EndcardClosed";
		timeOpened = new Date();
		url = anEndcardUrl;
	}
	
	public enum CloseReason
	{
		Timeout,
		Exit,
		InstallNow,
		InstallLater,
		ExitBackout,
	}
	
	@Override
	public AnalyticsEntry buildEventData()
	{
		AnalyticsEntry data = new AnalyticsEntry();
		data.type = "EndcardData";
		data.data.put("URL", url);
		// Requires close to have run first, because closeReason stays null until then and toString
		// would throw.
		data.data.put("Reason",  closeReason.toString());
		data.data.put("TimeOpened", AnalyticsUtils.formatDate(timeOpened));
		data.data.put("TimeToClose", timeToClose);
		return data;
	}
	
	public void close(CloseReason reason)
	{
		// Only the first close is recorded; later calls keep the first reason and time and log
		// nothing.
		if (!closed)
		{
			// The millisecond difference divided by 1000f gives fractional seconds, e.g. closing
			// 2500 ms after construction yields 2.5.
			timeToClose = ((new Date()).getTime()-timeOpened.getTime())/1000f; 
			closeReason = reason;
			Map<String, Object> dependencies = new HashMap<String,Object>();
			dependencies.put("URL", url);
			dependencies.put("Reason", closeReason.toString());
			dependencies.put("TimeOpened", AnalyticsUtils.formatDate(timeOpened));
			dependencies.put("TimeToClose", timeToClose);
			AdEvent event = new AdEvent("EndcardClosed", dependencies);
			BrivalixSDK.Analytics.logEvent(event);
			closed = true;
		}
	}
	
	
}
