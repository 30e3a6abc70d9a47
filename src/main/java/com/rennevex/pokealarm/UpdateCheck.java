/*
 * Downloads a text page with OkHttp and pulls out four bracketed fields, such as "[version: …]",
 * to build a PokeUpdate. It returns null on a non-success response or on any exception, including
 * a missing field or a version code that is not numeric. The request is blocking, so on Android a
 * main-thread call fails with NetworkOnMainThreadException, which is caught here and turns into
 * null.
 */
package com.rennevex.pokealarm;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateCheck {

    private static final String TAG = "UpdateCheck";

    /**
     * The system property pokealarm.update.url overrides the default address.
     */
    private static final String URL = System.getProperty("pokealarm.update.url", "https://updates.example/home/");

    private static final String VERSION_START_TEXT = "[version: ";
    private static final String UPDATE_START_TEXT = "[update: ";
    private static final String URL_START_TEXT = "[url: ";
    private static final String VERSION_CODE_START_TEXT = "[versioncode: ";
    private static final String END_TEXT = "]";

    public static PokeUpdate checkUpdate() {
        OkHttpClient httpClient;
        PokeUpdate update = null;
        try {
            httpClient = new OkHttpClient();
            Request get = new Request.Builder().url(URL).get().build();

            Response getResponse = httpClient.newCall(get).execute();
            if (!getResponse.isSuccessful()) {
                // The response is closed on the failure path; on success, body().string() reads
                // the body and closes it.
                getResponse.close();
                update = null;
            }
            else {
                String response = getResponse.body().string();
                update = new PokeUpdate();
                update.versionNr = getData(response,VERSION_START_TEXT);
                update.updateText = getData(response,UPDATE_START_TEXT);
                update.url = getData(response,URL_START_TEXT);
                // getData finds the first occurrence of each marker, and "[version: " cannot match
                // inside "[versioncode: " because they differ at the ninth character. parseInt
                // throws on surrounding spaces, so "[versioncode: 12 ]" yields null.
                update.versionCode = Integer.parseInt(getData(response,VERSION_CODE_START_TEXT));
            }
        } catch (Exception e) {
            Log.e(TAG,"Check for update failed",e);
            update = null;
        }
        return update;
    }

    /**
     * Example: text "[url: x]" with start "[url: " gives startIndx 6, endInd 7, result "x". If
     * start is absent, or no "]" follows, it throws.
     */
    public static String getData(String text, String start) {
        int startIndx = text.indexOf(start) + start.length();
        if (startIndx < start.length()) throw new IllegalArgumentException(start + " not found");
        int endInd = text.indexOf(END_TEXT,startIndx);

        return text.substring(startIndx,endInd);
    }

    /**
     * Filled only by checkUpdate; versionCode is boxed but always set when an instance is
     * returned.
     */
    public static class PokeUpdate {
        String updateText;
        String versionNr;
        String url;
        Integer versionCode;
    }
}
