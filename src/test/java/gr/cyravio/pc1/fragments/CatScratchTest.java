package gr.cyravio.pc1.fragments;

import android.view.View;
import android.widget.ListView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.ShadowNvkStrings;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.statics.UrlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "gr.cyravio.statics", shadows = ShadowNvkStrings.class)
public class CatScratchTest {
	@Test
	public void pictures() throws Exception {
		NewMain main = AppDriver.startApp();
		View container = main.findViewById(R.id.fragment_container);
		View all = main.findViewById(R.id.main_container);
		main.onBackPressed();
		((View) main.findViewById(R.id.mainscreen_icon_specials_image).getParent()).performClick();
		AppDriver.idleUntil(() -> SpecialsScreenTest.rows(container, R.id.specials_list) == 1, 30000);
		AppDriver.idleUntil(() -> false, 1500);
		png(all, "cat-specials");
		main.onBackPressed();
		AppDriver.idleUntil(() -> "home".equals(AppDriver.currentTag()) && main.findViewById(R.id.mainscreen_icon_crazy_image) != null, 30000);
		((View) main.findViewById(R.id.mainscreen_icon_crazy_image).getParent()).performClick();
		AppDriver.idleUntil(() -> SpecialsScreenTest.rows(container, R.id.crazy_list) == 5, 30000);
		AppDriver.idleUntil(() -> false, 1500);
		png(all, "cat-crazy");
		AppDriver.deliverNewIntent(main, UrlParser.ParseUrlString("https://app.catalog.example/linksx.php?id=200&title=Computers"));
		AppDriver.idleUntil(() -> SubcategoryScreenTest.current(main) instanceof ShowcaseScreen && container.findViewById(R.id.listx_scroll_layout).isShown(), 30000);
		AppDriver.idleUntil(() -> false, 1500);
		png(all, "cat-showcase");
		container.findViewById(R.id.listx_option_categories).performClick();
		AppDriver.idleUntil(() -> false, 500);
		png(all, "cat-showcase2");
		container.findViewById(R.id.listx_show_all_items).performClick();
		AppDriver.idleUntil(() -> ItemsListScreenTest.list(main) != null && ItemsListScreenTest.list(main).listContents.size() == 9, 30000);
		main.findViewById(R.id.orderby_button).performClick();
		AppDriver.idleUntil(() -> false, 500);
		png(all, "cat-order");
		((android.view.ViewGroup) container.findViewById(R.id.order_dialog_list)).getChildAt(0).performClick();
		AppDriver.idleUntil(() -> ItemsListScreenTest.list(main) != null && ItemsListScreenTest.list(main).listContents.size() == 9, 30000);
		main.findViewById(R.id.filter_button).performClick();
		AppDriver.idleUntil(() -> false, 1000);
		((android.widget.ExpandableListView) container.findViewById(R.id.filter_dialog_filter_list)).expandGroup(0);
		AppDriver.idleUntil(() -> false, 500);
		png(all, "cat-filters");
		SubcategoryScreenTest.tap((android.widget.ExpandableListView) container.findViewById(R.id.filter_dialog_filter_list), "Acme");
		container.findViewById(R.id.filter_dialog_apply_filters).performClick();
		AppDriver.idleUntil(() -> ItemsListScreenTest.list(main).listContents.size() == 3, 30000);
		AppDriver.idleUntil(() -> false, 1000);
		png(all, "cat-filtered");
		main.findViewById(R.id.itempreview_view_preview).performClick();
		AppDriver.idleUntil(() -> false, 1500);
		png(all, "cat-preview");
	}

	static void png(View v, String name) throws Exception {
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/" + name + ".png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
	}
}
