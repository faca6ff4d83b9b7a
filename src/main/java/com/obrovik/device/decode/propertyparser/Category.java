package com.obrovik.device.decode.propertyparser;

/**
 * Category for Property.
 */
public class Category {
    /**
     * Decoder
     */
    public static final String CAT_DECODER = "DECODER";

    /**
     * Reader
     */
    public static final String CAT_READER = "READER";

    /**
     * Output
     */
    public static final String CAT_OUTPUT = "OUTPUT";

    /**
     * Format
     */
    public static final String CAT_FORAMT = "FORAMT";

    /**
     * Format - ADF
     */
    public static final String CAT_FORAMT_ADF = "ADF_FORAMT";

    /**
     * Value type -- integer
     */
    public static final String VAL_INTEGER = "INTEGER";

    /**
     * Value type - string
     */
    public static final String VAL_STRING = "STRING";

    /**
     * Value type - boolean
     */
    public static final String VAL_BOOLEAN = "BOOLEAN";

    /**
     * Value type - discrete list
     */
    public static final String VAL_DISCRETE = "DISCRETE";

    /**
     * Value type - list of range.
     */
    public static final String VAL_RANGE = "RANGE";
}
