package gr.cyravio.statics;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Static class to handle soft input methods
 */
public class nvkKeyboard {

	/**
	 * Show Android's default virtual keyboard.
	 */
	public static void ShowKeyboard() {
		try {
			InputMethodManager mgr = (InputMethodManager) nvkGeneral.ApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Needs nvkGeneral.ApplicationContext to be set; if it is not, the error is only
			// logged.
			mgr.toggleSoftInput(2, 1);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Hide Android's default virtual keyboard
	 * @param view
	 */
	public static void HideKeyboard(View view) {
		try {
			InputMethodManager mgr = (InputMethodManager) nvkGeneral.ApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The view must be attached to a window for its token to hide the keyboard; any
			// exception is only logged.
			mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}
}
