/*
 * Lists the app's own audio screens and opens the one tapped. onCreate reads the package's
 * activities from the PackageManager and keeps those whose class name ends in ".Audio" plus
 * digits. Their labels go into a simple list, and each click starts the class at the same
 * position.
 */
package com.mivorio.dev794332.app931159;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The start: lists the audio screens registered in the manifest by their titles and opens the one tapped. */
public class AudioLauncher extends ListActivity {

    /**
     * Filled in step with the adapter's titles, so a list position is also an index here.
     */
    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<CharSequence> titles = new ArrayList<>();
        try {
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // The whole name must match: "com.x.Audio12" passes, but "com.x.AudioService" does
                // not.
                if (info.name.matches(".*\\.Audio\\d+")) {
                    screens.add(info.name);
                    titles.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always there
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
