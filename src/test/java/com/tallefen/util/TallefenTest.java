/*
 * Tests tallefen.request end to end under Robolectric. setUp starts a MockWebServer that records
 * every request and serves the notice map as JSON, a library version and a visit count. It also
 * points tallefen.server at that server, so the network class rewrites the notice URL to it. Each
 * test edits the notice map or libversion, calls request, pumps the main looper until the replies
 * are handled, and then checks dialogs, toasts, started intents and recorded requests. The
 * dispatcher reads notice and libversion at dispatch time, so a change between two calls takes
 * effect on the next one.
 */
package com.tallefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The library's jobs as a host app calls them, with the notice server played by a MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class TallefenTest {
	
	/**
	 * Only the host of this URL is rewritten; the dispatcher matches on the path /notice.json.
	 */
	private static final String NOTICE_URL = "https://app-notice.example/notice.json";
	private final MockWebServer server = new MockWebServer();
	private final HashMap<String, Object> notice = new HashMap<>();
	/**
	 * Filled on MockWebServer's threads, so adds are synchronized. It is read only after request()
	 * has finished waiting.
	 */
	private final List<RecordedRequest> requests = new ArrayList<>();
	/**
	 * Served verbatim as the library version. With 1.0 no download prompt is expected;
	 * outdatedLibraryPromptsDownload sets 11.0 to get one.
	 */
	private String libversion = "1.0";
	private AppCompatActivity host;
	
	@Before
	public void setUp() throws Exception {
		// The baseline notice is a preset update dialog with both buttons and a new version of
		// 2.0, shown on every call. All values are strings, so Gson sends them as JSON strings.
		put("dialogOption", "update", "server", "demo", "openLinkExtra", "https://example.org/extra",
			"openLinkMain", "https://example.org/main", "isCancelable", "true", "dialogBtnExtra", "true",
			"dialogBtnExtraClick", "browser", "dialogBtnExtraTxt", "Later", "dialogBtnMain", "true",
			"dialogBtnMainClick", "dismiss", "dialogBtnMainTxt", "Update", "newVersion", "2.0", "isOneTime", "false",
			"isOneTimeKey", "k1", "alertOption", "dialog", "dialogTitle", "New version", "dialogSubtitle", "2.0 is out");
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				synchronized (requests) {
					requests.add(request);
				}
				String path = request.getPath();
				// Any other path, including the visit POST, gets an empty 200 reply. The visit GET
				// always answers 41, so the expected POST carries 42.
				String body = path.equals("/notice.json") ? new Gson().toJson(notice)
					: path.equals("/Tallefen/libversion.json") ? libversion
					: path.equals("/Tallefen/visit/demo") ? "41" : "";
				return new MockResponse().setBody(body);
			}
		});
		server.start();
		// This is set before any request so that notice-server URLs are sent here. tearDown clears
		// it so it does not reach other test classes.
		System.setProperty("tallefen.server", "http://" + server.getHostName() + ":" + server.getPort());
		host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}
	
	@After
	public void tearDown() throws Exception {
		server.shutdown();
		System.clearProperty("tallefen.server");
	}
	
	/** Sets the notice's keys, given as key, value, key, value... */
	private void put(String... pairs) {
		// An odd number of arguments throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			notice.put(pairs[i], pairs[i + 1]);
		}
	}
	
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Runs up to 500 rounds of 10 ms, about five seconds, draining the main looper each round
		// so posted callbacks run. The assert fails if the condition is still false at the end.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}
	
	/** Calls request() as a host does, waits for the visit POST (sent once the notice is handled), returns the dialogs it showed. */
	private List<Dialog> request() throws InterruptedException {
		// Both counts are taken first, so only this call's requests and dialogs are counted.
		// Earlier calls in the same test keep theirs in the server and in ShadowDialog.
		int before = server.getRequestCount(), shown = ShadowDialog.getShownDialogs().size();
		new tallefen().request(host, NOTICE_URL, host);
		// With this dispatcher one call makes four requests: the notice, the library version, the
		// visit GET and the visit POST (see visitCountPostsCountPlusOneOnce).
		await(() -> server.getRequestCount() >= before + 4);
		// The fourth request may be recorded before callbacks from earlier replies have been
		// posted, so a short extra wait and idle lets their dialogs appear.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Copied so that later shows do not change the returned list.
		return new ArrayList<>(dialogs.subList(shown, dialogs.size()));
	}
	
	/**
	 * Depth-first search for the first TextView whose whole text equals text; buttons match too.
	 * Returns null when nothing matches.
	 */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
	
	private static TextView find(Dialog dialog, String text) {
		return find(dialog.getWindow().getDecorView(), text);
	}
	
	@Test
	public void presetNoticeShowsAsDialogAndCurrentLibraryNoPrompt() throws Exception {
		List<Dialog> shown = request();
		assertEquals(1, shown.size());
		Dialog dialog = shown.get(0);
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		for (String text : new String[] {"New version", "2.0 is out", "Later", "Update"}) {
			assertNotNull(text, find(dialog, text));
		}
	}
	
	@Test
	public void customNoticeShowsAsBottomSheet() throws Exception {
		// The custom option with the sheet alert is expected to give a BottomSheetDialog.
		// dialogBtnExtra false removes the Later button.
		put("dialogOption", "custom", "alertOption", "sheet", "customDialogAccent", "#336699",
			"customDialogBack", "#FAFAFA", "customDialogRound", "24", "customDialogMainTxtColor", "#101010",
			"customDialogBtnTxtColor", "#FFFFFF", "customDialogIcon", "file:///icon.png", "dialogBtnExtra", "false");
		List<Dialog> shown = request();
		assertEquals(1, shown.size());
		assertTrue(shown.get(0) instanceof BottomSheetDialog && shown.get(0).isShowing());
		assertNotNull(find(shown.get(0), "New version"));
		assertNotNull(find(shown.get(0), "Update"));
		assertNull(find(shown.get(0), "Later"));
	}
	
	@Test
	public void showRulesVersionAndOneTimeKey() throws Exception {
		// Traced: newVersion 1.0 shows nothing. Version 2.0 with isOneTime shows once, then
		// nothing again for key k1. The new key k2 shows it again. The one-time record outlives
		// each tallefen instance, since every request() creates a new one.
		notice.put("newVersion", "1.0");
		assertEquals(0, request().size());
		notice.put("newVersion", "2.0");
		notice.put("isOneTime", "true");
		assertEquals(1, request().size());
		assertEquals(0, request().size());
		notice.put("isOneTimeKey", "k2");
		assertEquals(1, request().size());
	}
	
	@Test
	public void buttonsOpenLinkDismissAndExit() throws Exception {
		// Later is the extra button, set to browser, so it should start ACTION_VIEW on
		// openLinkExtra. Update is the main button, set to dismiss, so it should only close the
		// dialog.
		Dialog dialog = request().get(0);
		find(dialog, "Later").performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/extra", intent.getDataString());
		assertFalse(host.isFinishing());
		find(dialog, "Update").performClick();
		assertFalse(dialog.isShowing());
		assertFalse(host.isFinishing());
		
		// exit on either button finishes the host. A fresh host is built between the two checks
		// because the first one is already finishing.
		notice.put("dialogBtnExtraClick", "exit");
		find(request().get(0), "Later").performClick();
		assertTrue(host.isFinishing());
		host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		notice.put("dialogBtnMainClick", "exit");
		find(request().get(0), "Update").performClick();
		assertTrue(host.isFinishing());
	}
	
	@Test
	public void visitCountPostsCountPlusOneOnce() throws Exception {
		request();
		List<String> seen = new ArrayList<>();
		for (RecordedRequest request : requests) {
			// readUtf8 consumes the recorded body buffer, so each body can be read only once.
			seen.add(request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
		}
		// The GET may come at any position, but the POST must be fourth, with views one more than
		// the 41 served, and no fifth request may follow.
		assertTrue(seen.toString(), seen.indexOf("GET /Tallefen/visit/demo ") >= 0);
		assertEquals("POST /Tallefen/visit/visit.php view=demo&views=42", seen.get(3));
		assertEquals(4, seen.size());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void outdatedLibraryPromptsDownload() throws Exception {
		// A server library version above 1.0 should add a second dialog next to the notice. Their
		// order is not fixed, so the prompt is picked out by its Developer Update text.
		libversion = "11.0";
		List<Dialog> shown = request();
		assertEquals(2, shown.size());
		AlertDialog prompt = (AlertDialog) (find(shown.get(0), "Developer Update") != null ? shown.get(0) : shown.get(1));
		assertNotNull(find(prompt, "Developer Update"));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Intent.ACTION_VIEW, shadowOf(host).getNextStartedActivity().getAction());
	}
	
	@Test
	public void replyMissingAKeyShowsMessageAndNothingElse() throws Exception {
		// Without the server key, a toast ending in " 79" and no dialog are expected. The test
		// waits for the toast rather than using request(), which waits for four requests.
		notice.remove("server");
		new tallefen().request(host, NOTICE_URL, host);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" 79"));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}
	
	@Test
	public void unreachableServerStaysSilent() throws Exception {
		// With the server shut down, the call fails and reaches onErrorResponse. That path is
		// expected to show neither a toast nor a dialog.
		server.shutdown();
		new tallefen().request(host, NOTICE_URL, host);
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}
	
	@Test
	public void helpersDipAndCheckedPositions() throws Exception {
		tallefen helper = new tallefen();
		helper.request(host, NOTICE_URL, host);
		float density = host.getResources().getDisplayMetrics().density;
		// getDip is checked against the display density: 10 dp gives 10 × density pixels.
		assertEquals(10 * density, helper.getDip(10), 0.001f);
		
		ListView list = new ListView(host);
		list.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_list_item_multiple_choice, new String[] {"a", "b", "c", "d"}));
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setItemChecked(1, true);
		list.setItemChecked(3, true);
		// Checked positions come back as Doubles in ascending order, so items 1 and 3 give [1.0,
		// 3.0].
		assertEquals(Arrays.asList(1.0, 3.0), helper.getCheckedItemPositionsToArray(list));
	}
}
