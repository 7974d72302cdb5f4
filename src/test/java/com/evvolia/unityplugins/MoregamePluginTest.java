/*
 * Tests the more-games plugin against a MoregameServer that serves a temporary folder. A full
 * fetch saves the list and the images but leaves out the entry that points at this game. Without a
 * server, getData sends an empty list and the saved list stays. The market number given to init
 * picks the store that callShop and searchShop open. The country is set to us before every test.
 */
package com.evvolia.unityplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evvolia.onepunch.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MoregamePluginTest {
	@Rule
	public TemporaryFolder serverFiles = new TemporaryFolder();

	private Activity activity;
	private MoregamePlugin plugin = new MoregamePlugin();
	private MoregameServer server;

	@Before
	public void startGame() {
		CommonDL.More_CloseDLSvr();
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		shadowOf((TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
	}

	@After
	public void stopServer() throws Exception {
		// Only the test that started a server has one to close.
		if (server != null)
			server.close();
	}

	@Test
	public void listAndImagesAreFetchedWholeWithoutTheGameItself() throws Exception {
		File board = serverFiles.newFolder("board");
		// The list holds a date line, then one entry per line as image path and link. The middle
		// entry points at this game's own store page.
		Files.write(new File(board, "info_gooen.dat").toPath(), ("20000101\n/board/a.png,http://example.com/a\n"
				+ "/board/self.png,market://details?id=com.evvolia.onepunch\n/board/b.png,http://example.com/b\n").getBytes());
		// a.png is 255 bytes of 0xFF, so the check that follows proves the whole file was copied
		// byte for byte.
		byte[] a = new byte[255];
		Arrays.fill(a, (byte) 0xFF);
		Files.write(new File(board, "a.png").toPath(), a);
		Files.write(new File(board, "b.png").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(board, "self.png").toPath(), new byte[] { 4 });
		server = new MoregameServer(serverFiles.getRoot());
		server.start();

		// Market 5 is the Google Play entry in the store table below.
		plugin.init("MoreGames", "OnList", "5", "1");
		CommonDL dl = CommonDL.More_GetInstance(activity);
		// The folder where the downloads are saved.
		String saved = dl.m_strWritePath;
		// Polls up to 100 times at 50 ms, five seconds in all, until contime.dat appears, which is
		// taken as the end of the download.
		for (int i = 0; i < 100 && !new File(saved, "contime.dat").exists(); i++)
			Thread.sleep(50);
		plugin.getData();

		assertArrayEquals(a, Files.readAllBytes(new File(saved, "a.png").toPath()));
		// The saved list keeps all four lines, the date and three entries, even though self.png
		// was never fetched.
		assertEquals(4, Files.readAllLines(new File(saved, "info_gooen.dat").toPath()).size());
		assertEquals(false, new File(saved, "self.png").exists());
		String sent = ShadowLog.getLogsForTag("Unity").get(0).msg;
		// The message has the form MoreGames.OnList(urls:paths), with '|' between items. It is
		// split at the last ':' because the urls themselves contain ':'.
		String[] urls = sent.substring("MoreGames.OnList(".length(), sent.lastIndexOf(':')).split("\\|");
		String[] paths = sent.substring(sent.lastIndexOf(':') + 1, sent.length() - 1).split("\\|");
		assertEquals(2, urls.length);
		for (int i = 0; i < 2; i++) {
			assertEquals(saved + urls[i].substring(urls[i].length() - 1) + ".png", paths[i]);
			assertTrue(new File(paths[i]).isFile());
		}
	}

	@Test
	public void withoutServerGetDataSendsAnEmptyListAndTheSavedListStays() throws Exception {
		// The saved list lives in the app's external files folder.
		File saved = new File(activity.getExternalFilesDir(null), "info_gooen.dat");
		Files.write(saved.toPath(), "20000101\n/board/a.png,http://example.com/a\n".getBytes());
		plugin.init("MoreGames", "OnList", "5", "1");
		// Gives the failing fetch time to finish before getData runs.
		Thread.sleep(500);
		plugin.getData();
		// With nothing fetched, both halves are empty: "(:)".
		assertEquals("MoreGames.OnList(:)", ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertTrue(saved.exists());
	}

	@Test
	public void storeOfTheMarketChosenAtInitOpens() {
		// Each row holds a market number, its product address for P1 and its search address for
		// the fixed word samplestudio.
		String[][] markets = {
				{ "1", "http://m.tstore.co.kr/mobilepoc/apps/appsDetail.omp?prodId=P1", "http://m.tstore.co.kr/mobilepoc/search/search.omp?searchKeyword=samplestudio" },
				{ "2", "http://market.olleh.com/detail?appId=P1", "http://market.olleh.com/search?keyword=samplestudio" },
				{ "3", "http://m.uplusappmarket.com/app/detail?pid=P1", "http://m.uplusappmarket.com/app/search?keyword=samplestudio" },
				{ "5", "market://details?id=P1", "market://search?q=samplestudio" } };
		for (String[] market : markets) {
			plugin.init("MoreGames", "OnList", market[0], "1");
			plugin.callShop("P1");
			// getNextStartedActivity removes each intent it returns, so the search intent is read
			// next.
			Intent product = shadowOf(activity).getNextStartedActivity();
			plugin.searchShop();
			Intent search = shadowOf(activity).getNextStartedActivity();
			assertEquals("market " + market[0], Intent.ACTION_VIEW, product.getAction());
			assertEquals("market " + market[0], market[1], product.getDataString());
			assertEquals("market " + market[0], market[2], search.getDataString());
		}
	}
}
