package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {

    /**
     * Resource names are taken from the jar root; on failure GameMenu.lastError records the error
     * and null is returned, so callers must check.
     */
    public final DataInputStream openStream(String resourceName) {
        try {
            InputStream stream = getClass().getResourceAsStream("/" + resourceName);
            // A missing resource gives a null stream: fail here, not at the first read.
            if (stream == null) {
                throw new IOException(resourceName);
            }
            return new DataInputStream(stream);
        } catch (Exception exception) {
            GameMenu.lastError = "EXCEPTION2";
            return null;
        }
    }

}
