package com.talvovan.blocker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.talvovan.blocker.CreateActivity.CurrentActivityService;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: starts CurrentActivityService, lists the installed apps, checked where their
 * wifi is blocked, and switches the service's floating overlay on and off.
 */
public class HomeActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        startService(new Intent(this, CurrentActivityService.class));

        List<Rule> rules = Rule.getRules(this);
        final List<String> packageNames = new ArrayList<>();
        for (Rule aRule : rules) {
            packageNames.add(aRule.info.packageName);
        }
        final ListView ruleList = findViewById(R.id.list_rules);
        ruleList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ruleList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, packageNames));
        for (int i = 0; i < rules.size(); i++) {
            ruleList.setItemChecked(i, rules.get(i).wifi_blocked);
        }
        // A click toggles the row; its new state is stored for the service's next getRules.
        ruleList.setOnItemClickListener((parent, view, position, id) ->
                getSharedPreferences("wifi", MODE_PRIVATE).edit()
                        .putBoolean(packageNames.get(position), ruleList.isItemChecked(position))
                        .apply());

        // The overlay needs the user's permission to draw over other apps; without it the box
        // opens that setting and stays unchecked.
        final CheckBox overlayBox = findViewById(R.id.checkbox_overlay);
        overlayBox.setOnClickListener(view -> {
            if (overlayBox.isChecked() && !Settings.canDrawOverlays(this)) {
                overlayBox.setChecked(false);
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            } else {
                startService(new Intent(this, CurrentActivityService.class)
                        .putExtra("COMMAND", overlayBox.isChecked() ? "COMMAND_OPEN" : "COMMAND_CLOSE"));
            }
        });
    }
}
