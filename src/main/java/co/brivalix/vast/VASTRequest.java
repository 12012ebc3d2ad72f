/*
 * Fetches a VAST ad over HTTP and follows wrapper redirects until an InLine ad is found. request
 * builds the first URL and then, on each step, opens the stream, parses it into a DOM document and
 * hands it to VastParser. Each wrapper it receives is collected, and the next step loads that
 * wrapper's wrapperUrl. It stops with a VASTRequestError carrying a VAST error code on a repeated
 * URL, a missing ad, a wrapper that forbids further wrappers, or too many levels. retryRequest and
 * main drive a test run that retries after such errors, adding each failed ad id to the ignore
 * list.
 */
package co.brivalix.vast;

import co.brivalix.sdk.BrivalixSDK;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class VASTRequest {

    public static final String WRAPPER_URL = "https://ads.example/vast/Wrapper1.txt";
    private static final String REQUEST_FORMAT = "%s?placeid=%s&ignoreList=%s&applicationID=%s&sessionID=%s&messageID=%d&sessionTime=%d&transactionID=%s";

    public static class VASTRequestError extends VASTException {
        private static final long serialVersionUID = -2050063322639354892L;
        /**
         * Id of the first ad seen in the failing chain, or null if no ad was parsed; retryRequest
         * adds it to the ignore list.
         */
        public String firstAdId = null;

        public VASTRequestError(String msg, int code) {
            super(msg, null, code);
        }
    }

    /**
     * The stream is closed in finally even when parsing throws, and close failures are swallowed
     * so they never replace a parse error.
     */
    private static Ad fetchAd(String url, String payload) throws VASTException {
        InputStream stream = openStream(url);
        try {
            Document xml = parseDocument(stream);
            return VastParser.parse(xml);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * When we get a wrapper tag, we have to load the vasttag directly from ad server.
     * Ads can cascade by insering a wrapper, i.e., Adserver1 returns wrapper that tells the player to call Adserver2 to fetch the next ad.
     * The final InLine ad is returned together with the wrappers followed to reach it.
     *
     * @throws VASTException
     */
    public static VastSession request(String remoteUrl, String payload, List<String> ignoreList) throws VASTException {
        // Wrappers in the order they were followed, handed to the VastSession together with the
        // final InLine ad.
        List<VastWrapper> wrappers = new ArrayList<>();

        // Every URL already requested in this call, used to detect a wrapper that points back into
        // its own chain.
        List<String> cascadeTrail = new ArrayList<>();

        int depth = 0;
        boolean followNext = true;
        String currentLoadUrl;
        // Taken from the first non-null ad, so errors deeper in the chain still report the ad that
        // started it.
        String firstAdId = null;

        currentLoadUrl = buildRequestUrl(remoteUrl, payload, ignoreList);

        BrivalixSDK.Log.info("VAST Request:" + currentLoadUrl);

        int maxDepth = BrivalixSDK.GetCurrentConfiguration().getMaxWrapperDepth();

        do {
            // A URL seen before means the chain would repeat forever, so the request stops with
            // code 300.
            if (cascadeTrail.contains(currentLoadUrl)) {
                VASTRequestError err = new VASTRequestError("Loop detected in VAST wrapper", 300);
                err.firstAdId = firstAdId;
                throw err;
            }
            cascadeTrail.add(currentLoadUrl);

            Ad ad;
            try {
                ad = fetchAd(currentLoadUrl, payload);
            } catch (VASTException e) {
                // Fetch and parse failures go to HandleError and are rethrown with their own code,
                // for example 301 for an unreachable URL or 100 for bad XML.
                onError(e);
                BrivalixSDK.HandleError(e);
                throw e;
            }
            if (firstAdId == null && ad != null)
                firstAdId = ad.id;
            // VastParser returned no ad, which is reported as code 303.
            if (ad == null) {
                VASTRequestError err = new VASTRequestError("No Ad", 303);
                err.firstAdId = firstAdId;
                onError(err);
                throw err;
            }
            if (ad instanceof InLineAd) {
                InLineAd inLine = (InLineAd) ad;
                if (inLine == null) {
                    throw new VASTRequestError("No inline response", 300);
                }
                return new VastSession(inLine, wrappers);
            }

            // followNext holds the previous wrapper's followAdditionalWrappers flag. After a
            // wrapper that set it false, another wrapper is refused, but an InLine ad is still
            // returned above. The first wrapper is always allowed.
            if (!followNext) {
                VASTRequestError err = new VASTRequestError("Wrapper blocked by previous wrapper", 300);
                err.firstAdId = firstAdId;
                throw err;
            }
            // The cast assumes that any ad which is not InLine is a VastWrapper.
            VastWrapper wrapper = (VastWrapper) ad;
            wrappers.add(wrapper);
            followNext = wrapper.followAdditionalWrappers;
            depth++;
            currentLoadUrl = wrapper.wrapperUrl;

        } while (depth <= maxDepth);

        throw new VASTRequestError("Wrapper blocked by max wrapper depth", 302);
    }

    /**
     * Malformed URLs and I/O failures both become code 301 with the same message after the stack
     * trace is printed.
     */
    private static InputStream openStream(String url) throws VASTException {

        try {
            URL u = new URL(url);
            URLConnection c = u.openConnection();
            InputStream in = c.getInputStream();
            return new BufferedInputStream(in);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new VASTException("Invalid VAST server URL", e, 301);
        } catch (IOException e) {
            e.printStackTrace();
            throw new VASTException("Invalid VAST server URL", e, 301);
        }
    }

    /**
     * Joins ids with "-", so the list a, b, c gives "a-b-c".
     */
    private static String joinIgnoreList(List<String> ignoreList) {
        String ignoreParam = "";
        for (int i = 0; i < ignoreList.size(); i++) {
            if (i!=0)
                ignoreParam += "-";
            ignoreParam += ignoreList.get(i);
        }
        return ignoreParam;
    }

    private static Document parseDocument(InputStream stream) throws VASTException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Namespaces and validation are turned off both on the factory and through SAX features. A
        // parser that rejects a feature keeps its default for that feature.
        dbf.setNamespaceAware(false);
        dbf.setValidating(false);
        DocumentBuilder db;
        db = null;
        try {
            dbf.setFeature("http://xml.org/sax/features/namespaces", false);
            dbf.setFeature("http://xml.org/sax/features/validation", false);
        } catch (ParserConfigurationException e) {

        }
        // keep external entities from being resolved where the parser supports it
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {

        }

        // Failing to create a builder, invalid XML and read errors all map to code 100.
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new VASTException("Vast parse error", e, 100);
        }

        Document doc;
        try {
            doc = db.parse(stream);
        } catch (SAXException e) {
            throw new VASTException("Vast parse error", e, 100);
        } catch (IOException e) {
            throw new VASTException("Vast parse error", e, 100);
        }

        return doc;
    }

    private static void onError(VASTException e) {
    }

    /**
     * Requests from WRAPPER_URL. On code 303 or 300 it adds the failing chain's firstAdId to the
     * ignore list and tries again, up to `levels` more times.
     */
    private static void retryRequest(ArrayList<String> ignoreList, int levels) throws VASTException {
        VastSession session = null;
        if (ignoreList == null)
            ignoreList = new ArrayList<String>();
        try {
            session = request(WRAPPER_URL, "", ignoreList);
        } catch (VASTRequestError e) {
            // Only code 303 (no ad) and code 300 (loop, blocked wrapper, no inline) are retried.
            // Other codes, such as 301 or 302, are rethrown at once, and when levels reaches 0 the
            // error itself is thrown.
            if (e.errorCode == 303 || (e.errorCode == 300)) {
                if (levels > 0) {
                    // Adds to the same list, so each retry excludes every id collected so far.
                    // firstAdId is null when the first fetch returned no ad.
                    ignoreList.add(e.firstAdId);
                    retryRequest(ignoreList, levels - 1);
                }
                else
                    throw e;
            } else
            throw e;
        }


        if (session != null)
            BrivalixSDK.Log.info("VAST Reqeust OK");
    }


    private static String buildRequestUrl(String remoteUrl, String payload, List<String> ignoreList) {
        // A URL containing pubid gets only the payload appended. Any other URL gets placeid,
        // ignoreList and the SDK's app id, session id, message id, session time and transaction id
        // as query parameters.
        if (remoteUrl.contains("pubid")) {
            return String.format("%s%s", remoteUrl, payload, joinIgnoreList(ignoreList));
        } else
        return String.format(REQUEST_FORMAT, remoteUrl, payload, joinIgnoreList(ignoreList)
                , BrivalixSDK.GetAppID(), BrivalixSDK.GetSessionID(), BrivalixSDK.Analytics.getMessageID(),
                BrivalixSDK.GetSessionTime(), BrivalixSDK.Ads.GetCurrentTransactionDetails().id);
    }

    /**
     * Use this method to test VAST request
     */
    public static void main(String[] args) {
        try {
            // Starts with no ignore list and allows up to ten retries.
            retryRequest(null, 10);
        } catch (VASTException e) {
            e.printStackTrace();
        }
    }

}
