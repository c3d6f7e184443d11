/*
 * Decompresses a whole DEFLATE stream held in memory, with the zlib wrapper that a default
 * Inflater expects. It returns null after logging through Logger when the data is bad or
 * truncated.
 */
package com.cyrano.tvlauncher.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class GZUtils {

    public static byte[] inflate(byte[] inData) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Inflater decompresser = new Inflater();
        try {
            decompresser.setInput(inData);
            byte[] buf = new byte[256];
            while (!decompresser.finished()) {
                int l = decompresser.inflate(buf);
                // No output while the stream wants more input or a dictionary means no progress is
                // possible. For example, truncated input would otherwise loop forever.
                if (l == 0 && !decompresser.finished() && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    throw new DataFormatException("Incomplete zlib stream");
                }
                outputStream.write(buf, 0, l);
            }
            byte[] outdata = outputStream.toByteArray();
            outputStream.close();
            return outdata;
        } catch (Exception ex) {
            Logger.e("捕获异常", ex);
        } finally {
            // Runs on success and failure alike, releasing the Inflater's native resources.
            decompresser.end();
        }
        return null;
    }
}
