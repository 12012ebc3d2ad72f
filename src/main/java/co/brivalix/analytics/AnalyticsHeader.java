/*
 * Carries the three header fields AnalyticsSender.buildBody writes, and flattens them to a Parcel
 * so they can travel in an Intent.
 */
package co.brivalix.analytics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Who sends a message: app id, session id and the message's id. Crosses an Intent to
 * BrivalixService.
 */
public class AnalyticsHeader implements Parcelable {
    public String appId;
    public String sessionId;
    public int messageId;

    public AnalyticsHeader(String appId, String sessionId, int messageId) {
        this.appId = appId;
        this.sessionId = sessionId;
        this.messageId = messageId;
    }

    /**
     * Reads in the order writeToParcel writes (appId, sessionId, messageId); changing one order
     * without the other scrambles the fields.
     */
    private AnalyticsHeader(Parcel in) {
        appId = in.readString();
        sessionId = in.readString();
        messageId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(sessionId);
        dest.writeInt(messageId);
    }

    /**
     * Android's Parcel finds this static field by its name CREATOR to rebuild the object on the
     * receiving side.
     */
    public static final Parcelable.Creator<AnalyticsHeader> CREATOR = new Parcelable.Creator<AnalyticsHeader>() {
        public AnalyticsHeader createFromParcel(Parcel in) {
            return new AnalyticsHeader(in);
        }

        public AnalyticsHeader[] newArray(int size) {
            return new AnalyticsHeader[size];
        }
    };
}
