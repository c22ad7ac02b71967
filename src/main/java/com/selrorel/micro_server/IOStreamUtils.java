/*
 * Blocking helpers for reading an InputStream: one reads a single CRLF-terminated line byte by
 * byte, and the other drains a whole stream into a UTF-8 string.
 */
package com.selrorel.micro_server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOStreamUtils {
    /**
     * Returns the line with its CRLF kept, or the bytes up to end of stream. Null stands for two
     * cases: an empty read at end of stream and a bare blank line.
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c1 = 0;
        int c2 = 0;
        // c1 and c2 hold the last two bytes read, so the loop stops right after a '\r' followed by
        // '\n'; a lone '\n' does not end the line.
        while (c2 != -1 && (c1 != '\r' || c2 != '\n')) {
            c1 = c2;
            c2 = in.read();
            if (c2 != -1) {
                // Each byte becomes one char, so multi-byte UTF-8 text is not decoded here.
                sb.append((char) c2);
            }
        }
        String string = sb.toString();
        return (string.length() == 0 || string.equals("\r\n")) ? null : string;
    }

    public static String inputStreamToString(InputStream is) {
        String result = null;
        if (is != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads in 2048-byte chunks; the stream is left open.
            byte[] buffer = new byte[2048];
            try {
                int readCount;
                while ((readCount = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, readCount);
                }
                // Decoding waits until all bytes are in, so a multi-byte character split across
                // two chunks stays whole; on IOException the result stays null.
                result = baos.toString("UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return result;
    }
}
