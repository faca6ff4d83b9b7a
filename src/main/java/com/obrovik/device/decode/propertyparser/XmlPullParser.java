/*
 * Parses symbology property XML into a list of PreferenceSymbology objects, keeping only the
 * properties that apply to one scanner type. The path overload opens a file and passes the stream
 * to the stream overload. That overload walks pull-parser events: a symbology start tag begins a
 * new object and property list, and each property start tag builds a Property from positional and
 * named attributes plus its text. The symbology end tag stores the object only if some property
 * passed the isSupport filter. Parse and I/O errors are printed and the list built so far is
 * returned, while the path overload returns null for anything thrown to it.
 */
package com.obrovik.device.decode.propertyparser;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * {@code XmlPullParser} class for parsing symbology property XML into {@link PreferenceSymbology} lists.
 */
public class XmlPullParser {
    private static final String TAG = "XmlPullParser";
    /**
     * Guards every Log.d call below, so with false the parser writes nothing to the log except
     * printed stack traces.
     */
    private static boolean DEBUG = false;

    /** XML key */
    private static final String propertygroup_TAG = "propertygroup";
    private static final String propertygrouplist_TAG = "propertygrouplist";
    private static final String profileName_TAG = "profileName";
    private static final String profileEnable_TAG = "profileEnable";
    private static final String scanwedgeEnable_TAG = "scanwedgeEnable";
    private static final String profilePackages_TAG = "profilePackages";
    private static final String symbology_TAG = "symbology";
    private static final String property_TAG = "property";
    private static final String scannertype_TAG = "scannertype";
    private static final String category_TAG = "category";

    // attribute
    private static final String id_TAG = "id";
    private static final String name_TAG = "name";
    private static final String value_type_TAG = "value_type";
    private static final String value_min_TAG = "value_min";
    private static final String value_max_TAG = "value_max";
    private static final String paramNum_TAG = "paramNum";
    private static final String discreteEntryValues_TAG = "discreteEntryValues";
    private static final String discreteEntries_TAG = "discreteEntries";
    private static final String displayName_TAG = "displayName";
    private static final String defaultValue_TAG = "defaultValue";
    private static final String discreteCount_TAG = "discreteCount";

