package com.obrovik.device.decode.propertyparser;

import java.util.List;

/**
 * Preference {@code PreferenceSymbology} class for describe symbology
 */
public class PreferenceSymbology {
    /**
     * Both names start as empty strings, so the getters return null only if a setter was given
     * null.
     */
    private String symbologyName = "";
    private String category = "";
    /**
     * Null until setPropertyArray runs, which keeps the caller's list itself, so later changes to
     * that list show here.
     */
    private List<Property> propertyList;

    /**
     * To get category name.
     * @return catgory name
     */
    public String getCategoryName() {
        return category;
    }

    /**
     * Set category name to identify the symbology by category.
     * @param name  category name for the symbology's category.
     */
    public void setCategoryName(String name) {
        category = name;
    }

    /**
     * To get symbology name.
     * @return symbology name.
     */
    public String getSymbologyName() {
        return symbologyName;
    }

    /**
     * Set the symbology's name.
     * @param name  Symbology name
     */
    public void setSymbologyName(String name) {
        symbologyName = name;
    }

    /**
     * get the {@link Property} list for the symbology.
     * @return all supported {@link Property} list.
     */
    public List<Property> getPropertyArray() {
        return propertyList;
    }

    /**
     * set PreferenceSymbology PropertyArray.
     * @param propertyList Property List
     */
    public void setPropertyArray(List<Property> propertyList) {
        this.propertyList = propertyList;
    }
}
