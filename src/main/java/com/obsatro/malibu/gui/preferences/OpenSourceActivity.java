/*
 * Shows open-source licence pages for the mobile app and for the connected camera. The mobile page
 * is a packaged asset opened directly in LocalWebViewActivity. The camera page is cached as an
 * HTML file under the app cache folder and reused while the firmware version recorded at save time
 * equals the last connected camera's version. Otherwise a GetCameraLicenseCommand is posted on the
 * default EventBus, and the LicenceEvent reply is written to the cache, its version recorded and
 * the page opened. onCreate registers with EventBusHelper so that onEvent can receive that reply.
 */
package com.obsatro.malibu.gui.preferences;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.obsatro.camera.api.CameraRestException;
import com.obsatro.camera.api.command.GetCameraLicenseCommand;
import com.obsatro.camera.api.event.LicenceEvent;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.fitui.view.item.TTAboutItem;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.SlideInOutActivity;
import com.obsatro.malibu.util.AssetsReaderUtil;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.util.DiskUtils;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OpenSourceActivity extends SlideInOutActivity {

    private static final String TAG = "OpenSource";

    private TTAboutItem mOpenSourceCamera;
    private TTAboutItem mOpenSourceMobile;
    private ProgressBar mPrgLoading;

    private static final String TOMTOM_CAMERA_LICENSE_FILE_NAME = "license.html";
    private static final String TOMTOM_CAMERA_LICENSE_PATH = "/TomTom/Camera";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusHelper.registerSafe(this);

        initViews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_open_source;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {

        showBackButton();
        mActionBar.setTitle(getResources().getString(R.string.open_source_title));
        mPrgLoading = (ProgressBar) findViewById(R.id.prg_loading);

        mOpenSourceCamera = (TTAboutItem) findViewById(R.id.open_source_camera);
        mOpenSourceCamera.setTitle(getResources().getString(R.string.open_source_camera_item));
        mOpenSourceCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is cache folder, licence subfolder, "/", file name; onEvent builds the
                // same location from these constants, so both must stay in step.
                StringBuilder path = new StringBuilder(DiskUtils.getCacheFolderPath(OpenSourceActivity.this))
                        .append(TOMTOM_CAMERA_LICENSE_PATH).append("/").append(TOMTOM_CAMERA_LICENSE_FILE_NAME);
                final File licenseFile = new File(path.toString());
                // No cached file fetches a new one; a cached file with a matching version opens
                // it; a mismatch fetches again; no last camera or no stored version does nothing.
                if (licenseFile.exists()) {
                    Camera camera = CameraSharedPreferences.getLastConnectedCamera();
                    if (camera != null) {
                        String cameraLicenseVersion = MalibuSharedPreferences.getCameraLicenseVersion();
                        if (cameraLicenseVersion != null) {
                            // Cached license is only shown when it matches the camera's firmware
                            if (cameraLicenseVersion.equals(camera.getFirmwareVersion())) {
                                openLocalWebViewActivity(getResources().getString(R.string.open_source_camera_title), licenseFile.getAbsolutePath());
                            } else {
                                getLicense();
                            }
                        }
                    }
                } else {
                    getLicense();
                }
            }
        });

        mOpenSourceMobile = (TTAboutItem) findViewById(R.id.open_source_mobile);
        mOpenSourceMobile.setTitle(getResources().getString(R.string.open_source_mobile_item));

        mOpenSourceMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocalWebViewActivity(getResources().getString(R.string.open_source_mobile_title), AssetsReaderUtil.getMobileAssetsFilePath());
            }
        });

    }

    private void getLicense() {
        // The bar stays visible until a successful LicenceEvent hides it; a failed reply is only
        // logged.
        mPrgLoading.setVisibility(View.VISIBLE);
        EventBus.getDefault().post(new GetCameraLicenseCommand());
    }

    /**
     * EventBus calls this for each posted LicenceEvent while the activity is registered.
     */
    public void onEvent(LicenceEvent licenceEvent) {
        boolean success = licenceEvent.isSuccessful();

        if (success) {
            mPrgLoading.setVisibility(View.GONE);
            Camera camera = CameraSharedPreferences.getLastConnectedCamera();
            File resultDirectory = new File(DiskUtils.getCacheFolderPath(this) + TOMTOM_CAMERA_LICENSE_PATH);
            // mkdirs creates the subfolder on the first save; its false result when the folder
            // already exists is ignored.
            resultDirectory.mkdirs();
            if (camera != null) {
                FileOutputStream fos = null;
                try {
                    File file = new File(resultDirectory, TOMTOM_CAMERA_LICENSE_FILE_NAME);

                    fos = new FileOutputStream(file);
                    fos.write(licenceEvent.getCameraLicenseFile().getBytes());
                    // The version is recorded only after the write succeeds, so a failed write
                    // leaves the previous version in place and does not open the page.
                    MalibuSharedPreferences.setCameraLicenseVersion(camera.getFirmwareVersion());
                    openLocalWebViewActivity(getResources().getString(R.string.open_source_camera_title), file.getAbsolutePath());

                } catch (IOException e) {
                    Logger.error(TAG, "Cant save camera license file : " + e.getLocalizedMessage());
                } finally {
                    // fos stays null when the file could not be opened, so close is attempted only
                    // on an opened stream.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Logger.error(TAG, "Can't close fos : " + e.getLocalizedMessage());
                        }
                    }
                }
            }
        } else {
            // A failure is reported as a CameraRestException built from the event's state and
            // response code.
            Logger.exception(new CameraRestException(licenceEvent.getState(), licenceEvent.getResponseCode()));
        }
    }

}
