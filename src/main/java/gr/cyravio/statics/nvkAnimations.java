/*
 * Static helpers that start animations on Android's legacy View animation system: rotation, fades,
 * height and width resizing, flip steps, and a value animation that feeds interpolated numbers to
 * a Handler.Callback. Each helper builds or loads an Animation, sets its duration, interpolator
 * and listener, then clears the view's current animation and starts the new one, so a later call
 * on the same view replaces an earlier one (in ValueAnimation the clearing is optional).
 * Completion callbacks in Fade and the resize helpers are posted to the view's message queue,
 * while FlipView and ValueAnimation run theirs directly inside the end listener. Animation
 * resources are loaded through nvkGeneral.ApplicationContext.
 */
package gr.cyravio.statics;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import gr.cyravio.controls.R;

public class nvkAnimations {
	/**
	 * Selects one of the platform interpolators that GetInterpolator builds; the resize and value
	 * helpers take it as a parameter.
	 */
	public enum INTERPOLATOR {ACCELERATE_DECELERATE_INTERPOLATOR, ACCELERATE_INTERPOLATOR, ANTICIPATE_INTERPOLATOR,
		BOUNCE_INTERPOLATOR, CYCLE_INTERPOLATOR, DECELERATE_INTERPOLATOR, LINEAR_INTERPOLATOR, OVERSHOOT_INTERPOLATOR};
		
	/**
	 * Builds a new instance on each call, so no interpolator object is shared between animations.
	 * A null argument throws from the switch, so callers must pass one of the constants.
	 */
	public static final Interpolator GetInterpolator(INTERPOLATOR interpolator){
		switch(interpolator){
		case ACCELERATE_DECELERATE_INTERPOLATOR:
			return new AccelerateDecelerateInterpolator();
		case ACCELERATE_INTERPOLATOR:
			return new AccelerateInterpolator();
		case ANTICIPATE_INTERPOLATOR:
			return new AnticipateInterpolator();
		case BOUNCE_INTERPOLATOR:
			return new BounceInterpolator();
		case CYCLE_INTERPOLATOR:
			// One sine cycle: progress reaches 1 at a quarter of the time, passes back through 0
			// to -1, and ends at 0, so a resize using it peaks at its end size and finishes back
			// at its start size.
			return new CycleInterpolator(1);
		case DECELERATE_INTERPOLATOR:
			return new DecelerateInterpolator();
		case LINEAR_INTERPOLATOR:
			return new LinearInterpolator();
		case OVERSHOOT_INTERPOLATOR:
			return new OvershootInterpolator();
		}
		// Java still requires a return after a switch over an enum; each constant listed today
		// returns before this line.
		return new AccelerateDecelerateInterpolator();
	}
	
	public static Animation RotateInfinately(View view,int duration){
		return Rotate(view,duration,0);
	}
	
	public static Animation RotateOnce(View view,int duration){
		return Rotate(view,duration,1);
	}
	
	/**
	 * repeats is the number of turns: 0 or below means turn forever (-1); duration 0 or below
	 * becomes 1000 ms. Returns null when loading or starting fails, so callers must check it.
	 */
	private static Animation Rotate(View view,int duration,int repeats){
		Animation animation = null;
		try{
			// The rotation itself comes from the rotate animation resource; this method overrides
			// only its duration and repeat count.
			animation= AnimationUtils.loadAnimation(nvkGeneral.ApplicationContext, R.anim.rotate);
			animation.setDuration( duration <= 0 ?  1000 : duration);
			// Android's repeat count leaves out the first run, so RotateOnce's 1 turn repeats 0 times.
			animation.setRepeatCount( repeats <= 0 ?  -1 : repeats - 1);
			// Clearing first ends any animation already attached to the view before the new one is
			// set.
			view.clearAnimation();
			view.startAnimation(animation);
		}catch(Exception ex){
			nvkErrorHandler.PrintError(ex);
			animation = null;
		}
		return animation;
	}
	
