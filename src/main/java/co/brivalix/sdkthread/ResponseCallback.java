/*
 * Callback that receives a POST's URL, a response message and the sent body.
 */
package co.brivalix.sdkthread;

public interface ResponseCallback {
    void onResponse(String url, String response, String originaldata);
}
