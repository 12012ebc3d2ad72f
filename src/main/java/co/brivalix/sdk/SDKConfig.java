/*
 * Loads and holds the SDK's runtime settings, parsed with Android's JsonReader into ad, analytics
 * and error settings plus per-name analytics and error event configs. The document comes from the
 * config server through fetchFromServer, which also writes the raw bytes to a cache file. It can
 * also come from that cache file through loadCachedConfig, or from an embedded copy through
 * loadTestConfig or loadBackupConfig, while createEmpty yields defaults with no parsing. Each
 * parsing path goes through the JsonReader constructor, which walks the root, then the SDKConfig
 * section, then each channel section, skipping unknown keys at every level. After construction the
 * object is read through getters, and isExpired compares the current time with validUntil, which
 * is set when ValidFor is parsed.
 */
package co.brivalix.sdk;

import android.util.JsonReader;
import android.util.JsonToken;

import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.analytics.AnalyticsEventConfig;
import co.brivalix.errorhandling.ErrorEventConfig;
import co.brivalix.errorhandling.SDKException;
import co.brivalix.localstore.LocalStore;
import co.brivalix.vast.XmlAttributes;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDKConfig {
	/**
	 * Base URL for the config request; buildConfigUrl uses it unless an override file supplies a
	 * different first line.
	 */
	private static final String CONFIG_BASE_URL = "https://config.adsdk.example/analytics/config/";
	/**
	 * Name of the cache file under LocalStore's store path, shared by writeCache and
	 * loadCachedConfig so a fetched config can be read back later.
	 */
	private static final String CACHE_FILE_NAME = "configcache";
	private static final String EMPTY_STRING_1 = "";
	private static final String EMPTY_STRING_2 = "";
	private static final String EMPTY_STRING_3 = "";
	private static final String EMPTY_STRING_4 = "";
	/**
	 * Arguments are base URL, app id and SDK version, joined with no separators: with base
	 * .../analytics/config/, app id abc and version 0.9 the result is
	 * .../analytics/config/abc?version=0.9, so the base must end in a slash.
	 */
	private static final String CONFIG_URL_FORMAT = "%s%s?version=%s";
	private String sceneUrl;
	private boolean enabled;
    /**
     * Set only from AdChannel's SendAdAnalyticsEvents; false otherwise.
     */
    private boolean sendAdAnalyticsEvents;
    private boolean notificationAnalytics;
    private float adViewThreshold;
    private float maxBufferingTime;
    private int adPreloadThreshold;
    private int videoEndPrebufferSize;
    private int adVideoCacheMaxSize;
    private boolean adVideoCacheEnabled;
	/**
	 * Absolute expiry time, set while parsing ValidFor as parse time plus the offset; it stays
	 * null when the document has no ValidFor, and in createEmpty's result.
	 */
	public Date validUntil;
	private String endcardGazeJs;

	/**
	 * Neither constructor sets this, so it is 0 unless AdChannel supplies MaxWrapperDepth.
	 */
	private int maxWrapperDepth;
	private String adUrl;
	private String analyticsUrl;
	private String errorUrl;
	private String fallbackUrl;

    /**
     * Starts true; disableExpiry flips it, after which isExpired returns true regardless of
     * validUntil.
     */
    private boolean expiryEnabled = true;
    private boolean adEnabled = true;

	/**
	 * Keyed by event or error name; a later entry with the same name replaces the earlier one.
	 */
	private HashMap<String, AnalyticsEventConfig> analyticsEventConfigs;
	private HashMap<String, ErrorEventConfig> errorEventConfigs;
	
	/**
	 * Defaults-only instance used by createEmpty: URLs are empty strings, both maps are empty and
	 * validUntil stays null.
	 */
	private SDKConfig() {
        enabled = false;
        sendAdAnalyticsEvents = false;
        notificationAnalytics = false;
        adViewThreshold = 0.75f;
        maxBufferingTime = 10;
        adPreloadThreshold = 25;
        // 1024 * 256 is 262144 and 1024 * 1024 * 50 is 52428800, both well inside int range.
        videoEndPrebufferSize = 1024 * 256;
        adVideoCacheMaxSize = 1024 * 1024 * 50;
        adVideoCacheEnabled = true;
		adUrl = "";
		analyticsUrl = "";
		errorUrl = "";
		fallbackUrl = "";
		analyticsEventConfigs = new HashMap<String, AnalyticsEventConfig>();
		errorEventConfigs = new HashMap<String, ErrorEventConfig>();
	}
	
	/**
	 * Parses a whole config document. The scalar defaults match the no-argument constructor, but
	 * the URL fields are not preset, so a section missing from the document leaves its URL null
	 * rather than empty. Only the SDKConfig key of the root object is read.
	 */
	private SDKConfig(JsonReader reader) throws ConfigParseException {
		enabled = false;
        sendAdAnalyticsEvents = false;
        notificationAnalytics = false;
        adViewThreshold = 0.75f;
        maxBufferingTime = 10;
        adPreloadThreshold = 25;
        videoEndPrebufferSize = 1024 * 256;
        adVideoCacheMaxSize = 1024 * 1024 * 50;
        adVideoCacheEnabled = true;
		analyticsEventConfigs = new HashMap<String, AnalyticsEventConfig>();
		errorEventConfigs = new HashMap<String, ErrorEventConfig>();
		try {
			reader.beginObject();
			while(reader.hasNext()) {
				switch(reader.nextName()) {
				case "SDKConfig":
					parseSDKSection(reader);
					break;
				default:
					reader.skipValue();
					break;
				}
			}
			reader.endObject();
		} catch (IOException ex) {
			throw new ConfigParseException("Could not parse root config", ex);
		}
	}

	/**
	 * Downloads the config for an app id, caches the raw bytes, then parses them. An HTTP 412
	 * response raises InvalidPublisherException. Other I/O failures, including error statuses that
	 * make getInputStream throw, become SDKException. Parse errors surface as ConfigParseException
	 * from the constructor, which runs outside the try.
	 */
	public static SDKConfig fetchFromServer(String appId) throws SDKException {
		JsonReader reader;
		try {
			URL url = new URL(buildConfigUrl(appId));
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			if(conn.getResponseCode() == 412) {
				//precondition failed, publisher id is invalid
				conn.disconnect();
				throw new InvalidPublisherException("Invalid publisher id");
			}
			InputStream inStream = conn.getInputStream();

			// The body is read fully into memory so the same bytes can be both written to the
			// cache and parsed.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			IoUtils.copyStream(inStream, buffer);
			inStream.close();
			conn.disconnect();
			ByteArrayInputStream copyStream = new ByteArrayInputStream(buffer.toByteArray());

			// Cache write errors are printed and ignored so a failed write does not stop the
			// downloaded config from being used.
			try {
				writeCache(copyStream);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			//need to reset the buffer before other processing
			copyStream.reset();
			// The reset above works because a ByteArrayInputStream with no mark rewinds to
			// position 0, undoing writeCache's read to end of stream.
			BufferedInputStream bufStream = new BufferedInputStream(copyStream);
			// Bytes are decoded as UTF-8 here, matching the embedded configs.
			reader = new JsonReader(new InputStreamReader(bufStream, "UTF-8"));
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			throw new SDKException("Could not download SDK configuration", ex);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new SDKException("Could not download SDK configuration", ex);
		}

		return new SDKConfig(reader);
	}
	
	/**
	 * Replaces the cache file with the stream's contents. Failures to create, write or close the
	 * file are logged and not thrown.
	 */
	private static void writeCache(InputStream inStream) {
		// The path is joined by plain concatenation, so getStorePath's value must already end with
		// a separator.
		File cacheFile = new File(LocalStore.getStorePath() + CACHE_FILE_NAME);
		if(cacheFile.exists()) {
			cacheFile.delete();
		}

		try {
			cacheFile.createNewFile();
		} catch (IOException ex) {
			BrivalixSDK.Log.error("Failed to create new file for SDK config cache");
		}
		
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(cacheFile);
			int read = 0;
			byte[] bytes = new byte[512];
			// read returns -1 at end of stream; each pass writes only the bytes actually read,
			// e.g. a 1200-byte body goes out as 512, 512 and 176.
			while ((read = inStream.read(bytes, 0, 512)) > 0) {
				outStream.write(bytes, 0, read);
			}
		} catch (IOException e) {
			
			BrivalixSDK.Log.error("Failed to write SDK config cache to file");
		}
		finally {
			try {
				if(outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				BrivalixSDK.Log.error("Failed to close SDK config cache file");
			}
		}		
	}

	/**
	 * Builds the config URL from the app id. If sdkconfig.cfg exists in the store path, its first
	 * line replaces CONFIG_BASE_URL; read errors are swallowed and leave the default base in
	 * place.
	 */
	private static String buildConfigUrl(String appId) {
		String baseUrl = CONFIG_BASE_URL;
		String sdkVersion = "0.9";
		File overrideFile = new File(LocalStore.getStorePath() + "sdkconfig.cfg");
		BrivalixSDK.Log.debug("Checking for cfg at:" + overrideFile.getAbsolutePath());
		if(overrideFile.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(overrideFile.getAbsolutePath()));
				baseUrl = reader.readLine();
				BrivalixSDK.Log.info("Using config server override:" + baseUrl);
			} catch (FileNotFoundException e) {
				// Should never happen, since we checked for the file earlier
			} catch (IOException ex) {

			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch (IOException ex) {

					}
				}
			}
		}
		
		return String.format(
				CONFIG_URL_FORMAT,
				baseUrl,
				appId,
				sdkVersion);
	}

	/**
	 * Reads the SDKConfig object, dispatching each key to a field or a channel parser; keys are
	 * handled in whatever order they appear.
	 */
	private void parseSDKSection(JsonReader reader) throws ConfigParseException {
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				switch (reader.nextName()) {
					case "ValidFor":
						// The offset counts from the moment of parsing, so a config parsed from
						// cache or an embedded copy gets a fresh window, not one tied to when the
						// server sent it.
						long timeOffset = XmlAttributes.parseTimeOffset(reader.nextString());
						validUntil = new Date(System.currentTimeMillis()+timeOffset);
						break;
					case "SceneURL":
						sceneUrl = reader.nextString();
						break;
					case "EndcardGazeJS":
						endcardGazeJs = reader.nextString();
						break;
					case "LogLevelOverride":
						// Applied to the global logger immediately, as a side effect of parsing,
						// even if a later key then fails to parse.
						int logLevel = reader.nextInt();
						BrivalixSDK.Log.setLogLevel(logLevel);
						break;
					case "AdChannel":
						parseAdSection(reader);
						break;
					case "AnalyticsChannel":
						parseAnalyticsSection(reader);
						break;
					case "ErrorChannel":
						parseErrorSection(reader);
						break;
					default:
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
		} catch (IOException ex) {
			throw new ConfigParseException("Could not parse root config", ex);
		}
	}
	
	/**
	 * Reads AdChannel; each absent key leaves the constructor's default in place. MaxWrapperDepth
	 * may be a JSON number or a numeric string, since Android's nextInt parses strings, while
	 * SendAdAnalyticsEvents and AdVideoCacheEnabled must be real booleans.
	 */
	private void parseAdSection(JsonReader reader) throws ConfigParseException {
		try {
			reader.beginObject();
			while(reader.hasNext()) {
				switch (reader.nextName()) {
				case "URL":
					adUrl = reader.nextString();
					break;
                case "SendAdAnalyticsEvents":
                    sendAdAnalyticsEvents = reader.nextBoolean();
                    break;
				case "MaxWrapperDepth":
					maxWrapperDepth = reader.nextInt();
					break;
                case "AdViewThreshold":
                    // Doubles are narrowed to float: 0.75 stays exact, while values needing more
                    // precision are rounded.
                    adViewThreshold = (float)reader.nextDouble();
                    break;
                case "MaxBufferingTime":
                    maxBufferingTime = (float)reader.nextDouble();
                    break;
                case "AdPreloadThreshold":
                    adPreloadThreshold = reader.nextInt();
                    break;
                case "VideoEndPrebufferSize":
                    videoEndPrebufferSize = reader.nextInt();
                    break;
                case "AdVideoCacheMaxSize":
                    adVideoCacheMaxSize = reader.nextInt();
                    break;
                case "AdVideoCacheEnabled":
                    adVideoCacheEnabled = reader.nextBoolean();
                    break;

				default:
					reader.skipValue();
					break;
				}
			}
			reader.endObject();
		} catch (IOException ex) {
			throw new ConfigParseException("Could not parse ad section", ex);
		}
	}

	/**
	 * Reads AnalyticsChannel: the URL, the NotificationAnalytics flag and the Events array.
	 */
	private void parseAnalyticsSection(JsonReader reader) throws ConfigParseException {
		try {
			reader.beginObject();
			while(reader.hasNext()) {
				switch (reader.nextName()) {
				case "URL":
					analyticsUrl = reader.nextString();
					// Drops this exact query suffix: .../signal/adsdk?ic=1&ie=0 becomes
					// .../signal/adsdk, while any other query is kept as is.
					analyticsUrl = analyticsUrl.replace("?ic=1&ie=0","");
					break;
				case "NotificationAnalytics":
					notificationAnalytics = reader.nextBoolean();
					break;
				case "Events":
					if(reader.peek() != JsonToken.NULL) {
						parseAnalyticsEvents(reader);
					}
					break;
				default:
					reader.skipValue();
					break;
				}
			}
			reader.endObject();
		} catch (IOException ex) {
			throw new ConfigParseException("Could not parse analytics section", ex);
		}

	}
	
	/**
	 * Each array element is parsed by AnalyticsEventConfig's constructor, which has to consume
	 * exactly one element for the loop to stay aligned. Entries are keyed by name, so a repeated
	 * name keeps only the last one.
	 */
	private void parseAnalyticsEvents(JsonReader reader) throws ConfigParseException {
		try {
			reader.beginArray();
			while(reader.hasNext()) {
				AnalyticsEventConfig eventConfig = new AnalyticsEventConfig(reader);
				analyticsEventConfigs.put(eventConfig.name, eventConfig);
			}
			reader.endArray();
		} catch (IOException ex) {
			throw new ConfigParseException("Could not parse analytics section", ex);
		}
	}
	
	/**
	 * Reads ErrorChannel: the URL and the Errors array.
	 */
	private void parseErrorSection(JsonReader reader) throws ConfigParseException {
		try {
			reader.beginObject();
			while(reader.hasNext()) {
				switch(reader.nextName()) {
				case "URL":
					errorUrl = reader.nextString();
					break;
				case "Errors":
					if(reader.peek() != JsonToken.NULL) {
						parseErrorEvents(reader);
					}
					break;
				default:
					reader.skipValue();
					break;
				}
			}
			reader.endObject();
		} catch (IOException ex) {
			throw new ConfigParseException("Could not parse error config", ex);
		}
	}
	
	/**
	 * Mirrors parseAnalyticsEvents for ErrorEventConfig entries, keyed by name with later
	 * duplicates replacing earlier ones.
	 */
	private void parseErrorEvents(JsonReader reader) throws ConfigParseException {
		try {
			reader.beginArray();
			while(reader.hasNext()) {
				ErrorEventConfig errorConfig = new ErrorEventConfig(reader);
				errorEventConfigs.put(errorConfig.name, errorConfig);
			}
			reader.endArray();
		} catch (IOException ex) {
			throw new ConfigParseException("Could not parse analytics section", ex);
		}
	}
	
	/**
	 * Parses an embedded copy of the default document. Because it contains ValidFor, validUntil is
	 * set relative to this call.
	 */
	public static SDKConfig loadTestConfig() throws ConfigParseException {
		JsonReader reader = new JsonReader(new InputStreamReader(
					new ByteArrayInputStream(("{\n" +
							"  \"SDKConfig\": {\n" +
							"    \"AdChannel\": {\n" +
							"      \"URL\": \"http://prod-asfe.adsdk.example/service/request-vast.php\",\n" +
							"      \"MaxWrapperDepth\": \"6\",\n" +
							"      \"SendAdAnalyticsEvents\": true\n" +
							"    },\n" +
							"    \"Use Encryption\": \"False\",\n" +
							"    \"Use Compression\": \"True\",\n" +
							"    \"LogLevelOverride\": 0,\n" +
							"    \"AnalyticsChannel\": {\n" +
							"      \"URL\": \"https://prod-receiver.adsdk.example/analytics/signal/adsdk?ic=1&ie=0\",\n" +
							"      \"Events\": [\n" +
							"        {\n" +
							"          \"Data Blobs\": [],\n" +
							"          \"Enabled\": \"True\",\n" +
							"          \"Name\": \"AdView\"\n" +
							"        },\n" +
							"        {\n" +
							"          \"Data Blobs\": [],\n" +
							"          \"Enabled\": \"True\",\n" +
							"          \"Name\": \"AdViewFinished\"\n" +
							"        },\n" +
							"        {\n" +
							"          \"Data Blobs\": [\n" +
							"            \"ComfortData\",\n" +
							"            \"Device\",\n" +
							"            \"PerformanceData\",\n" + 
							"            \"GameState\"\n" + 
							"          ],\n" +
							"          \"Enabled\": \"True\",\n" +
							"          \"Name\": \"ComfortWidget\"\n" +
							"        },\n" +
							"        {\n" +
							"          \"Data Blobs\": [\n" +
							"            \"ComfortData\",\n" +
							"            \"HMDRemoval\",\n" +
							"            \"PerformanceData\"\n" +
							"          ],\n" +
							"          \"Enabled\": \"True\",\n" +
							"          \"Name\": \"HMDRemoval\"\n" +
							"        },\n" +
							"        {\n" +
							"          \"Data Blobs\": [\n" +
							"            \"Device\"\n" +
							"          ],\n" +
							"          \"Enabled\": \"True\",\n" +
							"          \"Name\": \"SessionStart\"\n" +
							"        },\n" +
							"        {\n" +
							"          \"Data Blobs\": [\n" +
							"            \"SessionData\"\n" +
							"          ],\n" +
							"          \"Enabled\": \"True\",\n" +
							"          \"Name\": \"SessionEnd\"\n" +
							"        },\n" +
							"        {\n" +
							"          \"Data Blobs\": [\n" +
							"            \"AdEventData\"\n" +
							"          ],\n" +
							"          \"Enabled\": \"True\",\n" +
							"          \"Name\": \"AdEvent\"\n" +
							"        },\n" +
							"        {\n" +
							"          \"Data Blobs\": [\n" +
							"            \"ErrorEventData\",\n" +
							"            \"GameState\",\n" +
							"            \"Device\"\n" +
							"          ],\n" +
							"          \"Enabled\": \"True\",\n" +
							"          \"Name\": \"Error\"\n" +
							"        }\n" +
							"      ]\n" +
							"    },\n" +
							"    \"ValidFor\": \"00:15:00\",\n" +
							"    \"ErrorChannel\": {\n" +
							"      \"URL\": \"error.adsdk.example\",\n" +
							"      \"Errors\": [\n" +
							"        {\n" +
							"          \"Log Odds\": \"0.2\",\n" +
							"          \"Log Remote\": \"True\",\n" +
							"          \"Data Blobs\": [\n" +
							"            \"Blob W\"\n" +
							"          ],\n" +
							"          \"Name\": \"Error A\",\n" +
							"          \"Log Local\": \"False\"\n" +
							"        }\n" +
							"      ]\n" +
							"    },\n" +
							"    \"SceneURL\": \"http://test.adsdk.example/test_export.isf\"\n" +
							"  }\n" +
							"}").getBytes(StandardCharsets.UTF_8)))
				);
		return new SDKConfig(reader);
	}


    /**
     * Parses the same embedded document as loadTestConfig and yields the same settings, apart from
     * the validUntil timestamp, which depends on call time.
     */
    public static SDKConfig loadBackupConfig() throws ConfigParseException {
		JsonReader reader = new JsonReader(new InputStreamReader(
				new ByteArrayInputStream(("{\n" +
						"  \"SDKConfig\": {\n" +
						"    \"AdChannel\": {\n" +
						"      \"URL\": \"http://prod-asfe.adsdk.example/service/request-vast.php\",\n" +
						"      \"MaxWrapperDepth\": \"6\",\n" +
						"      \"SendAdAnalyticsEvents\": true\n" +
						"    },\n" +
						"    \"Use Encryption\": \"False\",\n" +
						"    \"Use Compression\": \"True\",\n" +
						"    \"LogLevelOverride\": 0,\n" +
						"    \"AnalyticsChannel\": {\n" +
						"      \"URL\": \"https://prod-receiver.adsdk.example/analytics/signal/adsdk?ic=1&ie=0\",\n" +
						"      \"Events\": [\n" +
						"        {\n" +
						"          \"Data Blobs\": [],\n" +
						"          \"Enabled\": \"True\",\n" +
						"          \"Name\": \"AdView\"\n" +
						"        },\n" +
						"        {\n" +
						"          \"Data Blobs\": [],\n" +
						"          \"Enabled\": \"True\",\n" +
						"          \"Name\": \"AdViewFinished\"\n" +
						"        },\n" +
						"        {\n" +
						"          \"Data Blobs\": [\n" +
						"            \"ComfortData\",\n" +
						"            \"Device\",\n" +
						"            \"PerformanceData\",\n" +
						"            \"GameState\"\n" +
						"          ],\n" +
						"          \"Enabled\": \"True\",\n" +
						"          \"Name\": \"ComfortWidget\"\n" +
						"        },\n" +
						"        {\n" +
						"          \"Data Blobs\": [\n" +
						"            \"ComfortData\",\n" +
						"            \"HMDRemoval\",\n" +
						"            \"PerformanceData\"\n" +
						"          ],\n" +
						"          \"Enabled\": \"True\",\n" +
						"          \"Name\": \"HMDRemoval\"\n" +
						"        },\n" +
						"        {\n" +
						"          \"Data Blobs\": [\n" +
						"            \"Device\"\n" +
						"          ],\n" +
						"          \"Enabled\": \"True\",\n" +
						"          \"Name\": \"SessionStart\"\n" +
						"        },\n" +
						"        {\n" +
						"          \"Data Blobs\": [\n" +
						"            \"SessionData\"\n" +
						"          ],\n" +
						"          \"Enabled\": \"True\",\n" +
						"          \"Name\": \"SessionEnd\"\n" +
						"        },\n" +
						"        {\n" +
						"          \"Data Blobs\": [\n" +
						"            \"AdEventData\"\n" +
						"          ],\n" +
						"          \"Enabled\": \"True\",\n" +
						"          \"Name\": \"AdEvent\"\n" +
						"        },\n" +
						"        {\n" +
						"          \"Data Blobs\": [\n" +
						"            \"ErrorEventData\",\n" +
						"            \"GameState\",\n" +
						"            \"Device\"\n" +
						"          ],\n" +
						"          \"Enabled\": \"True\",\n" +
						"          \"Name\": \"Error\"\n" +
						"        }\n" +
						"      ]\n" +
						"    },\n" +
						"    \"ValidFor\": \"00:15:00\",\n" +
						"    \"ErrorChannel\": {\n" +
						"      \"URL\": \"error.adsdk.example\",\n" +
						"      \"Errors\": [\n" +
						"        {\n" +
						"          \"Log Odds\": \"0.2\",\n" +
						"          \"Log Remote\": \"True\",\n" +
						"          \"Data Blobs\": [\n" +
						"            \"Blob W\"\n" +
						"          ],\n" +
						"          \"Name\": \"Error A\",\n" +
						"          \"Log Local\": \"False\"\n" +
						"        }\n" +
						"      ]\n" +
						"    },\n" +
						"    \"SceneURL\": \"http://test.adsdk.example/test_export.isf\"\n" +
						"  }\n" +
						"}").getBytes(StandardCharsets.UTF_8)))
		);
		return new SDKConfig(reader);
    }
	
	/**
	 * Returns an unparsed instance holding only defaults; validUntil is null in it.
	 */
	public static SDKConfig createEmpty() {
		return new SDKConfig();
	}
	
	/**
	 * Returns the config parsed from the cache file, or null when the file is absent, cannot be
	 * opened or fails to parse. The reader is closed after parsing whether or not parsing
	 * succeeded.
	 */
	public static SDKConfig loadCachedConfig() {
		SDKConfig config = null;
		File cacheFile = new File(LocalStore.getStorePath() + CACHE_FILE_NAME);
		if(cacheFile.exists()) {
			JsonReader reader;			
			try {
				// No charset is given, so the platform default decodes the file, unlike the
				// explicit UTF-8 used when the same bytes were fetched.
				reader = new JsonReader(new InputStreamReader(new FileInputStream(cacheFile.getAbsolutePath())));
			} catch (FileNotFoundException e) {
				//this should never happen, we checked for file earlier
				return config;
			}
			try {
				config = new SDKConfig(reader);
			} catch (ConfigParseException e) {
				BrivalixSDK.Log.error("Failed to parse cached SDK config");
			}
			try {
				reader.close();
			} catch (IOException e) {
			}
		}

		return config;
		
	}
	
	/**
	 * Returns the live map itself, so changes made through it affect this config.
	 */
	public Map<String, ErrorEventConfig> getErrorEventConfigs() {
		return errorEventConfigs;
	}
	
	/**
	 * Events with no entry in the config count as enabled; only a listed event can be turned off.
	 */
	public boolean isAnalyticsEnabled(AnalyticsEvent event) {
		AnalyticsEventConfig evConfig = analyticsEventConfigs.get(event.name);
		if(evConfig == null)
        	return true;
		return evConfig.enabled;
	}
	
	public String getAdUrl() {
		return adUrl;
	}

	/**
	 * Returns null for an event with no config entry, which callers must tell apart from whatever
	 * list a listed event carries.
	 */
	public List<String> getEventBlobs(AnalyticsEvent analyticsEvent) {
		AnalyticsEventConfig evConfig = analyticsEventConfigs.get(analyticsEvent.name);
		if(evConfig == null)
			return null;
		return evConfig.dataBlobs;
	}

	public int getMaxWrapperDepth() {
		return maxWrapperDepth;
	}

	public String getSceneUrl() {
		return sceneUrl;
	}

	public String getAnalyticsUrl() {
		return analyticsUrl;
	}

	public String getErrorUrl() {  return errorUrl; }

	public String getFallbackUrl() { return fallbackUrl; }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean shouldSendAdAnalyticsEvents() {
        return sendAdAnalyticsEvents;
    }

    public float getAdViewThreshold() {
        return adViewThreshold;
    }
	public boolean isNotificationAnalytics() { return notificationAnalytics; }

    public float getMaxBufferingTime() {
        return maxBufferingTime;
    }

    public int getAdPreloadThreshold() {
        return adPreloadThreshold;
    }

	public String getEndcardGazeJs() {
		return endcardGazeJs;
	}

    public int getVideoEndPrebufferSize() {
        return videoEndPrebufferSize;
    }

    public int getAdVideoCacheMaxSize() {
        return adVideoCacheMaxSize;
    }

    public boolean isAdVideoCacheEnabled() {
        return adVideoCacheEnabled;
    }

	/**
	 * Returns true once disableExpiry has been called. Otherwise it is true only when the current
	 * time is strictly after validUntil, so at exactly validUntil the config is still valid.
	 */
	public boolean isExpired() {
        return !expiryEnabled || new Date(System.currentTimeMillis()).after(validUntil);
	}

	public void disableExpiry(){
	    expiryEnabled = false;
    }

	/**
	 * Wraps parse failures from the constructor chain, keeping the underlying IOException as the
	 * cause.
	 */
	public static class ConfigParseException extends SDKException {
		private static final long serialVersionUID = 971933398990536612L;

		public ConfigParseException(String message) {
			super(message);
			
		}

		public ConfigParseException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	
	/**
	 * Raised by fetchFromServer when the server answers HTTP 412 for the app id.
	 */
	public static class InvalidPublisherException extends SDKException {
		private static final long serialVersionUID = 1074258342556685090L;
		
		public InvalidPublisherException(String detailMessage) {
			super(detailMessage);
		}
		
		public InvalidPublisherException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
}
