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

        List<Rule> mListRules = Rule.getRules(this);
        final List<String> mListPackageNames = new ArrayList<>();
        for (Rule aRule : mListRules) {
            mListPackageNames.add(aRule.info.packageName);
        }
        final ListView mListViewRules = findViewById(R.id.list_rules);
        mListViewRules.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListViewRules.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, mListPackageNames));
        for (int i = 0; i < mListRules.size(); i++) {
            mListViewRules.setItemChecked(i, mListRules.get(i).wifi_blocked);
        }
        // A click toggles the row; its new state is stored for the service's next getRules.
        mListViewRules.setOnItemClickListener((parent, view, position, id) ->
                getSharedPreferences("wifi", MODE_PRIVATE).edit()
                        .putBoolean(mListPackageNames.get(position), mListViewRules.isItemChecked(position))
                        .apply());

        // The overlay needs the user's permission to draw over other apps; without it the box
        // opens that setting and stays unchecked.
        final CheckBox mCheckBoxOverlay = findViewById(R.id.checkbox_overlay);
        mCheckBoxOverlay.setOnClickListener(view -> {
            if (mCheckBoxOverlay.isChecked() && !Settings.canDrawOverlays(this)) {
                mCheckBoxOverlay.setChecked(false);
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            } else {
                startService(new Intent(this, CurrentActivityService.class)
                        .putExtra("COMMAND", mCheckBoxOverlay.isChecked() ? "COMMAND_OPEN" : "COMMAND_CLOSE"));
            }
        });
    }
}
