/*
 * Static string helpers for an Android app: null-tolerant trimming and emptiness checks, HTML
 * escaping and tag stripping, reversible Base64 and ASCII-code scrambles, Greek accent and
 * transliteration maps, URL encoding and query parsing, number parsing, stream reading, padding
 * and text measurement. Most helpers catch their own exceptions, hand them to
 * nvkErrorHandler.PrintError or drop them, and return a fallback of null, "", 0 or the unchanged
 * input. Many methods build on NullToEmpty and isEmptyOrNull, so a change to those two changes the
 * null, "null" and blank handling of much of the class. Context-dependent helpers read
 * ApplicationClass.context, and the string scramble reads nvkGeneral.UniqueDeviceId.
 */
package gr.cyravio.pc1.statics;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.TextView;

import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.InflaterInputStream;

import org.xml.sax.InputSource;

/**
 * All members are static; apart from the five symbol constants the class holds no state of its
 * own.
 */
public class Strings
{
    public final static String ELLIPSIS_SYMBOL = "…";
    public final static String EURO_SYMBOL = "€";
    public final static String COPYRIGHT_SYMBOL = "©";
    public final static String BULLET_SYMBOL = "•";
    public final static String TRADEMARK_SYMBOL = "™";

    /**
     * Checks if a string is null, empty or "null"
     *
     * @param  inputed String to check
     * @return Returns true or false depending on the status of the string
     */
    public static boolean isEmptyOrNull(String inputed)
    {
        // True for null, for "null" in any letter case, and for blank text, because NullToEmpty
        // trims before the comparison. The "null" test runs before trimming, so " null " is
        // trimmed to "null" and yields false.
        return (Strings.NullToEmpty(inputed).equals(""));
    }

    /**
     * Checks string for null and trims all the string
     *
     * @param  inputed String to trim
     * @return Returns a trimmed string
     */
    public static String Trim(String inputed)
    {
        // Null input returns null rather than "", unlike NullToEmpty.
        String result = null;

        try
        {
            if (inputed != null)
            {
                result = inputed.trim();
            }
        }
        catch (Exception e) { }

        return result;
    }

    /**
     * Removes all non printable characters from string
     *
     * @param  inputed String to check
     * @return Returns a fixed string
     */
    public static String RemoveNonPrintableCharacters(String inputed)
    {
        String result = null;

        try
        {
            // The classes cover control, format, private-use and unassigned code points, so
            // newlines and tabs also become '?'. Null input throws inside the try and the method
            // returns null.
            result = inputed.replaceAll("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "?");
        }
        catch (Exception e) { }

        return result;
    }

    /**
     * Checks string for null and trims the string
     *
     * @param  inputed String to trim
     * @return Returns a fixed string
     */
    public static String NullToEmpty(String inputed)
    {
        // The order matters: the "null" check sees the untrimmed text, so "NULL" becomes "" but "
        // null " becomes "null". Any other value comes back trimmed.
        return inputed == null
                ? ""
                : inputed.equalsIgnoreCase("null")
                ? ""
                : Strings.Trim(inputed);
    }

    /**
     * Checks string for empty or empty string "" and returns null
     *
     * @param  inputed String to trim
     * @return Returns a fixed string
     */
    public static String EmptyToNull(String inputed)
    {
        // Unlike NullToEmpty, the literal text "null" is kept. Whitespace-only input becomes null,
        // and any other input comes back trimmed.
        return inputed == null || Strings.Trim(inputed).equals("")
                ? null
                : Strings.Trim(inputed);
    }

    public static String CapitalizeFirstLetter(String inputed)
    {
        // Example: "hELLO" becomes "Hello"; a single character is upper-cased only. Null, "null"
        // and blank input are returned as given. The length test runs on the untrimmed text, so "
        // ab" keeps its leading space and returns " ab".
        return !Strings.isEmptyOrNull(inputed)
                ? inputed.length() <= 1
                ? inputed.toUpperCase()
                : inputed.substring(0, 1).toUpperCase() + inputed.substring(1).toLowerCase()
                : inputed;
    }

    /**
     * Replaces < > with their html ascii codes for less than and greater than to prevent html tags in strings.
     * However this method does not encode quotes.
     *
     * @param  inputed String to HTML encode
     * @return Returns a safe HTML string
     */
    public static String HtmlSafe(String inputed)
    {
        // Ampersands and quotes are left as they are in this overload.
        return Strings.HtmlSafe(inputed, false);
    }

    /**
     * Replaces < > and possibly other symbols (depending on the second attribute) with their html ascii codes to prevent html tags in strings.
     *
     * @param  inputed          String to HTML encode
     * @param  encode_quotes    Specifies if quotes shall be HTML encoded too or not.
     * @return Returns a safe HTML string
     */
    public static String HtmlSafe(String inputed, boolean encode_quotes)
    {
        // Null or "null" input becomes "", and other input is trimmed before escaping. An
        // ampersand already in the text is not escaped, so "&lt;" passes through unchanged.
        String ret = Strings.NullToEmpty(inputed)
                .replace("<", "&lt;")
                .replace(">", "&gt;");
        if (encode_quotes)
        {
            // Runs only after the angle brackets are replaced, so the "&" of the new entities is
            // never touched.
            ret = ret.replace("\"", "&quot;")
                    .replace("'", "&apos;");
        }
        return ret;
    }

    /**
     * Encrypts a string so that it can be decrypted at any time
     * (this is a two-way decryption)
     * It also uses the uuid of the device to uniquely encrypt a string
     * @param  PlainText string to encrypt
     * @return Returns a uniquely encrypted string
     */
    public static String es(String PlainText)
    {
        // Thin alias of EncryptString; both names produce the same output.
        return Strings.EncryptString(PlainText);
    }

    public static String EncryptString(String PlainText)
    {
        String result = "";

        try
        {

            // Step one: Base64 of the trimmed text, using the platform default charset. Android's
            // DEFAULT flag adds line breaks, and they travel inside the merged string.
            String TextEncoded = Base64.encodeToString(PlainText.trim().getBytes(), Base64.DEFAULT);
            // Needs a device id of at least ten characters; a shorter one throws
            // StringIndexOutOfBounds, which is logged and gives "". A null id or null input throws
            // NullPointerException, which is swallowed and also gives "".
            String partUUDI = nvkGeneral.UniqueDeviceId.toUpperCase().substring(0, 10);
            String start = partUUDI.substring(0, 5);
            String end = partUUDI.substring(5, 10);

            // Five id characters go in front and five behind the inner Base64. DecryptString
            // relies on exactly five on each side and discards them without checking them.
            String merged = start + TextEncoded + end;

            // Step two: the merged text is Base64-encoded again, so the output is Base64 on the
            // outside.
            result = Base64.encodeToString(merged.getBytes(), Base64.DEFAULT);


        }
        catch (NullPointerException e) {  }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
            result = "";
        }

        return result;
    }

