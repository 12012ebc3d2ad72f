/*
 * Two static checks on a class that cannot be instantiated. isAllowed returns true for any id,
 * null included, without reading it. isValid returns whatever BrivalixSDK.GetIsInit reports.
 */
package co.brivalix.sdk;

/**
 * Guards use of the SDK by app id. This is a release build: every publisher app id may start the
 * SDK (only debug builds are limited to test app ids), and the config server judges the id,
 * rejecting an unknown one with 412 so that Init never completes. An app id counts as valid once
 * the SDK has started with it.
 */
public final class AppIdValidator {
    private AppIdValidator() {
    }

    public static boolean isAllowed(String appId) {
        // No debug-only restriction in a release build.
        return true;
    }

    public static boolean isValid() {
        return BrivalixSDK.GetIsInit();
    }
}
