/*
 * Holds the SDK's process-wide state in static fields and runs its startup in two stages. Init
 * does the quick work on the caller's thread: it checks the app id, starts the SdkThread, sets up
 * rendering, loads the VR platform by reflection, initialises LocalStore, and queues an
 * SDKInitCommand. Init_Background then checks the manifest and gets a configuration, falling back
 * from server to cache to test config. After that it creates the session, UnityInterface, scene
 * cache, ad and analytics components and the cookie store. Only then is isInitialized set.
 * OnNewConfig swaps the configuration and notifies registered listeners in order.
 */
package co.brivalix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import co.brivalix.ads.AdComponent;
import co.brivalix.ads.LocalSceneCache;
import co.brivalix.analytics.AnalyticsComponent;
import co.brivalix.analytics.SessionData;
import co.brivalix.analytics.SessionStartEvent;
import co.brivalix.errorhandling.ErrorReceiver;
import co.brivalix.errorhandling.MessageLog;
import co.brivalix.errorhandling.SDKException;
import co.brivalix.localstore.LocalStore;
import co.brivalix.sdk.graphics.RenderSettings;
import co.brivalix.sdk.graphics.Shader;
import co.brivalix.sdkthread.SDKInitCommand;
import co.brivalix.sdkthread.SDKThreadCommand;
import co.brivalix.sdkthread.SdkThread;
import co.brivalix.vast.PersistentCookieStore;
import co.brivalix.vast.VASTException;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public final class BrivalixSDK {
    public static final String SDK_VERSION = "0.9";

    public static MessageLog Log;
    /**
     * Log and ErrorReciver are created at class load from the empty configuration, so logging and
     * error reporting work before Init.
     */
    public static ErrorReceiver ErrorReciver;
    public static LocalSceneCache SceneCache;
    public static AdComponent Ads;
    public static AnalyticsComponent Analytics;
    private static IVRPlatform vrPlatform;


    /**
     * Kept in registration order; AddOnConfigChangedListener uses contains, so a listener equal to
     * one already present is not added twice.
     */
    private static List<IOnConfigChangedListener> configListeners = new
            LinkedList<IOnConfigChangedListener>();
    /**
     * Starts as an empty config rather than null. Init_Background and OnNewConfig replace it, and
     * the invalid-publisher path sets it to null.
     */
    private static SDKConfig configuration = SDKConfig.createEmpty();
    private static SessionData sessionData;
    private static SdkThread sdkThread;
    private static String sessionId;
    private static UnityInterface unityInterface;

    private static String appId;
    private static Context adContext;

    private static boolean isInitialized = false;

    static {
        Log = new MessageLog(configuration);
        ErrorReciver = new ErrorReceiver(configuration);
    }

    public static void AddOnConfigChangedListener(IOnConfigChangedListener listener) {
        if (!configListeners.contains(listener)) {
            configListeners.add(listener);
        }
    }

    /**
     * @pre BrivalixSDK.Init(String, ISDKInitCallbacks) must be called before this method is called.
     */
    public static void ExecuteSDKThreadCommand(SDKThreadCommand command) {
        sdkThread.queueCommand(command);
    }

    public static Context GetAdContext() {
        return adContext;
    }

    public static Context GetAppContext() {
        return com.unity3d.player.UnityPlayer.currentActivity;
    }

    public static String GetAppID()
    {
        return appId;
    }

    public static SDKConfig GetCurrentConfiguration() {
        return configuration;
    }

    public static boolean GetIsInit()
    {
        return isInitialized;
    }

    public static SessionData GetSessionData() {
        return sessionData;
    }

    public static String GetSessionID() {
        return sessionId;
    }

    /**
     * sessionData exists only after Init_Background, so 0 is returned until then.
     */
    public static int GetSessionTime() {
        if (!isInitialized) {
            return 0;
        }

        return sessionData.getSessionTime();
    }

    public static UnityInterface GetUnityInterface()
    {
        return unityInterface;
    }

    public static IVRPlatform GetVRPlatform() {
        return vrPlatform;
    }

    public static void HandleError(SDKException e) {
        HandleError(e, true);
    }

    /**
     * Every error is reported. Unity hears only about exceptions whose class is exactly
     * VASTException; subclasses do not match the getClass comparison.
     */
    public static void HandleError(SDKException e, boolean notifyUnity) {
        ErrorReciver.report(e);

        // Before Init has made the UnityInterface there is no one to tell.
        if (e.getClass() == VASTException.class && notifyUnity && unityInterface != null) {
            unityInterface.OnAdError(e.getMessage());
        }
    }

    /**
     * @param appId Brivalix Pulbisher App ID
     * @param callbacks An instance of ISDKInitCallbacks, or null.
     */
    public static void Init(String appId, ISDKInitCallbacks callbacks) {
        // A repeated Init reports success again without redoing any setup.
        if (isInitialized) {
            Log.info("SDK already initialized");
            if (callbacks != null) {
               callbacks.OnSuccess();
            }
            return;
        }

        if (!AppIdValidator.isAllowed(appId)) {
            Log.error("Attempting to use debug build with non-test app id.");
            Log.error("SDK Initialization failed");
            if (callbacks != null) {
                callbacks.OnFailure("SDK Initialization failed");
            }
            return;
        }

        // The thread is created once per process and reused by later Init calls, for example after
        // a failed one.
        if (sdkThread == null) { // create the SDK thread if there isn't one yet
            sdkThread = new SdkThread();
            sdkThread.start();
        }

        RenderSettings.initialize();

        try {
            // This must run before the queued init command: isManifestValid dereferences
            // vrPlatform.
            loadVRPlatform();
        } catch (VASTException e) {
            BrivalixSDK.HandleError(e);
            if (callbacks != null) {
                callbacks.OnFailure(e.getMessage());
            }
            return;
        }

        LocalStore.initialize(GetAppContext());

        ExecuteSDKThreadCommand(new SDKInitCommand(appId, callbacks));
    }

    public static void InitShaders(Activity activity) {
        Shader.loadShaders(activity);
    }

    /**
     * Each failure path calls callbacks.OnFailure at most once and returns with isInitialized
     * still false. A server error that leaves a usable cached or test configuration is not treated
     * as failure: it is reported after setup as pendingException.
     */
    public static void Init_Background(String appId, ISDKInitCallbacks callbacks) {
        if (appId.length() <= 0) {
            Log.info("Invalid App ID");
            if (callbacks != null) {
                callbacks.OnFailure("Invalid App ID");
            }
            return;
        }

        if (!isManifestValid(GetAppContext())) {
            // Log call already handled in function
            Log.error("Init failed due to error in manifest");
            if (callbacks != null) {
                callbacks.OnFailure("Init failed due to error in manifest");
            }
            return;
        } else {
            Log.debug("Manifeset OK");
        }

        BrivalixSDK.appId = appId;

        SDKException pendingException = null;

        try {
            configuration = SDKConfig.fetchFromServer(BrivalixSDK.appId);
        } catch (SDKConfig.InvalidPublisherException e) {
            // OnFailure fires before the fallback config is loaded. If loading the test config
            // also fails, the method returns with no further callback.
            if (callbacks != null) {
                callbacks.OnFailure("Invalid application ID");
            }
            try{
                configuration = SDKConfig.loadTestConfig();
            } catch (SDKConfig.ConfigParseException e1) {
                return;
            }

            // The test configuration and an Analytics component exist only while the
            // invalid-publisher error is reported. Both are then cleared, so the SDK stays
            // uninitialised and configuration is null.
            Analytics = new AnalyticsComponent();
            BrivalixSDK.HandleError(e);
            Analytics = null;
            configuration = null;

            return;
        } catch (SDKException e) {
            pendingException = e;

            //Use the cached copy
            try {
                // Fallback order: the cached server config first, then the test config when there
                // is no cached copy.
                configuration = SDKConfig.loadCachedConfig();
                if (configuration == null) {
                    configuration = SDKConfig.loadTestConfig();
                }
            } catch (SDKConfig.ConfigParseException e1) {
                Log.error("Unable to load configuration from local store");
                e1.printStackTrace();
                if (callbacks != null) {
                    callbacks.OnFailure("Unable to load configuration");
                }
                return;
            }
            Log.info("Unable to load configuration from server");
        }

        if (configuration == null) {
            Log.info("Unable to load configuration");
            if (callbacks != null) {
                callbacks.OnFailure("Unable to load configuration");
            }
            return;
        }

        //In case the error message is sent to unity, we require it be initialized early
        unityInterface = new UnityInterface();

        // A new random UUID per successful initialisation identifies the session, and SessionData
        // records it with the start time.
        sessionId = UUID.randomUUID().toString();

        sessionData = new SessionData(BrivalixSDK.sessionId, new Date()); //SessionID and time

        SceneCache = new LocalSceneCache(); //cache
        Ads = new AdComponent();
        Analytics = new AnalyticsComponent();

        PersistentCookieStore persistentCookieStore = new PersistentCookieStore();
        // This replaces the process-wide default CookieHandler, so java.net HTTP connections share
        // cookies kept in PersistentCookieStore. A null policy means CookieManager's default,
        // which accepts cookies from the original server only.
        CookieHandler.setDefault(new CookieManager(persistentCookieStore, null));

        // The server failure is reported only now, once UnityInterface and the components exist,
        // so the report can reach them.
        if (pendingException != null) {
            BrivalixSDK.HandleError(pendingException);
        }

        // isInitialized is set before the session-start event and the pending ad-error handling,
        // so both see a fully initialised SDK.
        isInitialized = true;
        Log.info("Brivalix SDK Initialized");

        Analytics.logEvent(new SessionStartEvent());
        Ads.HandlePendingAdInfoError();

        if (callbacks != null) {
            callbacks.OnSuccess();
        }
    }

    public static void OnNewConfig(SDKConfig cfg) {
        BrivalixSDK.configuration = cfg;
        // This loops over the live list, so a listener must not add or remove listeners inside
        // onConfigChanged, or the iterator throws ConcurrentModificationException.
        for (IOnConfigChangedListener listener : configListeners) {
            listener.onConfigChanged();
        }
    }

    public static void OnSessionEnd() {
    }

    public static void RemoveOnConfigChangedListener(IOnConfigChangedListener listener) {
        configListeners.remove(listener);
    }

    public static void SetAdContext(Context adContext) {
        BrivalixSDK.adContext = adContext;
    }

    /**
     * The platform class is loaded by name and built through its first public constructor with no
     * arguments. Each reflection failure becomes the same VASTException, which Init reports before
     * calling OnFailure.
     */
    private static void loadVRPlatform() throws VASTException {
        Class<?> cls;

        try {
            cls = Class.forName("co.brivalix.sdk.CardboardPlatform");
            Constructor<?> cons = cls.getConstructors()[0];
            vrPlatform = (IVRPlatform)cons.newInstance();
        } catch (ClassNotFoundException e) {
            throw new VASTException("Could not find VR platform class", e);
        } catch (InstantiationException e) {
            throw new VASTException("Could not find VR platform class", e);
        } catch (IllegalAccessException e) {
            throw new VASTException("Could not find VR platform class", e);
        } catch (IllegalArgumentException e) {
            throw new VASTException("Could not find VR platform class", e);
        } catch (InvocationTargetException e) {
            throw new VASTException("Could not find VR platform class", e);
        } catch (SecurityException e) {
            throw new VASTException("Could not find VR platform class", e);
        }
    }


    private static boolean isManifestValid(Context context)
    {//checks that the activity and the service are declared in the manifest
        boolean valid = vrPlatform.isSupported(context);
        if (!valid) {
            Log.error("Brivalix activity not declared in manifest");
            return false;
        }

        //Check if service is declared
        Intent intent = new Intent(context, BrivalixService.class);

        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY resolves only services declared for this explicit intent; an empty
        // result means BrivalixService is missing from the manifest.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentServices(intent, PackageManager
                .MATCH_DEFAULT_ONLY);

        valid = resolveInfoList.size() > 0;

        if (!valid) {
            Log.error("Brivalix service not declared in manifest");
            return false;
        }

        return true;
    }
}
