// Stand-in for the part of ksoap2-android that the player calls (no registry here serves ksoap2).
package org.ksoap2;

/**
 * One HTTP header of a reply.
 */
public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
