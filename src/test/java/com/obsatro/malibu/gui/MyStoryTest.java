package com.obsatro.malibu.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obsatro.malibu.mystory.ShakeConfig;
import com.obsatro.malibu.mystory.creator.MyStoryCreatorService;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.mystory.session.MyStorySessionItem;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.util.DiskUtils;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * From the app's start on the phone host with a camera paired before, on home's My Story page:
 * a story built from the camera stand-in's highlights and edited, made into one video and
 * shared, or cancelled, and built by a shake as the shake settings say.
 */
public class MyStoryTest extends PhoneHostTestBase {
    private static final String TO_MY_STORY = "tap ALLOW\nallow\nuntil " + HOME + "\nwait 3\ntap OK"
            + "\ntap actionbar_menu_button\nwait 1\ntap application_menu_my_story\nwait 3";
    private static final String SHAKE = "shake\nuntil Highlight added to story\nwait 5";

    /** The user allowed the usage reports, which tell the highlights that a shake put in the story. */
    @Before
    public void usageReportsAllowed() {
        MalibuSharedPreferences.setCrashlyticsEnabled(true);
    }

    @Test
    public void storyFromTheHighlightsIsReorderedMutedEditedWithUndoAndGetsAnOverlay() throws Exception {
        knownCamera();

        String screen = session(TO_MY_STORY, SHAKE, "press cardContent#2", "tap buttonMute", "wait 1",
                "tap buttonMoveRight", "wait 1", "tap buttonDone", "wait 1", "tap cardContent#2", "wait 2", "screen", "wait 7",
                "screen", "press cardContent#1", "tap buttonDelete",
                "wait 1", "screen", "tap UNDO", "wait 5", "tap item_add_overlay", "tap Speed", "tap position_top_left", "screen");

        // As many cards as the shake put in the story
        int cards = screen.split("analytics event: Highlight added to story").length - 1;
        MyStorySession story = MalibuSharedPreferences.getMyStorySession();
        assertTrue(cards >= 3);
        assertEquals(cards, story.getMyStoryItemList().size());
        for (int i = 0; i < cards; i++) {
            MyStorySessionItem item = story.getItem(i);
            // The second card, muted, was moved to the third place; the deleted first came back
            assertEquals(i != 2, item.isSoundOn());
            // Speed at the top left
            assertEquals(Collections.singletonMap(2, 1), item.getOverlayPositionTypeMap());
        }
        // The preview is heard on the second card and silent on the third, the muted one
        assertShows(screen.substring(screen.indexOf("> tap cardContent#2"), screen.indexOf("> wait 7")), ": playing, audible");
        assertShows(screen.substring(screen.indexOf("> wait 7"), screen.indexOf("> press cardContent#1")), ": playing, silent");
        String deleted = screen.substring(screen.indexOf("> tap buttonDelete"), screen.indexOf("> tap UNDO"));
        assertShows(deleted, "snackbar_text TextView \"Highlight removed from your story\"");
        assertShows(deleted, "mystory_timeline Timeline");
        assertShows(screen, "txt_title_text TTLabel \"Speed\"");
    }

    @Test
    public void createdStoryIsOneVideoThatIsSharedAndCancelLeavesNoFile() throws Exception {
        knownCamera();

        String cancelled = session(TO_MY_STORY, SHAKE, "tap mystory_share_button", "until Item 2 of", "screen",
                "tap CANCEL", "wait 10", "screen");
        // On the phone's storage, where the host put it
        File stories = new File(DiskUtils.getDcimFolderPath() + ReflectionHelpers.<String>getStaticField(MyStoryCreatorService.class, "MY_STORY_FOLDER_SUFFIX"));
        assertShows(cancelled, "dialogfragment_title TextView \"Your story is being made\"");
        assertShows(cancelled, "% Downloading from the camera\"");
        assertShows(cancelled, "stopped service com.obsatro.malibu.mystory.creator.MyStoryCreatorService");
        assertFalse(stories.exists() && stories.list().length > 0);

        String shared = session(TO_MY_STORY, "wait 3", "tap item_add_overlay", "tap Speed", "tap position_top_left",
                "back", "tap item_add_music", "tap Summer Ride.mp3", "wait 2", "tap mystory_share_button",
                "until not followed", "tap mystory_share_button", "until not followed");
        assertShows(shared, "Overlay=Speed, Soundtrack=Yes, Outro=Yes}");
        assertShows(shared, "act=android.intent.action.SEND typ=video/mp4");
        // Shared twice: each time its dialog shows once
        assertNotShown(shared, "error: the app threw");
        File[] videos = stories.listFiles();
        assertEquals(java.util.Arrays.toString(videos), 2, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4") && videos[0].length() > 0);
    }

    @Test
    public void shakeBuildsAStoryByTheShakeSettings() throws Exception {
        knownCamera();

        String screen = session(TO_MY_STORY, "tap actionbar_right_menu_button", "wait 1", "tap fifteen_seconds",
                "tap all_highlights", "back", "wait 2", SHAKE, "screen");

        assertShows(screen, "started activity com.obsatro.malibu.gui.ShakeSettingsActivity");
        assertEquals(ShakeConfig.Duration.FIFTEEN_SECS, MalibuSharedPreferences.getShakeConfig().getDuration());
        assertEquals(ShakeConfig.DateRange.ALL_HIGHLIGHTS, MalibuSharedPreferences.getShakeConfig().getDateRange());
        MyStorySession story = MalibuSharedPreferences.getMyStorySession();
        assertTrue(story.getMyStoryTotalDuration() <= 15 && !story.isEmpty());
    }
}
