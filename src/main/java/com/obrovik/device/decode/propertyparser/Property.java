/*
 * Plain bean for one parsed property: each field has a getter and setter pair, and nothing is
 * checked or converted on the way in or out. Until set, the int fields hold 0 and the strings
 * null.
 */
package com.obrovik.device.decode.propertyparser;

/**
 * One decoder property of a symbology, as the property XML describes it.
 */
public class Property {
    private int id;
    private String name;
    private String displayName;
    private String valueType;
    /**
     * min and max are kept as given; no setter checks that min is at most max or that value lies
     * between them.
     */
    private int min;
    private int max;
    /**
     * The discrete entries and their values are each one string, not a list; this class never
     * splits or pairs them.
     */
    private String discreteEntryValues;
    private String discreteEntries;
    /**
     * value and defaultValue are strings whatever valueType says, so the caller must parse a
     * numeric setting before comparing it with min or max.
     */
    private String value;
    private String defaultValue;
    private int paramNum;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public String getDiscreteEntryValues() {
        return discreteEntryValues;
    }

    public void setDiscreteEntryValues(String discreteEntryValues) {
        this.discreteEntryValues = discreteEntryValues;
    }

    public String getDiscreteEntries() {
        return discreteEntries;
    }

    public void setDiscreteEntries(String discreteEntries) {
        this.discreteEntries = discreteEntries;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getParamNum() {
        return paramNum;
    }

    public void setParamNum(int paramNum) {
        this.paramNum = paramNum;
    }
}
