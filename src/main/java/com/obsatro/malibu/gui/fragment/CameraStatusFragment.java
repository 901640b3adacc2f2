/*
 * Shows the last connected camera's name, product ID and firmware version, and lets the user start
 * a firmware upgrade when a downloaded firmware file is available. onCreateView reads shared
 * preferences and the current camera session and picks one of three states: update needed, upload
 * in progress, or up to date. Tapping update posts an UpgradeFirmwareCommand on the default
 * EventBus and marks the upload as in progress in shared preferences. The result arrives as a
 * FirmwareUpgradeStatus event in onEvent, and the fragment is registered for events only between
 * onFragmentPresented and onFragmentDismissed.
 */
package com.obsatro.malibu.gui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.camera.CameraSession;
import com.obsatro.camera.api.command.UpgradeFirmwareCommand;
import com.obsatro.camera.api.event.FirmwareUpgradeStatus;
import com.obsatro.camera.api.model.CameraSettings;
import com.obsatro.camera.api.model.Firmware;
import com.obsatro.camera.api.model.Settings;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.fitui.view.item.TTTwoLineItemStatus;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.update.firmware.FirmwareSharedPreferences;
import com.obsatro.malibu.update.firmware.FirmwareUploader;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

public class CameraStatusFragment extends BaseFragment {

    public static final String TAG = "CameraStatusFragment";
    private TTTwoLineItemStatus mTwoLineItemStatusFirmwareVersion;
    private PrimaryButton mUpdateButton;
    private TextView mUpdateAvailableText;
    private ImageView mProgress;
    /**
     * Spinner animation loaded in onCreateView and started both by the in-progress branch and by
     * the update click listener.
     */
    private Animation mRotation;


    public static CameraStatusFragment newInstance() {
        return new CameraStatusFragment();
    }

    @Override
    protected void onFragmentPresented() {
        super.onFragmentPresented();
        // Registration lasts only while the fragment is presented; onFragmentDismissed removes it
        // before the base class clears its presented state.
        EventBusHelper.registerStickySafe(this);
        mActionBar.hideRightBarButton(); // no menu for this fragment
    }

    @Override
    protected void onFragmentDismissed(boolean willActivityGoBackground) {
        EventBusHelper.unregisterSafe(this);
        super.onFragmentDismissed(willActivityGoBackground);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called only so the base class marks the layout as initialised; its return value is
        // discarded in favour of the view inflated below.
        super.onCreateView(inflater, container, savedInstanceState);

        Context context = container.getContext();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_camera_status, null);
        TextView cameraNameText = (TextView) view.findViewById(R.id.camera_status_name_text);
        TextView cameraName = (TextView) view.findViewById(R.id.camera_status_name);
        TTTwoLineItemStatus twoLineItemStatusProductId = (TTTwoLineItemStatus) view.findViewById(R.id.camera_status_product_id_item);
        mTwoLineItemStatusFirmwareVersion = (TTTwoLineItemStatus) view.findViewById(R.id.camera_status_firmware_version_item);
        mUpdateAvailableText = (TextView) view.findViewById(R.id.camera_status_update_available_text);
        // All three update widgets start hidden; the branches below reveal only those that fit the
        // current upgrade state.
        mUpdateAvailableText.setVisibility(View.GONE);
        mProgress = (ImageView) view.findViewById(R.id.camera_status_progress);
        mProgress.setVisibility(View.GONE);
        mUpdateButton = (PrimaryButton) view.findViewById(R.id.camera_status_update_button);
        mUpdateButton.setVisibility(View.GONE);



