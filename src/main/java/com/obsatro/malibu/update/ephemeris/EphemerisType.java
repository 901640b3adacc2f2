/*
 * Two ephemeris kinds with download URIs. The ordinals (GPS 0, GLONASS 1) key the stored
 * preferences, so the order of the constants matters.
 */
package com.obsatro.malibu.update.ephemeris;

import android.net.Uri;

public enum EphemerisType
{
    GPS(Uri.parse("http://gpsquickfix.services.example/fitness/sifgps.f2p3enc.ee")),
    GLONASS(Uri.parse("http://gpsquickfix.services.example/fitness/sifglo.f2p3enc.ee"));

    private Uri mDownloadUri;

    EphemerisType(Uri downloadUri)
    {
        mDownloadUri = downloadUri;
    }

    public Uri getDownloadUri()
    {
        return mDownloadUri;
    }
}