	public static Animation FadeOut(final View view, int duration){
		return Fade(view, duration,0, false, null);
	}
	
	public static Animation FadeOut(final View view, int duration,int delay){
		return Fade(view, duration,delay, false, null);
	}
	
	public static Animation FadeOut(final View view, int duration, final Runnable onFinish){
		return Fade(view, duration,0, false, onFinish);
	}
	
	public static Animation FadeOut(final View view, int duration,int delay, final Runnable onFinish){
		return Fade(view, duration, delay, false, onFinish);
	}
	
	public static Animation FadeIn(final View view, int duration){
		return Fade(view, duration, 0, true, null);
	}
	
	public static Animation FadeIn(final View view, int duration, final Runnable onFinish){
		return Fade(view, duration, 0, true, onFinish);
	}
	
	public static Animation FadeIn(final View view, int duration,int delay){
		return Fade(view, duration,delay, true, null);
	}
	
	public static Animation FadeIn(final View view, int duration,int delay, final Runnable onFinish){
		return Fade(view, duration, delay, true, onFinish);
	}
	
	/**
	 * visibility true fades alpha from 0 to 1, and false fades from 1 to 0. Only the drawn alpha
	 * changes; the view's visibility flag stays as it was, and fillAfter keeps the final alpha
	 * until the view's animation is cleared. Returns null, after logging, when setup or starting
	 * throws.
	 */
	public static Animation Fade(final View view, int duration, int delay,boolean visibility, final Runnable onFinish){
		Animation animation = null;
		try{
			 animation = new AlphaAnimation((visibility ? 0.0f : 1.0f), (visibility ?  1.0f : 0.0f));
		      
			 // During the start offset the starting alpha is already applied, because Animation
			 // fills before by default. So FadeIn(view, 300, 500) keeps the view transparent for
			 // 500 ms and then fades it in over 300 ms.
			 animation.setStartOffset(delay);
			 // A duration of 0 or below becomes one second; the delay is passed on unchecked.
			 animation.setDuration(duration <= 0 ? 1000 : duration);
		      
			 animation.setRepeatCount(0);
		     animation.setFillAfter(true);
		     
		     if(onFinish != null){
		    	 animation.setAnimationListener(new Animation.AnimationListener(){
							@Override public void onAnimationStart(Animation animation) {}
							@Override public void onAnimationRepeat(Animation animation) {}
							@Override public void onAnimationEnd(Animation animation) {
								try{
									// Posting runs onFinish as a later message on the view's
									// thread, after the end callback has returned; any exception
									// from onFinish, or from posting, is swallowed.
									view.post(new Runnable() {
										@Override public void run() {
											try{
												onFinish.run();
											}catch(Exception ex){}
										}
									});
								}catch(Exception ex){}
							}
		    	 });
		     }
		     view.clearAnimation();
		     view.startAnimation(animation);
		 }catch(Exception ex){
			 nvkErrorHandler.PrintError(ex);
			 animation = null;
		 }
		return animation;
	}
	
	/**
	 * Starts from the height of the view's last measure pass, which is 0 if the view has never
	 * been measured.
	 */
	public static Animation AnimateHeight(final View v, final int endHeight, int duration){
		return AnimateHeight(v, v.getMeasuredHeight(), endHeight, duration);
	}
	
	public static Animation AnimateHeight(final View v, final int endHeight, int duration,final Runnable onCompleteRunnable){
		return AnimateHeight(v, v.getMeasuredHeight(), endHeight, duration, onCompleteRunnable);
	}
	
	public static Animation AnimateHeight(final View v, final int startHeight, final int endHeight, int duration){
		return AnimateHeight(v, startHeight, endHeight, duration,INTERPOLATOR.ACCELERATE_DECELERATE_INTERPOLATOR);
	}
	
	public static Animation AnimateHeight(final View v, final int startHeight, final int endHeight, int duration,final Runnable onCompleteRunnable){
		return AnimateHeight(v, startHeight, endHeight, duration,INTERPOLATOR.ACCELERATE_DECELERATE_INTERPOLATOR,onCompleteRunnable);
	}
	
