package gr.cyravio.pc1.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;

/** The product screen's tests: opening a product the way the app's lists open it, and waiting for it. */
class ProductScreens {

	/** Opens the product as ItemsListScreen does and waits until its screen shows the product's title. */
	static DetailedItemXScreen open(NewMain main, String id, String title) {
		// Uses the same keys and address form that ItemsListScreen passes, so the screen loads the
		// product as it would from a list.
		Bundle fragmentData = new Bundle();
		fragmentData.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id=" + id);
		fragmentData.putString("passedArgument", id);
		fragmentData.putString("passedFragmentTitle", title);
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, fragmentData, title);
		return waitFor(main, title);
	}

	/** Waits until the shown screen is a product screen with that title and its data on screen. */
	static DetailedItemXScreen waitFor(NewMain main, String title) {
		// Waits up to 60 seconds. On failure, the error reports what the container shows instead.
		if (!AppDriver.idleUntil(() -> shown(main, title), 60000))
			throw new AssertionError("the product screen of \"" + title + "\" did not show; it shows " + AppDriver.visibleTexts(main.findViewById(R.id.fragment_container)));
		return (DetailedItemXScreen) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static boolean shown(NewMain main, String title) {
		// The type check comes first. The title tells two product screens apart, as after the
		// combo selector reloads, and a shown scroll view means the data is on screen.
		if (!(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DetailedItemXScreen)) return false;
		View scroll = main.findViewById(R.id.item_details_scroll);
		TextView viewTitle = (TextView) main.findViewById(R.id.item_details_title);
		return scroll != null && scroll.isShown() && title.equals(viewTitle.getText().toString());
	}
}
