package com.obsatro.malibu.gui.firsttimeuse;

import android.net.Uri;
import android.support.annotation.IntRange;

/**
 * Supplies slide content by zero-based index. The presenter asks for indices 0 to NUMBER_OF_SLIDES
 * - 1.
 */
public interface FirstTimeUseDataProvider {
    /**
     * Provides FirstTimeUse title with given index
     *
     * @param slideIndex title index
     * @return title
     */
    String getTitle(@IntRange(from = 0, to = FirstTimeUseConfig.NUMBER_OF_SLIDES)
                                  int slideIndex);

    /**
     * Provides FirstTimeUse slide message with given index
     *
     * @param slideIndex message index
     * @return message
     */
    String getMessage(@IntRange(from = 0, to = FirstTimeUseConfig.NUMBER_OF_SLIDES)
                      int slideIndex);

    /**
     * Provides FirstTimeUse slide video uri with given index
     *
     * @param slideIndex video index
     * @return video uri
     */
    Uri getVideoUri(@IntRange(from = 0, to = FirstTimeUseConfig.NUMBER_OF_SLIDES)
                    int slideIndex);

    /**
     * Sets to provider that first time use is done
     */
    void setFirstTimeUseDone();
}
