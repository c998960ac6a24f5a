package com.nokia.mid.ui;

/**
 * Stand-in for the phone's device control, which is not served anywhere. The host has no
 * backlight, so this only keeps the level last asked for.
 */
public class DeviceControl {

    public static int lightsLevel;

    public static void setLights(int num, int level) {
        // Ignores num; no light changes.
        lightsLevel = level;
    }
}
