/*
 * Builds Typeface objects and caches them by bold flag and font path, so each combination is
 * loaded only once per process. The value "simsun" is special: it loads simsun.ttc from the app
 * assets when that file exists, and otherwise falls back to the platform default style. Any other
 * value is read as a file path.
 */
package com.selderix.sdk.print;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import java.io.InputStream;

public class TypefaceHelper {

    private static final String TAG = "TypefaceHelper===>";
    /**
     * This cache is shared by all callers. Reads and writes happen only inside a synchronized
     * block on this map.
     */
    private static final ArrayMap<String, Typeface> TYPEFACE_CACHE = new ArrayMap<>();

    public static Typeface get(Context context, boolean isBold, String filePath) {
        // For example, bold simsun gives the key "true_simsun".
        String key = isBold + "_" + filePath;
        Typeface typeface = null;
        synchronized (TYPEFACE_CACHE) {
            if (!TYPEFACE_CACHE.containsKey(key)) {
                Log.e("UROVO_printLog===>", TAG + "TYPEFACE_CACHE not contains " + key);
                try {
                    if (TextUtils.equals(filePath, "simsun")) {
                        boolean isExists = isFileExistsInAssets(context, "simsun.ttc");
                        //若不存在，则取默认
                        if (isExists) {
                            typeface = Typeface.create(Typeface.createFromAsset(context.getAssets(), "simsun.ttc"), isBold ? Typeface.BOLD : Typeface.NORMAL);
                        } else {
                            typeface = Typeface.defaultFromStyle(isBold ? Typeface.BOLD : Typeface.NORMAL);
                        }
                    } else {
                        typeface = Typeface.create(Typeface.createFromFile(filePath), isBold ? Typeface.BOLD : Typeface.NORMAL);
                    }
                    // If creating the font throws, nothing is stored here. The lookup below then
                    // returns null, and the next call tries to load the font again.
                    TYPEFACE_CACHE.put(key, typeface);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Log.e(TAG, TAG + "TYPEFACE_CACHE contains " + key);
            }
            typeface = TYPEFACE_CACHE.get(key);
        }
        return typeface;
    }

    private static boolean isFileExistsInAssets(Context context, String fileName) {
        try {
            AssetManager assetManager = context.getAssets();
            // The only way this checks for the asset is to open it. Any failure to open counts as
            // the file not existing.
            InputStream inputStream = assetManager.open(fileName);
            inputStream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
