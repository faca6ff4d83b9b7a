package com.obrovik.imagealgorithm.decode;

/**
 * A symbology's setting, as LegacyCameraScanner.getAllSymbologiesSetting lists them.
 */
public class SymbologySettingItem {
}
