/*
 * Compares the installed app's versionCode with the one last saved in default shared preferences,
 * so callers can detect an upgrade or any change and then call sync to record the current value. A
 * missing saved value counts as 1, so the first launch of version 1 is not a change. If the
 * package lookup fails, packageInfo stays null, both comparisons return false and getVersion
 * returns -1.
 */
package com.telmelio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

public class VersionManager {
    private static final String VERSION_CODE_KEY = "versionCode";
    private SharedPreferences preferences;
    private Context context;
    private PackageInfo packageInfo;

    public VersionManager(@NonNull Context context){
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    public boolean hasPackageInfo(){
        return packageInfo != null;
    }
    public boolean isVersionUp(){
        int prefVersion = preferences.getInt(VERSION_CODE_KEY, 1);
        // Installed 5 against saved 3 gives true. Installed 3 against saved 5 gives false here but
        // true in isVersionChange.
        return packageInfo != null && packageInfo.versionCode > prefVersion;
    }
    public boolean isVersionChange(){
        int prefVersion = preferences.getInt(VERSION_CODE_KEY, 1);
        return packageInfo !=null && packageInfo.versionCode != prefVersion;
    }
    public int getPrefVersion(){
        return preferences.getInt(VERSION_CODE_KEY, 1);
    }
    public int getVersion(){
        return packageInfo != null ? packageInfo.versionCode : -1;
    }
    /**
     * Needs package info, because with none, reading versionCode throws. commit writes to storage
     * before it returns.
     */
    public void sync(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(VERSION_CODE_KEY, packageInfo.versionCode);
        editor.commit();
    }
}
