package led.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a whole text file as UTF-8.
 */
public class TextLoader {

    /**
     * @param file The file to read.
     * @param name The name used in the error message.
     * @return The file's text.
     */
    public static String loadText(File file, String name) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to load text from " + name, ex);
        }
    }
}
