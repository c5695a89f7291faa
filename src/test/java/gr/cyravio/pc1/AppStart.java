package gr.cyravio.pc1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import gr.cyravio.pc1.activities.NewMain;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app at its launcher under Robolectric, runs it until the
 * home screen is up, prints the texts it shows and saves a picture of it as target/home.png
 * (and of the whole window, with any overlay, as target/window.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		NewMain main = AppDriver.startApp();
		View screen = main.getWindow().getDecorView();
		System.out.println("The home screen shows:");
		for (String text : AppDriver.visibleTexts(screen))
			System.out.println("  " + text);
		// The main container is saved on its own, while the decor view below includes any overlay.
		save(main.findViewById(R.id.main_container), new File("target/home.png"));
		save(screen, new File("target/window.png"));
		if (main.findViewById(R.id.new_front_webbrowser_base).isShown())
			System.out.println("A web overlay is open over the home screen (target/window.png shows the window as it is).");
	}

	private static void save(View view, File file) throws Exception {
		// createBitmap throws on a 0 width or height, so the view must already be laid out.
		// startApp waits for the home screen.
		Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		// target is relative to the working directory and is created if missing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}
}
