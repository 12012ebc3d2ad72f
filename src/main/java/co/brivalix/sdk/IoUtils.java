/*
 * Static helpers that read a JSON string array and copy bytes between streams or byte buffers
 * through a 512-byte scratch array.
 */
package co.brivalix.sdk;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class IoUtils
{

    public static List<String> readStringArray(JsonReader reader) throws IOException
    {
        List<String> strings = new ArrayList<>();

        // The reader must sit at an array of strings; [] yields an empty list and a non-string
        // element throws.
        reader.beginArray();

        while(reader.hasNext()) {
            strings.add(reader.nextString());
        }

        reader.endArray();

        return strings;
    }

    private static final int BUFFER_SIZE = 0x200;

    /**
     * Copies until read returns 0 or less; out is neither flushed nor closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;

        while ((len = in.read(buffer, 0, buffer.length)) > 0) out.write(buffer, 0, len);
    }

    public static void copyBuffer(ByteBuffer src, ByteBuffer dst, int length)
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        // For length 1300: two 512-byte blocks, then 276 bytes; both buffer positions advance by
        // length.
        int blocks = length / BUFFER_SIZE;
        int remainder = length % BUFFER_SIZE;

        for(int i = 0; i < blocks; i++)
        {
            src.get(buffer);
            dst.put(buffer);
        }

        if (remainder > 0)
        {
            src.get(buffer, 0, remainder);
            dst.put(buffer, 0, remainder);
        }
    }

}
