/*
 * Builds the host activity with the notice URL in its intent and pumps the main looper for a fixed
 * time so replies from network threads can reach the UI. It then prints every dialog Robolectric
 * recorded and the latest toast. Dialog text is found by walking each dialog window's view tree.
 */
package com.tallefen.example;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs HostActivity under Robolectric with the notice URL of -Dnotice.url, lets the replies
 * arrive, then prints what the screen shows. Not a test: only the README's example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	
	@Test
	public void run() throws Exception {
		// If -Dnotice.url is not given, the extra is null and HostActivity passes that null on to
		// the library unchanged.
		Intent intent = new Intent().putExtra(HostActivity.NOTICE_URL, System.getProperty("notice.url"));
		Robolectric.buildActivity(HostActivity.class, intent).setup();
		// This waits about three seconds in all. Each pass sleeps 10 ms so network threads can
		// finish, then runs whatever they posted to the UI thread. A reply slower than that is not
		// printed.
		for (int i = 0; i < 300; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("== What the screen shows ==");
		if (ShadowDialog.getShownDialogs().isEmpty()) {
			System.out.println("Nothing showed.");
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Bottom sheets are told apart from other dialogs only by their class.
			System.out.println(dialog instanceof BottomSheetDialog ? "Bottom sheet:" : "Dialog:");
			print(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
		}
	}
	
	/**
	 * Depth-first, printing the text of each non-empty TextView in tree order. Buttons are
	 * TextViews, so their labels print too. A view that is not a ViewGroup ends the recursion.
	 */
	private static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
