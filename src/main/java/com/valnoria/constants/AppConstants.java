/*
 * Holds app-wide constants computed once at class load: a UTF-8 charset and its name, a shared
 * empty plain-text WebResourceResponse, a locale-dependent Google search URL prefix and the
 * external storage root path.
 */
package com.valnoria.constants;

import android.os.Environment;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.Locale;

public final class AppConstants {

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    public static final String UTF8_NAME = Charset.forName("UTF-8").name();

    /**
     * One instance with a zero-byte body is shared by every caller.
     */
    public static final WebResourceResponse emptyResponse = new WebResourceResponse(
            "text/plain",
            UTF8_NAME,
            new ByteArrayInputStream("".getBytes(UTF8_CHARSET)));

    public static final String googleSearchUrl = "https://www.google.com"
            + (Locale.getDefault().getCountry().equalsIgnoreCase("eg") ? ".eg" : "")
            + "/search?q=";

    public static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

}
