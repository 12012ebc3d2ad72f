/*
 * Ways an ad can end, each with a numeric result code.
 */
package co.brivalix.ads;

public enum AdEndReason {
    AD_SKIPPED(0),
    AD_FINISHED(1),
    AD_LIKED(2),
    AD_ERROR(3);

    public final int resultCode;

    AdEndReason(int code) {
        resultCode = code;
    }
}
