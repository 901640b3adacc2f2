/*
 * Checked exception signalling that a Story creation task is already running; its message is
 * fixed.
 */
package com.obsatro.malibu.mystory.creator.video;

public class MyStoryInProgressException extends Exception {
    private static final long serialVersionUID = 7966377916380754175L;

    public MyStoryInProgressException() {
        super("MyStory creation task already running. Either cancel it, or wait until its finished");
    }

}
