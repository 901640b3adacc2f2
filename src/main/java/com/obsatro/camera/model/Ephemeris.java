/*
 * Non-instantiable holder of the ephemeris constants GPS (0) and GLONASS (1), plus a source-only
 * Type annotation.
 */
package com.obsatro.camera.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Ephemeris {

    private Ephemeris() {
    }

    public static final int GPS = 0;
    public static final int GLONASS = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }
}
