/*
 * Shows the titles array as a simple list. On a tap it starts the activity whose class name sits
 * at the same position in the classes array.
 */
package com.mivorio.dev794332.app1065329;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped.
 */
public class MainActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.audio_screen_titles)));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The two arrays are read as parallel: position indexes both, so they need the same length
		// and order.
		String className = getResources().getStringArray(R.array.audio_screen_classes)[position];
		startActivity(new Intent().setClassName(this, className));
	}
}
