/*
 * Maps placement IDs to lists of VAST ad file names read from a JSON config, and opens one of
 * those files at random on request. loadConfig must run first: it parses ads.cfg from the store
 * path into the shared static placements map and sets the initialized flag that openRandomAd
 * checks. openRandomAd then resolves the chosen name under the root directory's VAST folder and
 * returns an open stream that the caller has to close.
 */
package co.brivalix.adconfig;

import android.util.JsonReader;

import co.brivalix.localstore.LocalStore;
import co.brivalix.vast.VASTException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AdConfigLoader {

    private static final String AD_CONFIG_FILE = "ads.cfg";
    private static final String VAST_DIR = "/VAST/";
    private static boolean initialized = false;
    private static Map<String,List<String>> placements = new HashMap<>();
    /**
     * Throws VASTException when the config was never loaded, the placement is unknown or the file
     * is missing. Each call draws uniformly; with two ads, nextInt(2) picks index 0 or 1. Lists
     * are never empty because readPlacement drops empty ones, so nextInt never receives 0.
     */
    public static InputStream openRandomAd(String placementId) throws VASTException{
        if(!initialized) throw new VASTException("No Ad, not init",null);

        List<String> ads = placements.get(placementId);
        if(ads == null) throw new VASTException("No Ad, placement not found", null);

        final String adFileName = ads.get(new Random().nextInt(ads.size()));

        try {
            return new FileInputStream(LocalStore.getRootDirectory() + VAST_DIR + adFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new VASTException("No Ad, ad not found",e);
        }
    }

    /**
     * Parses the array under "Placements" into a fresh map. loadConfig assigns it to the field
     * only after the whole array has parsed, so a failure midway leaves the previous map in place.
     */
    private static Map<String, List<String>> readPlacements(JsonReader reader) throws IOException {

        Map<String,List<String>> map = new HashMap<>();

        reader.beginArray();

        while (reader.hasNext()) {
            readPlacement(reader,map);
        }

        reader.endArray();

        return map;
    }

    /**
     * Expects a top-level object whose "Placements" key holds the placement array; other keys are
     * skipped. A missing file leaves the loader uninitialized. An IOException after the file opens
     * still marks it initialized, keeping whatever was parsed.
     */
    public static void loadConfig(){
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(LocalStore.getStorePath() + AD_CONFIG_FILE);

            BufferedReader bufreader = new BufferedReader(new InputStreamReader(stream));
            JsonReader reader = new JsonReader(bufreader);

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                switch (name){
                    case "Placements":
                        placements = readPlacements(reader);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        initialized = true;

    }

    /**
     * Reads one object such as {"ID":"1234-5678-9012","Ads":["a.xml"]}; keys may come in any order
     * and unknown keys are skipped.
     */
    private static void readPlacement(JsonReader reader, Map<String, List<String>> placementMap) throws IOException {
        String id = null;

        List<String> ads = new ArrayList<>();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name){
                case "ID":
                    id = reader.nextString();
                    break;
                case "Ads":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        ads.add(reader.nextString());
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // Entries lacking an ID or with no ads are dropped, and a repeated ID replaces the earlier
        // entry.
        if(ads.size() > 0 && id != null)
            placementMap.put(id,ads);
    }

}
