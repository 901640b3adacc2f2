package com.obsatro.malibu.mystory.event;

/**
 * Signals that the MyStory creation should be cancelled.
 */
public class CancelMyStoryCreationEvent {

}
