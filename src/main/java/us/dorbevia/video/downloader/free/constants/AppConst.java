package us.dorbevia.video.downloader.free.constants;

import android.os.Build;

public class AppConst {
    // The API level of the device the app runs on
    public static final int API = Build.VERSION.SDK_INT;
}
