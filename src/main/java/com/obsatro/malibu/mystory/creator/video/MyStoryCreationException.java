/*
 * Checked exception for a failed Story creation; it always carries one fixed, user-facing message.
 */
package com.obsatro.malibu.mystory.creator.video;

@SuppressWarnings("serial")
public class MyStoryCreationException extends Exception {

    public MyStoryCreationException() {
        super("Something went wrong sharing your Story. Try to remove any Highlights from your Story that are not standard videos, and try again");
    }
}
