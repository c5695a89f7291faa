/*
 * Opens the basket and then the history screen through ExtendedFragmentManager's static
 * ShowFragment. It checks that each one takes over the fragment container under its tag, and that
 * back brings the basket screen back with the same tag.
 */
package gr.cyravio.pc1.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.fragments.Basket;
import gr.cyravio.pc1.fragments.HistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendedFragmentManagerTest {

	@Test
	public void screensStackInTheContainerAndBackReturns() {
		NewMain main = AppDriver.startApp();

		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.BASKET, null, null);
		// The wait's result is not asserted; the class and tag checks that follow fail instead if
		// the screen never arrives.
		AppDriver.idleUntil(() -> "basket".equals(AppDriver.currentTag()), 10000);
		android.support.v4.app.Fragment basket = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals(Basket.class, basket.getClass());
		assertEquals("basket", basket.getTag());

		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HISTORY, null, null);
		AppDriver.idleUntil(() -> "history".equals(AppDriver.currentTag()), 10000);
		assertEquals(HistoryFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());

		main.onBackPressed();
		AppDriver.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof Basket, 10000);
		// Classes are compared rather than instances, so this holds whether back restores the same
		// Basket object or a new one.
		assertSame(basket.getClass(), main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
		assertEquals("basket", main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag());
	}
}
