/*
 * Builds library items from JSON through Gson (a single photo, a burst and a continuous photo
 * session, a slow-motion video and a highlight on that video) and checks two rules on them. The
 * first is the filter-menu item each maps to, through getKeyForFiltering and then
 * FilterMenuHelper.getKeyForFilteringMap. The second is the file name CameraDownloadManager gives
 * each download; VIDEO is shared, so the highlight's name depends on it.
 */
package com.obsatro.malibu.gui;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.obsatro.camera.api.download.CameraDownloadManager;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.v1.HighlightV1;
import com.obsatro.camera.api.v1.ImageV1;
import com.obsatro.camera.api.v1.VideoV1;
import com.obsatro.malibu.R;
import com.obsatro.malibu.model.photo.session.BurstPhotoSession;
import com.obsatro.malibu.model.photo.session.ContinuousPhotoSession;
import com.obsatro.malibu.util.FilterMenuHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the library jobs rest on: which filter hides an item, and the names of downloads. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    private static final Gson GSON = new Gson();
    /**
     * One video is shared by both tests and by highlight(); its SLOW_MOTION mode is what puts it
     * under the slow-motion menu item in the filter test.
     */
    private static final VideoV1 VIDEO = GSON.fromJson(
            "{\"id\":\"V0004\",\"file_path\":\"/DCIM/100MEDIA/V0004.MP4\",\"mode\":\"SLOW_MOTION\"}", VideoV1.class);

    private static ArrayList<Image> photos(String... paths) {
        ArrayList<Image> photos = new ArrayList<>();
        for (String path : paths) {
            // The id is the file name less its last four characters, so "/DCIM/100MEDIA/P0001.JPG"
            // gives "P0001"; each path must end in a four-character extension such as ".JPG".
            photos.add(GSON.fromJson("{\"id\":\"" + path.substring(path.lastIndexOf('/') + 1, path.length() - 4)
                    + "\",\"path\":\"" + path + "\"}", ImageV1.class));
        }
        return photos;
    }

    private static HighlightV1 highlight() {
        HighlightV1 highlight = GSON.fromJson("{\"id\":\"T4\",\"start_secs\":1.0,\"duration_secs\":6.0,\"type\":\"TAG_BUTTON\"}",
                HighlightV1.class);
        highlight.setVideo(VIDEO);
        return highlight;
    }

    @Test
    public void eachLibraryItemIsFilteredUnderItsOwnMenuItem() {
        CameraFile[] items = {photos("/DCIM/100MEDIA/P0001.JPG").get(0),
            new BurstPhotoSession(photos("/DCIM/100MEDIA/I001A001.JPG", "/DCIM/100MEDIA/I001A002.JPG")),
            new ContinuousPhotoSession(photos("/DCIM/100MEDIA/C002A001.JPG", "/DCIM/100MEDIA/C002A002.JPG")),
            VIDEO, highlight()};
        // The array is filled in the order of items, so the list assertion below checks each item
        // against its own menu item, position by position.
        Integer[] menuItems = new Integer[items.length];
        for (int i = 0; i < items.length; i++) {
            menuItems[i] = FilterMenuHelper.getKeyForFilteringMap(items[i].getKeyForFiltering());
        }

        assertEquals(Arrays.asList(R.id.filter_menu_photo_normal, R.id.filter_menu_photo_burst,
                R.id.filter_menu_photo_continuous, R.id.filter_menu_video_slow_motion,
                R.id.filter_menu_highlights_highlights_button), Arrays.asList(menuItems));
    }

    @Test
    public void downloadsAreNamedAfterTheCameraFiles() {
        assertEquals("V0004.MP4", CameraDownloadManager.getCameraFileName(VIDEO));
        // The video's ".MP4" stays upper case, but the photo's ".JPG" is expected as ".jpg".
        assertEquals("P0001.jpg", CameraDownloadManager.getCameraFileName(photos("/DCIM/100MEDIA/P0001.JPG").get(0)));
        // The expected name joins the video id V0004, the highlight id T4, its start 1.0 and its
        // end 7.0, which is 1.0 plus the 6.0 second duration.
        assertEquals("V0004T41.0-7.0.mp4", CameraDownloadManager.getCameraFileName(highlight()));
    }
}
