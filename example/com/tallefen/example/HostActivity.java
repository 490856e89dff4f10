/*
 * Minimal host activity that starts the library's request from the URL in its intent.
 */
package com.tallefen.example;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tallefen.util.tallefen;

/** The host app's part: when created, it asks the library to show the notice at the URL it was given. */
public class HostActivity extends AppCompatActivity {
	
	/**
	 * Key of the intent extra that ExampleRun fills from -Dnotice.url.
	 */
	public static final String NOTICE_URL = "noticeUrl";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new tallefen().request(this, getIntent().getStringExtra(NOTICE_URL), this);
	}
}
