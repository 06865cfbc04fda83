/*
 * Per-document access to images and fonts: images come from the preloaded ImageStore or the
 * resource loader, and both images and fonts are cached.
 */
package org.wellarel.config;

import java.util.Arrays;
import java.util.HashMap;

import org.wellarel.font.FontSpec;
import org.wellarel.html.box.image.ImageResource;
import org.wellarel.image.ImageStore;
import org.wellarel.net.ResourceLoader;

public class Config
{
    private static final String[] DEFAULT_FAMILY = { "sans-serif" };

    private final ResourceLoader loader;
    private final HashMap<String, ImageResource> images = new HashMap<>();
    private final HashMap<String, FontSpec> fonts = new HashMap<>();

    public Config(ResourceLoader loader) {
        this.loader = loader;
    }

    /**
     * The image at url: a preloaded ImageStore entry named like the whole url or its last path
     * segment, otherwise whatever the loader fetches. Null when it can not be loaded or decoded.
     */
    public ImageResource loadImage(String url) {
        ImageResource image = images.get(url);
        if (image != null) {
            return image;
        }
        byte[] data = ImageStore.get(url);
        if (data == null) {
            data = ImageStore.get(url.substring(url.lastIndexOf('/') + 1));
        }
        if (data == null) {
            data = loader.loadBytes(url);
        }
        if (data == null) {
            return null;
        }
        try {
            image = new ImageResource(data, url);
        } catch (Exception e) {
            // undecodable or corrupt data
            return null;
        }
        images.put(url, image);
        return image;
    }

    /** A cached font for family/style/size/pdf; text is not used. */
    public FontSpec getFont(String[] family, int style, int size, boolean pdf, String text) {
        if (family == null) {
            family = DEFAULT_FAMILY;
        }
        String key = Arrays.toString(family) + "/" + style + "/" + size + "/" + pdf;
        FontSpec font = fonts.get(key);
        if (font == null) {
            font = new FontSpec(family, style, size, pdf);
            fonts.put(key, font);
        }
        return font;
    }
}
