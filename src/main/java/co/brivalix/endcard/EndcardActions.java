/*
 * Turns an AppMetaData's store URI into Android intents. openStore starts a view intent for that
 * URI directly. showNotification instead posts a system notification whose tap and swipe-away each
 * fire a BrivalixService intent, carrying an OPENSTORE or NOTIFICATION_DISMISSED command plus
 * analytics extras. Both public methods catch every Throwable, so any failure leaves no store
 * launch or notification and reports nothing to the caller.
 */
package co.brivalix.endcard;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.brivalix.analytics.AdvertisingIdClient;
import co.brivalix.analytics.AnalyticsHeader;
import co.brivalix.analytics.AnalyticsSettings;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.BrivalixService;
import co.brivalix.vast.model.AppMetaData;

import java.util.Random;

public class EndcardActions 
{
	private AppMetaData uriSource;
	
	public EndcardActions(AppMetaData uriSource)
	{
		this.uriSource = uriSource;
	}

	/**
	 * Adds the same analytics context to a service intent: a header built from the app and session
	 * IDs, the configured analytics URL, the current ad transaction details, and the device ID
	 * only when tracking info is available.
	 */
	private void addAnalyticsExtras(Intent intent)
	{
		AnalyticsHeader header = new AnalyticsHeader(BrivalixSDK.GetAppID(), BrivalixSDK.GetSessionID(), -1);
		intent.putExtra("analyticsHeader", header);
		
		AnalyticsSettings settings = new AnalyticsSettings(BrivalixSDK.GetCurrentConfiguration().getAnalyticsUrl());
		intent.putExtra("analyticsSettings", settings);

		intent.putExtra("adTransactionDetails", BrivalixSDK.Ads.GetCurrentTransactionDetails());	

		AdvertisingIdClient.AdInfo adInfo = BrivalixSDK.Ads.GetTrackingInfo();
		if (adInfo != null)
		{
			intent.putExtra("deviceID", adInfo.getId());
		}
	}
	
	public void openStore() {
		try {
			Uri uri = uriSource.getStoreUri();
			Intent intent = new Intent(Intent.ACTION_VIEW);		
			intent.setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			// Starts the activity from the SDK's ad context; if no app can handle the URI, the
			// exception is swallowed by the catch below.
			BrivalixSDK.GetAdContext().startActivity(intent);
		} catch (Throwable t) {
		}
	}
	
	public void showNotification() {
		try {
			BrivalixSDK.GetCurrentConfiguration().isNotificationAnalytics();
			// Requires the ad context to be an Activity; otherwise the cast throws and no
			// notification is posted.
			Activity activity = (Activity)BrivalixSDK.GetAdContext();
			NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			// add extra info to intent to make sure correct notification action occurs 
			Intent downloadIntent = new Intent(activity, BrivalixService.class);
			downloadIntent.putExtra("uri", uriSource.getStoreUri().toString());
			downloadIntent.putExtra("command", BrivalixService.ServiceCommand.OPENSTORE.name());
			addAnalyticsExtras(downloadIntent);
			// A random request code combined with FLAG_CANCEL_CURRENT gives each call its own
			// PendingIntent instead of reusing one created earlier for an equal intent.
			PendingIntent pendingIntent = PendingIntent.getService(activity, new Random().nextInt(), downloadIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// The dismiss intent carries no URI, only the command and analytics extras.
			Intent dismissIntent = new Intent(activity, BrivalixService.class);
			dismissIntent.putExtra("command", BrivalixService.ServiceCommand.NOTIFICATION_DISMISSED.name());
			addAnalyticsExtras(dismissIntent);
			PendingIntent dismissPendingIntent = PendingIntent.getService(activity, new Random().nextInt(), dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			Notification.Builder builder = new Notification.Builder( BrivalixSDK.GetAdContext() );
			builder.setContentIntent( pendingIntent )
			       .setWhen( System.currentTimeMillis() )
			       .setAutoCancel(true)
			       .setSmallIcon( activity.getResources().getIdentifier("generic", "drawable", activity.getPackageName()) )
			       .setLargeIcon(uriSource.appInfo.icon)
			       .setContentTitle(uriSource.appInfo.title)
			       .setContentText(uriSource.appInfo.description);
			
			// The delete intent fires when the user clears the notification; setAutoCancel removes
			// it after a tap, so each notification ends in one path or the other.
			builder.setDeleteIntent(dismissPendingIntent);
			
			Notification notification = builder.build();
			// The notification ID is the hash of the store URI string, so a second notification
			// for the same URI replaces the first while different URIs show side by side.
			notificationManager.notify(uriSource.getStoreUri().toString().hashCode(), notification);
		} catch (Throwable t) {
		}
  }
}
