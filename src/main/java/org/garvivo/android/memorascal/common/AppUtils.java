package org.garvivo.android.memorascal.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.Random;

/**
 * Store links, other apps, colours and random picks. init must run first (MemoApplication), since
 * isMarketAvailable takes no Context.
 */
public class AppUtils {
    private static final Random RANDOM = new Random();
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Opens the maker's page in the store; without a store app nothing happens.
     */
    public static void openGameStore(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Garvivo"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ストアがなければ何もしない
        }
    }

    /**
     * A random index in [0, size) other than exclude; -1 excludes none. Excluding one needs a size
     * of 2 or more.
     */
    public static int randomIndex(int size, int exclude) {
        if (exclude < 0 || exclude >= size) {
            return RANDOM.nextInt(size);
        }
        int index = RANDOM.nextInt(size - 1);
        return index >= exclude ? index + 1 : index;
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorRes);
        }
        return context.getResources().getColor(colorRes);
    }

    /**
     * Whether a store app opens market:// links.
     */
    public static boolean isMarketAvailable() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appContext.getPackageName()));
        return intent.resolveActivity(appContext.getPackageManager()) != null;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * The referrer naming this app, encoded as a whole to sit in a store link's referrer=.
     */
    public static String getReferrer(Context context) {
        return Uri.encode("utm_source=" + context.getPackageName());
    }
}
