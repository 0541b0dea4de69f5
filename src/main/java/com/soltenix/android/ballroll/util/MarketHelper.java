package com.soltenix.android.ballroll.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.soltenix.android.ballroll.engine.App;

import java.util.List;

/**
 * Helpers for checking for and opening the Play Store.
 */
public class MarketHelper {

    public static boolean hasMarketInstalled() {
        return isPackageInstalled("com.android.vending");
    }

    public static boolean isPackageInstalled(final String packageName) {
        boolean isInstalled = false;
        try {
            // getPackageInfo throws for a package that isn't installed, and any exception is read
            // as not installed.
            App.getContext().getPackageManager().getPackageInfo(packageName, 0);
            isInstalled = true;
        }
        catch (Exception e) {
            // just return false.
        }
        return isInstalled;
    }

    public static void openMarketPage(final Context ctx, final String packageName) {

        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        List<ResolveInfo> results = ctx.getPackageManager().queryIntentActivities(marketIntent, 0);
        for (ResolveInfo resolveInfo : results) {
            String packageFromResult = resolveInfo.activityInfo.applicationInfo.packageName;

            // Only the store package is used, so other apps that handle market links are skipped.
            if(packageFromResult.equals("com.android.vending"))  {
                launchMarketActivity(ctx, resolveInfo, marketIntent);
                break;
            }
        }

    }

    private static void launchMarketActivity(final Context context, ResolveInfo resolveInfo, Intent marketIntent) {
        ActivityInfo activity = resolveInfo.activityInfo;
        ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
        // NEW_TASK lets a context that isn't an activity start the store.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Setting the component sends the intent straight to the store activity instead of showing
        // a chooser.
        marketIntent.setComponent(name);
        context.startActivity(marketIntent);
    }

}
