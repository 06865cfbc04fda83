/*
 * A loaded image: the raw bytes, their format sniffed from the magic bytes, and the decoded
 * picture with its size. JPEG and PNG bytes can be embedded in a PDF as they are.
 */
package org.wellarel.html.box.image;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageResource
{
    public int width;
    public int height;

    private final byte[] data;
    private final String id;
    private final String format;
    private final Image image;

    /** Decodes data with ImageIO; IOException when it is not a readable image. */
    public ImageResource(byte[] data, String id) throws IOException {
        this.data = data;
        this.id = id;
        this.format = sniffFormat(data);
        java.awt.image.BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));
        if (decoded == null) {
            throw new IOException("unsupported image format: " + id);
        }
        image = decoded;
        width = decoded.getWidth();
        height = decoded.getHeight();
    }

    private static String sniffFormat(byte[] d) {
        if (d.length >= 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[2] & 0xff) == 0xff) {
            return "jpeg";
        }
        if (d.length >= 4 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "png";
        }
        if (d.length >= 4 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F' && d[3] == '8') {
            return "gif";
        }
        return null;
    }

    /** True for JPEG and PNG data, which a PDF can take without re-encoding. */
    public boolean isEncoded() {
        return "jpeg".equals(format) || "png".equals(format);
    }

    public byte[] getData() {
        return data;
    }

    /** "jpeg", "png", "gif", or null for other formats. */
    public String getFormat() {
        return format;
    }

    public String getId() {
        return id;
    }

    /** No separate transparency mask is kept. */
    public byte[] getMask() {
        return null;
    }

    public Image getImage() {
        return image;
    }
}
