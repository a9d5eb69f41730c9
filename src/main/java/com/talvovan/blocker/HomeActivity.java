package com.talvovan.blocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvovan.blocker.CreateActivity.CurrentActivityService;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: starts CurrentActivityService and lists the installed apps, checked where
 * their wifi is blocked.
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
    }
}
