package com.obsatro.camera;

import com.obsatro.camera.api.model.Capabilities;
import com.obsatro.camera.api.model.Firmware;
import com.obsatro.camera.api.model.Settings;

/**
 * This class holds temporary data that is kept in memory, until the next obtaining of fresh up-to-date data.
 *
 */
public class CameraSession {
    /**
     * Process-wide cache held in static fields; each value is null until set and again after
     * reset(), so callers must handle null.
     */
    private static Settings sSettings = null;
    private static Firmware sFirmware = null;
    private static Capabilities sCapabilities = null;
    
    public static void setSettings(Settings settings) {
        sSettings = settings;
    }
    
    public static Settings getSettings() {
        return sSettings;
    }
    
    public static void setFirmware(Firmware firmware) {
        sFirmware = firmware;
    }
    
    public static Firmware getFirmware() {
        return sFirmware;
    }
    
    public static void setCapabilities(Capabilities capabilities) {
        sCapabilities = capabilities;
    }
    
    public static Capabilities getCapabilities() {
        return sCapabilities;
    }
    
    /**
     * Resets the session data.
     */
    public static void reset() {
        // Clears all three together so none outlives the others.
        sSettings = null;
        sFirmware = null;
        sCapabilities = null;
    }
}
