/*
 * Uploads a firmware file to the camera through the REST executor and reports the outcome by
 * posting a FirmwareUpgradeStatus on the default EventBus. The command passes itself as the
 * callback. Success posts OK with HTTP 200, error posts ERROR with the returned code, and failure
 * posts FAILED with -1.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.FirmwareUpgradeStatus;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.HttpURLConnection;

public class UpgradeFirmwareCommand extends AbstractCameraCommand<Void> {

    private final File mFirmwareFile;

    public UpgradeFirmwareCommand(File firmwareFile) {
        mFirmwareFile = firmwareFile;
    }

    /**
     * The path is only wrapped in a File here; nothing checks that the file exists before the
     * upload.
     */
    public UpgradeFirmwareCommand(String firmwareFilePath) {
        this(new File(firmwareFilePath));
    }

    @Override
    protected void execute(CameraRestExecutor cameraRestExecutor) {
        cameraRestExecutor.upgradeFirmwareFile(mFirmwareFile, this);
    }

    @Override
    public void success(Void v) {
        EventBus.getDefault().post(
                new FirmwareUpgradeStatus(AbstractCameraApiResponseEvent.State.OK, HttpURLConnection.HTTP_OK));
    }

    @Override
    public void error(int httpCode) {
        EventBus.getDefault().post(
                new FirmwareUpgradeStatus(AbstractCameraApiResponseEvent.State.ERROR, httpCode));
    }

    @Override
    public void failure(Throwable throwable) {
        EventBus.getDefault().post(
                new FirmwareUpgradeStatus(AbstractCameraApiResponseEvent.State.FAILED, -1));
    }
}
