/*
 * Turns a font family number and a Typeface style into an asset path and returns a Typeface for
 * it, creating each one only on its first request. Family 0 maps to Scada and 1 to Lora, so
 * getTypeface(1, Typeface.ITALIC) loads fonts/Lora-Italic.ttf; any other family or style throws
 * IllegalArgumentException before the cache is touched.
 */
package com.brilevio.paperback.view;

import android.graphics.Typeface;

import com.brilevio.paperback.Paperback;

import java.util.HashMap;

public class FontLoader {
    /**
     * Static for the whole process and keyed by the full asset path, so all callers share one
     * Typeface per font file.
     */
    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();

    public static Typeface getTypeface(int typeface, int style) {
        String typefaceName = "fonts/";

        switch (typeface) {
            case 0:
                typefaceName += "Scada-";
                break;
            case 1:
                typefaceName += "Lora-";
                break;

            default:
                throw new IllegalArgumentException("No such font." +
                        "Please, use enum from this class to choose one.");
        }

        switch (style) {
            case Typeface.NORMAL:
                typefaceName += "Regular.ttf";
                break;
            case Typeface.BOLD:
                typefaceName += "Bold.ttf";
                break;
            case Typeface.ITALIC:
                typefaceName += "Italic.ttf";
                break;
            case Typeface.BOLD_ITALIC:
                typefaceName += "BoldItalic.ttf";
                break;

            default:
                throw new IllegalArgumentException("No such style." +
                        "Please, use enum from this class to choose one.");
        }

        // Typefaces are created once per asset path and cached
        if (!typefaceCache.containsKey(typefaceName)) {
            Typeface typefaceInstance = Typeface.
                    createFromAsset(Paperback.getInstance().getAssets(), typefaceName);

            typefaceCache.put(typefaceName, typefaceInstance);
        }

        return typefaceCache.get(typefaceName);
    }
}
