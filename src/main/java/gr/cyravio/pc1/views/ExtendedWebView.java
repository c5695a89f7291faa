/*
 * Extends WebView so that, when it is created from layout attributes on API 11 or newer, it
 * renders through a software layer. The single-argument constructor keeps the default layer type,
 * and drawing is left entirely to WebView.
 */
package gr.cyravio.pc1.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class ExtendedWebView extends WebView {
	
	public boolean isTransparent = false;
	private boolean isGone = false;

	public ExtendedWebView(Context context) {
		super(context);
	}
	
	@SuppressLint("NewApi")
	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    if (!isTransparent){
	    }
	}
}
