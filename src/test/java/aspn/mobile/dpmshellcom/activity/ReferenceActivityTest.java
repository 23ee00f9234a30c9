/*
 * Checks the reference board from the main screen's menu. The activity loads the list page into a
 * WebView kept in a static field. The test reads the backend's real HTML with links and hands
 * those links to the web view's client one by one, as a real web view would. Detail links are
 * loaded in place, download links become DownloadManager requests while the page stays, and Back
 * returns to the list instead of closing the screen.
 */
package aspn.mobile.dpmshellcom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.property.Const;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The reference board from the overflow menu. Robolectric's WebView loads nothing, so the test
 * follows the links of the backend's pages the way the web view would hand them to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferenceActivityTest {

	@Test
	public void listDetailBackAndTheTwoDownloads() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start("kimms")).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_reference));
		ReferenceActivity ref = Robolectric.buildActivity(ReferenceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Read from the static field the activity sets during setup.
		WebView web = ReferenceActivity.referenceWebView;
		String list = Const.Url.referenceUrl();
		assertEquals(list, shadowOf(web).getLastLoadedUrl());

		String detail = links(list).get(0);
		// Returning true means the app handles the link itself, here by loading the detail page
		// into the same view.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, detail));
		assertEquals(detail, shadowOf(web).getLastLoadedUrl());
		// Only links containing "download" are handed over. The detail page is expected to hold
		// exactly two, each queuing one request.
		for (String download : links(detail)) {
			if (download.contains("download")) shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, download);
		}
		final ShadowDownloadManager dm = shadowOf((DownloadManager) ref.getSystemService(Context.DOWNLOAD_SERVICE));
		// Requests may be queued off the main thread, hence the wait.
		assertTrue(TestSupport.waitFor(() -> dm.getRequestCount() == 2));
		assertEquals(detail, shadowOf(web).getLastLoadedUrl());

		// Back on the detail page returns to the list and must not finish the activity.
		ref.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(list, shadowOf(web).getLastLoadedUrl());
		assertFalse(ref.isFinishing());
	}

	/** The page's links, made absolute as a web view does. */
	private List<String> links(String page) throws Exception {
		InputStream in = new URL(page).openStream();
		// The "\\A" delimiter makes the whole stream a single token, so next returns the entire
		// page.
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		List<String> links = new ArrayList<String>();
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		while (m.find()) links.add(new URL(new URL(page), m.group(1)).toString());
		return links;
	}
}
