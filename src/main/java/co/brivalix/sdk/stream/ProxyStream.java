package co.brivalix.sdk.stream;

import co.brivalix.errorhandling.SDKException;
import co.brivalix.scheduling.Scheduler;
import co.brivalix.scheduling.Task;
import co.brivalix.sdk.BrivalixSDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ProxyStream implements MediaSource {

    /**
     * Result of parsing a client request; rangeStart and rangeEnd are inclusive and only
     * meaningful when hasRange is true.
     */
    class RequestHeaders {
        public boolean hasRange;
        public int rangeStart;
        public int rangeEnd;
    }

    /**
     * Inclusive byte span to fetch from the origin, written into the same offsets of buffer.
     */
    class RangeRequest {
        public int start;
        public int end;
    }

    private boolean readyNotified = false;
    private volatile boolean stopped = false;
    private boolean failed = false;
    /**
     * Size of the file's tail that is fetched ahead of the main download; the main GET stops short
     * of these bytes.
     */
    private int prefetchBytes = BrivalixSDK.GetCurrentConfiguration().getVideoEndPrebufferSize();

    /**
     * Set once at construction, so every response from this instance reports the same
     * Last-Modified value.
     */
    private String lastModified = httpDate();
    private String url;
    /**
     * Local listening port, taken from IdPool and returned to it in stop().
     */
    private int port;
    /**
     * Shared between the download thread and every client thread; null until the HEAD request
     * sizes it, and null again after stop().
     */
    private volatile byte[] buffer;
    /**
     * Count of bytes from offset 0 that the main download has filled; client threads poll it and
     * send nothing past it, except for ranges starting in the tail.
     */
    private volatile int bytesReady;
    private Thread serverThread;
    private Thread downloadThread;
    private ServerSocket serverSocket;
    private Scheduler readyListeners;
    private Scheduler errorListeners;
    /**
     * Last URL segment after '/', e.g. a/b/clip.mp4 gives clip.mp4; it only appears in the path
     * returned by getUrl().
     */
    private String fileName;

    public ProxyStream(String url) {
        this.port = IdPool.acquireId();
        this.url = url;
        this.readyListeners = new Scheduler();
        this.errorListeners = new Scheduler();
        String[] parts = this.url.split("/");
        this.fileName = parts[parts.length - 1];
        // Registers a task that logs each time the ready listeners run.
        this.readyListeners.add(new Task() {
            @Override
            public void run(Object[] args) {

                BrivalixSDK.Log.info("Media stream ready");

            }

            @Override
            public boolean isFinished() {
                return true;
            }
        });
    }

    /**
     * Reads lines until a blank line or end of stream, consuming only the header block; the
     * request line has no colon and is skipped. Only Range affects the result. Returns null if
     * reading fails, which makes handleClient close the connection.
     */
    private RequestHeaders parseRequestHeaders(InputStream input) {
        RequestHeaders result = new RequestHeaders();
        result.hasRange = false;
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String line;
        try {
            while (true) {
                line = reader.readLine();

                if (line != null && line.length() > 0) {
                    // Splitting on ':' means the header name must be exactly "Range", case
                    // included, and the value stops at any second colon.
                    String[] parts = line.split(":");
                    if (parts.length >= 2) {
                        String header = parts[0];
                        String value = parts[1];
                        switch (header) {
                            case "Range":
                                // Strips "bytes=" and splits at '-'. With a 1000-byte buffer,
                                // "bytes=200-" gives [200], so end becomes 999, and
                                // "bytes=200-5000" is clamped to 999 below. A suffix form like
                                // "bytes=-500" has an empty start, fails to parse and leaves
                                // hasRange false, so the whole file is sent.
                                String[] rangeParts = value.trim().replace("bytes=", "").split("-");
                                int start;
                                int end;
                                try {
                                    start = Integer.parseInt(rangeParts[0].trim());
                                    end = rangeParts.length == 1 ? buffer.length - 1 : Integer.parseInt(rangeParts[1].trim());
                                } catch (NumberFormatException e) {
                                    break;
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    break;
                                }
                                if (end > buffer.length - 1) {
                                    end = buffer.length - 1;
                                }
                                // Negative or inverted ranges are dropped the same way, falling
                                // back to a full 200 response.
                                if (start < 0 || start > end) {
                                    break;
                                }
                                result.hasRange = true;
                                result.rangeStart = start;
                                result.rangeEnd = end;
                                break;
                            case "User-Agent":

                                break;
                        }
                    }
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            result = null;
        }
        return result;
    }

    /**
     * Writes the origin's bytes directly into buffer from range.start onward. It requires a 206
     * reply; any other status, or an I/O failure, becomes an SDKException. It never changes
     * bytesReady.
     */
    private void fetchRange(RangeRequest range) throws SDKException {
        HttpURLConnection conn = null;
        InputStream input = null;
        int bytesRead = range.start;
        try {
            conn = (HttpURLConnection) new URL(this.url).openConnection();
            conn.addRequestProperty("Range", "bytes=" + range.start + "-" + range.end);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                input = conn.getInputStream();
                while (true) {
                    // Each read is capped at 512 bytes and at what is left of the range; once the
                    // range is full this is 0, read returns 0 and the loop ends. E.g. range
                    // 899..999 asks for at most 101 bytes.
                    int bytesToRead = Math.min(range.end + 1 - bytesRead, 512);
                    int result = input.read(buffer, bytesRead, bytesToRead);
                    if (result > 0) {
                        bytesRead += result;
                        // Checked after every chunk so that stop() ends the fetch promptly.
                        if (stopped) {
                            break;
                        } else {
                            continue;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                throw new SDKException("Could not download media, HTTP code:" + conn.getResponseCode());
            }
        } catch (MalformedURLException e) {
            throw new SDKException("Invalid media URL", e);
        } catch (IOException e) {
            throw new SDKException("Failed to download media", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {

                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Content-Length is the inclusive span, e.g. range 200..999 gives 800, or the whole buffer
     * length when there is no range. The blank line ends the header block, and flush pushes the
     * headers out before the body is written to the same stream.
     */
    private void writeResponseHeaders(RequestHeaders reqHeaders, OutputStream output) {
        PrintWriter out = new PrintWriter(output);
        out.print(reqHeaders.hasRange ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        out.print("Date: " + httpDate() + "\r\n");
        out.print("Last-Modified: " + this.lastModified + "\r\n");
        out.print("Accept-Ranges: bytes\r\n");
        out.print("Content-Type: application/octet-stream\r\n");
        if (reqHeaders.hasRange) {
            out.print("Content-Length: " + (reqHeaders.rangeEnd - reqHeaders.rangeStart + 1) + "\r\n");
        } else {
            out.print("Content-Length: " + this.buffer.length + "\r\n");
        }
        out.print("Server: AmazonS3\r\n");
        out.print("\r\n");
        out.flush();
    }

    /**
     * Serves one connection: parse the request, send headers, send the body, then close the output
     * stream, which also closes the socket. I/O errors are swallowed, so a player that disconnects
     * just ends its thread.
     */
    private void handleClient(Socket client) {
        try {
            RequestHeaders reqHeaders = this.parseRequestHeaders(client.getInputStream());
            if (reqHeaders == null) {
                BrivalixSDK.Log.info("Failed to parse header from client");
                client.close();
            } else {
                OutputStream output = client.getOutputStream();
                this.writeResponseHeaders(reqHeaders, output);

                if (reqHeaders.hasRange) {
                    this.streamRange(reqHeaders, output);
                } else {
                    this.streamWholeBuffer(reqHeaders, output);
                }

                output.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * A range starting at or before buffer.length - prefetchBytes is streamed as the main download
     * advances, sleeping 5 ms at a time while bytesReady is behind. A later start can be written
     * at once, because the tail fetch completes before the server starts.
     */
    private void streamRange(RequestHeaders reqHeaders, OutputStream output) {
        int bytesStreamed = reqHeaders.rangeStart;

        // Ranges starting inside the prefetched tail are served directly from the buffer
        if (reqHeaders.rangeStart <= buffer.length - prefetchBytes) {
            while (bytesStreamed <= reqHeaders.rangeEnd) {
                if (bytesReady <= bytesStreamed) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        break;
                    }
                } else {
                    // Each write is the smallest of 512 bytes, the ready bytes and the rest of the
                    // range: bytesStreamed 200, bytesReady 450 and rangeEnd 999 write 250 bytes.
                    int bytesToWrite = Math.min(Math.min(bytesReady, reqHeaders.rangeEnd + 1) - bytesStreamed, 512);
                    try {
                        output.write(buffer, bytesStreamed, bytesToWrite);
                    } catch (IOException e) {
                        break;
                    }
                    bytesStreamed += bytesToWrite;

                    // After stop() the connection is closed mid-body instead of continuing.
                    if (stopped) {
                        try {
                            output.close();
                        } catch (IOException ex) {

                        }
                        break;
                    }
                }
            }
        } else {
            try {
                // The length is the inclusive span, so this one write sends exactly the requested
                // bytes.
                output.write(buffer, bytesStreamed, reqHeaders.rangeEnd - reqHeaders.rangeStart + 1);
            } catch (IOException e) {

            }
        }
    }

    /**
     * Sends everything from offset 0, polling bytesReady every 25 ms and writing up to 512 new
     * bytes at a time. It reaches the tail only after the download sets bytesReady to
     * buffer.length at the end.
     */
    private void streamWholeBuffer(RequestHeaders reqHeaders, OutputStream output) {
        int bytesStreamed = 0;
        while (bytesStreamed < buffer.length) {
            if (bytesReady <= bytesStreamed) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                int bytesToWrite = Math.min(bytesReady - bytesStreamed, 512);
                try {
                    output.write(buffer, bytesStreamed, bytesToWrite);
                } catch (IOException e) {
                    break;
                }
                bytesStreamed += bytesToWrite;

                if (stopped) {
                    try {
                        output.close();
                    } catch (IOException ex) {

                    }
                    break;
                }
            }
        }
    }

    /**
     * Starts the download thread at most once. An SDKException is reported to the SDK and any
     * other throwable is logged; both run the error listeners through markFailed.
     */
    private void startDownload() {
        if (downloadThread == null) {
            downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadMedia();
                    } catch (SDKException sdkException) {
                        markFailed();
                        BrivalixSDK.HandleError(sdkException);
                    } catch (Throwable t) {
                        markFailed();
                        BrivalixSDK.Log.error("Media download failed due to uncaught exception");
                    }
                }
            });
            downloadThread.start();
        }
    }

    /**
     * Starts the accept loop at most once; if anything escapes it, the server socket is closed and
     * cleared before the stack trace is printed.
     */
    private void startServer() {
        if (serverThread == null) {
            serverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        acceptConnections();
                    } catch (Throwable t) {
                        if (serverSocket != null) {
                            try {
                                serverSocket.close();
                                serverSocket = null;
                            } catch (IOException e) {

                            }
                        }
                        t.printStackTrace();
                    }

                }
            });
            serverThread.start();
        }
    }

    /**
     * Binds only to the loopback address on the pooled port; a backlog of 0 means the default. If
     * binding fails, the error listeners run and stop() releases the port.
     */
    private void acceptConnections() {
        try {
            serverSocket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        } catch (UnknownHostException e) {
            BrivalixSDK.HandleError(new SDKException("Unknown host exception", e), false);
            this.errorListeners.run();
            this.stop();
            return;
        } catch (IOException e) {
            BrivalixSDK.HandleError(new SDKException("Could not create ProxyStream server socket", e), false);
            this.errorListeners.run();
            this.stop();
            return;
        }

        // Each client is served on its own thread, so a second connection (a seek) is not held up
        // by the first.
        while (!stopped) {
            try {
                final Socket client = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handleClient(client);
                    }
                }).start();
            } catch (IOException e) {
                // stop() closes serverSocket, which makes accept() throw and ends this loop.
                break;
            }
        }
    }

    /**
     * The order is needed. HEAD sizes the buffer, the tail fetch fills its last bytes, and then
     * the GET fills from offset 0. The server starts only once the GET returns 200, so no client
     * connects before the buffer and tail exist.
     */
    private void downloadMedia() throws SDKException {
        int readyThreshold = BrivalixSDK.GetCurrentConfiguration().getAdPreloadThreshold();
        fetchContentLength();

        if (!failed) {
            BrivalixSDK.Ads.GetCurrentTransactionDetails().mediaSize = buffer.length;
            // Download the last bytes of the file before the main download
            RangeRequest rangeReq = new RangeRequest();
            // The tail starts one byte before buffer.length - prefetchBytes, clamped at 0. E.g.
            // length 1000 and prefetch 100 fetch 899..999; the GET below fills 0..899, so byte 899
            // is written twice.
            rangeReq.start = Math.max(buffer.length - 1 - prefetchBytes, 0);
            rangeReq.end = buffer.length - 1;
            fetchRange(rangeReq);
            if (!failed) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        startServer();
                        InputStream input = conn.getInputStream();
                        bytesReady = 0;
                        while (true) {
                            // The read stops short of the tail. With length 1000 and prefetch 100,
                            // once bytesReady reaches 900 this is 0, read returns 0, and the else
                            // branch ends the loop normally. max(0, ...) keeps the count
                            // non-negative.
                            int bytesToRead = Math.max(0, Math.min(buffer.length - prefetchBytes - bytesReady, 512));
                            int result = input.read(buffer, bytesReady, bytesToRead);
                            if (result > 0) {
                                bytesReady += result;

                                if (!readyNotified) {
                                    // readyThreshold is a percentage compared with getProgress();
                                    // with threshold 20 and length 1000, ready fires once
                                    // bytesReady reaches 200. The flag makes it fire at most once.
                                    if (getProgress() >= readyThreshold) {
                                        this.readyListeners.run();
                                        readyNotified = true;
                                    }
                                }

                                // A stopped stream returns here without caching the partial
                                // buffer.
                                if (stopped) {
                                    return;
                                }

                            } else {
                                // The body ended before the length HEAD gave.
                                if (bytesReady < buffer.length - prefetchBytes) {
                                    throw new SDKException("Media download ended early");
                                }
                                if (!readyNotified) {
                                    this.readyListeners.run();
                                    readyNotified = true;
                                }

                                break;
                            }
                        }
                        // Publishes the tail as ready as well, so whole-file and waiting range
                        // streams can send past the prefetch boundary.
                        bytesReady = buffer.length;
                        conn.disconnect();

                        // Only a download that ran to the end reaches the cache.
                        cacheMedia();

                    } else {
                        BrivalixSDK.Log.info("HTTP Issue, code:" + conn.getResponseCode());
                        markFailed();
                    }
                } catch (MalformedURLException e) {
                    throw new SDKException("Invalid media URL", e);
                } catch (IOException e) {
                    throw new SDKException("Could not download media", e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }
    }

    /**
     * Sizes the buffer from the HEAD reply's Content-Length. A missing, non-numeric or
     * out-of-int-range header fails parseInt and becomes "Invalid media length". A negative value
     * is rejected, and any status other than 200 throws.
     */
    private void fetchContentLength() throws SDKException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(this.url).openConnection();
            conn.setRequestMethod("HEAD");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int length;
                try {
                    length = Integer.parseInt(conn.getHeaderField("Content-Length"));
                } catch (NumberFormatException e) {
                    throw new SDKException("Invalid media length", e);
                }
                if (length < 0) {
                    throw new SDKException("Invalid media length:" + length);
                }
                buffer = new byte[length];
                conn.disconnect();
            } else {
                throw new SDKException("Could not download media, http code:" + conn.getResponseCode());
            }
        } catch (MalformedURLException e) {
            throw new SDKException("Invalid media URL", e);
        } catch (IOException e) {
            throw new SDKException("Could not download media URL", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void cacheMedia() {
        if(BrivalixSDK.GetCurrentConfiguration().isAdVideoCacheEnabled()) {
            BrivalixSDK.Ads.GetVideoCache().store(this.url, this.buffer);
        }
    }

    /**
     * Runs on the download thread, so error listeners are invoked there.
     */
    private void markFailed() {
        this.failed = true;
        this.errorListeners.run();
    }

    @Override
    public String getUrl() {
        // Combines the loopback host, pooled port and fileName; the server never looks at the
        // request path.
        return "http://127.0.0.1:" + this.port + "/" + this.fileName;
    }

    @Override
    public int getProgress() {
        // Percent of the buffer filled by the main download, truncated: 512 of 1000 bytes gives
        // 51. It is 0 before HEAD and after stop(). It stays below 100 until the final bytesReady
        // assignment, since the tail is not counted.
        return buffer == null ? 0 : (int) (((float) bytesReady / buffer.length) * 100f);
    }

    @Override
    public Scheduler getReadyListeners() {
        return this.readyListeners;
    }

    @Override
    public void start() {
        // Returns at once; readiness and failure are reported later through the listener
        // schedulers from background threads.
        this.startDownload();
    }

    @Override
    public void stop() {

        // Runs only once. Closing serverSocket unblocks accept(), the interrupts end sleeps in the
        // server and download threads, and client threads see stopped on their next chunk.
        if (!stopped) {
            stopped = true;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ex) {

                }
            }
            if (serverThread != null) {
                serverThread.interrupt();
            }
            if (downloadThread != null) {
                downloadThread.interrupt();
            }

            // The port goes back to IdPool for a later stream to reuse.
            IdPool.releaseId(this.port);
            this.buffer = null;
            serverThread = null;
            downloadThread = null;
        }

    }

    @Override
    public Scheduler getErrorListeners() {
        return this.errorListeners;
    }

    /**
     * Current time in GMT with English day and month names, in the form used by the Date and
     * Last-Modified headers.
     */
    String httpDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(calendar.getTime()) + " GMT";
    }
}
