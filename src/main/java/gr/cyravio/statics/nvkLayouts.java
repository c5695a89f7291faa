package gr.cyravio.statics;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Static class helper functions for dealing with layouts and params
 */
public class nvkLayouts {
	
	public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
	public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	
	
	/////////////////////
	// LAYOUT PARAMS   //
	/////////////////////

	/**
	 * Returns a new ViewGroup.LayoutParams with width x height dimensions
	 * @param width
	 * @param height
	 * @return ViewGroup.LayoutParams
	 */
	public static ViewGroup.LayoutParams newLayoutParams(int width, int height) {
		return new ViewGroup.LayoutParams(width, height);
	}

	/**
	 * Returns a new ViewGroup.LayoutParams with MATCH_PARENT width and WRAP_CONTENT height dimensions
	 * @return ViewGroup.LayoutParams
	 */
	public static ViewGroup.LayoutParams newLayoutParams_Match_Wrap() {
		return newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Returns a ViewGroup.LayoutParams with MATCH_PARENT width and height dimensions
	 * @return ViewGroup.LayoutParams
	 */
	public static ViewGroup.LayoutParams newLayoutParams_Match_Match() {
		return newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Returns a ViewGroup.LayoutParams with WRAP_CONTENT width and height dimensions
	 * @return ViewGroup.LayoutParams
	 */
	public static ViewGroup.LayoutParams newLayoutParams_Wrap_Wrap() {
		return newLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Returns a ViewGroup.LayoutParams with WRAP_CONTENT width and MATCH_PARENT height dimensions
	 * @return ViewGroup.LayoutParams
	 */
	public static ViewGroup.LayoutParams newLayoutParams_Wrap_Match() {
		return newLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	
	/////////////////////
	// LAYOUT DIMENSION SETTERS   //
	/////////////////////
	
	/**
	 * Set v.width = width, truncated to an integer
	 * @param v
	 * @param width
	 * @return ViewGroup.LayoutParams
	 */
	public static ViewGroup.LayoutParams setWidth(View v, float width) {
		// Changes the existing params in place and does not request a new layout. A view with no
		// params throws a NullPointerException.
		v.getLayoutParams().width = (int) width;
		return v.getLayoutParams();
	}
	
	/**
	 * Set v.height = height, truncated to an integer
	 * @param v
	 * @param height
	 * @return ViewGroup.LayoutParams
	 */
	public static ViewGroup.LayoutParams setHeight(View v, float height) {
		// Same as setWidth: the cast truncates, so 10.9 becomes 10.
		v.getLayoutParams().height = (int) height;
		return v.getLayoutParams();
	}
	
	/**
	 * Set v.width = width, v.height = height, where height is truncated to an integer
	 * @param v
	 * @param widthDp
	 * @param heightDip
	 */
	public static void setDimension(View v, int widthDp, float heightDip) {
		ViewGroup.LayoutParams par = v.getLayoutParams();
		// The width is assigned as given, with no dp-to-pixel conversion, and the height is
		// truncated.
		par.width = widthDp;
		par.height = (int) heightDip;
	}
	
	/**
	 * Set the android:layout_gravity equivilant for a view inside a LinearLayout
	 * @param lay
	 * @param gravity
	 */
	public static void setLayoutGravity(View lay, int gravity) {
		// The cast throws ClassCastException unless the view's params are LinearLayout params,
		// meaning its parent is a LinearLayout.
		LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) lay.getLayoutParams();
		par.gravity = gravity;
	}

}
