/*
 * A process-wide store of images preloaded from a folder, looked up by file name. Config consults
 * it before it asks the resource loader.
 */
package org.wellarel.image;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.wellarel.net.ResourceLoader;

public class ImageStore
{
    private static final String[] EXTENSIONS = { ".gif", ".jpg", ".jpeg", ".png", ".bmp" };

    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** Reads every image file of dir into the store, keyed by its file name. */
    public static void load(String dir, ResourceLoader loader, boolean debug)
            throws FileNotFoundException
    {
        File folder = new File(dir);
        if (!folder.exists()) {
            throw new FileNotFoundException("image store folder not found: " + dir);
        }
        if (!folder.isDirectory()) {
            throw new FileNotFoundException("image store is not a folder: " + dir);
        }
        File[] files = folder.listFiles();
        if (files == null) {
            throw new FileNotFoundException("can not list image store folder: " + dir);
        }
        for (File file : files) {
            if (!file.isFile() || !isImageName(file.getName())) {
                continue;
            }
            byte[] data = loader.loadBytes(file.toURI().toString());
            if (data != null) {
                images.put(file.getName(), data);
                if (debug) {
                    System.out.println("image store: " + file.getName());
                }
            }
        }
    }

    /** The bytes stored under name, or null. */
    public static byte[] get(String name) {
        return images.get(name);
    }

    private static boolean isImageName(String name) {
        String lower = name.toLowerCase();
        for (String ext : EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
