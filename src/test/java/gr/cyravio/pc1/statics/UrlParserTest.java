package gr.cyravio.pc1.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.activities.MapActivity;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.statics.nvkLocalFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the app's links: ParseUrlString for each kind of address, ParseSchemeString for the
 * links that leave the app, and the effect of each remote command. No app start: nothing here
 * shows a screen (ExtendedFragmentManager has no activity).
 */
@RunWith(RobolectricTestRunner.class)
public class UrlParserTest {

	private static String decode(String s) throws Exception {
		return URLDecoder.decode(s, "UTF-8");
	}

	/** The parts of a pc1gr:// link, as ParseSchemeString splits them. */
	private static String[] parts(Intent intent) {
		return intent.getDataString().substring("pc1gr://".length()).split("/");
	}

	private static SharedPreferences prefs(String name) {
		return ApplicationClass.context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The file's size is all that matters to the tests, so its content is zero bytes.
	 */
	private static File file(String directory, String name, int bytes, long lastModified) throws IOException {
		File f = new File(directory, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[bytes]);
		}
		// This must come after the stream is closed, because writing sets the modification time to
		// now. The cache trim in closeApplication… depends on these times.
		f.setLastModified(lastModified);
		return f;
	}

	@Test
	public void parseUrlStringTurnsEachKindOfAddressIntoItsIntent() throws Exception {
		// A shop page becomes the link of its screen; a title from the address shows as written,
		// not still percent-encoded (ParseSchemeString decodes once)
		String[] list = parts(UrlParser.ParseUrlString("https://app.catalog.example/listx.php?id=5001&title="
				+ URLEncoder.encode("Φορητοί υπολογιστές", "UTF-8")));
		assertEquals("list", list[0]);
		assertEquals("Φορητοί υπολογιστές", decode(list[1]));
		assertEquals("5001", decode(list[2]));
		// Only the start is fixed; what follows the title in the page address is not checked here.
		assertTrue(decode(list[3]), decode(list[3]).startsWith(RemoteFiles.PAGE_ITEMS_LIST + "?id=5001&title="));

		String[] item = parts(UrlParser.ParseUrlString("http://app.catalog.example/itemx.php?id=100101"));
		assertEquals("item", item[0]);
		assertEquals("100101", decode(item[2]));
		assertEquals(RemoteFiles.PAGE_ITEM_DETAILS + "?id=100101", decode(item[3]));

		// The catalog's web pages open in the in-app browser on their www host
		String[] web = parts(UrlParser.ParseUrlString("http://web.catalog.example/about.html"));
		assertEquals("web", web[0]);
		assertEquals("http://www.catalog.example/about.html", decode(web[2]));
		web = parts(UrlParser.ParseUrlString("https://www.store.example/android/company/terms.html"));
		assertEquals("web", web[0]);
		assertEquals("https://www.store.example/android/company/terms.html", decode(web[2]));

		// Social pages and addresses without a scheme open outside
		Intent facebook = UrlParser.ParseUrlString("http://facebook.com/exampleshop");
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals("http://facebook.com/exampleshop", facebook.getDataString());
		assertEquals("http://www.example.org/page", UrlParser.ParseUrlString("www.example.org/page").getDataString());

		// Anything else just opens the app
		Intent other = UrlParser.ParseUrlString("https://blog.shop.example/post");
		// The app is opened with no link data: only the component, NewMain, is set.
		assertNull(other.getData());
		assertEquals(NewMain.class.getName(), other.getComponent().getClassName());
	}

	@Test
	public void parseSchemeStringOpensOutsidePagesTheMapAndKeepsLinkOffers() throws Exception {
		Intent outside = UrlParser.ParseSchemeString("pc1gr://web-ext/" + URLEncoder.encode("https://www.example.org/a?b=1", "UTF-8"));
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://www.example.org/a?b=1", outside.getDataString());

		Intent map = UrlParser.ParseSchemeString("pc1gr://map/23.72,37.98/" + URLEncoder.encode("Κατάστημα Αθήνας", "UTF-8")
				+ "/" + URLEncoder.encode("Οδός Παραδείγματος 1", "UTF-8"));
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("23.72,37.98", map.getStringExtra("coordinates"));
		assertEquals("Κατάστημα Αθήνας", map.getStringExtra("name"));
		assertEquals("Οδός Παραδείγματος 1", map.getStringExtra("address"));

		// An unknown screen gives nothing to open (ShowFragmentByIntent then tells the user)
		assertNull(UrlParser.ParseSchemeString("pc1gr://nosuchscreen/x"));
		assertNull(UrlParser.ParseSchemeString("http://www.shop.example/"));

		// Offers in a link's extra parts are kept with their end dates
		UrlParser.ParseSchemeString("pc1gr://home/x/0/-/offer%3DSPRING/offer_date%3D31%2F12%2F30");
		assertEquals("SPRING", prefs("settings").getString("offer_code", ""));
		// The end date is stored as milliseconds since the epoch, parsed in the default time zone.
		// The expected value is parsed the same way rather than written out.
		assertEquals(String.valueOf(new java.text.SimpleDateFormat("dd/MM/yy").parse("31/12/30").getTime()),
				prefs("settings").getString("offer_date", ""));
	}

