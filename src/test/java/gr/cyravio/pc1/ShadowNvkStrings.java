package gr.cyravio.pc1;

import gr.cyravio.statics.nvkStrings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part, not app code: on Android, java.util.regex always uses the Unicode character classes
 * (ICU), so nvkStrings.Trim's \p{Print} keeps Greek letters; the JDK's \p{Print} is US-ASCII only
 * unless the pattern asks for Unicode classes, and would drop them. This shadow runs the same
 * pattern with the Unicode classes, as on a device. Registered, with
 * gr.cyravio.statics instrumented, in robolectric.properties.
 */
@Implements(nvkStrings.class)
public class ShadowNvkStrings {

	@Implementation
	protected static String Trim(String inputed) {
		// A null input throws inside the try, and null is returned.
		String ret = null;
		try {
			// (?U) turns on Unicode character classes, so \p{Print} keeps printable letters such
			// as Greek. Every other character is removed.
			ret = inputed.replaceAll("(?U)[^\\p{Print}]", "");
		} catch (Exception ex) {
		}
		return ret;
	}
}
