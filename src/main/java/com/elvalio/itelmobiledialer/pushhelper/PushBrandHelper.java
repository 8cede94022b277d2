/*
 * Describes, per phone brand, the vendor settings screen where the app must be allowed to keep
 * running, and checks whether that screen exists on this device. A static block fills the
 * brand-to-info map and the list of brands to check once, when the class loads.
 * isProtectedActivityPresent upper-cases Build.BRAND and requires it to be in that list. It then
 * asks the package manager whether an explicit intent to the brand's package and activity
 * resolves.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PushBrandHelper {

    public static String symphonyBrand = "SYMPHONY";
    public static String huaweiBrand = "HUAWEI";
    public static String xiaomiBrand = "XIAOMI";


    /**
     * Keys are upper-case brands, matching the Build.BRAND.toUpperCase() lookups here and in
     * ProtectedAppPrompt.
     */
    public static HashMap<String, ProtectedAppInfo> protectedAppInfos = new HashMap<>();

    /**
     * Gates the check: a brand with a map entry but absent from this list, such as SYMPHONY, makes
     * isProtectedActivityPresent return false. The repeated HUAWEI entry does not change the
     * result of contains().
     */
    public static ArrayList<String> brandsWithProtectedApps = new ArrayList<>();

    public static ArrayList<String> redmiModels = new ArrayList<>();

    static {

        //initialize symphony info
        ProtectedAppInfo symphonyInfo = new ProtectedAppInfo();

        symphonyInfo.brand = symphonyBrand;
        // %s takes the app's name through String.format, and %n adds a line separator.
        symphonyInfo.message = "%s requires to be enabled in 'Smart Clean up' to function properly.%n";
        symphonyInfo.label = "Smart Clean";
        symphonyInfo.packageName = "com.android.settings";
        symphonyInfo.activityName = "com.android.settings.fuelgauge.PowerUsageSummary";

        protectedAppInfos.put(symphonyBrand, symphonyInfo);


        //initialize huawei info
        ProtectedAppInfo huaweiInfo = new ProtectedAppInfo();

        huaweiInfo.brand = huaweiBrand;
        huaweiInfo.message = "%s requires to be enabled in 'Protected App' to function properly.%n";
        huaweiInfo.label = "Protected App";
        huaweiInfo.packageName = "com.huawei.systemmanager";
        huaweiInfo.activityName = "com.huawei.systemmanager.optimize.process.ProtectActivity";

        protectedAppInfos.put(huaweiBrand, huaweiInfo);

        //initialize xiaomi info
        ProtectedAppInfo xiaomiInfo = new ProtectedAppInfo();

        xiaomiInfo.brand = xiaomiBrand;
        xiaomiInfo.message = "%s requires to be enabled in 'Auto Start' to function properly.%n";
        xiaomiInfo.label = "Auto Start";
        xiaomiInfo.packageName = "com.miui.securitycenter";
        xiaomiInfo.activityName = "com.miui.permcenter.autostart.AutoStartManagementActivity";

        protectedAppInfos.put(xiaomiBrand, xiaomiInfo);


        brandsWithProtectedApps.add(huaweiBrand);
        brandsWithProtectedApps.add(xiaomiBrand);
        brandsWithProtectedApps.add(huaweiBrand);

        redmiModels.add("Redmi 3S");
        redmiModels.add("Redmi Note 3");

    }


    public static boolean isProtectedActivityPresent(Context context) {
        String brand = Build.BRAND.toUpperCase();
        boolean canOpen = false;
        Log.e("push: ", " brand" + brand);
        // Every brand in the list has a map entry, so info is non-null inside this branch.
        if (brandsWithProtectedApps.contains(brand)) {
            ProtectedAppInfo info = protectedAppInfos.get(brand);

            Intent intent = new Intent();
            intent.setComponent(new ComponentName(info.packageName, info.activityName));

            // An explicit component resolves to at most that one activity, so a non-empty list
            // means the vendor screen is installed and can be started.
            List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolves.size() > 0) canOpen = true;
            Log.e("push", " " + canOpen);
        }

        return canOpen;
    }


}
