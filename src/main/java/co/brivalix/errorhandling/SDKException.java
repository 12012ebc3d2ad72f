/*
 * Carries a message and an optional cause; ErrorReceiver tells subclasses apart by simple name and
 * reports the cause by its toString.
 */
package co.brivalix.errorhandling;

/**
 * Base of the SDK's checked errors. BrivalixSDK.HandleError hands them to the ErrorReceiver.
 */
public class SDKException extends Exception {
    private static final long serialVersionUID = 2745161913581431052L;

    public SDKException(String message) {
        super(message);
    }

    public SDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
