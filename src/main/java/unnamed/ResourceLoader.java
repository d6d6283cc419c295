/*
 * Loads AnimatedImage resources through a cache keyed by normalized name, frees cached bitmaps on
 * demand, and holds the game's SettingsStore. load may pick among ';'-separated variants of a
 * name. releaseUnused drops every entry whose image is not marked scaled.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.Application;

import java.util.Enumeration;
import com.omnigsoft.minifc.miniawt.MathUtil;

public final class ResourceLoader {
    private ObjectTable cache;
    private SettingsStore settings = new SettingsStore();

    public ResourceLoader() {
        cache = new ObjectTable();
    }

    /** The game's settings; InputPad stores each accepted text here. */
    public final SettingsStore getSettings() {
        return settings;
    }

    public final AnimatedImage load(String baseDir, String name, boolean transparent) {
        return load(baseDir, name, transparent, false);
    }

    public final AnimatedImage load(String baseDir, String name, boolean transparent, boolean persistent) {
        int imageIdx;
        String key;
        AnimatedImage img;

        if (name == null) {
            return null;
        }
        imageIdx = 1;
        if (name.indexOf(';') != -1) {
            String[] parts;
            int numImages;
            int tries;

            numImages = (parts = PathUtil.split(PathUtil.stripChars(name, " \t()").toString(), ';')).length;
            // Variants are tried from the device's preferred index downward, clamped to 1..count,
            // until one is non-empty and exists. For example, "a;b;c" with preference 3 tries c,
            // then b, then takes a without a check once tries reaches 0.
            tries = com.omnigsoft.minifc.miniawt.DeviceInfo.preferredVariant;
            do {
                imageIdx = MathUtil.clamp(tries, 1, numImages);
                name = parts[imageIdx - 1];
            } while (--tries > 0 && (name.length() == 0 || !Application.checkResourceExistence(baseDir, name)));
        }
        key = PathUtil.normalize(name);
        img = (AnimatedImage)cache.get(key);
        // A cached image whose bitmap has been released is loaded again under the same key.
        if (img == null || img.currentImage == null) {
            img = new AnimatedImage(PathUtil.join(baseDir, name), transparent, persistent);
            cache.put(key, img);
        }
        // The chosen variant index, 1 when there are no variants, is written onto the shared
        // cached object on each call.
        img.frameDivisor = imageIdx;
        return img;
    }

    public final void releaseUnused() {
        int n;
        String[] keys;
        int i;
        Enumeration keyEnum;
        AnimatedImage img;

        // Keys are copied out first so that entries can be removed while walking them.
        n = cache.size();
        keys = new String[n];
        i = 0;
        keyEnum = cache.keys();
        while (keyEnum.hasMoreElements()) {
            keys[i++] = (String)keyEnum.nextElement();
        }
        for (i = 0; i < n; i++) {
            int j;

            if ((img = (AnimatedImage)cache.get(keys[i])).scaled) {
                continue;
            }
            cache.remove(keys[i]);
            if (img.settings != null) {
                img.settings.release();
                img.settings = null;
            }
            if (img.currentImage == null) {
                continue;
            }
            // A single-frame image recycles its current bitmap; otherwise each frame is recycled
            // and the frame array is dropped.
            if (img.frameCount == 1) {
                img.currentImage.recycle();
            } else {
                for (j = 0; j < img.frameCount; j++) {
                    img.frames[j].recycle();
                }
                img.frames = null;
            }
            img.currentImage = null;
        }
    }
}
