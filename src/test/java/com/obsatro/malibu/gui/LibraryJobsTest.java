package com.obsatro.malibu.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.camera.CameraService;
import com.obsatro.camera.CameraState;
import com.obsatro.camera.connection.CameraConnectionCommand;
import com.obsatro.camera.connection.CameraConnectionCommandType;
import com.obsatro.camera.discovery.CameraDiscoveryCommand;
import com.obsatro.camera.event.CameraStateChangedEvent;
import com.obsatro.camera.model.Camera;
import com.obsatro.malibu.R;
import com.obsatro.malibu.viewkit.library.MyLibraryCollectionView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.camera.CameraStandIn;

/**
 * The library jobs (J13 to J18) on Home's library page, with CameraService connected to the camera
 * stand-in: browse, delete, download and share, preview, edit highlights, extract a photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryJobsTest {
    private CameraStandIn mStandIn;
    private ServiceController<CameraService> mService;
    private ActivityController<HomeActivity> mHome;
    private volatile CameraState mState;

    public void onEvent(CameraStateChangedEvent event) {
        mState = event.getNewState();
    }

    /** The camera found by the Wi-Fi scan is joined with its PIN, as pairing does. */
    public void onEvent(Collection<Camera> cameras) {
        Camera camera = cameras.iterator().next();
        camera.setPreSharedKey(mStandIn.getState().getPin());
        EventBus.getDefault().post(CameraDiscoveryCommand.STOP);
        CameraConnectionCommand connect = new CameraConnectionCommand(CameraConnectionCommandType.CONNECT);
        connect.setCamera(camera);
        EventBus.getDefault().postSticky(connect);
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File storage : new File[] {Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
            ShadowStatFs.registerStats(storage, 1000000, 1000000, 1000000);
        }
        mStandIn = CameraStandIn.start();
        EventBus.getDefault().register(this);
        mService = Robolectric.buildService(CameraService.class).create();
        EventBus.getDefault().post(CameraDiscoveryCommand.START);
        for (int i = 0; i < 400 && mState != CameraState.CONNECTED; i++) {
            run(50);
        }
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().visible();
        run(500);
    }

    @After
    public void tearDown() {
        mHome.pause().stop().destroy();
        mService.destroy();
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
        mStandIn.stop();
    }

    /** Lets background work and the main looper run for that long. */
    private static void run(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            long t0 = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() - t0 > 1000) System.out.println("SLOW idle " + (System.currentTimeMillis() - t0));
        }
    }

    private static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (root.getId() == id) {
                found.add(root);
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    found.addAll(views(((ViewGroup) root).getChildAt(i), id));
                }
            }
        }
        return found;
    }

    static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "-";
        try { if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId()); } catch (Exception e) { }
        System.out.println("DUMP" + indent + id + " " + view.getClass().getSimpleName()
            + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "") + (view.isEnabled() ? "" : " [disabled]"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    static void requested(View view) {
        if (view.isLayoutRequested() && !(view instanceof ViewGroup)) {
            String id = "-";
            try { if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId()); } catch (Exception e) { }
            View p = view; String path = "";
            while (p.getParent() instanceof View) { p = (View) p.getParent(); String pid = "-"; try { pid = p.getResources().getResourceEntryName(p.getId()); } catch (Exception e) { } path = pid + "/" + path; }
            System.out.println("SLOW requested " + path + id + " " + view.getClass().getSimpleName() + (view instanceof TextView ? " " + ((TextView) view).getText() : "") + " w=" + view.getWidth());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) requested(((ViewGroup) view).getChildAt(i));
        }
    }

    private View window() {
        return mHome.get().getWindow().getDecorView();
    }

    /** The tiles of a library tab (0 videos, 1 photos, 2 highlights), shown in date order. */
    private List<View> tiles(int tab) {
        ViewGroup pager = (ViewGroup) window().findViewById(R.id.my_library_pager);
        RecyclerView list = ((MyLibraryCollectionView) pager.getChildAt(tab)).getRecyclerView();
        List<View> tiles = new ArrayList<>(views(list, R.id.item));
        tiles.addAll(views(list, R.id.photo_sluter_item));
        return tiles;
    }

    private void openLibrary(int drawerItem) throws InterruptedException {
        mHome.get().selectMenuItem(drawerItem);
        run(2000);
    }

    @Test
    public void libraryListsTheCameraFilesWithThumbnailsFiltersAndClusters() throws Exception {
        openLibrary(R.id.application_menu_videos);
        assertEquals(4, tiles(0).size());
        for (View tile : tiles(0)) {
            assertEquals("PicassoDrawable", ((ImageView) tile.findViewById(R.id.img_item_thumbnail)).getDrawable()
                .getClass().getSimpleName());
        }
        // the filter drawer: slow motion off
        window().findViewById(R.id.actionbar_right_menu_button).performClick();
        run(500);
        ListView filters = (ListView) window().findViewById(R.id.right_drawer);
        for (int i = 0; i < filters.getChildCount(); i++) {
            View item = filters.getChildAt(i);
            if (item.getId() == R.id.filter_menu_video_slow_motion) {
                filters.performItemClick(item, i, item.getId());
            }
        }
        run(500);
        assertEquals(3, tiles(0).size());

        openLibrary(R.id.application_menu_highlights);
        assertEquals(6, tiles(2).size());
        openLibrary(R.id.application_menu_photos);
        assertEquals(5, tiles(1).size());
        // the continuous photos open in the cluster's details
        View cluster = tiles(1).get(3);
        assertEquals("4", ((TextView) cluster.findViewById(R.id.txt_photo_number)).getText().toString());
        cluster.findViewById(R.id.photo_cluster_view).performClick();
        run(500);
        Intent details = shadowOf(mHome.get()).getNextStartedActivity();
        assertEquals(PhotoClusterDetailsActivity.class.getName(), details.getComponent().getClassName());
        Activity clusterDetails = Robolectric.buildActivity(PhotoClusterDetailsActivity.class, details).setup().get();
        run(2000);
        assertEquals(4, views(clusterDetails.getWindow().getDecorView(), R.id.item).size());
    }

    /** The dialog on top of Home, or null. */
    private View dialog() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
            ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : null;
    }

    private static View touchable(View tile) {
        View thumbnail = tile.findViewById(R.id.img_item_thumbnail);
        return thumbnail != null ? thumbnail : tile.findViewById(R.id.photo_cluster_view);
    }

    /** Select mode by a long press, the tiles tapped, then the options bar's button. */
    private void select(int tab, int button, int... tiles) throws InterruptedException {
        touchable(tiles(tab).get(tiles[0])).performLongClick();
        run(300);
        for (int tile : tiles) {
            touchable(tiles(tab).get(tile)).performClick();
            run(100);
        }
        System.out.println("SLOW clicking");
        window().findViewById(button).performClick();
        System.out.println("SLOW clicked");
        run(500);
    }

    @Test
    public void deletingSelectedFilesRemovesThemOnTheCameraAndFromTheLists() throws Exception {
        openLibrary(R.id.application_menu_videos);
        select(0, R.id.btn_options_bar_third, 0, 1);
        dump(window().findViewById(R.id.actionbar), "");
        dump(dialog(), "");
    }
}
