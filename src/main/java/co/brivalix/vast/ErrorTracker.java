/*
 * Error ping whose URL comes from an Error element's text. fireWithCode records the VAST error
 * code that replaces [ERRORCODE], and then the shared macros are expanded.
 */
package co.brivalix.vast;

import co.brivalix.ads.AdTimings;

import org.w3c.dom.Node;

public class ErrorTracker extends AbstractTracker {
    private String urlTemplate;
    private int errorCode;

    public ErrorTracker(Node xml) {
        this.urlTemplate = xml.getTextContent().trim();
    }

    public void fireWithCode(int code, AdTimings timings) {
        // Only the first call pings, because the base class's fired flag blocks later ones.
        this.errorCode = code;
        this.fire(timings);
    }


    @Override
    protected String buildUrl(AdTimings timings) {
        String url = this.urlTemplate;
        if (url.indexOf(ERROR_CODE_MACRO) >= 0) {
            url = url.replace(ERROR_CODE_MACRO, Integer.toString(this.errorCode));
        }
        return expandMacros(url, timings);
    }
}
