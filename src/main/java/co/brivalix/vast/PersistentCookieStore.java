/*
 * Keeps HTTP cookies in a map keyed by domain and then by path, and mirrors changes to one file
 * under the local store root. The constructor loads that file, or writes a fresh one when it is
 * missing or yields no cookies. add and removeAll rewrite the whole file on every call, and remove
 * does so when it finds a matching name. Because HttpCookie hides its creation time, addCookie
 * records each cookie's absolute expiry in a side map, and writeCookies stores that time in place
 * of the relative max age. Save failures go to BrivalixSDK.HandleError and are not thrown to
 * callers.
 */
package co.brivalix.vast;

import SevenZip.SevenZipWrapper;

import co.brivalix.errorhandling.SDKException;
import co.brivalix.localstore.LocalStore;
import co.brivalix.sdk.BrivalixSDK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cookie store kept in memory and persisted to the local store directory.
 */
public class PersistentCookieStore implements CookieStore {

    /**
     * Written first in the file, and load rejects any other value. A file in an older layout
     * therefore reads as empty and the constructor overwrites it.
     */
    private static final int VERSION = 2;
    private static final String FILE_NAME = "/cfgstore";
    /**
     * The outer key is the cookie's domain and the inner key its path. addCookie replaces a cookie
     * with the same name in the same list, so names are unique per domain and path.
     */
    private Map<String, Map<String, List<HttpCookie>>> cookies;
    /**
     * When each cookie with a max age expires, in epoch milliseconds. HttpCookie keeps its creation
     * time to itself, so this is what the file stores for it.
     */
    private Map<HttpCookie, Long> expiries = new HashMap<>();

    /**
     * Checking for the file first means a missing file is created at once. An existing file that
     * yields no cookies is overwritten with the current map: it may be unreadable, have the wrong
     * version or ID, or simply be empty.
     */
    public PersistentCookieStore() {
        String fileName = LocalStore.getRootDirectory().getAbsolutePath() + FILE_NAME;
        File file = new File(fileName);
        if (file.exists()) {
            // Read file
            cookies = readCookies();
            if (cookies.size() == 0) {
                // Rewrite the file when nothing could be read from it
                try {
                    save();
                } catch (VASTException e) {
                    BrivalixSDK.HandleError(e);
                }
            }
        } else {
            // Start with an empty store
            cookies = new HashMap<>();
            try {
                save();
            } catch (VASTException e1) {
                BrivalixSDK.HandleError(e1);
            }
        }
    }

    /**
     * File layout: an int version and the tracking ID as UTF, then a SevenZipWrapper payload. The
     * payload holds an int count and, per cookie, its string, domain and path as UTF and its expiry
     * time in epoch milliseconds as long (negative for a cookie without a max age, stored as its
     * max age). Throws SDKException when the version or ID differs.
     */
    private Map<String, Map<String, List<HttpCookie>>> load(InputStream stream) throws SDKException {
        // This local map shadows the field, so addCookie fills it. Expiries still go into the
        // shared expiries field.
        Map<String, Map<String, List<HttpCookie>>> cookies = new HashMap<>();
        DataInputStream dataIn = new DataInputStream(stream);
        try {
            int version = dataIn.readInt();
            if (version != VERSION) {
                throw new SDKException("Cannot read out of date cfgstore");
            }

            // Ties the file to the current tracking ID with dashes removed. A file written under
            // another ID throws here, and readCookies turns that into an empty map.
            String id = dataIn.readUTF();
            if (!id.equals(getTrackingId())) {
                throw new SDKException("Invalid ID for cfgstore");
            }

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // DataInputStream adds no buffering, so the raw stream is positioned right after the
            // ID string. The bytes that SevenZipWrapper.a puts into outStream are then read as the
            // cookie records.
            SevenZipWrapper.a(stream, outStream);

            ByteArrayInputStream intStream = new ByteArrayInputStream(outStream.toByteArray());
            DataInputStream dataStream = new DataInputStream(intStream);

            int length = dataStream.readInt();
            for (int i = 0; i < length; i++) {
                String cookieStr = dataStream.readUTF();
                // Only the first parsed cookie is kept. Domain, path and expiry are stored as
                // separate fields and set here, since toString() gives only name=value for version
                // 0 cookies. The max age is what is left of the cookie's lifetime, 0 once it is over.
                HttpCookie cookie = HttpCookie.parse(cookieStr).get(0);
                cookie.setDomain(dataStream.readUTF());
                cookie.setPath(dataStream.readUTF());
                long expiry = dataStream.readLong();
                // Example: a stored expiry 90,000 ms after now gives max age 90. One already past
                // gives 0, and a stored -1 stays -1.
                cookie.setMaxAge(expiry < 0 ? expiry : Math.max(0, (expiry - System.currentTimeMillis()) / 1000));

                addCookie(cookies, cookie);
            }
        } catch (IOException e) {
            //ignored
        }

        // An IOException anywhere, including running out of data, is swallowed here, and the
        // cookies read so far are returned.
        return cookies;
    }

