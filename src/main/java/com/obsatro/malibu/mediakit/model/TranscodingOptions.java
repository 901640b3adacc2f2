/*
 * Common interface through which the basic, extended and per-device option sets expose their
 * option lists.
 */
package com.obsatro.malibu.mediakit.model;

import java.util.ArrayList;

public interface TranscodingOptions {
  ArrayList<TranscodingOption> getTranscodingOptions();
}
