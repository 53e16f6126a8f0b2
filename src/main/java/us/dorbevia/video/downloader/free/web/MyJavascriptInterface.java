/*
 * Receives media addresses from page JavaScript and passes the usable ones to the subclass's
 * onLinkDetected. Single-source calls forward the address directly. Source-list calls parse a JSON
 * array and forward only its first non-null entry. A usable address starts with "http" and does
 * not contain "blob:".
 */
package us.dorbevia.video.downloader.free.web;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class MyJavascriptInterface {

    public abstract void onLinkDetected(String link);

    /**
     * On a parse failure the error is printed and the entries collected so far are returned,
     * possibly none.
     */
    private static List<String> list(String json) {
        ArrayList<String> arraylist = new ArrayList<>();
        try {
            JSONArray jArr = new JSONArray(json);
            for (int i = 0; i < jArr.length(); i++) {
                arraylist.add(jArr.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arraylist;
    }

    private void onLink(String link) {
        // Only addresses that start with "http" and contain no "blob:" reach onLinkDetected; null
        // and anything else are dropped.
        if (link != null && link.startsWith("http") && !link.contains("blob:")) {
            onLinkDetected(link);
        }
    }

    @JavascriptInterface
    public void onAudioSrcItercept(String link) {
        onLink(link);
    }

    @JavascriptInterface
    public void onVideoSrcItercept(String link) {
        onLink(link);
    }

    @JavascriptInterface
    public void onVideoSourcesItercept(String json) {
        List<String> list = list(json);
        // The loop stops after the first non-null entry even if onLink rejects it, so later
        // entries are never tried.
        for (String s : list) {
            if (s != null) {
                onLink(s);
                break;
            }
        }
    }

    @JavascriptInterface
    public void onAudioSourcesItercept(String json) {
        List<String> list = list(json);
        for (String s : list) {
            if (s != null) {
                onLink(s);
                break;
            }
        }
    }

}
