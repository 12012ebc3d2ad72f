/*
 * Drives an end card's store notification through to BrivalixService. The test shows the
 * notification for a parsed AppMetaData extension, clears the ad transaction, and then replays the
 * notification's content and delete intents into new service instances. It checks that each
 * instance stops itself and sends its analytics event with the app ID, the session ID and the
 * transaction that was current when the notification was shown. It also checks that the tap opens
 * the store URI. setTransaction reaches the Ads component's private transactionDetails field by
 * reflection.
 */
package co.brivalix.sdk;

import static co.brivalix.analytics.AnalyticsTest.awaitPost;
import static co.brivalix.analytics.AnalyticsTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import co.brivalix.TestSdk;
import co.brivalix.ads.AdComponent;
import co.brivalix.ads.AdTransactionDetails;
import co.brivalix.endcard.EndcardActions;
import co.brivalix.vast.model.AppMetaData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class BrivalixServiceTest {
    private static final String STORE = "market://details?id=com.example.game";

    @After
    public void tearDown() {
        TestSdk.stop();
    }

    @Test
    public void notificationCommandsSendTheirEventOpenTheStoreAndStop() throws Exception {
        Activity activity = TestSdk.init();
        BrivalixSDK.SetAdContext(activity);
        AdTransactionDetails transaction = new AdTransactionDetails("1234-5678-9012");
        // The notification is built while this transaction is current, and it is cleared before
        // the intents run, so the events can only get transaction.id from what the notification
        // captured.
        setTransaction(transaction);
        new EndcardActions(new AppMetaData(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<Extension type=\"AppMetaData\"><StoreURI>"
                        + STORE + "</StoreURI><Title>Game</Title></Extension>")))
                .getDocumentElement())).showNotification();
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        // the ad ends before the player touches the notification
        setTransaction(null);

        // Each controller creates a fresh service and then delivers one start command carrying the
        // intent saved in the notification's PendingIntent, following the order of the real
        // service lifecycle.
        ServiceController<BrivalixService> open = Robolectric.buildService(BrivalixService.class,
                shadowOf(notification.contentIntent).getSavedIntent()).create().startCommand(0, 1);
        ServiceController<BrivalixService> dismiss = Robolectric.buildService(BrivalixService.class,
                shadowOf(notification.deleteIntent).getSavedIntent()).create().startCommand(0, 1);

        assertTrue(shadowOf(open.get()).isStoppedBySelf());
        assertTrue(shadowOf(dismiss.get()).isStoppedBySelf());
        for (String event : new String[] {"NotificationStoreVisit", "NotificationDismissed"}) {
            JSONObject post = awaitPost(event);
            assertEquals(TestSdk.APP_ID, post.getJSONObject("Header").getString("AppID"));
            assertEquals(BrivalixSDK.GetSessionID(), post.getJSONObject("Header").getString("SessionID"));
            assertEquals(transaction.id, data(post, "AdEventData").getString("TransactionID"));
            assertEquals("", data(post, "AdEventData").getString("DeviceID"));
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The store activity is started asynchronously, so the test polls until the application
        // records a started activity, wrapping that single intent in a list so that await can
        // count it.
        Intent store = TestSdk.await(() -> {
            Intent next = app.peekNextStartedActivity();
            return next == null ? Collections.<Intent>emptyList() : Collections.singletonList(next);
        }, 1).get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
    }

    private static void setTransaction(AdTransactionDetails transaction) throws Exception {
        // field.set on BrivalixSDK.Ads changes the live Ads component, so later reads by the SDK
        // see this value; null stands for an ad that has ended.
        Field field = AdComponent.class.getDeclaredField("transactionDetails");
        field.setAccessible(true);
        field.set(BrivalixSDK.Ads, transaction);
    }
}
