package gr.cyravio.pc1.fragments;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class DbgScratchTest {
	@Test
	public void t() throws Exception {
		System.out.println("DBG1 [" + android.text.Html.fromHtml("<strong>Προϊόν:</strong> Laptop Μαύρο") + "]");
		System.out.println("DBG2 [" + android.text.Html.fromHtml("Γιώργος (9/10): Πολύ") + "]");
		System.out.println("DBG3 [" + RuntimeEnvironment.getApplication().getString(gr.cyravio.pc1.R.string.fragment_title_item) + "]");
		gr.cyravio.views.nvkTextView v = new gr.cyravio.views.nvkTextView(RuntimeEnvironment.getApplication());
		v.setText("<strong>Προϊόν:</strong> Laptop Μαύρο");
		System.out.println("DBG4 [" + v.getText() + "]");
	}
}
