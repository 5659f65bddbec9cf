/*
 * Describes one device found by SSDP. The constructor pulls the LOCATION, SERVER, USN and ST
 * values out of the raw response text. setXmlDescription later parses a device description XML to
 * fill the name, model, manufacturer and identifier fields, and until it is called those fields
 * stay null and toString prints them as null. Header lookup ignores the case of the header name
 * but keeps the original case of the value.
 */
package com.bradania.android.sdk.data;

import java.io.StringReader;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SsdpDeviceInfo {

    /**
     * The prefixes are upper case with a trailing space because extractHeader searches an
     * upper-cased copy of the response. A header written with no space after the colon, such as
     * "ST:x", is not found and yields an empty string.
     */
    private static String LOCATION_PREFIX = "LOCATION: ";
    private static String SERVER_PREFIX = "SERVER: ";
    private static String USN_PREFIX = "USN: ";
    private static String ST_PREFIX = "ST: ";

    private String hostAddress;

    /**
     * The raw response is stored as given. location, server, usn and st are cut from it once in
     * the constructor and are not recomputed.
     */
    private String ssdpResponse;
    private String location;
    private String server;
    private String usn;
    private String st;

    /**
     * Only parseXml fills these fields, each from the text of a matching element. If a tag appears
     * twice before parsing stops, the later value overwrites the earlier one, and a tag absent
     * from the XML leaves its field unchanged.
     */
    private String xmlDescription;
    private String deviceType;
    private String presentationUrl;
    private String friendlyName;
    private String manufacturer;
    private String manufacturerUrl;
    private String modelName;
    private String modelDescription;
    private String modelNumber;
    private String modelUrl;
    private String serialNumber;
    private String udn;
    private String upc;

    /**
     * response must be non-null, because extractHeader calls toUpperCase on it.
     */
    public SsdpDeviceInfo(String hostAddress, String response) {
        super();
        this.ssdpResponse = response;
        this.hostAddress = hostAddress;
        this.location = extractHeader(response, LOCATION_PREFIX);
        this.server = extractHeader(response, SERVER_PREFIX);
        this.usn = extractHeader(response, USN_PREFIX);
        this.st = extractHeader(response, ST_PREFIX);
    }

    /**
     * Stores the XML and parses it into the description fields. Fields are not cleared first, so
     * on a second call any field whose tag is missing from the new XML keeps its value from the
     * earlier call.
     */
    public synchronized void setXmlDescription(String xmlDescription) {
        this.xmlDescription = xmlDescription;
        parseXml(this.xmlDescription);
    }

    @Override
    public String toString() {
        // BaseURL prints the same location value as Location.
        return "|FriendlyName=" + friendlyName +
                "|ModelName=" + modelName +
                "|HostAddress=" + hostAddress +
                "|Location=" + location +
                "|Server=" + server +
                "|USN=" + usn +
                "|ST=" + st +
                "|DeviceType=" + deviceType +
                "|PresentationURL=" + presentationUrl +
                "|SerialNumber=" + serialNumber +
                "|ModelURL=" + modelUrl +
                "|ModelNumber=" + modelNumber +
                "|ModelDescription=" + modelDescription +
                "|Manufacturer=" + manufacturer +
                "|ManufacturerURL=" + manufacturerUrl +
                "|BaseURL=" + location +
                "|UDN=" + udn +
                "|UPC=" + upc;
    }

    /**
     * Takes the first occurrence of the prefix anywhere in the upper-cased text, not only at a
     * line start, then cuts the value from the original response at the same offsets. The offsets
     * line up because upper-casing ASCII text with Locale.US keeps its length.
     */
    private static String extractHeader(String response, String headerPrefix) {
        String upper = response.toUpperCase(Locale.US);
        final int start = upper.indexOf(headerPrefix);
        // A missing header yields an empty string, never null.
        String header = "";
        if (start != -1) {
            // For example, "ST: x\r\n" with prefix "ST: " gives valueStart 4, valueEnd 5 and the
            // value "x". A header on the last line without a line break runs to the end.
            int valueStart = start + headerPrefix.length();
            int valueEnd = upper.indexOf("\r\n", valueStart);
            header = response.substring(valueStart, valueEnd == -1 ? response.length() : valueEnd);
        }
        return header;
    }

    /**
     * Every exception, including malformed XML, is caught and dropped. Fields assigned before the
     * failure keep their new values, and the rest keep whatever they held before.
     */
    private void parseXml(String xmlDescription) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // With namespace processing off, getName returns the tag as written, so a prefixed tag
            // such as "upnp:deviceType" matches none of the names below and is skipped.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xmlDescription));
            int eventType = parser.getEventType();
            // only the first "device" element is read
            boolean deviceFound = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        // Returning at the second device start tag, nested or sibling, stops
                        // parsing there, so that device's elements never overwrite values already
                        // read.
                        if ("device".equals(name)) {
                            if (deviceFound) {
                                return;
                            }
                            deviceFound = true;
                        } else if ("deviceType".equals(name)) {
                            // nextText returns the element's text and leaves the parser on the end
                            // tag, which the next call to next then passes. An element that
                            // contains child elements makes nextText throw, and that ends the
                            // whole parse.
                            deviceType = parser.nextText();
                        } else if ("presentationURL".equals(name)) {
                            presentationUrl = parser.nextText();
                        } else if ("friendlyName".equals(name)) {
                            friendlyName = parser.nextText();
                        } else if ("manufacturer".equals(name)) {
                            manufacturer = parser.nextText();
                        } else if ("manufacturerURL".equals(name)) {
                            manufacturerUrl = parser.nextText();
                        } else if ("modelDescription".equals(name)) {
                            modelDescription = parser.nextText();
                        } else if ("modelName".equals(name)) {
                            modelName = parser.nextText();
                        } else if ("modelNumber".equals(name)) {
                            modelNumber = parser.nextText();
                        } else if ("modelURL".equals(name)) {
                            modelUrl = parser.nextText();
                        } else if ("serialNumber".equals(name)) {
                            serialNumber = parser.nextText();
                        } else if ("UDN".equals(name)) {
                            udn = parser.nextText();
                        } else if ("UPC".equals(name)) {
                            upc = parser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception ignored) {
        }
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getLocation() {
        return location;
    }

    public String getXmlDescription() {
        return xmlDescription;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public String getModelDescription() {
        return modelDescription;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getManufacturerUrl() {
        return manufacturerUrl;
    }
}