    /**
     * Parse XML to {@link PreferenceSymbology}
     *
     * @param path    xml's path
     * @param type    support scanner type
     * @param editAll is edit all
     * @return preference Symbogloy list or NULL
     */
    public static List<PreferenceSymbology> parsePreferenceFromXML(String path, int type, boolean editAll) {
        // A missing or unreadable file makes FileInputStream throw, which lands in the catch below
        // and yields null rather than an empty list.
        try {
            // get InputStream from file path
            InputStream inputStream = new FileInputStream(path);
            // The stream overload closes the stream in its finally block, so it is not closed
            // here.
            return parsePreferenceFromXML(inputStream, type, editAll);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Parse xml to {@link PreferenceSymbology} passed InputStream
     *
     * @param xmlInput input stream from xml InputStream.
     * @param type    support scanner type
     * @param editAll is edit all symbology
     */
    public static List<PreferenceSymbology> parsePreferenceFromXML(InputStream xmlInput, int type, boolean editAll) {
        // Stays empty when no symbology keeps a supported property, and is returned as-is after a
        // caught parse error.
        List<PreferenceSymbology> profileList = new ArrayList<PreferenceSymbology>();
        // These two hold state between a symbology start tag and its end tag; the property branch
        // appends to attributelist and the end-tag branch hands it to profile.
        PreferenceSymbology profile = null;
        List<Property> attributelist = null;

        // Converted once so isSupport can compare it against comma-separated tokens as text, e.g.
        // type 3 becomes "3".
        String strType = String.valueOf(type);

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            org.xmlpull.v1.XmlPullParser parser = pullParserFactory.newPullParser();
            // The stream is decoded as UTF-8 as given here, not detected from the document.
            parser.setInput(xmlInput, "utf-8");
            int eventType = parser.getEventType();
            // Each event is handled once, and parser.next() at the bottom of the loop advances to
            // the following event.
            while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case org.xmlpull.v1.XmlPullParser.START_DOCUMENT:
                        break;
                    case org.xmlpull.v1.XmlPullParser.START_TAG:
                        String startName = parser.getName();
                        if (symbology_TAG.equals(startName)) {
                            profile = new PreferenceSymbology();
                            attributelist = new ArrayList<Property>();
                            // Name and category are read by position, not by attribute name, so
                            // symbology elements must list name first and category second; a
                            // single attribute leaves category at its empty default.
                            String name = parser.getAttributeValue(0);
                            if (DEBUG) Log.d(TAG, "name = " + name);
                            profile.setSymbologyName(name);
                            if (parser.getAttributeCount() >= 2) {
                                profile.setCategoryName(parser.getAttributeValue(1));
                            }
                        } else if (property_TAG.equals(startName)) {
                            int attrCount = parser.getAttributeCount();
                            // The first attribute must be a numeric id; a NumberFormatException
                            // here is not caught in this method and leaves it, with the stream
                            // still closed by the finally block.
                            int id = Integer.parseInt(parser.getAttributeValue(0));

                            // The second attribute is taken as the property name whatever it is
                            // called.
                            String propertyName = parser.getAttributeValue(1);
                            if (DEBUG) Log.d(TAG, "name = " + propertyName);
                            Property attribute = new Property();
                            attribute.setId(id);
                            attribute.setName(propertyName);

                            // Attributes from index 2 on are matched by name. Unlisted names are
                            // ignored, and a repeated name overwrites the earlier one. An
                            // unparseable min or max is logged, and that setter is never called.
                            // A property whose scannertype list leaves out type is skipped.
                            boolean supported = true;
                            for (int i = 2; i < attrCount; i++) {
                                if (scannertype_TAG.equals(parser.getAttributeName(i))) {
                                    supported = isSupport(strType, parser.getAttributeValue(i));
                                } else if (value_type_TAG.equals(parser.getAttributeName(i))) {
                                    String valueType = parser.getAttributeValue(i);
                                    if (DEBUG) Log.d(TAG, "value_type = " + valueType);
                                    attribute.setValueType(valueType);
                                } else if (value_min_TAG.equals(parser.getAttributeName(i))) {
                                    String valueMin = parser.getAttributeValue(i);
                                    if (DEBUG) Log.d(TAG, "value_min = " + valueMin);

                                    try {
                                        attribute.setMin(Integer.parseInt(valueMin));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                } else if (value_max_TAG.equals(parser.getAttributeName(i))) {
                                    String valueMax = parser.getAttributeValue(i);
                                    if (DEBUG) Log.d(TAG, "value_max = " + valueMax);

                                    try {
                                        attribute.setMax(Integer.parseInt(valueMax));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                } else if (displayName_TAG.equals(parser.getAttributeName(i))) {
                                    String displayName = parser.getAttributeValue(i);
                                    if (DEBUG) Log.d(TAG, "displayName = " + displayName);
                                    attribute.setDisplayName(displayName);
                                } else if (discreteEntryValues_TAG.equals(parser.getAttributeName(i))) {
                                    String discreteEntryValues = parser.getAttributeValue(i);
                                    if (DEBUG) Log.d(TAG, "discreteEntryValues = " + discreteEntryValues);
                                    attribute.setDiscreteEntryValues(discreteEntryValues);
                                } else if (discreteEntries_TAG.equals(parser.getAttributeName(i))) {
                                    String discreteEntries = parser.getAttributeValue(i);
                                    if (DEBUG) Log.d(TAG, "discreteEntries = " + discreteEntries);
                                    attribute.setDiscreteEntries(discreteEntries);
                                }
                            }

                            // nextText returns the element's text and leaves the parser on the
                            // property's end tag; an element with child tags throws
                            // XmlPullParserException, which ends the whole parse.
                            String value = parser.nextText();
                            if (DEBUG) Log.d(TAG, "value = " + value);
                            // The same text is stored as both current and default value, so a
                            // freshly parsed property starts at its default.
                            attribute.setValue(value);
                            attribute.setDefaultValue(value);

                            // Every value type other than STRING, including one never set (null),
                            // has its text parsed; e.g. value "2" gives paramNum 2, while "abc"
                            // only prints a trace and leaves paramNum unset.
                            if (!Category.VAL_STRING.equals(attribute.getValueType())) {
                                try {
                                    attribute.setParamNum(Integer.parseInt(value));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            // An unsupported property is still fully parsed; only the add is
                            // skipped.
                            if (supported) {
                                attributelist.add(attribute);
                            }
                        }
                        break;
                    case org.xmlpull.v1.XmlPullParser.END_TAG:
                        String endName = parser.getName();
                        if (property_TAG.equals(endName)) {
                            if (DEBUG) Log.d(TAG, "END_TAG Property name: " + endName);
                        } else if (symbology_TAG.equals(endName)) {
                            if (DEBUG) Log.d(TAG, "END_TAG name: " + endName);
                            // A symbology whose properties were all filtered out is dropped, e.g.
                            // every property has scannertype="1" while type is 3.
                            if (attributelist != null && attributelist.size() > 0) {
                                profile.setPropertyArray(attributelist);
                                profileList.add(profile);
                            }
                            // Clearing profile keeps a finished symbology from being reused; the
                            // next symbology start tag creates a fresh object and list.
                            profile = null;
                        }
                        break;
                }
                // After a property, this steps past the end tag where nextText left the parser.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including exceptions that propagate, so the caller never needs
            // to close the stream itself.
            if (xmlInput != null) {
                try {
                    xmlInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return profileList;
    }

    /**
     * Is current action support for specify type
     *
     * @param strType      current type
     * @param typeSpilter  specify 's type.
     * @return true if typeSpilter is "*" or its comma-separated list contains strType
     */
    public static boolean isSupport(String strType, String typeSpilter) {
        // A null or empty list matches nothing, so a property with scannertype="" is skipped.
        if (!TextUtils.isEmpty(typeSpilter)) {
            // "*" accepts every scanner type, but only as the whole attribute value, not as one
            // token in a list.
            if (typeSpilter.equals("*")) {
                return true;
            }

            // Tokens are compared exactly with no trimming: "3" matches "1,3" but not "1, 3".
            String[] types = typeSpilter.split(",");
            for (String str : types) {
                if (strType.equals(str)) {
                    return true;
                }
            }
        }
        return false;
    }
}
