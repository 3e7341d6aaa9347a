/*
 * Gathers a snapshot of app and device details into static fields, which LogHandler.logException
 * attaches to each log record. start fills in the package name, the version, the root status and
 * the free storage and memory percentages, and registers a BatteryReceiver for battery-changed
 * broadcasts. Battery fields are filled later through the setters, and batteryStarted records that
 * at least one setter has run. Build-derived values and the SDK version are set at class load, so
 * they are available before start. All state is static with no synchronization, shared by every
 * caller in the process.
 */
package br.com.quadevo.mdm.libs.android.core;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import br.com.quadevo.mdm.libs.android.core.receivers.BatteryReceiver;

import com.scottyab.rootbeer.RootBeer;

import java.io.File;

public final class DebugInfo {

    private DebugInfo() {
    }

    /**
     * Set only after every step of start succeeds; it drives the repeat guard, getString and which
     * fields logException includes.
     */
    private static boolean started = false;

    private static String appPackageName = null;
    private static String appVersionName = null;
    private static int appVersionCode = 0;
    private static boolean rooted = false;
    private static int storagePercentageFree = 0;
    private static int memoryPercentageFree = 0;
    private static boolean batteryStarted = false;
    private static boolean batteryCharging = false;
    private static int batteryPercentage = 0;
    private static int batteryTemperature = 0;
    private static String sdkVersion = "3.3.9";
    private static String systemVersion = Build.VERSION.RELEASE;
    private static String deviceManufacturer = Build.MANUFACTURER;
    private static String deviceModel = Build.MODEL;
    private static String deviceCodename = Build.DEVICE;

    public static void start(Context context) {

        // A completed start makes later calls no-ops, so the receiver registration and the root
        // check run once per successful start.
        if (started) return;

        // The receiver is registered on the application context, so it is tied to the application
        // rather than to whatever component passed the context in.
        context = context.getApplicationContext();

        try {

            appPackageName = context.getPackageName();
            // getPackageInfo throws when the package is not found; that exception lands in the
            // outer catch and leaves started false.
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

            BroadcastReceiver batteryReceiver = new BatteryReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(batteryReceiver, filter);

            // The root check has its own catch on Throwable, so Errors as well as Exceptions from
            // RootBeer are logged and count as not rooted instead of aborting start.
            try {
                // If the native library can't be loaded, the check is skipped and only a
                // notice-level record is sent; otherwise the variant without the BusyBox check is
                // used.
                if (new RootBeer(context).canLoadNativeLibrary()) {
                    rooted = new RootBeer(context).isRootedWithoutBusyBoxCheck();
                } else {
                    rooted = false;
                    LogHandler.logException(new Throwable("Cannot verify if device is rooted."), "mdm-core", LogHandler.LEVEL_NOTICE);
                }
            } catch (Throwable e) {
                rooted = false;
                LogHandler.logException(new Throwable("Cannot verify if device is rooted.", e), "mdm-core", LogHandler.LEVEL_WARNING);
            }

            // Both calls run inside the outer try, so a failure in either leaves started false
            // even though earlier fields were already written.
            getStorageInfo();
            getMemoryInfo(context);

            started = true;
        } catch (Exception e) {
            // Any Exception leaves started false, so a later start call repeats the whole
            // sequence.
            started = false;
        }
    }

    /**
     * Computes free space on the data partition as a truncated percentage; for example, 2,000,000
     * free blocks out of 8,000,000, each 4096 bytes, gives 8.19e9 / 3.28e10 × 100 = 25.
     */
    private static void getStorageInfo() {

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();

        // The block products are computed in long before widening to double; 0 over 0 would give
        // NaN, which the int cast turns into 0.
        double availableBytes = availableBlocks * blockSize;
        double totalBytes = totalBlocks * blockSize;

        storagePercentageFree = (int) (availableBytes / totalBytes * 100);
    }

    /**
     * Uses the same calculation for RAM, with availMem over totalMem from ActivityManager,
     * truncated; 1.5 GB free of 4 GB gives 37.5, which is stored as 37.
     */
    private static void getMemoryInfo(Context context) {

        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(mem);

        double availableBytes = mem.availMem;
        double totalBytes = mem.totalMem;

        memoryPercentageFree = (int) (availableBytes / totalBytes * 100);
    }

    public static boolean isStarted() {
        return started;
    }

    public static String getAppPackageName() {
        return appPackageName;
    }

    public static String getAppVersionName() {
        return appVersionName;
    }

    public static int getAppVersionCode() {
        return appVersionCode;
    }

    public static boolean isRooted() {
        return rooted;
    }

    public static int getStoragePercentageFree() {
        return storagePercentageFree;
    }

    public static int getMemoryPercentageFree() {
        return memoryPercentageFree;
    }

    /**
     * True once any battery setter has run; until then logException leaves the battery fields out.
     */
    public static boolean isBatteryStarted() {
        return batteryStarted;
    }

    /**
     * Each setter marks battery data as present, so one call is enough for logException to report
     * all three battery fields, the other two keeping their previous or zero values.
     */
    public static void setBatteryCharging(boolean charging) {
        batteryStarted = true;
        batteryCharging = charging;
    }

    public static boolean isBatteryCharging() {
        return batteryCharging;
    }

    public static void setBatteryPercentage(int percentage) {
        batteryStarted = true;
        batteryPercentage = percentage;
    }

    public static int getBatteryPercentage() {
        return batteryPercentage;
    }

    public static void setBatteryTemperature(int temperature) {
        batteryStarted = true;
        batteryTemperature = temperature;
    }

    public static int getBatteryTemperature() {
        return batteryTemperature;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static String getSystemVersion() {
        return systemVersion;
    }

    public static String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static String getDeviceCodename() {
        return deviceCodename;
    }

    /**
     * Builds a multi-line summary for reading; before a successful start it returns only "Not
     * started.", even though the Build fields are already set.
     */
    public static String getString() {
        if (started) {
            return
                    "App Package Name: " + appPackageName +
                            "\nApp Version Name: " + appVersionName +
                            "\nApp Version Code: " + appVersionCode +
                            "\nIs Rooted: " + rooted +
                            "\nStorage Percentage Free: " + storagePercentageFree +
                            "\nMemory Percentage Free: " + memoryPercentageFree +
                            "\nBattery Charging: " + batteryCharging +
                            "\nBattery Percentage: " + batteryPercentage +
                            "\nBattery Temperature: " + batteryTemperature +
                            "\nSDK Version: " + sdkVersion +
                            "\nSystem Version: " + systemVersion +
                            "\nDevice Manufacturer: " + deviceManufacturer +
                            "\nDevice Model: " + deviceModel +
                            "\nDevice Codename: " + deviceCodename;
        } else return "Not started.";
    }
}
