/*
 * Runs a started, unbound service that handles intents carrying a command extra, such as those
 * from ad notifications. OPENSTORE opens the given URI in a new-task browser activity;
 * NOTIFICATION_DISMISSED only records the event. Each command sends an analytics AdEvent built
 * from the intent's parcelable header, settings and transaction details, on its own thread. The
 * service stops itself right after starting that work.
 */
package co.brivalix.sdk;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import co.brivalix.ads.AdEvent;
import co.brivalix.ads.AdTransactionDetails;
import co.brivalix.analytics.AnalyticsHeader;
import co.brivalix.analytics.AnalyticsSettings;
import co.brivalix.analytics.AnalyticsSender;

import java.util.HashMap;

public class BrivalixService extends Service {
    public enum ServiceCommand {
        OPENSTORE, NOTIFICATION_DISMISSED;

        /**
         * Returns null for any unknown string. The switch in onStartCommand then throws, and its
         * catch absorbs this.
         */
        public static ServiceCommand parse(String command) {
            switch(command) {
                case "OPENSTORE":
                    return OPENSTORE;
                case "NOTIFICATION_DISMISSED":
                    return NOTIFICATION_DISMISSED;
            }

            return null;
        }
    }

    public static final String
            EXTRA_PACKAGE = "package",
            EXTRA_APP_ID = "appid",
            EXTRA_URI = "uri",
            EXTRA_COMMAND = "command",
            EXTRA_DEVICE_ID = "deviceID",
            EXTRA_ANALYTICS_HEADER = "analyticsHeader",
            EXTRA_ANALYTICS_SETTINGS = "analyticsSettings",
            EXTRA_AD_TRANSACTION_DETAILS = "adTransactionDetails";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context. stopSelf runs
     * at once, while the started threads go on to send the event and open the browser.
     */
    private void openStore(final Intent intent) {
        String uri = intent.getStringExtra(EXTRA_URI);
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(uri));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        new Thread(new Runnable() {
            public void run() {
                sendAnalyticsEvent("NotificationStoreVisit", intent);
                BrivalixService.this.startActivity(browserIntent);
            }
        }).start();

        stopSelf();
    }

    /**
     * Sending runs off the main thread. The data map is empty, so the event carries only its type,
     * device id and transaction details, and buildEventData is added to entries before sending.
     */
    private void sendAnalyticsEvent(final String eventType, final Intent intent) {
        new Thread(new Runnable() {
            public void run() {
                AnalyticsHeader header =
                        intent.getParcelableExtra(EXTRA_ANALYTICS_HEADER);
                AnalyticsSettings settings =
                        intent.getParcelableExtra(EXTRA_ANALYTICS_SETTINGS);
                AdTransactionDetails details =
                        intent.getParcelableExtra(EXTRA_AD_TRANSACTION_DETAILS);

                HashMap<String, Object> data = new HashMap<String, Object>();

                AdEvent event =
                        new AdEvent(eventType,
                                data,
                                details);
                event.deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
                event.entries.add(event.buildEventData());

                AnalyticsSender sender = new AnalyticsSender();
                sender.send(event, header, settings);
            }
        }).start();
    }

    private void handleNotificationDismissed(Intent intent) {
        sendAnalyticsEvent("NotificationDismissed", intent);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The system can pass a null intent when it restarts the service; there is nothing to
            // do then.
            if (intent == null) {
                stopSelf();
                return START_NOT_STICKY;
            }

            String command = intent.getStringExtra(EXTRA_COMMAND);

            switch(ServiceCommand.parse(command)) {
                case OPENSTORE:
                    openStore(intent);
                    break;
                case NOTIFICATION_DISMISSED:
                    handleNotificationDismissed(intent);
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }
}
