/*
 * Per-load record of placement, request key, stage timers and cache statistics; its Parcelable
 * form carries only the id, placement ID and request key.
 */
package co.brivalix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import co.brivalix.scheduling.Stopwatch;

import java.util.UUID;

public class AdTransactionDetails implements Parcelable {

    public String placementId;
	public String adRequestKey;
	
	public Stopwatch totalTimer, vastTimer, sceneTimer, mediaTimer;
	
	public boolean localCacheHit;
	public int localCacheSize;
	public int mediaSize;

	public String id;


    /**
     * Reads fields in the same order writeToParcel writes them. Timers and cache figures are not
     * parceled, so they come back null, false or 0.
     */
    public AdTransactionDetails(Parcel p_Src){
        id = p_Src.readString();
        placementId = p_Src.readString();
        adRequestKey = p_Src.readString();
    }
	public AdTransactionDetails(String placementId){
		// Each new transaction gets a random UUID as its id.
		this.id = UUID.randomUUID().toString();
		this.placementId = placementId;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(placementId);
        dest.writeString(adRequestKey);
    }

    public static final Parcelable.Creator<AdTransactionDetails> CREATOR
            = new Parcelable.Creator<AdTransactionDetails>() {
        public AdTransactionDetails createFromParcel(Parcel in) {
            return new AdTransactionDetails(in);
        }

        public AdTransactionDetails[] newArray(int size) {
            return new AdTransactionDetails[size];
        }
    };

}
