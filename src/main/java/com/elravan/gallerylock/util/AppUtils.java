/*
 * Static helpers: settings in the private "share_file" SharedPreferences, a seven-day countdown
 * built on them, size formatting, MD5 hex hashing, system bar flags, and intents for launching
 * apps, store pages, sharing, picking files and playing video. Store links go through
 * openStoreLink, which normalizes them with toPlayStoreUrl and then uses openInPlayStore for an
 * enabled Play Store or openWithPackage otherwise; both finish in startIntent. Three static flags
 * hold process-wide state reached only through their accessors. Several intent helpers print
 * exceptions instead of passing them on.
 */
package com.elravan.gallerylock.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.android.tracker.ActivityTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppUtils {

    /**
     * Kept in memory only; continueAllowed starts true and the other two start false.
     */
    private static boolean finishPending = false;
    private static boolean busy = false;
    private static boolean continueAllowed = true;

    /**
     * The first call finds no "countDown" entry and stores the current time; the result is 7 minus
     * whole days since then, so 7 on day one and -1 eight days later.
     */
    public static int getRemainingDays(Context context) {
        // The cast holds because the timestamp is saved as a Long and the default is a boxed -1L
        // too.
        long countDown = (long) AppUtils.getSetting(context, "countDown", -1L);
        if (countDown == -1L) {
            // Assigning inside the call makes the saved timestamp and the one used below the same
            // value.
            AppUtils.saveSetting(context, "countDown", countDown = System.currentTimeMillis());
        }
        return (int) (7 - AppUtils.daysSince(countDown));
    }

    /**
     * Integer division drops partial days: a time 47 hours ago gives 1.
     */
    public static long daysSince(long time) {
        return (System.currentTimeMillis() - time) / (1000L * 60L * 60L * 24L);
    }

    /**
     * The byte count comes from available() on a fresh stream; a missing file skips the stream and
     * yields "0B".
     */
    public static String getFormattedFileSize(File file) throws IOException {
        long fileSizeInBytes = 0L;
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            fileSizeInBytes = in.available();
            in.close();
        }
        return formatSize(fileSizeInBytes);
    }

    /**
     * A successful result is 32 lowercase hex characters, two per digest byte; any exception,
     * including one from a null input, leaves the result null.
     */
    public static String md5(String val) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(val.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte aMessageDigest : messageDigest) {
                int h = aMessageDigest & 0xFF;
                // Pads one-digit bytes, so 0x0A becomes "0a" and each byte keeps two characters.
                if (h < 0x10) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(h));
            }
            result = hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void hideSystemBars(Activity activity) {
        try {
            // Between Honeycomb and KitKat, both excluded, the raw flag value 8 is applied; KitKat
            // and later get sticky immersive mode with navigation hidden; Honeycomb and older are
            // left unchanged.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                activity.getWindow().getDecorView().setSystemUiVisibility(8);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity; setFlags replaces
     * any flags the caller already set, and launch failures are only printed.
     */
    public static void startIntent(Context context, Intent intent){
        try {
            if(!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * An installed package opens its launcher entry; otherwise a fixed web page goes to whatever
     * handles ACTION_VIEW, with errors printed.
     */
    public static void openApp(Context context,String packageName){
        if(isPackageInstalled(context,packageName)){
            PackageManager manager = context.getPackageManager();
            Intent intent = manager.getLaunchIntentForPackage(packageName);
            // A package without a launcher activity has no launch intent: nothing is opened.
            if (intent != null) {
                context.startActivity(intent);
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://drive.google.com"));
                context.startActivity(intent);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void openInPlayStore(Context context, String link, Intent intent){
        // Swaps the web details prefix for the market: scheme, keeping the id, and pins the intent
        // to the Play Store app so it handles the link directly.
        link = link.replace("https://play.google.com/store/apps/details?id=","market://details?id=");
        intent.setPackage("com.android.vending");
        intent.setData(Uri.parse(link));
        startIntent(context,intent);
    }

    /**
     * Stored through putPreference, so values of unsupported types are skipped without error.
     */
    public static void saveSetting(Context context, String key, Object value) {
        SharedPreferences sp = getPrefs(context, "share_file");
        putPreference(sp, key, value);
    }

    public static void shareMultiple(final Context context, ArrayList<String> imagePaths){
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            // Each path is parsed as given, so a plain file path becomes a Uri with no scheme.
            for(String filePath : imagePaths) {
                uris.add(Uri.parse(filePath));
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            shareIntent.setType("image/*");
            shareIntent.putExtra("self", "self");
            Intent target = Intent.createChooser(shareIntent, "分享到");
            context.startActivity(target);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The editor method is chosen by runtime type in the order String, Integer, Boolean, Float,
     * Long; null or any other type writes nothing, though apply still runs, updating memory at
     * once and disk asynchronously.
     */
    private static void putPreference(SharedPreferences sp, String key, Object value) {
        SharedPreferences.Editor edit = sp.edit();
        if (value instanceof String) {
            edit.putString(key, value.toString());
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            edit.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        }
        edit.apply();
    }

    /**
     * Copies in 1444-byte chunks, printing the running total after each; a missing source does
     * nothing, an existing target is overwritten, and errors are printed rather than thrown.
     */
    public static void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    System.out.println(bytesum);
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }

    }

    public static void setContinueAllowed(boolean allowed) {
        continueAllowed = allowed;
    }

    /**
     * On API 17 and later a bar is reported when the real display height differs from the usable
     * one, e.g. 1920 real and 1794 usable gives true; older versions report one only with neither
     * a permanent menu key nor a back key. Any exception gives false.
     */
    public static boolean hasSoftNavigationBar() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Display display = ActivityTracker.getCurrentActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                Point realSize = new Point();
                display.getSize(size);
                display.getRealSize(realSize);
                return realSize.y != size.y;
            } else {
                boolean menu = ViewConfiguration.get(ActivityTracker.getCurrentActivity()).hasPermanentMenuKey();
                boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                return !(menu || back);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Valid positions are 0 through 7 inclusive; 8 or -1 return true.
     */
    public static boolean isOutOfRange(int position) {
        return position > 7 || position < 0;
    }

    /**
     * One step per full 400 units, raised to 1 when the quotient is zero: 1000 gives 2 and 399
     * gives 1.
     */
    public static int calcSampleSize(int size) {
        int sZoom = size / 400;
        if (sZoom == 0) {
            sZoom = 1;
        }
        return sZoom;
    }

    /**
     * Falls back to 1 when the package info cannot be found.
     */
    public static int getVersionCode(Context mContext) {
        int versionCode = 1;
        PackageManager manager = mContext.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Reads the whole map so each value keeps the type it was saved with, leaving the cast to the
     * caller; the default is used only when the key is absent.
     */
    public static Object getSetting(Context context, String key, Object defValue) {
        SharedPreferences sp = getPrefs(context, "share_file");
        Map<String, ?> value = sp.getAll();
        if (value.containsKey(key)) {
            return value.get(key);
        } else {
            return defValue;
        }
    }

    /**
     * Returns the external storage root with a trailing separator, or null when storage is not
     * mounted.
     */
    public static String getSdCardPath() {
        boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (exist) {
            String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (!rootDir.endsWith(File.separator)) {
                rootDir += File.separator;
            }
            return rootDir;
        }
        return null;
    }

    /**
     * Units step at powers of 1024 with two decimals: 5 gives "5.00B", 1536 gives "1.50KB" and
     * 3145728 gives "3.00MB". DecimalFormat follows the default locale, so the decimal mark may be
     * a comma.
     */
    public static String formatSize(long size) {
        if (size == 0) {
            return "0B";
        }
        DecimalFormat formatter = new DecimalFormat("#.00");
        if (size == 0) {
            return "0B";
        } else if (size < 1024) {
            return formatter.format((double) size) + "B";
        } else if (size < 1048576) {
            return formatter.format(size / 1024d) + "KB";
        } else if (size < 1073741824) {
            return formatter.format(size / 1048576d) + "MB";
        } else {
            return formatter.format(size / 1073741824d) + "GB";
        }
    }

    private static SharedPreferences getPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Takes the package of the first activity PackageManager resolves, or null when nothing
     * handles the intent.
     */
    public static String findHandlerPackage(Context context, Intent intent){
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
        if (resInfos.size() > 0){
            return resInfos.get(0).activityInfo.packageName;
        }
        return null;
    }

    /**
     * Text starting with "http" is kept as is; anything else is treated as a package id and
     * appended to the Play Store details address.
     */
    public static String toPlayStoreUrl(String link) {
        if (link.startsWith("http")) {
            return link;
        } else {
            return "https://play.google.com/store/apps/details?id=" + link;
        }
    }

    /**
     * Same version split as hideSystemBars, but KitKat and later get only the sticky immersive
     * flag, without the hide-navigation flag.
     */
    public static void setLayoutStable(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                activity.getWindow().getDecorView().setSystemUiVisibility(8);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pinning the intent to the first resolving package sends it straight there; when nothing
     * resolves, the intent stays implicit.
     */
    public static void openWithPackage(Context context,String link, Intent intent){
        intent.setData(Uri.parse(link));
        String packageName = findHandlerPackage(context,intent);
        if(packageName != null) {
            intent.setPackage(packageName);
        }
        startIntent(context,intent);
    }

    public static void setBusy(boolean busy) {
        AppUtils.busy = busy;
    }

    /**
     * A NameNotFoundException marks a missing package; it is printed and turned into false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager myPackageManager = context.getPackageManager();
        try {
            PackageInfo myPackageInfo = myPackageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each character is drawn from 62 letters and digits; a length of 0 or less returns an empty
     * string.
     */
    public static String randomString(int length) {
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(62);
            sb.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(number));
        }
        return sb.toString();
    }

    public static void sharePicture(final Context context,String imagePath){
        try {
            Log.e("FolderActivity", "shareSimplePicture");
            // Every share overwrites the same share.jpeg in the public DCIM folder, and the
            // chooser still opens if the copy failed, since copyFile only prints its errors.
            String newPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/share.jpeg";
            copyFile(imagePath,newPath);
            Log.e("shareSimplePicture", "newPath:" + newPath);
            Uri imageUri = Uri.fromFile(new File(newPath));
            Log.e("shareSimplePicture", "imageUri:" + imageUri);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.putExtra("self", "self");
            shareIntent.setType("image/JPEG");
            Intent target = Intent.createChooser(shareIntent, "Share to");
            context.startActivity(target);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void setFinishPending(boolean finishPending) {
        AppUtils.finishPending = finishPending;
    }

    public static boolean isContinueAllowed() {
        return continueAllowed;
    }

    /**
     * The default and explicitly enabled states both count; any exception, such as the store
     * package being absent, leaves the result false.
     */
    public static boolean isPlayStoreEnabled(Context context) {
        boolean result = false;
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting("com.android.vending");
            result = state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                    state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Prefix check only, so market: links and other hosts return false.
     */
    public static boolean isPlayStoreUrl(String link) {
        return link.startsWith("https://play.google.com/store/apps/details?id=");
    }

    /**
     * rootPath is parsed as a Uri and set as the data, and any openable content type is accepted.
     */
    public static void pickFile(Context context, String rootPath) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            Uri uri = Uri.parse(rootPath);
            intent.setDataAndType(uri, "*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isBusy() {
        return busy;
    }

    public static void openVideo(Context context,String file){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Android N and later need a FileProvider content Uri; older versions get a file: Uri
            // with the type video/mp4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The read grant is added to the new-task and clear-top flags above. The
                // FileProvider authority is the package name plus ".FileProvider", which must be
                // declared in the manifest.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri videoUri = FileProvider.getUriForFile(context,context.getPackageName() + ".FileProvider", new File(file));
                intent.setDataAndType( videoUri, "video/*");
            } else {
                intent.setDataAndType(Uri.parse("file://" + file), "video/mp4");
            }
            // Only these two exceptions are caught; FileProvider throws IllegalArgumentException
            // when the file lies outside its configured paths.
            context.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFound){
            activityNotFound.printStackTrace();
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    public static boolean isFinishPending() {
        return finishPending;
    }

    /**
     * Bare package ids become full store links first; only a Play Store link with the store app
     * enabled goes to openInPlayStore.
     */
    public static void openStoreLink(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        link = AppUtils.toPlayStoreUrl(link);
        if (AppUtils.isPlayStoreUrl(link) && AppUtils.isPlayStoreEnabled(context)) {
            AppUtils.openInPlayStore(context, link, intent);
        } else {
            AppUtils.openWithPackage(context, link, intent);
        }
    }
}