	public static Animation AnimateHeight(final View v, final int startHeight, final int endHeight, int duration,final INTERPOLATOR interpolator){
		return AnimateHeight(v, startHeight, endHeight, duration, interpolator, null);
	}
	
	public static Animation AnimateHeight(final View v, final int startHeight, final int endHeight, int duration,final INTERPOLATOR interpolator, final Runnable onCompleteRunnable){
		// Passes measure as true, so a sentinel size always triggers a fresh measure.
		return AnimateHeight( v,  startHeight,  endHeight,  duration, interpolator,  onCompleteRunnable, true);
	}
	
	/**
	 * Height -2 (WRAP_CONTENT) or -1 (MATCH_PARENT) is replaced by a measured height: the view's
	 * own height at its parent's width, or its parent's height. When both start and end carry the
	 * same sentinel, only the start is resolved and the end keeps the raw negative value. Set
	 * measure to false to reuse the view's last measurement.
	 */
	public static Animation AnimateHeight(final View v, int startHeight, int endHeight, int duration,final INTERPOLATOR interpolator, final Runnable onCompleteRunnable, boolean measure){
		if (startHeight == -2 || endHeight == -2){
			// The width is pinned to the parent's current width and the height is left
			// unconstrained, so getMeasuredHeight gives the height the content wants at that
			// width. The parent must be a View, since it is cast.
			if (measure)
				v.measure(MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			
			if (startHeight == -2){
				startHeight = v.getMeasuredHeight();
			}
			else{
				endHeight = v.getMeasuredHeight();
			}
		}
		if (startHeight == -1 || endHeight == -1){
			// Both dimensions are fixed to the parent's current size, so for a view that honours
			// EXACTLY specs the measured height is the parent's height.
			if (measure)
				v.measure(MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((View) v.getParent()).getHeight(), MeasureSpec.EXACTLY));
			if (startHeight == -1){
				startHeight = v.getMeasuredHeight();
			}
			else{
				endHeight = v.getMeasuredHeight();
			}
		}
		
		final int finalStart = startHeight;
		final int finalEnd = endHeight;
		
		// The view must already have layout params. The start height is written at once, before
		// the first frame, and this same params object is changed in place on every frame.
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.height = finalStart;

		Animation a = new Animation(){
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t){
		        // The cast truncates toward zero: from 100 to 300 at interpolatedTime 0.333 this
		        // gives 100 + (int)66.6 = 166, and at 1.0 it gives exactly 300. setLayoutParams
		        // requests a new layout on every frame.
		        lp.height = finalStart + (int)((finalEnd - finalStart) * interpolatedTime);
		        v.setLayoutParams(lp);
		    }

		    @Override
		    public boolean willChangeBounds(){
		        return true;
		    }
		};
		a.setInterpolator(GetInterpolator(interpolator));
		
		if(onCompleteRunnable != null)
		     a.setAnimationListener(new Animation.AnimationListener(){
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					@Override public void onAnimationEnd(Animation animation) {
						try{
							// Posted and guarded the same way as Fade's onFinish.
							v.post(new Runnable() {
								@Override public void run() {
									try{
										onCompleteRunnable.run();
									}catch(Exception ex){}
								}
							});
						}catch(Exception ex){}
					}
		     });
		
