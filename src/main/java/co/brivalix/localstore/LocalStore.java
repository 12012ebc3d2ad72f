/*
 * Keeps one static root folder for the SDK's files. initialize(Context) creates the folder under
 * the app's files directory and records it. The no-argument form does the same from the SDK's app
 * context, but only while no root is set. The getters return the recorded folder.
 */
package co.brivalix.localstore;

import android.content.Context;

import co.brivalix.sdk.BrivalixSDK;

import java.io.File;

/**
 * The SDK's folder, "brivalix" under the app's files folder. The config cache, the config
 * override sdkconfig.cfg, ads.cfg, VAST/, cache/, video/ and cfgstore live in it.
 */
public class LocalStore {
    private static final String FOLDER_NAME = "brivalix";
    private static File rootDirectory;

    /**
     * Calling this again replaces the recorded root; mkdirs leaves an existing folder as it is.
     */
    public static void initialize(Context context) {
        File dir = new File(context.getFilesDir(), FOLDER_NAME);
        dir.mkdirs();
        rootDirectory = dir;
    }

    /**
     * Sets the folder up from the app's context unless that is already done.
     */
    public static void initialize() {
        if (rootDirectory == null) {
            initialize(BrivalixSDK.GetAppContext());
        }
    }

    public static File getRootDirectory() {
        return rootDirectory;
    }

    /**
     * The folder's absolute path ending in a separator, so a file name can be appended.
     */
    public static String getStorePath() {
        // Before either initialize runs, rootDirectory is null and this throws
        // NullPointerException.
        return rootDirectory.getAbsolutePath() + File.separator;
    }
}