    /**
     * Decrypts a string that has been encrypted with the method es
     * @param  EncodedText string to decrypt
     * @return Returns a decrypted to normal string
     */
    public static String ds(String EncodedText)
    {
        // Thin alias of DecryptString.
        return Strings.DecryptString(EncodedText);
    }

    public static String DecryptString(String EncodedText)
    {
        String result = "";

        try
        {


            String mergedDecoded = new String( Base64.decode(EncodedText, Base64.DEFAULT));
            // Undoes EncryptString by dropping the five characters added at each end. Input whose
            // decoded form is under ten characters throws, is logged, and returns "".
            String encodedMiddle = mergedDecoded.substring(5, mergedDecoded.length() - 5);
            // Decodes the inner Base64 back to the trimmed original text, using the platform
            // default charset.
            result = new String( Base64.decode(encodedMiddle, Base64.DEFAULT));


        }
        catch (NullPointerException e) {  }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
            result = "";
        }

        return result;
    }

    /**
     * Alters a String to encrypt it to ascii codes
     * @param inputed String to convert
     * @return Returns a string that has been converted to ascii codes
     */
    public static String ea(String inputed)
    {
        // Thin alias of EncryptAscii.
        return Strings.EncryptAscii(inputed);
    }

    public static String EncryptAscii(String inputed)
    {
        StringBuilder ret = new StringBuilder();

        if (inputed == null)
        {
            return "";
        }

        try
        {
            // Format 3 digits number
            NumberFormat nf = NumberFormat.getInstance();
            // Minimum integer digits of three pads small codes, for example 65 becomes "065". The
            // formatter uses the default locale.
            nf.setMinimumIntegerDigits(3);

            for (int n = 0; n < inputed.length(); n++)
            {
                // Each character's code is increased by its index before formatting. Example: "AB"
                // gives 65+0 = "065" and 66+1 = "067", so "065067". DecryptAscii reads fixed
                // three-character groups, so a round trip needs every code plus index to stay
                // below 1000.
                ret.append(String.valueOf(nf.format(inputed.charAt(n) + n)));
            }
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return ret.toString();
    }

    /**
     * Alters an ASCII code-encoded String to decrypt it to normal
     * @param inputed String to convert
     * @return Returns the normal string
     */
    public static String da(String inputed)
    {
        // Thin alias of DecryptAscii.
        return Strings.DecryptAscii(inputed);
    }

    public static String DecryptAscii(String inputed)
    {
        StringBuilder ret = new StringBuilder();

        if (inputed == null)
        {
            return "";
        }

        int asciiNo;

        try
        {
            int n = 0;
            // Walks the input in three-character groups. Any one or two leftover characters at the
            // end are ignored.
            while (n <= inputed.length() - 3)
            {
                // n/3 is the index of the character being rebuilt, which undoes the offset added
                // by EncryptAscii. Example: "065067" gives 65-0 = 'A' at n=0 and 67-1 = 'B' at
                // n=3. A non-numeric group throws, is logged, and ends the loop, keeping the
                // characters decoded so far.
                asciiNo = Integer.parseInt(inputed.substring(n, n + 3)) - (n / 3);
                ret.append(Character.toString((char) (asciiNo)));
                n = n + 3;
            }
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return ret.toString();
    }

    public static boolean isValidEmail(String string)
    {
        // Local part of letters, digits, '_', '-' and '+' with dot-separated parts; domain labels
        // after '@'; the last label must be at least two letters. Null input throws inside the try
        // and gives false.
        String emailreg = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        boolean valid = false;

        try
        {
            valid = string.trim().matches(emailreg);
        }
        catch (Exception e) { }

        return valid;
    }

    public static boolean isValidPhone(String string)
    {
        // Accepts an optional leading '+' and then 10 to 13 digits, with no spaces or dashes. For
        // example "+302101234567" passes and "210 123" fails. Null input gives false.
        String reg = "^[+]?[0-9]{10,13}$";
        boolean valid = false;

        try
        {
            valid = string.trim().matches(reg);
        }
        catch (Exception e) { }

        return valid;
    }

    public static String convertToUpperNoTones(String inputed)
    {

        // Upper-cases first, then maps accented capitals, and diaeresis or tonos marks followed by
        // a capital, to the plain capital letter.
        return inputed == null
                ? null
                : inputed.toUpperCase()
                .replace("Ά","Α")
                .replace("¨Α","Α")
                .replace("΅Α","Α")
                .replace("Έ","Ε")
                .replace("¨Ε","Ε")
                .replace("΅Ε","Ε")
                .replace("Ή","Η")
                .replace("¨Η","Η")
                .replace("΅Η","Η")
                .replace("Ί","Ι")
                .replace("¨Ι","Ι")
                .replace("΅Ι","Ι")
                .replace("Ό","Ο")
                .replace("¨Ο","Ο")
                .replace("΅Ο","Ο")
                .replace("Ύ","Υ")
                .replace("¨Υ","Υ")
                .replace("΅Υ","Υ")
                .replace("Ώ","Ω")
                .replace("¨Ω","Ω")
                .replace("΅Ω","Ω")
                .replace("ς", "Σ")
                ;
    }

    public static String convertStreamToString(InputStream is) throws Exception
    {
        // Reads with the platform default charset and does not close the stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        while ((line = reader.readLine()) != null)
        {
            // Every line, the last included, gets "\n", and "\r\n" endings are normalised. So "a"
            // becomes "a\n" and an empty stream gives "".
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    public static String DecodeUrl(String Url, String CodePage)
    {
        String result = null;

        try
        {
            // A null CodePage falls back to UTF-8 through DecodeUTF8. An unsupported code page or
            // null Url leaves the result null.
            result = CodePage != null
                    ? URLDecoder.decode(Url, CodePage)
                    : Strings.DecodeUTF8(Url);
        }
        catch (Exception e) { }

        return result;
    }

    public static InputStream CopyInputStream(InputStream inputed)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;

            // Reads the source to its end, so the source is used up and only the returned copy can
            // be read again. The source is not closed here.
            while ((len = inputed.read(buffer)) > -1 )
            {
                baos.write(buffer, 0, len);
            }
            baos.flush();

            // Open new InputStreams using the recorded bytes
            return new ByteArrayInputStream(baos.toByteArray());
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        // Reached only after a read failure. Callers get null, not an empty stream.
        return null;
    }

    public static String RemoveDigits(String inputed)
    {
        String result = "";

        try
        {
            // Null input is logged and gives "".
            result = inputed.replaceAll("[\\d]", "");
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return result;
    }

    public static String KeepOnlyDigits(String inputed)
    {
        String result = "";

        try
        {
            // Keeps only the characters 0 to 9 and their Unicode digit equivalents; "+30 (210)"
            // becomes "30210". Null input is logged and gives "".
            result = inputed.replaceAll("[^\\d]", "");
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return result;
    }

    public static String KeepOnlyNumerics(String inputed)
    {
        String result = "";

        try
        {
            // The character class lists digits, '|' and ',', so all three survive; "1.234,5 €"
            // becomes "1234,5".
            result = inputed.replaceAll("[^\\d|,]", "");
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return result;
    }

    public static String ConvertGreekToLatin(String inputed)
    {
        // Trims, then maps each Greek letter, accented or not, to one fixed Latin letter. Unmapped
        // characters stay as they are. Null input gives "" rather than null.
        return inputed == null
                ? ""
                : inputed.trim()
                .replace("α","a")
                .replace("ά","a")
                .replace("β","b")
                .replace("γ","g")
                .replace("δ","d")
                .replace("ε","e")
                .replace("έ","e")
                .replace("ζ","z")
                .replace("η","h")
                .replace("ή","h")
                .replace("θ","u")
                .replace("ι","i")
                .replace("ί","i")
                .replace("ϊ","i")
                .replace("ΐ","i")
                .replace("κ","k")
                .replace("λ","l")
                .replace("μ","m")
                .replace("ν","n")
                .replace("ξ","j")
                .replace("ο","o")
                .replace("ό","o")
                .replace("π","p")
                .replace("ρ","r")
                .replace("σ","s")
                .replace("ς","s")
                .replace("τ","t")
                .replace("υ","y")
                .replace("ύ","y")
                .replace("ϋ","y")
                .replace("ΰ","y")
                .replace("φ","f")
                .replace("χ","x")
                .replace("ψ","c")
                .replace("ω","v")
                .replace("ώ","v")
                // Caps
                .replace("Α","A")
                .replace("Ά","A")
                .replace("Β","B")
                .replace("Γ","G")
                .replace("Δ","D")
                .replace("Ε","E")
                .replace("Έ","E")
                .replace("Ζ","Z")
                .replace("Η","H")
                .replace("Ή","H")
                .replace("Θ","U")
                .replace("Ι","I")
                .replace("Ί","I")
                .replace("Ϊ","I")
                .replace("Κ","K")
                .replace("Λ","L")
                .replace("Μ","M")
                .replace("Ν","N")
                .replace("Ξ","J")
                .replace("Ο","O")
                .replace("Ό","O")
                .replace("Π","P")
                .replace("Ρ","R")
                .replace("Σ","S")
                .replace("Τ","T")
                .replace("Υ","Y")
                .replace("Ύ","Y")
                .replace("Ϋ","Y")
                .replace("Φ","F")
                .replace("Χ","X")
                .replace("Ψ","C")
                .replace("Ω","V")
                .replace("Ώ","V")
                ;
    }

    public static String stripTags(String inputed)
    {
        String result = null;

        try
        {
            // Renders the markup with Html.fromHtml and keeps only the plain text. Null input is
            // caught and gives null.
            result = Html.fromHtml(inputed).toString();
        }
        catch (Exception e) { }

        return result;
    }

    public static String GetTagData(String text, String tag)
    {
        String ret = null;

        if (text != null && tag != null)
        {
            // Only the first exact "<tag>" is matched; a tag with attributes, such as "<tag
            // a='1'>", is not found and the result is null.
            int start = text.indexOf("<" + tag + ">");

            if (start >= 0)
            {
                int end = text.indexOf("</" + tag + ">", start);

                if (end >= 0)
                {
                    // tag.length()+2 skips the '<' and '>' of the opening tag. Example: in
                    // "<id>5</id>" with tag "id", start is 0, the content starts at 4, and the
                    // result is "5".
                    ret = text.substring(start + tag.length() + 2, end);

                    // Check for CDATA
                    if (ret.startsWith("<![CDATA[") && ret.endsWith("]]>"))
                    {
                        // The wrapper is removed only when it spans the whole content.
                        // "<x><![CDATA[a<b]]></x>" with tag "x" gives "a<b".
                        ret = ret.substring("<![CDATA[".length());
                        ret = ret.substring(0, ret.length() - "]]>".length());
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Unzip (inflate) a string previously zipped (deflated)
     * @param  zippedText Text compressed
     * @return Returns the original string before compression
     */
    public static String unzipString(String zippedText)
    {
        String unzipped = null;
        ByteArrayInputStream bin = null;
        InflaterInputStream in = null;
        ByteArrayOutputStream bout = null;

        try
        {
            // The text's UTF-8 bytes are fed straight to the inflater, so the string must hold the
            // compressed bytes in a form that survives UTF-8 encoding.
            byte[] zbytes = zippedText.getBytes("UTF-8");
            byte[] input = new byte[zbytes.length + 1];

            System.arraycopy(zbytes, 0, input, 0, zbytes.length);

            // Append a trailing zero byte
            input[zbytes.length] = 0;

            bin = new ByteArrayInputStream(input);
            in = new InflaterInputStream(bin);
            bout = new ByteArrayOutputStream(512);

            int b;

            while( (b = in.read()) != -1 )
            {
                bout.write(b);
            }

            // Converts the inflated bytes with the platform default charset. Corrupt input is
            // logged and the result stays null.
            unzipped = bout.toString();

        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
        finally
        {
            // Each stream is closed in its own try, so a failed close does not stop the others.
            if (bin != null)
            {
                try { bin.close(); } catch (Exception e) { }
            }

            if (in != null)
            {
                try { in.close(); } catch (Exception e) {  }
            }

            if (bout != null)
            {
                try { bout.close(); } catch (Exception e) {  }
            }
        }

        return unzipped;
    }

    public static String formatNumberWithLeadingSpaces(int number, int totalChars)
    {
        // Pads on the left with spaces: (42, 5) gives "   42". A wider number is not cut: (123456,
        // 3) gives "123456".
        return String.format("%1$" + totalChars + "s", number);
    }

    public static String formatNumberWithLeadingZeros(int number, int totalChars)
    {
        // Pads on the left with zeros: (42, 5) gives "00042". A negative number keeps its sign in
        // front of the zeros.
        return String.format("%0" + totalChars + "d", number);
    }

    public static String formatDoubleDecimalPlaces(double number, int decimalPlaces)
    {
        // Rounds to the given places in the default locale, so the decimal separator can be a
        // comma: (3.14159, 2) gives "3.14" or "3,14".
        return String.format("%." + decimalPlaces + "f", number);
    }

    public static String addSlashes(String inputed)
    {
        // In the replacement strings "\\\\" is one literal backslash, so it's becomes it\'s and
        // "a" becomes \"a\". Null input throws NullPointerException.
        return inputed.replaceAll("'", "\\\\'").replaceAll("\"", "\\\\\"");
    }

    public static String stripQuotes(String inputed)
    {
        // Removes every single and double quote. Null input throws NullPointerException.
        return inputed.replaceAll("'", "").replaceAll("\"", "");
    }

    public static String normalizeSharpString(String inputed)
    {
        // Text with no '#' is wrapped: "a" gives "#a#". Text that has one has every "##"
        // collapsed: "#a##b#" gives "#a#b#". Blank or null input gives null.
        return inputed == null || inputed.trim().length() == 0
                ? null
                : inputed.contains("#")
                ? inputed.replace("##", "#")
                : "#" + inputed + "#";
    }

    public static String[] ArrayRemoveEmptyElements(String[] inputed)
    {
        if (inputed != null)
        {
            StringBuilder arrStr = new StringBuilder();

            // Process all items
            for (int i = 0; i < inputed.length; i++)
            {
                // A null element throws here, and nothing catches it.
                if (inputed[i].length() > 0)
                {
                    // Non-empty items are joined with a marker and split again, so an item that
                    // contains the marker would be split into several.
                    arrStr.append(arrStr.length() > 0 ? "#DeLiMiTeR#" : "");
                    arrStr.append(inputed[i]);
                }
            }

            // If every item was empty, the joined text is "" and split returns an array holding
            // one empty string, not an empty array.
            return arrStr.toString().split("#DeLiMiTeR#");
        }

        return null;
    }

    public static Spannable RemoveLinkUnderline(String content)
    {
        try
        {
            // Html.fromHtml's result is cast to Spannable so spans can be added to it. Null
            // content throws, and the catch below returns an empty spanned text.
            Spannable spannable = (Spannable) Html.fromHtml(content);

            for (URLSpan u: spannable.getSpans(0, spannable.length(), URLSpan.class))
            {
                // Each link range gets an extra UnderlineSpan whose updateDrawState turns
                // underlining off. The URLSpan itself stays, so links remain clickable.
                spannable.setSpan(new UnderlineSpan()
                {
                    @Override
                    public void updateDrawState(TextPaint tp)
                    {
                        tp.setUnderlineText(false);
                    }
                }, spannable.getSpanStart(u), spannable.getSpanEnd(u), 0);
            }

            return spannable;
        }
        catch (Exception e) { }

        // Fallback on any failure: an empty result, not null.
        return (Spannable) Html.fromHtml("");

    }

    public static String encodeFullUrl(String url)
    {
        String encodeImageUrl = url;

        try
        {
            // Encodes the whole URL first; spaces become '+', not "%20".
            encodeImageUrl = URLEncoder.encode(url, "utf-8");
            encodeImageUrl = encodeImageUrl.replace("%3A",":");
            encodeImageUrl = encodeImageUrl.replace("%2F","/");
            encodeImageUrl = encodeImageUrl.replace("%3F","?");
            encodeImageUrl = encodeImageUrl.replace("%26","&");
            encodeImageUrl = encodeImageUrl.replace("%3D","=");
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return encodeImageUrl;
    }

    public static String encodeUrlSegments(String url)
    {
        StringBuilder encodeImageUrl = new StringBuilder(url);

        try
        {
            // '?' is swapped for a marker so the query survives the split on '/'. The marker holds
            // only letters and hyphens, which URLEncoder leaves as they are.
            String dividedUrl = url.replace("?", "-PARAMS-DIVIDER-");
            // The scheme prefix up to and including the first ':' is kept as is. With no ':' the
            // prefix is empty and the whole URL is segmented.
            encodeImageUrl = new StringBuilder(dividedUrl.substring(0, url.indexOf(":") + 1));
            // Splitting "//host/a b" on '/' gives empty first segments. Re-joining them with '/'
            // restores the leading "//".
            String[] arrUrl = dividedUrl.substring(url.indexOf(":") + 1).split("/");

            for(int i = 0; i < arrUrl.length; i++)
            {
                encodeImageUrl.append(i > 0 ? "/" : "");
                encodeImageUrl.append(URLEncoder.encode(arrUrl[i], "utf-8"));
            }

            encodeImageUrl = new StringBuilder(encodeImageUrl.toString().replace("-PARAMS-DIVIDER-", "?").replace("%3D", "=").replace("%26", "&"));
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return encodeImageUrl.toString();
    }

    public static String KeepOnlyDigitsAndPoints(String inputed)
    {
        try
        {
            // Keeps digits, ',', '.' and '|', since '|' is literal inside the class, then turns
            // commas into dots. "12,5 kg" becomes "12.5". "1.234,5" becomes "1.234.5", which the
            // number parsers below reject. On null input the error is logged and null is returned.
            inputed = inputed.replaceAll("[^\\d|\\,|\\.]", "").replace(",", ".");
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return inputed;
    }

    public static int StringToInt(String inputed)
    {
        int ret = 0;

        try
        {
            // intValue drops the fraction, so "12.9" gives 12. Empty or unparsable text is logged
            // and gives 0.
            ret = new BigDecimal(Strings.KeepOnlyDigitsAndPoints(inputed)).intValue();
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return ret;
    }

    public static long StringToLong(String inputed)
    {
        long ret = 0;

        try
        {
            // Same cleaning and truncation as StringToInt, but into a long.
            ret = new BigDecimal(Strings.KeepOnlyDigitsAndPoints(inputed)).longValue();
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return ret;
    }

    public static float StringToFloat(String inputed)
    {
        float ret = 0;

        try
        {
            // Parsed directly as a float, so the fraction is kept. Empty or unparsable text is
            // logged and gives 0.
            ret = Float.parseFloat(Strings.KeepOnlyDigitsAndPoints(inputed));
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return ret;
    }

    public static String ConvertIso8859(String inputed)
    {
        try
        {
            // Encodes the text as ISO-8859-7 bytes and reads those bytes back as UTF-8. On failure
            // the input is returned unchanged.
            inputed = new String(inputed.getBytes("ISO-8859-7"), "UTF-8");
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return inputed;
    }

    public static String ConvertToCodepage(String inputed, String from_codepage, String to_codepage)
    {
        try
        {
            // Same reinterpretation with code pages chosen by the caller. An unknown name is
            // logged and the input is returned unchanged.
            inputed = new String(inputed.getBytes(from_codepage), to_codepage);
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return inputed;
    }

    public static String EncodeUTF8(String inputed)
    {
        try
        {
            // Form encoding, so a space becomes '+'. On failure the unchanged input is returned.
            inputed = URLEncoder.encode(inputed, "utf-8");
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return inputed;
    }

    public static String DecodeUTF8(String inputed)
    {
        try
        {
            // Decodes '+' to a space and %XX sequences as UTF-8. A malformed escape is logged and
            // the input is returned unchanged.
            inputed = URLDecoder.decode(inputed, "utf-8");
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return inputed;
    }

    public static int RandomInt(int min, int max)
    {
        // Returns min up to max-1, with max excluded: (1, 7) gives 1 to 6. max must be greater
        // than min, or nextInt throws; that exception is not caught.
        return new Random().nextInt(max - min) + min;
    }

    public static int GetTextSize(String text)
    {
        return GetTextSize(null, text);
    }

    public static int GetTextSize(TextView text_view, String text)
    {
        int retWidth = 0;
        Paint paint;
        Rect retRect;

        // Null, "null" or blank text measures as 0 without creating any objects.
        if (Strings.isEmptyOrNull(text))
        {
            return retWidth;
        }

        try
        {
            paint = new Paint();
            retRect = new Rect();

            if (text_view == null)
            {
                // Without a view, a new TextView on ApplicationClass.context supplies the default
                // typeface and text size.
                text_view = new TextView(ApplicationClass.context);
            }

            paint.setTypeface(text_view.getTypeface());
            paint.setTextSize(text_view.getTextSize());
            paint.getTextBounds(text, 0, text.length(), retRect);
            // Width in pixels of the text's drawn bounds at that typeface and size; any failure is
            // logged and gives 0.
            retWidth = retRect.width();
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return retWidth;
    }

    public static InputSource StringToInputSource(String string)
    {
        InputSource source = null;

        try
        {
            // Null input is logged and gives null.
            source = new InputSource(new StringReader(string));
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return source;
    }

    public static String ReplaceTagsWithEntities(String input)
    {
        // Unlike HtmlSafe, input that isEmptyOrNull treats as empty is returned as given, and
        // other input is not trimmed.
        return Strings.isEmptyOrNull(input)
                ? input
                : input
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Returns a string from string resources
     * @param resource_id String resource ID
     * @return Returns a string from string resources
     */
    public static String getString(int resource_id)
    {
        String result = null;

        try
        {
            // Any failure, such as an unknown id or a context not yet set, returns null without
            // logging.
            result = ApplicationClass.context.getString(resource_id);
        }
        catch (Exception e)
        {

        }

        return result;
    }

    /**
     * Methode for converting string to int by ascii value of all characters
     * @param input the string source
     * @return the sum of the character codes
     */
    public static int StringToIntByAscii(String input)
    {
        int ret = 0;

        if (Strings.isEmptyOrNull(input))
        {
            return ret;
        }

        // Sums the UTF-16 code units: "AB" gives 65 + 66 = 131. Different strings with the same
        // characters in any order give the same sum.
        for (int i = 0; i < input.length(); i++)
        {
            ret += input.charAt(i);
        }

        return ret;
    }

    /**
     * Methode for converting string to long by ascii value of all characters
     * @param input the string source
     * @return the sum of the character codes
     */
    public static long StringToLongByAscii(String input)
    {
        long ret = 0L;

        if (Strings.isEmptyOrNull(input))
        {
            return ret;
        }

       // Same sum as StringToIntByAscii, but kept in a long.
       for (int i = 0; i < input.length(); i++)
        {
            ret += input.charAt(i);
        }

        return ret;
    }

    public static String GetDomainFromUrl(String url)
    {
        String domain = "";

       try
        {
            domain = new URL(url).getHost();
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return domain;
    }

    public static String MD5(String inputed)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // Hashes the bytes in the platform default charset. Null input is logged and gives "".
            digest.update(inputed.getBytes());

            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < messageDigest.length; i++)
            {
                // 0xFF & turns the signed byte into 0 to 255 before hex conversion.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & messageDigest[i]));

                // Pads single hex digits, so byte 0x0A becomes "0a". The digest is always 32
                // lowercase hex characters.
                while (h.length() < 2)
                {
                    h.insert(0, "0");
                }

                hexString.append(h);
            }

            return hexString.toString();
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return "";
    }

    public static String RepeatString(String text, int repeat_count)
    {
        StringBuilder sb = new StringBuilder();

        // A count of zero or less gives "". Null text is appended as the word "null".
        for (int i = 1; i <= repeat_count; ++i)
        {
            sb.append(text);
        }

        return sb.toString();
    }

    public static String PrintArray(String[] object)
    {
        if (object != null)
        {
            StringBuilder sb = new StringBuilder();

            for (String item : object)
            {
                // Items go through NullToEmpty, so they are trimmed and null or "null" items print
                // as empty lines. Each line ends with "\n".
                sb.append(NullToEmpty(item)).append("\n");
            }

            return sb.toString();
        }

        // A null array prints as the word "Null", not as "".
        return "Null";
    }

    public static String PrintList(List<String> list)
    {
        if (list != null)
        {
            StringBuilder sb = new StringBuilder();

            for (String item : list)
            {
                // Same line rules as PrintArray, applied to a list.
                sb.append(NullToEmpty(item)).append("\n");
            }

            return sb.toString();
        }

        return "Null";
    }

    public static Bundle UrlParamsToBundle(String params, boolean url_decode)
    {
        Bundle bundle = new Bundle();

        try
        {
            if (!Strings.isEmptyOrNull(params))
            {
                // Splitting on every '=' keeps only the text between the first and second '=' as
                // the value: "a=1&b" gives a="1" and b="", and "x=a=b" gives x="a".
                String[] pairs = params.split("&");

                for (String pair : pairs)
                {
                    String[] name_value = pair.split("=");
                    bundle.putString(name_value[0],
                            name_value.length > 1
                                    ? url_decode
                                    ? URLDecoder.decode(name_value[1])
                                    : name_value[1]
                                    : "");
                }
            }
        }
        catch (Exception e)
        {
            // An exception midway is logged, and pairs added before it stay in the bundle.
            nvkErrorHandler.PrintError(e);
        }

        return bundle;
    }

    /**
     * Methode for converting url string parameters to map
     * @param params url parameters
     * @return returns a map with all url pairs of data
     */
    public static Map<String, String> UrlParamsToMap(String params, boolean url_decode)
    {
        Map<String, String> map = new HashMap<String, String>();

        if (Strings.isEmptyOrNull(params))
        {
            return map;
        }

        try
        {
            String[] pairs = params.split("&");

            for (String pair : pairs)
            {
                String[] name_value = pair.split("=");

                // Unlike UrlParamsToBundle, pairs with an empty, blank or "null" key are skipped.
                // A later duplicate key overwrites the earlier value.
                if (!Strings.isEmptyOrNull(name_value[0]))
                {
                    map.put(name_value[0],
                            name_value.length > 1
                                    ? url_decode
                                    ? URLDecoder.decode(name_value[1])
                                    : name_value[1]
                                    : "");
                }
            }
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }

        return map;
    }

    public static String ReadStream(InputStream is) throws UnsupportedEncodingException
    {
        // The charset is fixed to UTF-8. The exception named in the throws clause can come only
        // from this constructor.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;

        try
        {
            // A read error is logged, and the lines read so far are returned.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
        }
        catch (IOException e)
        {
            nvkErrorHandler.PrintError(e);
        }
        finally
        {
            // The stream is closed here even after a read error, so callers must not reuse it.
            try { is.close(); } catch (Exception e) { }
        }

        return sb.toString();
    }

    public static boolean Contains(String needle, String haystack)
    {
        // Null for either argument gives false instead of throwing.
        return haystack != null && needle != null
                ? haystack.contains(needle)
                : false;
    }

    public static boolean Contains(String[] needles, String haystack)
    {
        boolean found = false;

        if (haystack != null && needles != null && needles.length != 0)
        {
            for (String needle : needles)
            {
                // A null element in needles throws NullPointerException, and nothing here catches
                // it.
                if (haystack.contains(needle))
                {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public static boolean Contains(List<String> needles, String haystack)
    {
        // Converts the list and uses the array overload, so it returns true when any needle
        // occurs.
        return haystack != null && needles != null && needles.size() != 0 && Contains(needles.toArray(new String[needles.size()]), haystack);
    }

    public static String EmptyString(int length)
    {
        return EmptyString(length, " ");
    }

    public static String EmptyString(int length, String character)
    {
        // Zero or a negative length gives "". A multi-character string repeats as a whole, so (3,
        // "ab") gives "ababab".
        if (length > 0)
        {
            StringBuilder sb = new StringBuilder();

            for (int i = 1; i <= length; i++)
            {
                sb.append(character);
            }

            return sb.toString();
        }

        return "";
    }

    public static String FormatString(String inputed, int length, int gravity)
    {
        String result;

        if (length <= 0)
        {
            result = "";
        }
        else
        {
            // Null, "null" or blank input returns length spaces.
            result = Strings.EmptyString(length);

            if (!Strings.isEmptyOrNull(inputed))
            {
                // Longer text is cut to length. Otherwise it is padded with spaces: RIGHT pads on
                // the left, CENTER on both sides, and any other gravity pads on the right. With
                // CENTER an odd gap is halved downwards on both sides, so "ab" at length 5 gives "
                // ab ", four characters.
                result = inputed.length() > length
                        ? inputed.substring(0, length)
                        : gravity == Gravity.RIGHT
                            ? EmptyString(length - inputed.length()) + inputed
                            : gravity == Gravity.CENTER
                                ? EmptyString((length - inputed.length()) / 2) + inputed + EmptyString((length - inputed.length()) / 2)
                                : inputed + EmptyString(length - inputed.length());
            }
        }

        return result;
    }

    public static String AddSpaceAfterMarks(String input)
    {
        try
        {
            // Inserts a space after each of , . ! ? ; : unless it ends the string, even when a
            // space already follows. "a,b." gives "a, b.".
            input = input.replaceAll("(?<=[,.!?;:])(?!$)", " ");
        }
        catch (Exception e) {  }

        return input;
    }

    /**
     * Checks if a string contains html tags/markers using very simple logic
     * @param input string to check
     * @return returns true of false depending on the status of the string
     */
    public static boolean isHtml(String input)
    {
        // A heuristic: true for "<br>" or "<p>", or when '<', '>' and "</" all occur somewhere in
        // the text.
        return !Strings.isEmptyOrNull(input) && (
                input.contains("<br>")
                        || input.contains("<p>")
                        || (input.contains("<")
                        && input.contains(">")
                        && input.contains("</"))
        );
    }

    public static boolean isValidUrl(String inputed)
    {
        return Strings.isEmptyOrNull(inputed)
                ? false
                : Patterns.WEB_URL.matcher(inputed).matches();
    }

    public static String EscapeForFileSystem(String inputed)
    {
        // Null or "null" input becomes "" and the rest is trimmed before each path-unsafe symbol
        // is replaced with '_'.
        return Strings.NullToEmpty(inputed)
                .replace("/", "_")
                .replace("\\", "_")
                .replace("~", "_")
                .replace(">", "_")
                .replace("<", "_")
                .replace(":", "_");
    }

    public static String ReplaceInvalidSymbols(String inputed)
    {
        // Semicolons are deleted. Every other listed symbol, including the fixed list of surrogate
        // pairs, becomes a space, and the result is trimmed at the end of the chain.
        String result = Strings.NullToEmpty(inputed)
                .replace(";", "")
                .replace("~", " ")
                .replace("`", " ")
                .replace("|", " ")
                .replace("•", " ")
                .replace("√", " ")
                .replace("÷", " ")
                .replace("×", " ")
                .replace("¶", " ")
                .replace("£", " ")
                .replace("¢", " ")
                .replace("€", " ")
                .replace("¥", " ")
                .replace("^", " ")
                .replace("°", " ")
                .replace("±", " ")
                .replace("≤", " ")
                .replace("≥", " ")
                .replace("≠", " ")
                .replace("©", " ")
                .replace("®", " ")
                .replace("™", " ")
                .replace("✓", " ")
                .replace("\uFFFD", " ")
                .replace("\uD83D\uDE00", " ")
                .replace("\uD83D\uDE01", " ")
                .replace("\uD83D\uDE02", " ")
                .replace("\uD83E\uDD23", " ")
                .replace("\uD83D\uDE03", " ")
                .replace("\uD83D\uDE04", " ")
                .replace("\uD83D\uDE05", " ")
                .replace("\uD83D\uDE18", " ")
                .replace("\uD83D\uDE0D", " ")
                .replace("\uD83D\uDE0E", " ")
                .replace("\uD83D\uDE0B", " ")
                .replace("\uD83D\uDE0A", " ")
                .replace("\uD83D\uDE09", " ")
                .replace("\uD83D\uDE06", " ")
                .replace("\uD83D\uDE17", " ")
                .replace("\uD83D\uDE19", " ")
                .replace("\uD83D\uDE1A", " ")
                .replace("\u263A", " ")
                .replace("\uD83D\uDE42", " ")
                .replace("\uD83E\uDD17", " ")
                .replace("\uD83E\uDD14", " ")
                .replace("\uD83D\uDE10", " ")
                .replace("\uD83D\uDE11", " ")
                .replace("\uD83D\uDE36", " ")
                .replace("\uD83D\uDE44", " ")
                .replace("\uD83D\uDE0F", " ")
                .replace("\uD83D\uDE23", " ")
                .replace("\uD83D\uDE25", " ")
                .replace("\uD83D\uDE2E", " ")
                .replace("\uD83E\uDD10", " ")
                .replace("\uD83D\uDE2F", " ")
                .replace("\uD83D\uDE2A", " ")
                .replace("\uD83D\uDE2B", " ")
                .replace("\uD83D\uDE34", " ")
                .replace("\uD83D\uDE0C", " ")
                .replace("\uD83D\uDE1B", " ")
                .replace("\uD83D\uDE1C", " ")
                .replace("\uD83D\uDE1D", " ")
                .replace("\uD83E\uDD24", " ")
                .replace("\uD83D\uDE12", " ")
                .replace("\uD83D\uDE13", " ")
                .replace("\uD83D\uDE14", " ")
                .replace("\uD83D\uDE15", " ")
                .replace("\uD83D\uDE43", " ")
                .replace("\uD83E\uDD11", " ")
                .replace("\uD83D\uDE32", " ")
                .replace("\u2639", " ")
                .replace("\uD83D\uDE41", " ")
                .replace("\uD83D\uDE16", " ")
                .replace("\uD83D\uDE1E", " ")
                .replace("\uD83D\uDE1F", " ")
                .replace("\uD83D\uDE24", " ")
                .replace("\uD83D\uDE22", " ")
                .replace("\uD83D\uDE2D", " ")
                .replace("\uD83D\uDE26", " ")
                .trim();

        // Remove duplicate spaces if needed
        while(result.contains("  "))
        {
            // Repeats until no double space remains, so any run collapses to one space: "a;b ~ c"
            // becomes "ab   c" and then "ab c".
            result = result.replace("  ", " ");
        }

        return result;
    }

    public static String RemoveParamFromUrl(String url, String param)
    {
        // With an empty url or empty param the url is returned as it is.
        return Strings.isEmptyOrNull(url) || Strings.isEmptyOrNull(param)
                ? url
                : RemoveParamsFromUrl(url, new String[] { param });
    }

    public static String RemoveParamsFromUrl(String url, String params[])
    {
        if (!Strings.isEmptyOrNull(url) && params != null && params.length > 0)
        {
            // Only the text between the first and second '?' is taken as the query.
            String seg[] = url.split("\\?");

            if (seg.length > 1)
            {
                List<String> list_params = Arrays.asList(params);
                StringBuilder sb = new StringBuilder();
                String[] pairs = seg[1].split("&");

                // key value pairs
                for (String pair : pairs)
                {
                    String[] key_value = pair.split("=");

                    // Keys are compared exactly, case included. A value keeps only the text up to
                    // a second '=' in the pair.
                    if (!list_params.contains(key_value[0]))
                    {
                        // The first pair that is kept starts with '?' and later ones with '&'.
                        // Example: "p?a=1&b=2&c" with "b" removed gives "p?a=1&c".
                        sb.append(sb.length() > 0 ? "&" : "?");
                        sb.append(key_value[0]);
                        sb.append(key_value.length <= 1 ? "" : "=" + key_value[1]);
                    }
                }

                // When every pair is removed, only the part before '?' is left.
                url = seg[0] + sb.toString();
            }
        }

        return url;
    }
}
