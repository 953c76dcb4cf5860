/*
 * Gives the DownloaderService base class the public key it asks for, taken from a static field.
 */
package com.unity3d.plugin.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/** The expansion-file download service that UnityDownloaderClient starts and binds. */
public class UnityDownloaderService extends DownloaderService {

    /** The app's licensing public key (base64), set from the Unity side; none is shipped, so it is empty. */
    public static String BASE64_PUBLIC_KEY = "";

    @Override
    public String getPublicKey() {
        // The field is read on every call, so a value assigned to BASE64_PUBLIC_KEY before the
        // service asks is the one used.
        return BASE64_PUBLIC_KEY;
    }
}
