/*
 * Builds the list titles from the SECTIONS string resources in onCreate. On a tap, it starts the
 * activity named by the package name plus the first SECTIONS column of that row, so list position
 * and SECTIONS index must stay aligned.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher and the parent of every screen: lists the built sections by title; a tap opens one.
 */
public class MainActivity extends AppCompatActivity {

	/** Each built section: its list screen's class name (in this package) and its title. */
	static final Object[][] SECTIONS = {
		{"Podcast11948", R.string.Podcast11948_activity_title},
		{"Podcast11949", R.string.Podcast11949_activity_title},
		{"Podcast11950", R.string.Podcast11950_activity_title},
		{"Podcast11951", R.string.Podcast11951_activity_title},
		{"Podcast11952", R.string.Podcast11952_activity_title},
		{"Podcast11953", R.string.Podcast11953_activity_title},
		{"Podcast11954", R.string.Podcast11954_activity_title},
		{"Podcast11955", R.string.Podcast11955_activity_title},
		{"Podcast11956", R.string.Podcast11956_activity_title},
		{"Podcast11957", R.string.Podcast11957_activity_title},
		{"Podcast11958", R.string.Podcast11958_activity_title},
		{"Podcast11959", R.string.Podcast11959_activity_title},
		{"Podcast11960", R.string.Podcast11960_activity_title},
		{"Podcast11961", R.string.Podcast11961_activity_title},
		{"Podcast11962", R.string.Podcast11962_activity_title},
		{"Podcast11963", R.string.Podcast11963_activity_title},
		{"Podcast11964", R.string.Podcast11964_activity_title},
		{"Podcast11965", R.string.Podcast11965_activity_title},
		{"Podcast11966", R.string.Podcast11966_activity_title},
		{"Podcast11967", R.string.Podcast11967_activity_title},
		{"Podcast11968", R.string.Podcast11968_activity_title},
		{"Podcast11969", R.string.Podcast11969_activity_title},
		{"Podcast11970", R.string.Podcast11970_activity_title},
		{"Podcast11971", R.string.Podcast11971_activity_title},
		{"Podcast11972", R.string.Podcast11972_activity_title},
		{"Podcast11973", R.string.Podcast11973_activity_title},
		{"Podcast11974", R.string.Podcast11974_activity_title},
		{"Podcast12067", R.string.Podcast12067_activity_title},
		{"Podcast12068", R.string.Podcast12068_activity_title},
		{"Podcast12069", R.string.Podcast12069_activity_title},
		{"Podcast12070", R.string.Podcast12070_activity_title},
		{"Podcast12071", R.string.Podcast12071_activity_title},
		{"Podcast12072", R.string.Podcast12072_activity_title},
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The toolbar from activity_main takes the place of the default action bar.
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// There is one title per section, in SECTIONS order, so list row i is SECTIONS[i].
		String[] titles = new String[SECTIONS.length];
		for (int i = 0; i < SECTIONS.length; i++) {
			// The second column holds a string resource id boxed as Integer. An entry of any other
			// type throws ClassCastException here.
			titles[i] = getString((Integer) SECTIONS[i][1]);
		}
		ListView list = (ListView) findViewById(R.id.section_list);
		// The adapter shows each title as a single text row and keeps the array's order.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: tapping row 0 starts the package's Podcast11948 class. The name is
				// plain text, so a class that no declared activity matches fails only at this
				// call, with ActivityNotFoundException.
				startActivity(new Intent().setClassName(MainActivity.this, getPackageName() + "." + SECTIONS[position][0]));
			}
		});
	}
}
