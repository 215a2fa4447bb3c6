package unnamed;

import java.io.DataInputStream;

public final class ResourceLoader {

    /**
     * Resource names are taken from the jar root; on failure GameMenu.tmp records the error
     * and null is returned, so callers must check.
     */
    public final DataInputStream openStream(String resourceName) {
        try {
            return new DataInputStream(getClass().getResourceAsStream("/" + resourceName));
        } catch (Exception exception) {
            GameMenu.tmp = "EXCEPTION2";
            return null;
        }
    }

}
