/*
 * Reads resources from the jar root by name, adding a leading '/', either as an Image or as their
 * full bytes. A missing or unreadable resource gives null instead of an exception.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads the resources of the jar by name. A resource that can't be read gives null.
 */
public final class ResourceLoader {

    public Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            return null;
        }
    }

    public byte[] loadData(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
