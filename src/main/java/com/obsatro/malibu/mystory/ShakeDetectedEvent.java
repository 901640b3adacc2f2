package com.obsatro.malibu.mystory;

/**
 * This event is executed when shake has been correctly detected and all parameters has been met.
 */
public class ShakeDetectedEvent {
}
