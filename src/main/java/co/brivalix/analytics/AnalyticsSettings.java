/*
 * Holds the URL AnalyticsSender.send posts to, flattened to a Parcel and rebuilt by CREATOR on the
 * receiving side.
 */
package co.brivalix.analytics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where messages go: the AnalyticsChannel URL. Crosses an Intent to BrivalixService.
 */
public class AnalyticsSettings implements Parcelable {
    public String analyticsUrl;

    public AnalyticsSettings(String analyticsUrl) {
        this.analyticsUrl = analyticsUrl;
    }

    /**
     * Reads the single string writeToParcel writes.
     */
    private AnalyticsSettings(Parcel in) {
        analyticsUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(analyticsUrl);
    }

    public static final Parcelable.Creator<AnalyticsSettings> CREATOR = new Parcelable.Creator<AnalyticsSettings>() {
        public AnalyticsSettings createFromParcel(Parcel in) {
            return new AnalyticsSettings(in);
        }

        public AnalyticsSettings[] newArray(int size) {
            return new AnalyticsSettings[size];
        }
    };
}
