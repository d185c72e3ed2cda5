/*
 * Builds the start list by reading activity class names from a string array, turning each into its
 * manifest label through PackageManager, and showing the labels in a ListView. A tap starts the
 * activity at the same index. The names are kept in a field because onItemClick indexes them by
 * row position.
 */
package com.mivorio.dev798759.app1026934;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: one row per playlist screen, labelled with the screen's title, that opens it.
 * It is the parent that the screens' Up returns to (R.array.activity_000_classes).
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    private String[] screens;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        screens = getResources().getStringArray(R.array.activity_000_screens);
        List<CharSequence> titles = new ArrayList<>();
        PackageManager pm = getPackageManager();
        for (String screen : screens) {
            try {
                titles.add(pm.getActivityInfo(new ComponentName(this, screen), 0).loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown class name shows as itself, so titles keeps one entry per screen, in
                // the same order.
                titles.add(screen);
            }
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes screens directly because titles was built one entry per screen, in
        // order.
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
