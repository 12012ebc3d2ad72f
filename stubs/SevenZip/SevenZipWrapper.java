// Stand-in for the SevenZip LZMA library's wrapper (SevenZip.SevenZipWrapper) that the SDK packs
// its cookie store with. It hands on to org.tukaani:xz: b packs a stream into the .lzma format
// (with an end marker, so no size is needed up front) and a unpacks it.
package SevenZip;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAInputStream;
import org.tukaani.xz.LZMAOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SevenZipWrapper {

    /** Unpacks the LZMA stream in {@code in} into {@code out}. Neither stream is closed. */
    public static void a(InputStream in, OutputStream out) throws IOException {
        new LZMAInputStream(in).transferTo(out);
    }

    /**
     * Packs all of {@code in} as an LZMA stream into {@code out}. Neither stream is closed. Preset
     * 0 (a 256 KiB dictionary) keeps each call to a few MiB of memory; the payloads are small.
     */
    public static void b(InputStream in, OutputStream out) throws IOException {
        LZMAOutputStream lzma = new LZMAOutputStream(out, new LZMA2Options(0), -1);
        in.transferTo(lzma);
        lzma.finish();
    }
}
