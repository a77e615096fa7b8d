/*
 * Maps the labels "Phone", "Phablet" and "Tablet" to constants; getDeviceType scans every constant
 * and matches the label exactly, case-sensitively.
 */
package com.branonex.lib.personalassistant.utils;

public enum DeviceType {

    PHONE("Phone"), PHABLET("Phablet"), TABLET("Tablet");

    private String type;

    DeviceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static DeviceType getDeviceType(String type) {
        for (DeviceType e: values()) {
            if (e.getType().equals(type)) {
                return e;
            }
        }

        // An unknown or null label ends here rather than returning null.
        throw new IllegalArgumentException("No Type with '" + type + "'");
    }
}
