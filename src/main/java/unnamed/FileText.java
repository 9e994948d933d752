/*
 * Writes a string's bytes in a chosen charset to a stream, and reads a whole file into a mutable
 * ArrayList using the TextEncoding charset.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

public final class FileText {
    public static void write(OutputStream stream, String text, Charset charset) throws IOException {
        stream.write(text.getBytes(charset));
    }

    /** The file's UTF-8 lines, without their line ends. */
    public static ArrayList readLines(File file) throws IOException {
        return new ArrayList<>(Files.readAllLines(file.toPath(), TextEncoding.charset));
    }
}
