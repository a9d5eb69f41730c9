package com.talvovan.blocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One installed app and whether the user blocked its wifi. The choices live in the
 * SharedPreferences named "wifi", keyed by package name.
 */
public class Rule
{
    public PackageInfo info;
    public boolean wifi_blocked;

    public static List<Rule> getRules(Context context) {
        SharedPreferences wifiPreferences = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        List<Rule> rules = new ArrayList<>();
        for (PackageInfo aInfo : context.getPackageManager().getInstalledPackages(0)) {
            Rule aRule = new Rule();
            aRule.info = aInfo;
            aRule.wifi_blocked = wifiPreferences.getBoolean(aInfo.packageName, false);
            rules.add(aRule);
        }
        return rules;
    }
}
