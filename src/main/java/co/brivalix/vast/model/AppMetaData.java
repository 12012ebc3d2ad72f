/*
 * Reads the AppMetaData extension. The store link, title and description are kept as text, and the
 * icon URL is fetched and decoded into a Bitmap inside the constructor, so building an instance
 * waits on that download. The results are gathered in appInfo, a mutable holder whose fields stay
 * null when their elements are missing.
 */
package co.brivalix.vast.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.vast.extensions.Extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Node;

/**
 * The AppMetaData extension: the advertised app's store page and what a notification shows of it.
 * The icon is downloaded from its URL while the ad is parsed.
 */
public class AppMetaData extends Extension {
    public static class AppInfo {
        public Bitmap icon;
        public String title;
        public String description;
    }

    public AppInfo appInfo = new AppInfo();
    private String storeUri;

    public AppMetaData(Node xml) {
        super(xml);
        this.storeUri = childText(xml, "StoreURI");
        appInfo.title = childText(xml, "Title");
        appInfo.description = childText(xml, "Description");
        String iconUrl = childText(xml, "Icon");
        if (iconUrl != null) {
            appInfo.icon = downloadIcon(iconUrl);
        }
    }

    /**
     * A failed download leaves the notification without its icon.
     */
    private static Bitmap downloadIcon(String iconUrl) {
        // try-with-resources closes the stream whether decoding succeeds or not.
        // BitmapFactory.decodeStream returns null for data it cannot decode, and that null is
        // passed on just as a failed download is.
        try (InputStream in = new URL(iconUrl).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            BrivalixSDK.Log.error("Could not load app icon: " + e.getMessage());
            return null;
        }
    }

    public Uri getStoreUri() {
        return Uri.parse(storeUri);
    }
}
