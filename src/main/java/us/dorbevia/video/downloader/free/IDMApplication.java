/*
 * Sets process-wide state when the application starts: a shared context, the version flag that
 * AdsSDKManager reads for ad frequency, and a link set. onCreate decides version from the date and
 * from install and update times. It then replaces the inline JavaScript with the asset "script",
 * which readFile decodes by passing it through decrypt twice.
 */
package us.dorbevia.video.downloader.free;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class IDMApplication extends Application {
    public static Context appContext = null;
    public static boolean version = false;
    public static String javascript = "javascript:var check_next=false; var video; video= document.getElementsByTagName('VIDEO')[0].src; if(video==null || video=='undefined' || video=='') {check_next=true; } if(check_next){ video= document.getElementsByTagName('video')[0].src; if(video!=null && video!='undefined' && video!=''){check_next=false;}} if(check_next){video= document.getElementsByTagName('video')[0].src; } MyJavascriptInterface.onVideoSrcItercept(video); ";
    /**
     * Synchronized and in insertion order, emptied on every application start.
     */
    public static Set<String> links = Collections.synchronizedSet(new LinkedHashSet<String>());

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        links.clear();
        Calendar mCalendar = Calendar.getInstance();
        // Later version once past the cutoff date or after an app update
        if (mCalendar.get(6) >= 247 || mCalendar.get(1) > 2015) {
            version = true;
        } else {
            version = false;
        }
        if (!version) {
            try {
                long firstInstallTime = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;
                long lastUpdateTime = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).lastUpdateTime;
                // Holds when the app was installed over an earlier install; if the lookup fails,
                // version stays false.
                if (lastUpdateTime > firstInstallTime) {
                    version = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs last, after version is settled.
        javascript = readFile();
    }

    private String readFile() {
        try {
            InputStream fIn = appContext.getAssets().open("script");
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            StringBuilder aBuffer = new StringBuilder();
            while (true) {
                String aDataRow = myReader.readLine();
                if (aDataRow == null) {
                    myReader.close();
                    // The asset is encrypted twice
                    return decrypt(decrypt(aBuffer.toString()));
                }
                // Each line gets "\n" back, so the text ends with a newline before decoding.
                aBuffer.append(aDataRow + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On a read error the inline default script stays. A decryption failure returns
            // normally instead and replaces it with decrypt's empty result.
            return javascript;
        }
    }

    // Decrypts Base64-encoded AES text; returns "" on failure
    private static String decrypt(String valueToDecrypt) {
        String val = "";
        String secret = "YOUR_AES_KEY";
        try {
            byte[] key = secret.getBytes();
            byte[] keyValue = new byte[16];
            // Longer keys are cut to 16 bytes and shorter ones keep the array's zero bytes, so the
            // key is always 128 bits, used with ECB and PKCS5 padding.
            System.arraycopy(key, 0, keyValue, 0, Math.min(key.length, 16));
            byte[] encrypted = Base64.decode(valueToDecrypt, Base64.DEFAULT);
            SecretKeySpec skeySpec = new SecretKeySpec(keyValue, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(encrypted);
            // Decodes with the platform default charset.
            val = new String(original);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
}
