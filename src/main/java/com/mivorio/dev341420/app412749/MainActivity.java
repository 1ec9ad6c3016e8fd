/*
 * Shows the titles array in a list. On a click it takes the class name at the same position in the
 * classes array, so the two resource arrays must keep the same length and order.
 */
package com.mivorio.dev341420.app412749;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The launcher: lists the app's entries by title. An activity entry is started; any other entry
 * is run through its runIntent(Context).
 */
public class MainActivity extends MivorioActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the classes array directly, so that array needs an entry for
                // every title.
                open(getParentClassNamesArray()[position]);
            }
        });
    }

    private void open(String className) {
        try {
            // Class names must be fully qualified. Any failure to load, create or run the class,
            // including a runIntent that throws, ends in the toast below.
            Class<?> c = Class.forName(className);
            if (Activity.class.isAssignableFrom(c)) {
                startActivity(new Intent(this, c));
            } else {
                // A non-activity entry needs a public no-argument constructor and a public
                // runIntent(Context); a new instance is created on every click.
                c.getMethod("runIntent", Context.class).invoke(c.newInstance(), this);
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