	@Test
	public void offerAndParameterCommandsChangeWhatEveryRequestCarries() {
		// One day ahead, so both end dates lie in the future.
		long future = System.currentTimeMillis() + 86400000L;
		// Offers come as code#endMillis joined by '&'. They are stored as two comma lists, with
		// codes and dates at the same positions.
		UrlParser.ParseSchemeString("pc1gr://command/add_offer/A1#" + future + "&B2#" + future);
		assertEquals("A1,B2", prefs("settings").getString("offer_code", ""));
		assertEquals(future + "," + future, prefs("settings").getString("offer_date", ""));
		assertEquals("A1,B2", nvkRemote.GetDefaultNameValuePairs().get("offer"));

		// Deleting a code also removes the date at its position, leaving the other pair.
		UrlParser.ParseSchemeString("pc1gr://command/del_offer/A1");
		assertEquals("B2", prefs("settings").getString("offer_code", ""));
		assertEquals(String.valueOf(future), prefs("settings").getString("offer_date", ""));
		assertEquals("B2", nvkRemote.GetDefaultNameValuePairs().get("offer"));

		// add_url_params applies its parameters and the kept offers to every request at once
		UrlParser.ParseSchemeString("pc1gr://command/add_url_params/campaign=spring&src=push");
		assertEquals("spring", nvkRemote.GetDefaultNameValuePairs().get("campaign"));
		assertEquals("push", nvkRemote.GetDefaultNameValuePairs().get("src"));
		assertEquals("B2", nvkRemote.GetDefaultNameValuePairs().get("offer"));
		assertTrue(prefs("settings").getString("extra_post_params", "").contains("campaign=spring"));

		// an empty value takes a parameter away again
		UrlParser.ParseSchemeString("pc1gr://command/add_url_params/campaign=");
		assertFalse(nvkRemote.GetDefaultNameValuePairs().containsKey("campaign"));
		assertFalse(prefs("settings").getString("extra_post_params", "").contains("campaign"));

		// the stored parameters never hold the offer codes, and once the last is deleted none is sent
		assertFalse(prefs("settings").getString("extra_post_params", "").contains("offer"));
		UrlParser.ParseSchemeString("pc1gr://command/del_offer/B2");
		assertFalse(nvkRemote.GetDefaultNameValuePairs().containsKey("offer"));
	}

	@Test
	public void fileAndAccountCommandsClearWhatTheyName() throws Exception {
		// The "pc1_" prefix marks a cached file of the app.
		File cached = file(nvkLocalFiles.CacheDirectory, "pc1_listx1.xml", 10, System.currentTimeMillis());
		UrlParser.ParseSchemeString("pc1gr://command/clear_cache");
		assertFalse(cached.exists());

		// delete_file takes its file list from the part after the command's name
		File wishlist = file(nvkLocalFiles.FilesDirectory, "pc1_wishlist.xml", 10, System.currentTimeMillis());
		File orders = file(nvkLocalFiles.FilesDirectory, "pc1_order1.xml", 10, System.currentTimeMillis());
		File kept = file(nvkLocalFiles.FilesDirectory, "mainscreen.xml", 10, System.currentTimeMillis());
		// '&' separates the file names; mainscreen.xml is not named, so it stays.
		UrlParser.ParseSchemeString("pc1gr://command/delete_file/pc1_wishlist.xml&pc1_order1.xml");
		assertFalse(wishlist.exists());
		assertFalse(orders.exists());
		assertTrue(kept.exists());

		// clear_account clears leftovers of an account without an e-mail, and keeps a signed-in one
		prefs("accountdata").edit().putString("firstname", "Άννα").commit();
		UrlParser.ParseSchemeString("pc1gr://command/clear_account");
		assertTrue(prefs("accountdata").getAll().isEmpty());
		prefs("accountdata").edit().putString("email", "anna@test.example").commit();
		UrlParser.ParseSchemeString("pc1gr://command/clear_account");
		assertEquals("anna@test.example", prefs("accountdata").getString("email", ""));

		// clear_all clears the account, the preferences and the recent searches
		prefs("preferences_data").edit().putInt("CacheSize", 50).commit();
		prefs("qrecent_searches_data").edit().putString("qsdata", "laptop#qsmk#").commit();
		UrlParser.ParseSchemeString("pc1gr://command/clear_all");
		assertTrue(prefs("accountdata").getAll().isEmpty());
		assertTrue(prefs("preferences_data").getAll().isEmpty());
		assertTrue(prefs("qrecent_searches_data").getAll().isEmpty());
	}

	@Test
	public void closeApplicationTrimsTheCacheToThePreferenceAndEndsTheProcess() throws Exception {
		// The oldest file is an hour older and 3 × 1048576 = 3,145,728 bytes. With CacheSize at 2
		// it is removed, while the 1000-byte newest file stays.
		prefs("preferences_data").edit().putInt("CacheSize", 2).commit();
		long now = System.currentTimeMillis();
		File oldest = file(nvkLocalFiles.CacheDirectory, "pc1_old.xml", 3 * 1048576, now - 3600000);
		File newest = file(nvkLocalFiles.CacheDirectory, "pc1_new.xml", 1000, now);

		// The command ends the process, so it runs inside AppDriver.endsProcess, which must report
		// true within 10000 ms.
		assertTrue(AppDriver.endsProcess(() -> UrlParser.ParseSchemeString("pc1gr://command/close_application"), 10000));
		assertFalse(oldest.exists());
		assertTrue(newest.exists());

		// A command's link may go on with the next link after its parameters part
		Intent next = UrlParser.ParseSchemeString("pc1gr://command/clear_cache/-/basket/" + URLEncoder.encode("Καλάθι", "UTF-8"));
		assertEquals("pc1gr://basket/" + URLEncoder.encode("Καλάθι", "UTF-8"), next.getDataString());
	}
}
