package com.obsatro.malibu.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.obsatro.camera.api.download.CameraDownloadManager;

import java.io.File;

import org.junit.Test;

import standin.camera.CameraState;

/**
 * From the app's start on the phone host with a camera paired before: the library's lists,
 * filters and photo clusters, deleting, downloading and sharing, previewing
 * and editing highlights, against the camera stand-in.
 */
public class LibraryJobsTest extends PhoneHostTestBase {
    /** The start reconnects the camera and opens home; an update alert that may show is closed. */
    private static final String TO_HOME = "tap ALLOW\nallow\nuntil " + HOME
            + "\nwait 3\ntap OK\ntap actionbar_menu_button\nwait 1";
    private static final String TO_VIDEOS = TO_HOME + "\ntap application_menu_videos\nwait 3";
    private static final String TO_HIGHLIGHTS = TO_HOME + "\ntap application_menu_highlights\nwait 3";

    private static int count(String screen, String text) {
        return screen.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void libraryListsTheCameraFilesWithFiltersAndOpensAPhotoCluster() throws Exception {
        knownCamera();

        String videos = session(TO_VIDEOS, "screen");
        String highlights = session(TO_HIGHLIGHTS, "screen");
        String photos = session(TO_HOME, "tap application_menu_photos", "wait 3", "screen",
                "tap actionbar_right_menu_button", "wait 1", "tap filter_menu_photo_continuous", "back", "wait 1",
                "screen", "tap photo_cluster_view", "wait 3", "screen");

        assertEquals(4, count(videos, "txt_video_duration TextView"));
        assertShows(videos, "txt_video_duration TextView \"1:00 min\"");
        assertEquals(6, count(highlights, "item LibraryThumbnailView"));
        // Two clusters (continuous 4, burst 5) and three single photos, then the continuous one filtered out
        String all = photos.substring(0, photos.indexOf("> tap actionbar_right_menu_button"));
        assertShows(all, "txt_photo_number TextView \"4\"");
        assertShows(all, "txt_photo_number TextView \"5\"");
        assertEquals(3, count(all, "item LibraryThumbnailView"));
        String filtered = photos.substring(photos.indexOf("> tap filter_menu_photo_continuous"),
                photos.indexOf("> tap photo_cluster_view"));
        assertNotShown(filtered, "txt_photo_number TextView \"4\"");
        assertShows(filtered, "txt_photo_number TextView \"5\"");
        String cluster = photos.substring(photos.indexOf("> tap photo_cluster_view"));
        assertShows(cluster, "started activity com.obsatro.malibu.gui.PhotoClusterDetailsActivity");
        assertShows(cluster, "action_bar_title_label TTLabel \"BURST\"");
        assertEquals(5, count(cluster, "item LibraryThumbnailView"));
    }

    private int highlightsOnCamera() {
        int highlights = 0;
        synchronized (mCamera.getState()) {
            for (CameraState.Video video : mCamera.getState().getVideos()) {
                highlights += video.highlights.size();
            }
        }
        return highlights;
    }

    @Test
    public void deletingSelectedFilesRemovesThemOnTheCameraAndFromTheLists() throws Exception {
        knownCamera();

        String highlights = session(TO_HIGHLIGHTS, "press img_item_thumbnail", "tap img_item_thumbnail#1",
                "tap btn_options_bar_third", "wait 1", "screen", "wait 6", "screen");
        String videos = session(TO_VIDEOS, "press img_item_thumbnail", "tap img_item_thumbnail#1",
                "tap img_item_thumbnail#2", "tap btn_options_bar_third", "screen", "tap CANCEL", "wait 1",
                "tap btn_options_bar_third", "tap YES", "wait 3", "screen", "tap Photos", "wait 2",
                "press photo_cluster_view", "tap photo_cluster_view#2", "tap img_item_thumbnail#1",
                "tap btn_options_bar_third", "screen", "tap YES", "wait 3");

        assertShows(highlights, "snackbar_text TextView \"Highlight deleted\"");
        assertEquals(5, count(highlights.substring(highlights.lastIndexOf("> screen")), "item LibraryThumbnailView"));
        assertShows(videos, "alert_message TextView \"Delete these 2 videos from the camera?");
        int photosTab = videos.indexOf("> tap Photos");
        assertEquals(2, count(videos.substring(videos.lastIndexOf("> screen", photosTab), photosTab),
                "txt_video_duration TextView"));
        // A burst of five and a single photo: six of the twelve photos
        assertShows(videos, "alert_message TextView \"Delete these 6 photos from the camera?\"");
        // The two newest videos went, with their highlights (the newest one's three, one deleted before)
        synchronized (mCamera.getState()) {
            assertEquals(2, mCamera.getState().getVideos().size());
            assertEquals(6, mCamera.getState().getImages().size());
        }
        assertEquals(3, highlightsOnCamera());
    }

    @Test
    public void downloadedFilesReachThePhoneWithProgressAndASingleFileIsShared() throws Exception {
        knownCamera();

        String videos = session(TO_VIDEOS, "press img_item_thumbnail", "tap img_item_thumbnail#3",
                "tap img_item_thumbnail#4", "tap btn_options_bar_second", "until Item 2 of 2", "wait 10",
                "press img_item_thumbnail", "tap img_item_thumbnail#1", "tap img_item_thumbnail#2",
                "tap btn_options_bar_second", "until dialogfragment_title TextView \"Downloading\"", "tap CANCEL",
                "wait 2");
        String highlight = session(TO_HIGHLIGHTS, "press img_item_thumbnail", "tap img_item_thumbnail#1",
                "tap btn_options_bar_second", "until CHOOSER");
        String photos = session(TO_HOME, "tap application_menu_photos", "wait 3", "press img_item_thumbnail",
                "tap img_item_thumbnail#1", "tap img_item_thumbnail#2", "tap btn_options_bar_second", "wait 5",
                "press img_item_thumbnail", "tap img_item_thumbnail#3", "tap btn_options_bar_second", "until CHOOSER",
                "wait 1", "screen");
        // (the folder the app's download manager took when it was loaded)
        File folder = new File(CameraDownloadManager.CAMERA_FILES_FOLDER_NAME);

        assertShows(videos, "download_title_text TTLabel \"Item 1 of 2\"");
        assertShows(videos, "% Downloading from the camera\"");
        // The first download wrote both videos; the cancelled one stopped before its second
        assertFalse(videos, new File(folder, "V0004.MP4").exists() && new File(folder, "V0003.MP4").exists());
        assertTrue(videos, new File(folder, "V0002.MP4").length() > 0 && new File(folder, "V0001.MP4").length() > 0);
        assertShows(highlight, "act=android.intent.action.CHOOSER");
        assertShows(highlight, "act=android.intent.action.SEND typ=video/mp4");
        // Each photo download's dialog shows once and closes at its end; the single photo is shared
        assertNotShown(photos, "error: the app threw");
        assertNotShown(photos.substring(photos.lastIndexOf("> screen")), "download_title_text");
        assertShows(photos, "act=android.intent.action.SEND typ=image/jpeg");
        assertEquals(photos, 3, folder.list((dir, name) -> name.endsWith(".jpg")).length);
    }

    @Test
    public void aVideoPreviewsFromTheCameraWithPlayPauseAndSoundControls() throws Exception {
        knownCamera();

        String screen = session(TO_VIDEOS, "tap img_item_thumbnail", "wait 3", "screen", "tap timeline_audio_button",
                "screen", "tap timeline_play_button", "screen", "swipe right slider", "screen");

        String playing = screen.substring(screen.indexOf("> tap img_item_thumbnail"), screen.indexOf("> tap timeline_audio_button"));
        assertShows(playing, "viewFinderSurfaceView ViewfinderGLSurfaceView frame 320x180");
        assertShows(playing, "timeline_play_button PlayButton [checked]");
        assertShows(playing, "timeline_audio_button AudioButton [checked]");
        // The video's sound plays, then is silent while muted
        assertShows(playing, ": playing, audible");
        String muted = screen.substring(screen.indexOf("> tap timeline_audio_button"), screen.indexOf("> tap timeline_play_button"));
        assertShows(muted, "timeline_audio_button AudioButton [unchecked]");
        assertShows(muted, ": playing, silent");
        String paused = screen.substring(screen.indexOf("> tap timeline_play_button"), screen.indexOf("> swipe"));
        assertShows(paused, "timeline_play_button PlayButton [unchecked]");
        // Sought by the slider, from its middle to five sixths of the 30 s video
        assertShows(screen.substring(screen.indexOf("> swipe")), "timeline_current_time QuantityLabelCTime \"0:2");
    }

    @Test
    public void highlightsTaggedTrimmedMovedAndDeletedInThePreviewReachTheCamera() throws Exception {
        knownCamera();

        String screen = session(TO_VIDEOS, "tap img_item_thumbnail", "wait 3", "tap portraitHighlightButton", "wait 3",
                "screen", "tap Highlights", "wait 2", "tap img_item_thumbnail", "wait 3",
                "swipe left edit_tag_right_draggable", "wait 2", "swipe right edit_tag_left_draggable", "wait 2",
                // The second one's handle touched without a drag, then the highlight opened again
                "tap img_item_thumbnail#2", "wait 3", "tap edit_tag_right_draggable", "wait 2", "tap img_item_thumbnail",
                "wait 3", "tap img_item_thumbnail#2", "wait 3", "screen",
                // In landscape: a highlight deleted from the preview's action bar, then a pin moved on the video's timeline
                "rotate landscape", "wait 3", "tap actionbar_additional_right_button_1",
                "wait 2", "screen", "tap Videos", "wait 2", "tap img_item_thumbnail", "wait 3", "tap TagManual#2",
                "tap TagManual#2", "swipe left edit_tag_left_draggable", "wait 1", "swipe left edit_tag_right_draggable",
                "wait 2");

        // The newest video had one highlight of the button, now two on its timeline
        assertEquals(2, count(screen.substring(screen.indexOf("> screen"), screen.indexOf("> tap Highlights")), "- TagManual"));
        // Still trimmed by both handles: a touch leaves the highlight as it was
        String reopened = screen.substring(screen.indexOf("> screen", screen.indexOf("> tap Highlights")),
                screen.indexOf("> rotate landscape"));
        assertShows(reopened, "edit_tag_right_draggable DraggableView");
        // Seven with the new one, one deleted
        assertEquals(6, highlightsOnCamera());
        assertShows(screen.substring(screen.indexOf("> tap actionbar_additional_right_button_1")), "my_library_pager");
        synchronized (mCamera.getState()) {
            // Its first highlight (1 s to 7 s) trimmed at both ends, the one of the button (22 s to 28 s) moved earlier
            CameraState.Highlight trimmed = mCamera.getState().getVideos().get(3).highlights.get(0);
            assertTrue(trimmed.startSecs > 1 && trimmed.startSecs + trimmed.durationSecs < 7);
            CameraState.Highlight moved = mCamera.getState().getVideos().get(3).highlights.get(1);
            assertEquals(25, moved.offsetSecs, 0);
            assertTrue(moved.startSecs < 22 && moved.startSecs + moved.durationSecs < 28);
        }
    }

    @Test
    public void aPhotoTakenOnACameraWithoutPhotosShowsInThePhotos() throws Exception {
        knownCamera();
        // A card without photos
        synchronized (mCamera.getState()) {
            mCamera.getState().getImages().clear();
        }

        String screen = session(TO_HOME, "tap application_menu_photos", "wait 3", "screen", "tap actionbar_menu_button",
                "wait 1", "tap application_menu_viewfinder", "wait 2", "tap Mode", "tap Single photo", "wait 2",
                "tap record_button", "until New photo taken", "tap actionbar_menu_button", "wait 1",
                "tap application_menu_photos", "wait 3", "screen");

        String before = screen.substring(0, screen.indexOf("> tap application_menu_viewfinder"));
        assertShows(before, "txt_empty_list_view_description_1 TextView \"No photos on the camera\"");
        String after = screen.substring(screen.lastIndexOf("> tap application_menu_photos"));
        assertEquals(1, count(after, "item LibraryThumbnailView"));
    }

    @Test
    public void aPhotoExtractedFromAVideoIsSavedToTheGalleryAndAnnounced() throws Exception {
        knownCamera();

        String screen = session(TO_VIDEOS, "tap img_item_thumbnail", "wait 3", "press portraitPhotoHighlightButton",
                "wait 3", "screen", "tap ef_img_item_thumbnail#3", "wait 1", "tap ef_btn_share", "until Photo saved");
        File[] photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TomTom/Images")
                .listFiles();

        assertShows(screen, "started activity com.obsatro.malibu.gui.ExtractPhotoActivity");
        // The five frames around the preview's moment
        assertEquals(5, count(screen.substring(0, screen.indexOf("> tap ef_img_item_thumbnail#3")),
                "ef_img_item_thumbnail ImageView"));
        assertShows(screen, "snackbar_text TextView \"Photo saved\"");
        assertEquals(1, photos.length);
        assertTrue(photos[0].length() > 0);
    }
}
