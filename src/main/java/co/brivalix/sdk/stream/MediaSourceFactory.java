/*
 * Chooses how an ad video will be read. If the SDK's video cache is enabled and already holds the
 * URL, it returns a FileStreamSource over the cached file. Otherwise it returns a ProxyStream that
 * downloads the video and serves it locally. If a current ad transaction exists, it records
 * whether the cache was hit and the cache's size.
 */
package co.brivalix.sdk.stream;

import co.brivalix.ads.AdTransactionDetails;
import co.brivalix.sdk.BrivalixSDK;

import java.io.File;

public class MediaSourceFactory {
    private MediaSourceFactory() {
    }

    public static MediaSource create(String videoUrl) {
        boolean localCacheHit = false;
        MediaSource result = null;


        if(BrivalixSDK.GetCurrentConfiguration().isAdVideoCacheEnabled()) {
            BrivalixSDK.Log.info("Constructing stream source for:" + videoUrl);
            if(BrivalixSDK.Ads.GetVideoCache().isCached(videoUrl)) {
                File cacheFile = BrivalixSDK.Ads.GetVideoCache().getCachedFile(videoUrl);
                result = new FileStreamSource(cacheFile.getAbsolutePath());
                localCacheHit = true;
            } else {
                result = new ProxyStream(videoUrl);
            }
        } else {
            result = new ProxyStream(videoUrl);
        }

        AdTransactionDetails details = BrivalixSDK.Ads.GetCurrentTransactionDetails();
        if( details != null ) {
            details.localCacheHit = localCacheHit;
            details.localCacheSize = (int)BrivalixSDK.Ads.GetVideoCache().getSize();
        }

        return result;
    }
}
