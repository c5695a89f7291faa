package gr.cyravio.statics;

import android.annotation.SuppressLint;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

@SuppressLint("DefaultLocale")
public class nvkStrings {

    /**
     * Εντοπίζει αν μία συμβολοσειρά είναι κενή, null ή με περιεχόμενο «null»
     *
     * @param inputed Η συμβολοσειρά
     * @return true αν η συμβολοσειρά είναι κενή, null ή με περιεχόμενο «null» αλλιώς false
     */
    public static boolean isEmptyOrNull(String inputed) {
        return NullToEmpty(inputed).equals("");
    }

    /**
     * Διαγράφει από μία συμβολοσειρά όλους τους χαρακτήρες που δεν ανήκουν στην κλάση \p{Print}
     *
     * @param inputed Η συμβολοσειρά
     * @return Η καθαρισμένη συμβολοσειρά ή null σε περίπτωση σφάλματος
     */
    public static String Trim(String inputed) {
        String ret = null;
        try {
            ret = inputed.replaceAll("[^\\p{Print}]", "");
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Αντικαθιστά σε μία συμβολοσειρά τους μη εκτυπώσιμους χαρακτήρες (χαρακτήρες ελέγχου, μορφοποίησης, ιδιωτικής χρήσης και μη εκχωρημένους) με «?»
     *
     * @param inputed Η συμβολοσειρά
     * @return Η καθαρισμένη συμβολοσειρά
     */
    public static String RemoveNonPrintableCharacters(String inputed) {
        String ret = null;
        try {
            ret = inputed.replaceAll("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "?");
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Αν το περιεχόμενο είναι null ή «null», επιστρέφεται κενή συμβολοσειρά διαφορετικά το κείμενο του
     *
     * @param inputed Η συμβολοσειρά
     * @return Η καθαρή συμβολοσειρά
     */
    public static String NullToEmpty(String inputed) {
        return inputed == null ? "" : inputed.equalsIgnoreCase("null") ? "" : Trim(inputed);
    }

    /**
     * Όπως το NullToEmpty, για αντικείμενο που είναι συμβολοσειρά
     */
    public static String NullToEmpty1(Object inputed) {
        return inputed == null ? "" :   ((String)inputed).equalsIgnoreCase("null") ? ""
                : Trim((String) inputed);


    }

    /**
     * Αν η συμβολοσειρά είναι μηδενική επιστρέφεται null διαφορετικά το κείμενο της
     *
     * @param inputed Η συμβολοσειρά
     * @return Η καθαρή συμβολοσειρά ή null
     */
    public static String EmptyToNull(String inputed) {
        return inputed == null ? null : Trim(inputed).equals("") ? null : Trim(inputed);
    }

    /**
     * Επιστρέφει την ίδια συμβολοσειρά με το πρώτο γράμμα κεφαλαίο
     *
     * @param inputed Η είσοδος
     * @return Η ίδια συμβολοσειρά με το πρώτο γράμμα κεφαλαιό
     */
    public static String CapitalizeFirstLetter(String inputed) {
        if (!nvkStrings.isEmptyOrNull(inputed)) {
            if (inputed.length() <= 1)
                return inputed.toUpperCase();
            else
                return inputed.substring(0, 1).toUpperCase() + inputed.substring(1).toLowerCase();
        } else
            return inputed;
    }

    /**
     * Κρύπτογραφεί μία συμβολοσειρά με κωδικοποίηση Base64 διπλής αλλαγής
     *
     * @param plainText Η συμβολοσειρά
     * @return Η κρυπτογραφημένη συμβολοσειρά με το 10ψήφιο κλειδί τους μηχανήματος ενσωματωμένο στο κείμενο
     */
    public static String EncryptString(String plainText) {
        String ret = "";
        try {
            String textEncoded = Base64.encodeToString(plainText.trim().getBytes(), Base64.DEFAULT);
            String partUUDI = nvkGeneral.UniqueDeviceId.toUpperCase().substring(0, 10);
            String start = partUUDI.substring(0, 5);
            String end = partUUDI.substring(5, 10);
            String merged = start + textEncoded + end;
            ret = Base64.encodeToString(merged.getBytes(), Base64.DEFAULT);
        } catch (NullPointerException ex) {
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
            ret = "";
        }
        return ret;
    }

    /**
     * Αποκρυπτογραφεί μία κωδικοποιημένη διπλής αλλαγής Base64 με χρήση του 10ψήφιου κλειδιού μηχανήματος ενσωματωμένο στο κείμενο
     *
     * @param encodedText Το κωδικοποιημένο κείμενο που θα αποκρυπτογραφηθεί
     * @return Το κείμενο που αποκρυπτογραφήθηκε
     */
    public static String DecryptString(String encodedText) {
        String ret = "";
        try {
            String mergedDecoded = new String(Base64.decode(encodedText, Base64.DEFAULT));
            String encodedMiddle = mergedDecoded.substring(5, mergedDecoded.length() - 5);
            ret = new String(Base64.decode(encodedMiddle, Base64.DEFAULT));
        } catch (NullPointerException ex) {

        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
            ret = "";
        }
        return ret;
    }

    /**
     * Κρύπτογραφεί μία συμβολοσειρά σε ASCII μετατοπίζωντας αποκωδικοποιημένους χαρακτήρες αριστερά ή δεξιά ανάλογα με την θέση στο κείμενο
     *
     * @param inputed Το κείμενο
     * @return Το κωδικοποιημένο κείμενο
     */
    public static String EncryptAscii(String inputed) {
        String ret = "";
        if (inputed == null)
            ret = "";
        else {
            try {
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumIntegerDigits(3);
                for (int n = 0; n < inputed.length(); n++) {
                    ret += String.valueOf(nf.format((int) inputed.charAt(n) + n));
                }
            } catch (Exception ex) {
                nvkErrorHandler.PrintError(ex);
            }
        }
        return ret;
    }

    /**
     * Αποκρυπτογραφεί μία συμβολοσειρά σε ASCII μετατοπίζωντας αποκωδικοποιημένους χαρακτήρες αριστερά ή δεξιά ανάλογα με την θέση στο κείμενο
     *
     * @param inputed Το κωδικοποιημένο κείμενο
     * @return Το αποκωδικοποιημένο κείμενο
     */
    public static String DecryptAscii(String inputed) {
        String ret = "";
        if (inputed == null)
            ret = "";
        else {
            try {
                for (int n = 0; n <= inputed.length() - 3; n += 3) {
                    int asciiNo = Integer.parseInt(inputed.substring(n, n + 3)) - (n / 3);
                    ret += Character.toString((char) asciiNo);
                }
            } catch (Exception ex) {
                nvkErrorHandler.PrintError(ex);
            }
        }
        return ret;
    }

    /**
     * Ελέγχει τη συντακτική ορθότητα μιας συμβολοσειράς ως διεύθυνση email
     *
     * @param string Η συμβολοσειρά
     * @return true αν η συμβολοσειρά ικανοποιεί τους κανόνες για email διαφορετικά false
     */
    public static boolean isValidEmail(String string) {
        String emailreg = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        boolean ret = false;
        try {
            ret = string.matches(emailreg);
        } catch (Exception ex) {

        }
        return ret;
    }

    /**
     * Ελέγχει τη συντακτική ορθότητα μιας συμβολοσειράς ως τηλέφωνο
     *
     * @param string Η συμβολοσειρά
     * @return true αν η συμβολοσειρά ικανοποιεί τους κανόνες για τηλέφωνο διαφορετικά false
     */
    public static boolean isValidPhone(String string) {
        String reg = "^[+]?[0-9]{10,13}$";
        boolean ret = false;
        try {
            ret = string.matches(reg);
        } catch (Exception ex) {

        }
        return ret;
    }

    /**
     * Μετατρέπει συμβολοσειρά ημερομηνίας της μορφής dd/MM/yy σε χιλιοστά του δευτερολέπτου
     *
     * @param date Η συμβολοσειρά ημερομηνίας (πχ «23/06/13» ή «23-06-2013»)
     * @return Η μετατροπή σε χιλιοστά του δευτερολέπτου
     */
    public static Long ConvertDateToMilliseconds(String date) {
        Long ret;
        try {
            SimpleDateFormat formatter;
            formatter = new SimpleDateFormat("dd/MM/yy");
            formatter.setLenient(false);
            Date toTime = formatter.parse(date);
            ret = toTime.getTime();
        } catch (Exception ex1) {
            try {
                SimpleDateFormat formatter;
                formatter = new SimpleDateFormat("dd-MM-yy");
                formatter.setLenient(false);
                Date toTime = formatter.parse(date);
                ret = toTime.getTime();
            } catch (Exception ex2) {
                ret = (long) 0;
            }
        }
        return ret;
    }

    /**
     * Αφαιρεί τόνους και διαχωρισμούς από ελληνικά κεφαλαία
     *
     * @param inputed Η συμβολοσειρά
     * @return Η καινούρια συμβολοσειρά μετά την αφαίρεση τόνων και διαχωρισμών
     */
    public static String convertToUpperNoTones(String inputed) {
        return inputed != null ? inputed.toUpperCase()
                .replace("\u0386", "\u0391")
                .replace("\u00a8\u0391", "\u0391")
                .replace("\u0385\u0391", "\u0391")
                .replace("\u0388", "\u0395")
                .replace("\u00a8\u0395", "\u0395")
                .replace("\u0385\u0395", "\u0395")
                .replace("\u0389", "\u0397")
                .replace("\u00a8\u0397", "\u0397")
                .replace("\u0385\u0397", "\u0397")
                .replace("\u038a", "\u0399")
                .replace("\u00a8\u0399", "\u0399")
                .replace("\u0385\u0399", "\u0399")
                .replace("\u038c", "\u039f")
                .replace("\u00a8\u039f", "\u039f")
                .replace("\u0385\u039f", "\u039f")
                .replace("\u038e", "\u03a5")
                .replace("\u00a8\u03a5", "\u03a5")
                .replace("\u0385\u03a5", "\u03a5")
                .replace("\u038f", "\u03a9")
                .replace("\u00a8\u03a9", "\u03a9")
                .replace("\u0385\u03a9", "\u03a9")
                .replace("\u03c2", "\u03a3") : null;
    }

    /**
     * Μετατρέπει την είσοδο υπό μορφή ρεύματος σε συμβολοσειρά
     *
     * @param is Το ρεύμα
     * @return Το αποτέλεσμα του ρεύματος
     * @throws Exception Σε περίπτωση σφάλματος
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null)
            sb.append(line).append("\n");
        return sb.toString();
    }

    /**
     * Μετατρέπει την είσοδο υπό μορφή συμβολοσειράς σε ρεύμα
     *
     * @param input Η συμβολοσειρά
     * @return Το αποτέλεσμα σε μορφή ρεύματος
     */
    public static InputStream covertToInputStream(String input) {
        return new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Αποκωδικοποίει μια ψηφιοποιημένη διεύθυνση διαδικτύου με δεδομένη την κωδική σελίδα
     *
     * @param Url      Η διεύθυνση προς αποκωδικοποίηση
     * @param CodePage Η κωδική σελίδα ή null για UTF-8
     * @return Το αποκωδικοποιημένο url
     */
    public static String DecodeUrl(String Url, String CodePage) {
        String ret = null;
        try {
            if (CodePage != null)
                ret = java.net.URLDecoder.decode(Url, CodePage);
            else
                ret = DecodeUTF8(Url);
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Αντιγράφει δεδομένα από ένα ρεύμα είσοδο σε καινούριο
     *
     * @param inputed Το ρεύμα
     * @return Το καινούριο ρεύμα με τα αντιγραμμένα δεδομένα
     */
    public static InputStream CopyInputStream(InputStream inputed) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[1024];
            while ((len = inputed.read(buffer)) > -1)
                baos.write(buffer, 0, len);
            baos.flush();
            return new ByteArrayInputStream(baos.toByteArray());
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
            return null;
        }
    }

    /**
     * Διαγράφει όλους τους χαρακτήρες σε συμβολοσειρά εκτός από τα αραβικά ψηφία
     *
     * @param inputed Η συμβολοσειρά
     * @return Το αποτέλεσμα μετά την διαγραφή
     */
    public static String KeepOnlyDigits(String inputed) {
        String ret;
        try {
            ret = inputed.replaceAll("[^\\d]", "");
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
            ret = "";
        }
        return ret;
    }

    /**
     * Διαγράφει όλους τους χαρακτήρες σε συμβολοσειρά εκτός από τα αραβικά ψηφία και το κόμμα
     *
     * @param inputed Η συμβολοσειρά
     * @return Το αποτέλεσμα μετά την διαγραφή
     */
    public static String KeepOnlyNumerics(String inputed) {
        String ret;
        try {
            ret = inputed.replaceAll("[^\\d|,]", "");
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
            ret = "";
        }
        return ret;
    }

    /**
     * Αντικαθιστά ελληνικούς χαρακτήρες κατάλληλα ώστε να γίνει η συμβολοσειρά ευανάγνωστη με αγγλικούς χαρακτήρες
     *
     * @param inputed Το ελληνικό κείμενο προς μετατροπή
     * @return Το αποτέλεσμα μετά την μετατροπή
     */
    public static String ConvertGreekToLatin(String inputed) {
        return inputed == null ? "" : inputed.trim()
                .replace("α", "a").replace("ά", "a")
                .replace("β", "b")
                .replace("γ", "g")
                .replace("δ", "d")
                .replace("ε", "e").replace("έ", "e")
                .replace("ζ", "z")
                .replace("η", "h").replace("ή", "h")
                .replace("θ", "u")
                .replace("ι", "i").replace("ί", "i").replace("ϊ", "i").replace("ΐ", "i")
                .replace("κ", "k")
                .replace("λ", "l")
                .replace("μ", "m")
                .replace("ν", "n")
                .replace("ξ", "j")
                .replace("ο", "o").replace("ό", "o")
                .replace("π", "p")
                .replace("ρ", "r")
                .replace("σ", "s").replace("ς", "s")
                .replace("τ", "t")
                .replace("υ", "y").replace("ύ", "y").replace("ϋ", "y").replace("ΰ", "y")
                .replace("φ", "f")
                .replace("χ", "x")
                .replace("ψ", "c")
                .replace("ω", "v").replace("ώ", "v")
                .replace("Α", "A").replace("Ά", "A")
                .replace("Β", "B")
                .replace("Γ", "G")
                .replace("Δ", "D")
                .replace("Ε", "E").replace("Έ", "E")
                .replace("Ζ", "Z")
                .replace("Η", "H").replace("Ή", "H")
                .replace("Θ", "U")
                .replace("Ι", "I").replace("Ί", "I").replace("Ϊ", "I")
                .replace("Κ", "K")
                .replace("Λ", "L")
                .replace("Μ", "M")
                .replace("Ν", "N")
                .replace("Ξ", "J")
                .replace("Ο", "O").replace("Ό", "O")
                .replace("Π", "P")
                .replace("Ρ", "R")
                .replace("Σ", "S")
                .replace("Τ", "T")
                .replace("Υ", "Y").replace("Ύ", "Y").replace("Ϋ", "Y")
                .replace("Φ", "F")
                .replace("Χ", "X")
                .replace("Ψ", "C")
                .replace("Ω", "V").replace("Ώ", "V");
    }

    /**
     * Αφαιρεί ετικέτες HTML από μια συμβολοσειρά
     *
     * @param inputed Η συμβολοσειρά
     * @return Η καθαρή συμβολοσειρά
     */
    public static final String stripTags(String inputed) {
        String ret = null;
        try {
            ret = Html.fromHtml(inputed).toString();
        } catch (Exception ex) {

        }
        return ret;
    }

    /**
     * Αναλύει Xml ανάμεσα σε ετικέτες ανοίγματος και κλεισίματος
     *
     * @param text το Xml
     * @param tag  η ετικέτα
     * @return Το περιεχόμενο μεταξύ των δύο ετικετών
     */
    public static String GetTagData(String text, String tag) {
        String ret = null;
        if (text != null && tag != null) {
            int start = text.indexOf("<" + tag + ">");
            if (start >= 0) {
                int end = text.indexOf("</" + tag + ">", start);
                if (end >= 0) {
                    ret = text.substring(start + tag.length() + 2, end);
                    String ret_cdata = ret.replace("<![CDATA[", "");
                    if (!ret.equals(ret_cdata))
                        ret = ret_cdata.replace("]]>", "");
                }
            }
        }
        return ret;
    }

    /**
     * Αποσυμπιέζει μία κωδικοποιημένη συμβολοσειρά
     *
     * @param zippedText Η κωδικοποιημένη συμβολοσειρά
     * @return Το αποτέλεσμα
     */
    public static String unzipString(String zippedText) {
        String ret = null;
        ByteArrayInputStream bin = null;
        InflaterInputStream in = null;
        ByteArrayOutputStream bout = null;
        try {
            // One char per byte, as compressString gives it
            byte[] zbytes = zippedText.getBytes("ISO-8859-1");
            byte[] input = new byte[zbytes.length + 1];
            System.arraycopy(zbytes, 0, input, 0, zbytes.length);
            input[zbytes.length] = 0;
            bin = new ByteArrayInputStream(input);
            in = new InflaterInputStream(bin);
            int b;
            bout = new ByteArrayOutputStream(512);
            while (true) {
                b = in.read();
                if (b == -1)
                    break;
                bout.write(b);
            }
            ret = bout.toString();
        } catch (Exception e) {
            nvkErrorHandler.PrintError(e);
        } finally {
            if (bin != null) {
                try {
                    bin.close();
                } catch (Exception ex) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
            if (bout != null) {
                try {
                    bout.close();
                } catch (Exception ex) {
                }
            }
        }
        return ret;
    }

    /**
     * Συμπιέζει μία συμβολοσειρά
     *
     * @param inputed Η συμβολοσειρά
     * @return Το αποτέλεσμα
     */
    public static final String compressString(String inputed) {
        File fileInput = new File(nvkLocalFiles.CacheDirectory + "compressString_in_" + System.currentTimeMillis());
        File fileOutput = new File(nvkLocalFiles.CacheDirectory + "compressString_out_" + System.currentTimeMillis());
        String ret = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        DeflaterOutputStream zos = null;
        try {
            nvkLocalFiles.WriteStringToFile(fileInput, inputed);
            fis = new FileInputStream(fileInput);
            fos = new FileOutputStream(fileOutput);
            // Raw zlib data, which is what unzipString inflates
            zos = new DeflaterOutputStream(fos);
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) > 0)
                zos.write(buf, 0, len);
            fis.close();
            zos.close();
            fos.close();
            // One char per byte, so the binary data comes through a String unchanged
            byte[] zipped = new byte[(int) fileOutput.length()];
            fis = new FileInputStream(fileOutput);
            new DataInputStream(fis).readFully(zipped);
            fis.close();
            ret = new String(zipped, "ISO-8859-1");
            fileInput.delete();
            fileOutput.delete();
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception ex1) {
            }
            try {
                if (zos != null)
                    zos.close();
            } catch (Exception ex1) {
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception ex1) {
            }
            if (fileInput.exists())
                fileInput.delete();
            if (fileOutput.exists())
                fileOutput.delete();
            ret = null;
        }
        return ret;
    }

    /**
     * Σε ένα αριθμό προσθέτει κενό αριστερά για να συμπληρώσει τόσα ψηφία
     *
     * @param number The number
     * @param digits Τα ψηφία του αριθμού
     * @return Το αποτέλεσμα
     */
    public static final String formatNumberWithLeadingSpaces(int number, int digits) {
        return String.format("%1$" + digits + "s", number);
    }

    /**
     * Σε ένα αριθμό προσθέτει μηδενικά αριστερά για να συμπληρώσει τόσα ψηφία
     *
     * @param number Ο αριθμός
     * @param digits Τα ψηφία
     * @return Το αποτέλεσμα
     */
    public static final String formatNumberWithLeadingZeros(int number, int digits) {
        return String.format("%0" + digits + "d", number);

    }

    /**
     * Μορφοποιεί αριθμό με Floating Point
     *
     * @param number      Ο αριθμός
     * @param digitsAfter Τα ψηφία μετά την υποδιαστολή
     * @return Το αποτέλεσμα
     */
    public static final String formatDoubleDecimalPlaces(double number, int digitsAfter) {
        return String.format("%." + digitsAfter + "f", number);
    }

    /**
     * Προσθέτει slashes πριν μονά  η διπλά εισαγωγικέ
     *
     * @param inputed Η συμβολοσειρά
     * @return Το αποτέλεσμα
     */
    public static final String addSlashes(String inputed) {
        return inputed.replaceAll("'", "\\\\'").replaceAll("\"", "\\\\\"");
    }


    /**
     * Αφαιρεί μονά η διπλά εισαγωγικά από την συμβολοσειρά
     *
     * @param inputed Η συμβολοσειρά
     * @return Το αποτέλεσμα
     */
    public static final String stripQuotes(String inputed) {
        return inputed.replaceAll("'", "").replaceAll("\"", "");
    }

    /**
     * Διορθώνει συμβολοσειρά με # στην αρχή ή/και στο τέλος
     *
     * @param inputed Το κείμενο προς διόρθωση
     * @return Το αποτέλεσμα
     */
    public static String normalizeSharpString(String inputed) {
        String ret = null;
        if (inputed == null || inputed.trim().length() == 0)
            ret = null;
        else {
            if (!inputed.contains("#"))
                ret = "#" + inputed + "#";
            else
                ret = inputed.replace("##", "#");
        }
        return ret;
    }

    /**
     * Αφαιρεί από το δοσμένο πίνακα συμβολοσειρών τα αντικείμενα που λείπουν ή είναι κενά
     *
     * @param inputed Tα στοιχεία εισόδου
     * @return Tο καθαρισμένο αποτέλεσμα
     */
    public static String[] ArrayRemoveEmptyElements(String[] inputed) {
        if (inputed != null) {
            String arrStr = "";
            for (int i = 0; i < inputed.length; i++) {
                if (inputed[i].length() > 0)
                    arrStr += ((arrStr.length() > 0) ? "#DeLiMiTeR#" : "") + inputed[i];
            }
            return arrStr.split("#DeLiMiTeR#");
        } else
            return null;
    }

    /**
     * Αφαιρεί την υπογράμμιση από τους συνδέσμους ενός κειμένου HTML
     *
     * @param content το αρχικό κείμενο HTML
     * @return Spannable με συνδέσμους χωρίς υπογράμμιση
     */
    public static Spannable RemoveLinkUnderline(String content) {
        Spannable span;
        try {
            span = (Spannable) Html.fromHtml(content);
            URLSpan[] urlSpans = span.getSpans(
                    0, span.length(), URLSpan.class);
            for (URLSpan u : urlSpans) {
                span.setSpan(new UnderlineSpan() {
                    @Override
                    public void updateDrawState(TextPaint tp) {
                        tp.setUnderlineText(false);
                    }
                }, span.getSpanStart(u), span.getSpanEnd(u), 0);
            }
        } catch (Exception ex) {
            span = (Spannable) Html.fromHtml("");
        }
        return span;
    }

    /**
     * Encodes a full url with only the url /?key=value&key2=value2
     */
    public static String encodeFullUrl(String url) {
        String encodeImageUrl = url;
        try {
            encodeImageUrl = java.net.URLEncoder.encode(url, "utf-8");
            encodeImageUrl = encodeImageUrl.replace("%3A", ":");
            encodeImageUrl = encodeImageUrl.replace("%2F", "/");
            encodeImageUrl = encodeImageUrl.replace("%3F", "?");
            encodeImageUrl = encodeImageUrl.replace("%26", "&");
            encodeImageUrl = encodeImageUrl.replace("%3D", "=");
        } catch (Exception e) {
            nvkErrorHandler.PrintError(e);
        }
        return encodeImageUrl;
    }

    /**
     * Encodes each segment of an url only the url /?key=value&key2=value2
     */
    public static String encodeUrlSegments(String url) {
        String encodeImageUrl = url;
        try {
            String dividedUrl = url.replace("?", "-PARAMS-DIVIDER-");
            encodeImageUrl = dividedUrl.substring(0, dividedUrl.indexOf(":") + 1);
            String[] arrUrl = dividedUrl.substring(dividedUrl.indexOf(":") + 1).split("/");
            for (int i = 0; i < arrUrl.length; i++) {
                encodeImageUrl += (i > 0 ? "/" : "") + java.net.URLEncoder.encode(arrUrl[i], "utf-8");
            }
            encodeImageUrl = encodeImageUrl.replace("-PARAMS-DIVIDER-", "?").replace("%3D", "=").replace("%26", "&");
        } catch (Exception e) {
            nvkErrorHandler.PrintError(e);
        }
        return encodeImageUrl;
    }

    /**
     * Δίνει τα ψηφία και τις υποδιαστολές από ένα κείμενο
     */
    public static String KeepOnlyDigitsAndPoints(String inputed) {
        try {
            inputed = inputed.replaceAll("[^\\d|\\,|\\.]", "").replace(",", ".");
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
        }
        return inputed;
    }

    /**
     * Μετατρέπει τα ψηφία ενός κειμένου σε ακέραιο αριθμό
     */
    public static int StringToInt(String inputed) {
        int ret;
        try {
            ret = new java.math.BigDecimal(KeepOnlyDigitsAndPoints(inputed)).intValue();
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
            ret = 0;
        }
        return ret;
    }

    /**
     * Μετατρέπει τα ψηφία ενός κειμένου σε μεγάλο ακέραιο αριθμό
     */
    public static long StringToLong(String inputed) {
        long ret;
        try {
            ret = new java.math.BigDecimal(KeepOnlyDigitsAndPoints(inputed)).longValue();
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
            ret = 0;
        }
        return ret;
    }

    /**
     * Μετατρέπει τα ψηφία ενός κειμένου σε δεκαδικό αριθμό
     */
    public static float StringToFloat(String inputed) {
        float ret;
        try {
            ret = Float.parseFloat(KeepOnlyDigitsAndPoints(inputed));
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
            ret = 0;
        }
        return ret;
    }

    /**
     * Κωδικοποιεί σε UTF8 URL
     */
    public static String EncodeUTF8(String inputed) {
        try {
            inputed = java.net.URLEncoder.encode(inputed, "utf-8");
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
        }
        return inputed;
    }

    /**
     * Αποκωδικοποίει σε UTF8 URL
     */
    public static String DecodeUTF8(String inputed) {
        try {
            inputed = java.net.URLDecoder.decode(inputed, "utf-8");
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
        }
        return inputed;
    }

    /**
     * Επιστρέφει το MD5 hash σε δεκαεξαδική μορφή
     */
    public static String MD5(String inputed) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(inputed.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & messageDigest[i]));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
            return "";
        }
    }

    /**
     * Μετατρέπει σε ISO 8859-7
     */
    public static String ConvertIso8859(String inputed) {
        try {
            inputed = new String(inputed.getBytes("ISO-8859-7"), "UTF-8");
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
        }
        return inputed;
    }
}
