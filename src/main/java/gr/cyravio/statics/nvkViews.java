package gr.cyravio.statics;

import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import gr.cyravio.controls.R;

import java.lang.reflect.Field;

/**
 * Helper methods for views used in the UI.
 * 
 */
@SuppressWarnings("deprecation")
public class nvkViews {

	public static final int MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;
	public static final int FILL_PARENT = LinearLayout.LayoutParams.FILL_PARENT;
	public static final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;

	/**
	 * Hides the passed view.
	 * 
	 * @param view
	 *            The view to be hidden.
	 */
	public static void Hide(View view) {
		try {
			// Null views are ignored, and any other failure is swallowed, so the call never
			// throws.
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the passed view.
	 * 
	 * @param view
	 *            The view to be shown.
	 */
	public static void Show(View view) {
		try {
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the passed view in an invisible state.
	 * 
	 * @param view
	 *            The view to be shown in an invisible state.
	 */
	public static void Invisible(View view) {
		try {
			if (view != null) {
				view.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the width of the view in pixels.
	 * 
	 * @param view
	 *            The view to be processed.
	 * @param width
	 *            The width of the view in pixels.
	 */
	public static void SetWidth(View view, float width) {
		try {
			view.getLayoutParams().width = (int) width;
			view.requestLayout();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the width of the view to WRAP_CONTENT.
	 * 
	 * @param view
	 *            The view to be processed.
	 */
	public static void SetWidthWrap(View view) {
		try {
			view.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			view.requestLayout();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the width of the view to MATCH_PARENT.
	 * 
	 * @param view
	 *            The view to be processed.
	 */
	public static void SetWidthMatch(View view) {
		try {
			view.getLayoutParams().width = LayoutParams.MATCH_PARENT;
			view.requestLayout();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the height of the view to WRAP_CONTENT.
	 * 
	 * @param view
	 *            The view to be processed.
	 */
	public static void SetHeightWrap(View view) {
		try {
			view.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			view.requestLayout();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the height of the view to MATCH_PARENT.
	 * 
	 * @param view
	 *            The view to be processed.
	 */
	public static void SetHeightMatch(View view) {
		try {
			view.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			view.requestLayout();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the height of the view in pixels.
	 * 
	 * @param view
	 *            The view to by processed.
	 * @param height
	 *            The height of the view in pixels.
	 */
	public static void SetHeight(View view, float height) {
		try {
			view.getLayoutParams().height = (int) height;
			view.requestLayout();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the width and height of the view in pixels.
	 * 
	 * @param view
	 *            The view to be processed.
	 * @param width
	 *            The width of the view in pixels.
	 * @param height
	 *            The height of the view in pixels.
	 */
	public static void SetDimensions(View view, float width, float height) {
		try {
			view.getLayoutParams().width = (int) width;
			view.getLayoutParams().height = (int) height;
			view.requestLayout();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the edge glow color of an Android ViewPager. On Android versions
	 * lower than 4.0 the shared overscroll glow drawable is tinted; otherwise
	 * the color is set on the left and right edges of the view pager.
	 * 
	 * @param viewPager
	 *            The view pager in which the color will be applied.
	 * @param color
	 *            The color to apply.
	 */
	public static void setViewPagerEdgeGlowColor(ViewPager viewPager, int color) {
		try {
			// Up to API 13 the glow comes from the framework drawable "overscroll_glow". Tinting
			// the drawable returned by getDrawable applies the colour to every view that shares
			// its constant state, not just this pager.
			if (android.os.Build.VERSION.SDK_INT <= 13) {

				int glowDrawableId = nvkGeneral.ApplicationContext.getResources().getIdentifier("overscroll_glow", "drawable", "android");
				// getIdentifier returns 0 when the name is not found; the check stops getDrawable
				// from being called with an invalid id.
				if (glowDrawableId != 0) {
					Drawable androidGlow = nvkGeneral.ApplicationContext.getResources().getDrawable(glowDrawableId);
					if (androidGlow != null)
						androidGlow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}

			} else {

				// From Android 4.0 and above
				Class<?> viewPagerClass = ViewPager.class;
				// Each edge field on ViewPager wraps an EdgeEffect in its own "mEdgeEffect" field,
				// so two reflective hops are needed per edge. Any missing field throws, and the
				// catch below then skips every edge not yet tinted.
				for (String value : new String[] { "mLeftEdge", "mRightEdge" }) {

					Field field = viewPagerClass.getDeclaredField(value);
					field.setAccessible(true);
					Object edge = field.get(viewPager);
					Field fEdgeEffect = edge.getClass().getDeclaredField("mEdgeEffect");
					fEdgeEffect.setAccessible(true);
					EdgeEffect edgeEffect = (EdgeEffect) fEdgeEffect.get(edge);

					// From API 21 EdgeEffect has a public setColor, so only API 14 to 20 needs to
					// reach the private edge and glow drawables.
					if (android.os.Build.VERSION.SDK_INT >= 21) {
						// From Android 5.0 and above
						edgeEffect.setColor(color);

					} else {
						// From Android 4.0 to 5.0
						Field edgeField = EdgeEffect.class.getDeclaredField("mEdge");
						Field glowField = EdgeEffect.class.getDeclaredField("mGlow");
						edgeField.setAccessible(true);
						glowField.setAccessible(true);

						Drawable mEdge = (Drawable) edgeField.get(edgeEffect);
						Drawable mGlow = (Drawable) glowField.get(edgeEffect);
						mEdge.setColorFilter(color, PorterDuff.Mode.SRC_IN);
						mGlow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
						// Clearing the callback detaches the tinted drawables from whatever view
						// they were last invalidating.
						mEdge.setCallback(null); // free up any references
						mGlow.setCallback(null); // free up any references
					}

				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Paints a strike-through over the passed text view.
	 * 
	 * @param textView
	 *            The text view to be processed.
	 */
	public static void StrikeThrough(TextView textView) {
		try {
			// ORing the flag keeps the existing paint flags and adds the strike-through; calling
			// this twice changes nothing.
			textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} catch (Exception e) {
		}
	}

	/**
	 * Changes the page-changing animation speed in an Android ViewPager.
	 * 
	 * @param viewPager
	 *            The view pager to be processed.
	 * @param animationDurationMillis
	 *            The duration in milliseconds that the page transition will
	 *            last.
	 */
	public static void ViewPagerSetSpeed(ViewPager viewPager, final int animationDurationMillis) {
		try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			// The replacement Scroller ignores the duration ViewPager asks for and always uses
			// animationDurationMillis. This applies to every page change, user swipes included,
			// for as long as the pager keeps this scroller.
			Scroller scroller = new Scroller(viewPager.getContext()) {
				@Override
				public void startScroll(int x, int y, int dx, int dy, int duration) {
					super.startScroll(x, y, dx, dy, animationDurationMillis);
				}
			};
			// The field is swapped in place. Calling this again replaces the previous custom
			// scroller, so the last duration passed wins.
			mScroller.set(viewPager, scroller);
		} catch (Exception e) {
			// Unlike most helpers here, a failure is reported rather than swallowed.
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the default
	 * size.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void SetTextSizeDefault(TextView viewText) {
		try {
			// getDimension returns pixels already scaled for the display, so the unit must be PX
			// to avoid scaling the size twice.
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkGeneral.ApplicationContext.getResources().getDimension(R.dimen.text_size_default));
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the extra
	 * extra small size.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void SetTextSizeExtraExtraSmall(TextView viewText) {
		try {
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkGeneral.ApplicationContext.getResources().getDimension(R.dimen.text_size_extra_extra_small));
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the extra
	 * small size.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void SetTextSizeExtraSmall(TextView viewText) {
		try {
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkGeneral.ApplicationContext.getResources().getDimension(R.dimen.text_size_extra_small));
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the small
	 * size.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void SetTextSizeSmall(TextView viewText) {
		try {
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkGeneral.ApplicationContext.getResources().getDimension(R.dimen.text_size_small));
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the small
	 * medium size.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void SetTextSizeSmallMedium(TextView viewText) {
		try {
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkGeneral.ApplicationContext.getResources().getDimension(R.dimen.text_size_small_medium));
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the medium
	 * size.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void SetTextSizeMedium(TextView viewText) {
		try {
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkGeneral.ApplicationContext.getResources().getDimension(R.dimen.text_size_medium));
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the medium
	 * large size.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void SetTextSizeMediumLarge(TextView viewText) {
		try {
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkGeneral.ApplicationContext.getResources().getDimension(R.dimen.text_size_medium_large));
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the large
	 * size.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void SetTextSizeLarge(TextView viewText) {
		try {
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkGeneral.ApplicationContext.getResources().getDimension(R.dimen.text_size_large));
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the extra large
	 * size.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void SetTextSizeExtraLarge(TextView viewText) {
		try {
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkGeneral.ApplicationContext.getResources().getDimension(R.dimen.text_size_extra_large));
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the extra extra
	 * large size.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void SetTextSizeExtraExtraLarge(TextView viewText) {
		try {
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkGeneral.ApplicationContext.getResources().getDimension(R.dimen.text_size_extra_extra_large));
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the size in the
	 * passed parameter (in pt (points)).
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 * @param value
	 *            The desired font size in pt (points).
	 */
	public static void SetTextSizePt(TextView viewText, float value) {
		try {
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_PT, value);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the size in the
	 * passed parameter (in px (pixels)).
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 * @param value
	 *            The desired font size in px (pixels).
	 */
	public static void SetTextSizePx(TextView viewText, float value) {
		try {
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font size of the text in the passed text view to the size in the
	 * passed parameter (in dp (device independent pixels)).
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 * @param value
	 *            The desired font size in dp (device independent pixels).
	 */
	public static void SetTextSizeDp(TextView viewText, float value) {
		try {
			viewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font weight of the text to be bold.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void MakeTextBold(TextView viewText) {
		try {
			// Passing a null typeface keeps the default family and applies only the style. Any
			// custom typeface set earlier is replaced.
			viewText.setTypeface(null, Typeface.BOLD);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font weight of the text to be normal (not bold).
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void MakeTextNormal(TextView viewText) {
		try {
			viewText.setTypeface(null, Typeface.NORMAL);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font style of the text to be italic.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void MakeTextItalic(TextView viewText) {
		try {
			viewText.setTypeface(null, Typeface.ITALIC);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font weight of the text to be bold and the font style of the
	 * text to be italic.
	 * 
	 * @param viewText
	 *            The text view to be processed.
	 */
	public static void MakeTextBoldItalic(TextView viewText) {
		try {
			viewText.setTypeface(null, Typeface.BOLD_ITALIC);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the padding in all directions of the specified view in pixels.
	 * 
	 * @param view
	 *            The view to be processed.
	 * @param pad
	 *            The pad value in pixels.
	 */
	public static void setPadding(View view, float pad) {
		// The float is truncated toward zero, so 2.9f gives a padding of 2 pixels on every side.
		view.setPadding((int) pad, (int) pad, (int) pad, (int) pad);
	}

	/**
	 * Sets all the margins of the view to the value specified in pixels.
	 * 
	 * @param view
	 *            The view to be processed.
	 * @param value
	 *            The margin value in pixels.
	 */
	public static void setMargin(View view, int value) {
		// Applies the same pixel value to the left, top, right and bottom margins.
		setMargin(view, value, value, value, value);
	}

	/**
	 * Sets the margins of the view to the exact values specified in pixels.
	 * 
	 * @param view
	 *            The view to be processed.
	 * @param marginLeft
	 *            The left margin in pixels.
	 * @param marginTop
	 *            The top margin in pixels.
	 * @param marginRight
	 *            The right margin in pixels.
	 * @param marginBottom
	 *            The bottom margin in pixels.
	 */
	public static void setMargin(View view, int marginLeft, int marginTop, int marginRight, int marginBottom) {
		// Only these three LayoutParams types are handled. For any other parent type the call does
		// nothing, with no error raised.
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
			params.leftMargin = marginLeft;
			params.rightMargin = marginRight;
			params.topMargin = marginTop;
			params.bottomMargin = marginBottom;
			// Reassigning the params makes the view request a new layout, so the margin change
			// takes effect.
			view.setLayoutParams(params);
		} else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			params.leftMargin = marginLeft;
			params.rightMargin = marginRight;
			params.topMargin = marginTop;
			params.bottomMargin = marginBottom;
			view.setLayoutParams(params);
		} else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			params.leftMargin = marginLeft;
			params.rightMargin = marginRight;
			params.topMargin = marginTop;
			params.bottomMargin = marginBottom;
			view.setLayoutParams(params);
		}
	}

	/**
	 * 
	 * Calculates the expected width and height of a given view.
	 * 
	 * @param view
	 *            The view to be processed.
	 * 
	 * @return An int array containing the measured width at position [0] and
	 *         the measured height at position [1].
	 */
	public static int[] measureView(View view) {
		// The screen size is passed directly as the measure specs rather than being built with
		// MeasureSpec.makeMeasureSpec. The result therefore depends on how those raw ints decode
		// as size and mode.
		view.measure(nvkMetrics.screenWidth, nvkMetrics.screenHeight);
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	/**
	 * Scrolls to the specified view, if it's a descendant view of a scroll
	 * view.
	 * 
	 * @param viewScroll
	 *            The vertical scroll view holding the specified view.
	 * @param view
	 *            The view to scroll to.
	 */
	public static void ScrollToView(final ScrollView viewScroll, View view) {
		try {
			int viewTop = view.getTop();
			ViewGroup v = (ViewGroup) view.getParent();
			// Each parent's top is added to sum the view's offset inside the scroll view's
			// content. Example: a view at top 40 in a layout at top 300 gives a scroll target of
			// 340. Every ancestor is cast to ViewGroup, and a non-ViewGroup parent ends the walk
			// through the catch.
			while (v != null && !v.equals(viewScroll)) {
				viewTop += v.getTop();
				v = (ViewGroup) v.getParent();
			}
			// v is null only when viewScroll is not an ancestor of view. In that case the offset
			// is meaningless and no scroll happens.
			if (v != null) {
				viewScroll.smoothScrollTo(0, viewTop);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Scrolls a vertical scroll view to the specified position.
	 * 
	 * @param viewScroll
	 *            The vertical scroll view to scroll.
	 * @param yPosition
	 *            The Y position of the scroll view to scroll to, in pixels.
	 * @param durationInMillis
	 *            The duration of the animation in milliseconds.
	 */
	public static void ScrollVerticalTo(final ScrollView viewScroll, final int yPosition, int durationInMillis) {
		try {

			if (android.os.Build.VERSION.SDK_INT >= 11) {

				// API 11 and above: animate the scroll position
				ValueAnimator obScroll = ValueAnimator.ofInt(viewScroll.getScrollY(), yPosition);
				obScroll.setDuration(durationInMillis);
				obScroll.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						try {
							// scrollTo is called on every frame instead of smoothScrollTo, so the
							// animator alone controls the timing.
							viewScroll.scrollTo(0, (Integer) animation.getAnimatedValue());
						} catch (Exception e) {
						}
					}
				});
				obScroll.start();

			} else {

				// Lower than API 11: plain smooth scroll, duration is ignored
				viewScroll.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							viewScroll.smoothScrollTo(0, yPosition);
						} catch (Exception ex) {
							nvkErrorHandler.PrintError(ex);
						}
					}
				}, 0);

			}

		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Scrolls a horizontal scroll view to the specified position.
	 * 
	 * @param viewScroll
	 *            The horizontal scroll view to scroll.
	 * @param x
	 *            The X position of the scroll view to scroll to, in pixels.
	 * @param durationInMillis
	 *            The duration of the animation in milliseconds.
	 */
	public static void ScrollHorizontalTo(final HorizontalScrollView viewScroll, final int x, int durationInMillis) {
		try {
			if (android.os.Build.VERSION.SDK_INT >= 11) {

				// API 11 and above: animate the scroll position
				ValueAnimator obScroll = ValueAnimator.ofInt(viewScroll.getScrollX(), x);
				obScroll.setDuration(durationInMillis);
				obScroll.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						try {
							viewScroll.scrollTo((Integer) animation.getAnimatedValue(), 0);
						} catch (Exception e) {
						}
					}
				});
				obScroll.start();

			} else {

				// Lower than API 11: plain smooth scroll, duration is ignored
				viewScroll.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							viewScroll.smoothScrollTo(x, 0);
						} catch (Exception e) {
							nvkErrorHandler.PrintError(e);
						}
					}
				}, 0);
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}
}
