/*
 * An SDKException that carries a numeric VAST error code. The two-argument constructor leaves
 * errorCode at 0, and the three-argument one sets it, as TimingInfo does with 403.
 */
package co.brivalix.vast;

import co.brivalix.errorhandling.SDKException;

/**
 * A failure while requesting, parsing or loading an ad. errorCode holds the VAST error code when
 * one applies (100 parse error, 101 no VAST element, 102 unsupported version, 300 wrapper error,
 * 301 bad or unreachable VAST URL, 302 wrapper limit, 303 no ad,
 * 403 no supported media file), else 0.
 */
public class VASTException extends SDKException {
    private static final long serialVersionUID = 1L;

    public int errorCode;

    public VASTException(String message, Throwable cause) {
        super(message, cause);
    }

    public VASTException(String message, Throwable cause, int code) {
        super(message, cause);
        this.errorCode = code;
    }
}