		// Unlike Fade and Rotate there is no default here, so the duration is used in
		// milliseconds exactly as given.
		a.setDuration(duration);
		v.clearAnimation();
		v.startAnimation(a);
		return a;
    }
	
	public static Animation AnimateWidth(final View v, final int endWidth, int duration){
		return AnimateWidth(v,v.getMeasuredWidth(),endWidth, duration);
	}
	
	public static Animation AnimateWidth(final View v, final int endWidth, int duration,final Runnable onCompleteRunnable){
		return AnimateWidth(v,v.getMeasuredWidth(),endWidth, duration,onCompleteRunnable);
	}
	
	public static Animation AnimateWidth(final View v, final int startWidth, final int endWidth, int duration){
		return AnimateWidth(v,startWidth, endWidth, duration,INTERPOLATOR.ACCELERATE_DECELERATE_INTERPOLATOR);
	}
	
	public static Animation AnimateWidth(final View v, final int startWidth, final int endWidth, int duration,final Runnable onCompleteRunnable){
		return AnimateWidth(v,startWidth, endWidth, duration,INTERPOLATOR.ACCELERATE_DECELERATE_INTERPOLATOR,onCompleteRunnable);
	}
	
	public static Animation AnimateWidth(final View v, final int startWidth, final int endWidth, int duration,final INTERPOLATOR interpolator){
		return AnimateWidth(v,startWidth, endWidth, duration,interpolator,null);
	}
	
	/**
	 * Same sentinel handling as AnimateHeight, except the view is always re-measured: -2 gives the
	 * view's own width, -1 its parent's width.
	 */
	public static Animation AnimateWidth(final View v, int startWidth, int endWidth, int duration,final INTERPOLATOR interpolator,final Runnable onCompleteRunnable){
		if (startWidth == -2 || endWidth == -2){
			// Both specs are unconstrained, so -2 becomes the content's natural width regardless
			// of the parent's size.
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if (startWidth == -2){
				startWidth = v.getMeasuredWidth();
			}
			else{
				endWidth = v.getMeasuredWidth();
			}
		}
		
		if (startWidth == -1 || endWidth == -1){
			// Measuring at the parent's exact size makes the measured width the parent's width;
			// the parent must be a View, since it is cast.
			v.measure(MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((View) v.getParent()).getHeight(), MeasureSpec.EXACTLY));
			if (startWidth == -1){
				startWidth = v.getMeasuredWidth();
			}
			else{
				endWidth = v.getMeasuredWidth();
			}
		}
		
		final int finalStart = startWidth;
		final int finalEnd = endWidth;
		
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = finalStart;

		Animation a = new Animation(){
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t){
		        // Truncates the same way as the height version: from 200 to 50 at 0.5 this gives
		        // 200 + (int)(-75.0) = 125.
		        lp.width = finalStart + (int)((finalEnd - finalStart) * interpolatedTime);
		        v.setLayoutParams(lp);
		    }

		    @Override
		    public boolean willChangeBounds(){
		        return true;
		    }
		};
		a.setInterpolator(GetInterpolator(interpolator));
		 
		if(onCompleteRunnable != null)
		     a.setAnimationListener(new Animation.AnimationListener(){
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					@Override public void onAnimationEnd(Animation animation) {
						try{
							v.post(new Runnable() {
								@Override public void run() {
									try{
										onCompleteRunnable.run();
									}catch(Exception ex){}
								}
							});
						}catch(Exception ex){}
					}
		     });
		
		// There is no default here either, so the duration is used exactly as given.
		a.setDuration(duration);
		v.clearAnimation();
		v.startAnimation(a);
		return a;
    }
	
	public static void FlipToMiddle(final View view,int flipTime,final Runnable onFinish){
		FlipView(view, flipTime, onFinish, true);
	}
	
	public static void FlipFromMiddle(final View view,int flipTime,final Runnable onFinish){
		FlipView(view, flipTime, onFinish, false);
	}
	
	/**
	 * middleFlip picks the flip_to_middle or flip_from_middle resource, and flipTime is used as
	 * given, with no default. With fillAfter false the view drops the flip's transform when it
	 * ends. This helper has no try block, so failures reach the caller. onFinish runs directly
	 * inside the end listener rather than being posted.
	 */
	private static void FlipView(final View view, int flipTime, final Runnable onFinish, boolean middleFlip){
		Animation animFlip = AnimationUtils.loadAnimation(nvkGeneral.ApplicationContext, (middleFlip ? R.anim.flip_to_middle : R.anim.flip_from_middle));
		animFlip.setDuration(flipTime);
		animFlip.setFillAfter(false);
		
		if(onFinish != null){
			animFlip.setAnimationListener(new Animation.AnimationListener(){
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {
					onFinish.run();
				}
			});
		}
			
		view.clearAnimation();
		view.startAnimation(animFlip);
	}
	
	public static Animation ValueAnimation(final View viewAnimatable,final float[] start,final float[] end,long duration,final Handler.Callback callback){
		return ValueAnimation(viewAnimatable,start, end,duration,nvkAnimations.INTERPOLATOR.LINEAR_INTERPOLATOR, callback);
	}
	
	public static Animation ValueAnimation(final View viewAnimatable,final float start,final float end,long duration,final INTERPOLATOR interpolator,final Handler.Callback callback){
		return ValueAnimation(viewAnimatable,new float[]{start}, new float[]{end},duration,interpolator, callback);
	}
	
	public static Animation ValueAnimation(final View viewAnimatable,final float start,final float end,long duration,final Handler.Callback callback){
		return ValueAnimation(viewAnimatable,new float[]{start}, new float[]{end},duration,nvkAnimations.INTERPOLATOR.LINEAR_INTERPOLATOR, callback);
	}
	
	public static Animation ValueAnimation(final View viewAnimatable,final float[] start,final float[] end,long duration,final INTERPOLATOR interpolator,final Handler.Callback callback){
		return ValueAnimation(viewAnimatable, start, end, duration, interpolator, callback, true);
	}
	
	/**
	 * Drives a callback rather than the view. The Transformation is left untouched, so the view
	 * only serves as the frame clock, and frames advance only while viewAnimatable is attached and
	 * drawing. end must have at least as many entries as start. The animation is returned even
	 * when starting threw, after logging.
	 */
	public static Animation ValueAnimation(final View viewAnimatable,final float[] start,final float[] end,long duration,final INTERPOLATOR interpolator,final Handler.Callback callback,boolean clearPreviewsAnimation){
		// One Message and one float[] are reused for every frame, so a callback that keeps obj
		// must copy it; the final message uses its own pair.
		final Message msgTransformation = new Message();
		final float[] objTransformation = new float[start.length];
		
		Animation animation = new Animation(){
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t){
		    	// arg1 is progress in thousandths and arg2 is 0 for frames. For example, with
		    	// start {0}, end {10} and interpolatedTime 0.25, arg1 is 250 and obj[0] is 2.5.
		    	// Anticipating or overshooting interpolators can push arg1 below 0 or above 1000.
		    	msgTransformation.arg1 = (int)(1000*interpolatedTime);
				msgTransformation.arg2 = 0;
				for(int i=0;i<start.length;i++)
					objTransformation[i] = start[i] + (end[i] - start[i]) * interpolatedTime;
				msgTransformation.obj = objTransformation;
				
				callback.handleMessage(msgTransformation);
		    }
		};
		
		try{
			final Message msgInterpolator = new Message();
			final float[] objInterpolator = new float[start.length];
			animation.setInterpolator(GetInterpolator(interpolator));
			
			animation.setDuration(duration);
			animation.setAnimationListener(new Animation.AnimationListener(){
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {
					// The end message carries arg1 1000 and arg2 1, with obj holding start + (end
					// - start) for each entry, so the callback can tell completion apart from the
					// last frame.
					msgInterpolator.arg1 = 1000;
					msgInterpolator.arg2 = 1;
					for(int i=0;i<start.length;i++)
						objInterpolator[i] = start[i] + (end[i] - start[i]);
					msgInterpolator.obj = objInterpolator;
					
					callback.handleMessage(msgInterpolator);
				}
			});
			
			
			 // With false, the view's current animation is not cleared before the new one starts.
			 if(clearPreviewsAnimation)
				 viewAnimatable.clearAnimation();

			 viewAnimatable.startAnimation(animation);
		}catch(Exception ex){
			nvkErrorHandler.PrintError(ex);
		}
		return animation;
	}
}
