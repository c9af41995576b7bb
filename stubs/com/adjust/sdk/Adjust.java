// Stand-in for the Adjust attribution SDK (not served): it keeps the last link it was told.
package com.adjust.sdk;

import android.net.Uri;

public class Adjust {
    public static Uri lastUrl;

    public static void appWillOpenUrl(Uri url) {
        lastUrl = url;
    }
}
