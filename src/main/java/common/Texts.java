/*
 * Looks up strings by number in /texts.txt, which is read once on first use as UTF-8 and kept as
 * one string. get(5) searches for "\n5=" and returns the text up to the next line break. The
 * leading "\n" added at load lets the first line match the same pattern, and the "=" keeps id 5
 * from matching a line for id 50.
 */
package common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Texts {

    // The lines of /texts.txt, each "id=text", with a line break before the first.
    private static String table;

    public static String get(int id) {
        if (table == null) {
            table = "\n".concat(load("/texts.txt"));
        }
        String key = "\n".concat(Integer.toString(id)).concat("=");
        int start = table.indexOf(key) + key.length();
        // The text runs to the next '\n', so every entry, the last one included, needs a line
        // break after it.
        return table.substring(start, table.indexOf('\n', start));
    }

    private static String load(String name) {
        try {
            InputStream in = Texts.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // Reads byte by byte until end of stream, so the size need not be known.
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            // All bytes are decoded at once, so multi-byte UTF-8 characters are never split.
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
