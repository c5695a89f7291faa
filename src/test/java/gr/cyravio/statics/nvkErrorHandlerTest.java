package gr.cyravio.statics;

import static org.junit.Assert.assertTrue;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.parsers.SubcategoryParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Error reports: where the app posts one (here the subcategory parser meeting a broken subcatsx.php file), it
 * reaches the server's errors.php as a multipart form from nvkDownloader.
 */
@RunWith(RobolectricTestRunner.class)
public class nvkErrorHandlerTest {

	@Test
	public void aParserThatFailsReportsTheErrorWithItsFile() throws Exception {
		// The report is fetched back from the server, so the server has to be up first.
		AppDriver.waitForServer();
		// nanoTime makes the text unique, so a report left from an earlier run can't match it. The
		// unclosed category makes the XML malformed.
		String broken = "<categories><pagetitle>Υπολογιστές " + System.nanoTime() + "</pagetitle><category>";
		File file = new File(nvkLocalFiles.CacheDirectory + "subcatsx.xml");
		nvkLocalFiles.WriteStringToFile(file, broken);
		try (InputStream in = new FileInputStream(file)) {
			// This parse fails on the broken file, and the failure is posted as a report.
			new SubcategoryParser().returnCatItems(in, file);
		}

		String[] report = new String[1];
		// The assignment keeps the last body fetched, so a failed assert shows it. Polling goes on
		// for up to 30 s.
		assertTrue(AppDriver.idleUntil(() -> !(report[0] = get(broken)).isEmpty(), 30000));
		assertTrue(report[0], report[0].contains("-> gr.cyravio.pc1.parsers.SubcategoryParser.parse line: "));
		assertTrue(report[0], report[0].contains("error_message=org.xml.sax.SAXParseException"));
		assertTrue(report[0], report[0].contains("uuid=0123456789abcdef"));
		assertTrue(report[0], report[0].contains("app_version=231"));
	}

	/** The error reports the server holds with that text. */
	private static String get(String text) {
		// Any failure, the server not yet holding the report included, gives "", which the poll
		// above counts as not found yet.
		try (InputStream in = new URL("http://www.shop.example/android/_state/errors.txt?q=" + URLEncoder.encode(text, "UTF-8")).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