    /**
     * Overwrites the whole file with the in-memory map. Failing to open, write or close the file
     * reaches the VASTException path.
     */
    private void save() throws VASTException {
        try {
            String fileName = LocalStore.getRootDirectory().getAbsolutePath() + FILE_NAME;
            FileOutputStream fileOutputStream = new FileOutputStream(fileName);
            writeCookies(fileOutputStream, cookies);

            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            throw new VASTException("Could not save cfgstore", e);
        } catch (IOException e) {
            throw new VASTException("Could not save cfgstore", e);
        }
    }

    /**
     * Mirrors load: the version and ID go straight to outStream through dataOut. The records are
     * built in a byte array and then passed with outStream to SevenZipWrapper.b. Expired cookies
     * are not written.
     */
    private void writeCookies(OutputStream outStream, Map<String, Map<String, List<HttpCookie>>> cookies) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(outStream);

        int cookieCount = 0;
        for (Map<String, List<HttpCookie>> cookiePathTable : cookies.values()) {
            for (List<HttpCookie> cookieList : cookiePathTable.values()) {
                cookieCount += cookieList.size();
            }
        }

        dataOut.writeInt(VERSION);
        dataOut.writeUTF(getTrackingId());

        ByteArrayOutputStream intermediateStream = new ByteArrayOutputStream();
        DataOutputStream iDataStream = new DataOutputStream(intermediateStream);

        iDataStream.writeInt(cookieCount);
        for (Map<String, List<HttpCookie>> cookiePathTable : cookies.values()) {
            for (List<HttpCookie> cookieList : cookiePathTable.values()) {
                for (HttpCookie cookie : cookieList) {
                    if (!cookie.hasExpired()) {
                        iDataStream.writeUTF(cookie.toString());
                        iDataStream.writeUTF(cookie.getDomain());
                        iDataStream.writeUTF(cookie.getPath());
                        // A cookie with max age 60 added at time T is written as T + 60,000. A
                        // negative max age is written unchanged, which load treats as "no max
                        // age".
                        iDataStream.writeLong(cookie.getMaxAge() < 0 ? cookie.getMaxAge() : expiries.get(cookie));
                    }
                }
            }
        }
        byte[] cookieData = intermediateStream.toByteArray();
        ByteArrayInputStream inStream = new ByteArrayInputStream(cookieData);

