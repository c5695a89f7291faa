package gr.cyravio.pc1.views;

import android.content.Context;
import android.util.AttributeSet;

import gr.cyravio.views.nvkGridView;

/**
 * An nvkGridView in its FULL_HEIGHT style that keeps its adapter when detached.
 */
public class FullHeightGridView extends nvkGridView {

	public FullHeightGridView(Context context) {
		super(context);
		init();
	}

	public FullHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Both constructors call this after super, so the fields hold these values whichever
	 * constructor inflation uses.
	 */
	private void init() {
		style = STYLE.FULL_HEIGHT;
		keep_contents = true;
	}
}
