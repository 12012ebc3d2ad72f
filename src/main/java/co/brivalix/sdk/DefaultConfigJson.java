/*
 * Holds a default SDK configuration as one JSON string constant, shaped for the parser in
 * SDKConfig: a root object whose only key, SDKConfig, carries an AdChannel, an AnalyticsChannel
 * with a per-event list of enabled flags and data blob names, an ErrorChannel, a ValidFor duration
 * and a SceneURL. The same text is embedded inline by SDKConfig.loadTestConfig and
 * loadBackupConfig, so an edit here does not reach those methods.
 */
package co.brivalix.sdk;

/**
 * No code here checks the text; its shape has to stay compatible with SDKConfig's section parsers,
 * which skip unknown keys but fail on a wrong token type for a key they do read.
 */
public class DefaultConfigJson {
    /**
     * Some values are quoted strings: MaxWrapperDepth is "6", which Android's JsonReader.nextInt
     * still accepts because it parses numeric strings, while SendAdAnalyticsEvents must stay a
     * real boolean because SDKConfig reads it with nextBoolean. SDKConfig skips keys it does not
     * know, such as Use Encryption and Use Compression. The analytics URL ends in ?ic=1&ie=0,
     * which SDKConfig strips when it stores the URL. LogLevelOverride 0 is pushed to the global
     * logger as soon as it is parsed.
     */
    public static final String DEFAULT_CONFIG_JSON ="{\n" +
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
            "}";
}