        SevenZipWrapper.b(inStream, outStream);
    }

    /**
     * Creates the domain and path buckets on first use, then swaps out any cookie with an equal
     * name (case-sensitive) in that bucket. Only a cookie with max age of zero or more gets an
     * expiry entry.
     */
    private void addCookie(Map<String, Map<String, List<HttpCookie>>> cookies, HttpCookie cookie) {
        Map<String, List<HttpCookie>> domain = cookies.get(cookie.getDomain());
        if (domain == null) {
            domain = new HashMap<>();
            cookies.put(cookie.getDomain(), domain);
        }

        List<HttpCookie> cookiePath = domain.get(cookie.getPath());
        if (cookiePath == null) {
            cookiePath = new ArrayList<>();
            domain.put(cookie.getPath(), cookiePath);
        }

        for (HttpCookie existing : cookiePath) {
            if (existing.getName().equals(cookie.getName())) {
                cookiePath.remove(existing);
                // Leaving right after the removal is required, because iterating the ArrayList
                // further after a structural change would throw ConcurrentModificationException.
                break;
            }
        }
        cookiePath.add(cookie);
        // A cookie is added as it is set or read, so its lifetime counts from now.
        if (cookie.getMaxAge() >= 0) {
            // Example: max age 120 added at time T records T + 120,000 ms.
            expiries.put(cookie, System.currentTimeMillis() + cookie.getMaxAge() * 1000);
        }
    }

    /**
     * A failure to open, read or validate the file yields an empty map rather than an exception.
     * The finally block closes the stream even when load throws.
     */
    private Map<String, Map<String, List<HttpCookie>>> readCookies() {
        try {
            String fileName = LocalStore.getRootDirectory().getAbsolutePath() + FILE_NAME;
            FileInputStream stream = new FileInputStream(fileName);
            try {
                return load(stream);
            } finally {
                stream.close();
            }
        } catch (FileNotFoundException e) {
            return new HashMap<>();
        } catch (IOException e) {
            return new HashMap<>();
        } catch (SDKException e) {
            return new HashMap<>();
        }
    }

    /**
     * Used both as the file's ID header and as the OAID cookie value. Every dash is removed, so
     * "ab-cd" becomes "abcd".
     */
    private static String getTrackingId() {
        return BrivalixSDK.Ads.GetTrackingInfo().getId().replace("-", "");
    }

    /**
     * The uri is ignored: cookies are filed only by their own domain and path. A cookie named
     * exactly OAID has its value replaced by the tracking ID before it is stored.
     */
    @Override
    public void add(URI uri, HttpCookie cookie) {
        if (cookie.getName().equals("OAID")) {
            cookie.setValue(getTrackingId());
        }
        addCookie(cookies, cookie);

        try {
            save();
        } catch (VASTException e) {
            BrivalixSDK.HandleError(e);
        }
    }

    /**
     * The URI host must equal a stored domain key exactly. Every path bucket whose key occurs
     * anywhere inside the URI path is included, so path /ads/v1 picks up buckets / and /ads.
     * Expired cookies are skipped. If any exception is thrown, such as for a null path, the
     * cookies collected so far are returned.
     */
    @Override
    public List<HttpCookie> get(URI uri) {
        ArrayList<HttpCookie> cookieList = new ArrayList<>();
        try {
            String domain = uri.getHost();
            String path = uri.getPath();

            Map<String, List<HttpCookie>> cookiePathTable = cookies.get(domain);
            if (cookiePathTable != null) {
                for (String cookiePath : cookiePathTable.keySet()) {

                    if (path.contains(cookiePath)) {
                        List<HttpCookie> pathCookies = cookiePathTable.get(cookiePath);
                        for (HttpCookie cookie : pathCookies) {
                            if (cookie.hasExpired()) {
                                continue;
                            }
                            cookieList.add(cookie);
                        }
                    }
                }
            }
        } catch (Throwable error) {
            //IGNORE
        }
        return cookieList;
    }

    @Override
    public List<HttpCookie> getCookies() {
        List<HttpCookie> cookieList = new ArrayList<HttpCookie>();

        for (Map<String, List<HttpCookie>> cookiePathTable : cookies.values()) {
            for (List<HttpCookie> pathCookies : cookiePathTable.values()) {
                for (HttpCookie cookie : pathCookies) {
                    if (cookie.hasExpired()) {
                        continue;
                    }
                    cookieList.add(cookie);
                }
            }
        }

        return cookieList;
    }

    /**
     * Always a new empty list, since the store keeps no link from cookies to URIs.
     */
    @Override
    public List<URI> getURIs() {
        return new ArrayList<>();
    }

    /**
     * Unlike get, this needs the URI path to equal a bucket key exactly. The first cookie with the
     * same name is removed, the file is rewritten and List.remove's result is returned. With no
     * match it returns false without saving.
     */
    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        String domain = uri.getHost();
        String path = uri.getPath();
        boolean ret = false;

        Map<String, List<HttpCookie>> cookiePathTable = cookies.get(domain);
        if (cookiePathTable == null) {
            return false;
        }
        List<HttpCookie> cookiePath = cookiePathTable.get(path);
        if (cookiePath == null) {
            return false;
        }

        for (HttpCookie existing : cookiePath) {
            if (existing.getName().equals(cookie.getName())) {
                ret = cookiePath.remove(existing);

                try {
                    save();
                } catch (VASTException e) {
                    BrivalixSDK.HandleError(e);
                }

                return ret;
            }
        }

        return ret;
    }

    /**
     * Returns true when at least one domain bucket existed before clearing, even if its lists were
     * empty.
     */
    @Override
    public boolean removeAll() {
        boolean ret = !cookies.isEmpty();

        cookies.clear();

        try {
            save();
        } catch (VASTException e) {
            BrivalixSDK.HandleError(e);
        }

        return ret;
    }
}
