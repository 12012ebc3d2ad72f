/*
 * Immutable outcome of one ad view: a success flag, an end reason and an optional message that the
 * two-argument constructor leaves null.
 */
package co.brivalix.ads;

public class AdViewResult{
    public final boolean succeeded;
    public final AdEndReason reason;
    public final String message;

    public AdViewResult(boolean succeeded, AdEndReason reason){
        this.succeeded = succeeded;
        this.reason = reason;
        this.message = null;
    }

    public AdViewResult(boolean succeeded, AdEndReason reason, String message){
        this.succeeded = succeeded;
        this.reason = reason;
        this.message = message;
    }
};