        cameraNameText.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        cameraName.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));
        mUpdateAvailableText.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));


        mRotation = AnimationUtils.loadAnimation(context, R.anim.progress_bar_rotator);

        Camera camera = CameraSharedPreferences.getLastConnectedCamera();

        if (camera != null) {
            cameraName.setText(camera.getName());
        } else {
            Logger.error(TAG, "Camera is null");
            // With no known camera the remaining fields keep their layout defaults and no update
            // listener is attached.
            return view;
        }

        Settings settings = CameraSession.getSettings();
        CameraSettings cameraSettings = null;

        // Settings may be absent, in which case cameraSettings stays null and the product ID falls
        // back to the not-found text.
        if (settings != null) {
            cameraSettings = settings.getCameraSettings();
        }

        String productId;

        // If we cannot get product ID value, we show "Not Found" value in UI.
        if (cameraSettings != null && !TextUtils.isEmpty(cameraSettings.getCameraSerialNumber())) {
            productId = cameraSettings.getCameraSerialNumber();
        } else {
            productId = context.getString(R.string.camera_status_list_view_option_product_id_not_found);
        }

        twoLineItemStatusProductId.setTitle(context.getString(R.string.camera_status_list_view_option_product_id_text));
        twoLineItemStatusProductId.setSubTitle(productId);

        Firmware firmware = CameraSession.getFirmware();
        String firmwareSoftwareVersion;
        if (firmware != null) {
            // The major, minor and revision numbers fill the placeholders of the version string
            // resource.
            firmwareSoftwareVersion = context.getString(R.string.camera_status_list_view_option_camera_software_version,
                    firmware.getMajor(), firmware.getMinor(), firmware.getRevision());
        } else {
            firmwareSoftwareVersion = context.getString(R.string.camera_status_list_view_option_camera_software_version_not_found);
        }

        mTwoLineItemStatusFirmwareVersion.setTitle(context.getString(R.string.camera_status_list_view_option_camera_software_text));
        mTwoLineItemStatusFirmwareVersion.setSubTitle(firmwareSoftwareVersion);

        // Hides the button and starts the spinner before sending the command, so progress shows at
        // once; attached in two of the branches below.
        View.OnClickListener updateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUpdateButton.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
                mProgress.startAnimation(mRotation);

                updateCameraFirmware();
            }
        };

        // If there is no firmware upgrade in progress and firmware should be upgraded - show the "update" button.
        if (!FirmwareSharedPreferences.isUploadInProgress() && FirmwareUploader.shouldBeUpdated(firmware)) {
            // The version row gets FAILED whenever an update is needed, even when no downloaded
            // file exists and the button stays hidden.
            mTwoLineItemStatusFirmwareVersion.setStatus(TTTwoLineItemStatus.Status.FAILED);
            // The button appears only when a downloaded firmware path is stored; without one there
            // is nothing to upload.
            if (!TextUtils.isEmpty(FirmwareSharedPreferences.getDownloadedFirmwareLocalPath())) {
                mUpdateAvailableText.setVisibility(View.VISIBLE);
                mUpdateButton.setVisibility(View.VISIBLE);
                mUpdateButton.setOnClickListener(updateClickListener);
            }

        } else if (FirmwareSharedPreferences.isUploadInProgress()) {
            // If firmware is in progress - show progress bar.
            mUpdateAvailableText.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mProgress.startAnimation(mRotation);
            mTwoLineItemStatusFirmwareVersion.setStatus(TTTwoLineItemStatus.Status.FAILED);
            // The button stays hidden here, but onEvent() shows it again if this upload fails.
            mUpdateButton.setOnClickListener(updateClickListener);

        } else {
            // Neither outdated nor uploading, so the row shows SUCCESS and no update widgets
            // appear.
            mTwoLineItemStatusFirmwareVersion.setStatus(TTTwoLineItemStatus.Status.SUCCESS);
        }

        return view;
    }

    private void updateCameraFirmware() {
        // Nothing is sent if an upload is already marked in progress or no downloaded path is
        // stored, which stops a second command for the same upload.
        if (!FirmwareSharedPreferences.isUploadInProgress() &&
                !TextUtils.isEmpty(FirmwareSharedPreferences.getDownloadedFirmwareLocalPath())) {

            FirmwareSharedPreferences.setUploadInProgress(true); // mark firmware upgrade as started for future use.
            Logger.debug(TAG, "Sending UpgradeFirmwareCommand with path = "+FirmwareSharedPreferences.getDownloadedFirmwareLocalPath());
            EventBus.getDefault().post(new UpgradeFirmwareCommand(FirmwareSharedPreferences.getDownloadedFirmwareLocalPath()));
        }

    }

    /**
     * EventBus finds this handler by its onEvent name and parameter type. Either outcome stops the
     * spinner and clears the in-progress flag, so the next onCreateView no longer takes the
     * in-progress branch. On failure the button reappears with the listener attached in
     * onCreateView, which lets the user retry.
     */
    public void onEvent(FirmwareUpgradeStatus firmwareUpgradeStatus) {
        Logger.debug(TAG, "Received FirmwareUpgradeStatus "+firmwareUpgradeStatus.isSuccessful());
        if (firmwareUpgradeStatus.isSuccessful()) {
            mTwoLineItemStatusFirmwareVersion.setStatus(TTTwoLineItemStatus.Status.SUCCESS);
            // The button stays hidden on success, since there is nothing left to upload.
            mUpdateAvailableText.setVisibility(View.GONE);
        } else {
            mUpdateButton.setVisibility(View.VISIBLE);
            mTwoLineItemStatusFirmwareVersion.setStatus(TTTwoLineItemStatus.Status.FAILED);
        }
        mProgress.clearAnimation();
        mProgress.setVisibility(View.GONE);
        FirmwareSharedPreferences.setUploadInProgress(false);

    }
}
