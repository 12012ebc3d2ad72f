/*
 * Sends a byte body to a URL as an HTTP POST on whatever thread runs it, logging progress through
 * BrivalixSDK.Log. The String constructors encode the body as UTF-8, and the byte-array
 * constructors keep the caller's array as given. run opens the connection, writes the body and
 * reads the response line by line. Any exception becomes a short message for the optional
 * ResponseCallback, passed together with the URL and the body as text.
 */
package co.brivalix.sdkthread;

import co.brivalix.sdk.BrivalixSDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RemotePostCommand implements SDKThreadCommand, Runnable
{
    private String url;
    private byte[] body;
    /**
     * May be null, and then reportError does nothing, so failures are only logged by the final
     * debug line.
     */
    private ResponseCallback callback;

    public RemotePostCommand(String url, String body) {
        this.url = url;
        this.body = body.getBytes(StandardCharsets.UTF_8);
        this.callback = null;
    }

    public RemotePostCommand(String url, String body, ResponseCallback callback) {
        this.url = url;
        this.body = body.getBytes(StandardCharsets.UTF_8);
        this.callback = callback;
    }

    public RemotePostCommand(String url, byte[] body) {
        this.url = url;
        this.body = body;
        this.callback = null;
    }

    public RemotePostCommand(String url, byte[] body, ResponseCallback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    /**
     * Runs only when a callback was supplied. The body is decoded with new String(body), which
     * uses the platform default charset.
     */
    private void reportError(String msg)
    {
        if (callback != null)
            callback.onResponse(url, msg, new String(body));
    }

    @Override
    public void run() {
        BrivalixSDK.Log.debug("Executing remote POST");

        BrivalixSDK.Log.debug("URL:" + url);
        int postDataLength = body.length;
        HttpURLConnection conn = null;
        try {
            URL mURL = new URL(url);

            conn = (HttpURLConnection) mURL.openConnection();

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/octet-stream");
            // Declares the byte count of body rather than a character count; for example, a body
            // built from the string "é" is 2 bytes long.
            conn.setRequestProperty("Content-Length",
                    Integer.toString(postDataLength));
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.flush();
            os.close();

            InputStream resp = conn.getInputStream();
            BufferedReader rd =
                    new BufferedReader(new InputStreamReader(resp));

            StringBuffer result = new StringBuffer();
            String line = "";

            // readLine strips each line terminator, and a carriage return is appended after each
            // line, so a response of "a\nb" accumulates as "a\rb\r".
            while ((line = rd.readLine()) != null) {
                result.append(line);
                result.append('\r');
            }
            rd.close();
            conn.disconnect();
        } catch (MalformedURLException e) {
            reportError("InvalidURL");
        } catch (IOException e) {
            reportError("Unable to open connection");
        } catch (Throwable e) {
            reportError(e.toString());
        } finally {
            // Also closes the streams of a request that failed partway.
            if (conn != null) {
                conn.disconnect();
            }
        }

        BrivalixSDK.Log.debug("remote post done");
    }
}
