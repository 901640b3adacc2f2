package com.obsatro.malibu.mediakit.utils;

import static com.obsatro.malibu.mediakit.model.TranscodingOption.FHD30_TO_FHD30;
import static com.obsatro.malibu.mediakit.model.TranscodingOption.FHD30_TO_HD30;
import static com.obsatro.malibu.mediakit.model.TranscodingOption.FHD30_TO_HD60;
import static com.obsatro.malibu.mediakit.model.TranscodingOption.HD30_TO_FHD30;
import static com.obsatro.malibu.mediakit.model.TranscodingOption.HD30_TO_HD30;
import static com.obsatro.malibu.mediakit.model.TranscodingOption.HD30_TO_HD60;
import static com.obsatro.malibu.mediakit.model.TranscodingOption.HD60_TO_FHD30;
import static com.obsatro.malibu.mediakit.model.TranscodingOption.HD60_TO_HD30;
import static com.obsatro.malibu.mediakit.model.TranscodingOption.HD60_TO_HD60;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obsatro.malibu.mediakit.model.BasicTranscodingOptions;
import com.obsatro.malibu.mediakit.model.DeviceTranscodingOptions;
import com.obsatro.malibu.mediakit.model.ExtendedTranscodingOptions;
import com.obsatro.malibu.mediakit.model.TranscodingOption;
import com.obsatro.malibu.mediakit.model.VideoQuality;
import com.obsatro.malibu.transcode.DeviceTranscodingSharedPreferences;
import com.obsatro.util.security.SecureSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * J29: the app start probes this phone's codecs once and stores the transcoding options they
 * accept, for the export quality.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceTranscodingUtilTest {

    @Test
    public void storesTheOptionsThatThisPhonesCodecsAccept() {
        SecureSharedPreferences.init(RuntimeEnvironment.getApplication());
        // As SplashActivity does on the first start of a build
        ArrayList<TranscodingOption> options = DeviceTranscodingUtil.getAvailableDeviceTranscodingOptions(new BasicTranscodingOptions());
        options.addAll(DeviceTranscodingUtil.getAvailableDeviceTranscodingOptions(new ExtendedTranscodingOptions()));
        DeviceTranscodingSharedPreferences.setDeviceTranscodingOptions(new DeviceTranscodingOptions(options));

        DeviceTranscodingOptions stored = DeviceTranscodingSharedPreferences.getDeviceTranscodingOptions();
        assertTrue(stored.isSameAsCurrentDeviceBuild());
        // The phone's codecs go up to 1080p30 and 720p60
        assertEquals(Arrays.asList(HD30_TO_HD30, HD30_TO_HD60, HD30_TO_FHD30, HD60_TO_HD60, HD60_TO_HD30, HD60_TO_FHD30,
                FHD30_TO_FHD30, FHD30_TO_HD30, FHD30_TO_HD60), stored.getTranscodingOptions());
        assertEquals(HD60_TO_HD60, DeviceTranscodingUtil.getBestTranscodingOption(stored.getTranscodingOptions(), VideoQuality.HD60));
        assertNull(DeviceTranscodingUtil.getBestTranscodingOption(stored.getTranscodingOptions(), VideoQuality.HD120));
    }
}
