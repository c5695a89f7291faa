/*
 * Runs a slideshow of images that cross-fade by stacking two full-size ImageViews in a
 * FrameLayout, with a row of bullet dots over them marking the current position. The back view
 * stays visible, and the front view is faded in or out over it. Images come either as URLs, which
 * nvkImageDownloaderSimple fetches into local temp files, or as drawable resource ids; the
 * non-null set drives index wrap-around. A step runs FadeToNext or FadeToPrevious, then the index
 * change, then ActuallyFade, whose animation is handed runSchedule; runSchedule posts runToggle
 * after toggleDelay, and runToggle calls FadeToNext again, so the loop continues while allowFade
 * is true. ScheduleFade starts the loop, and StopFade and ClearPendingRunnables break it.
 */
package gr.cyravio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gr.cyravio.controls.R;
import gr.cyravio.objects.nvkImageDownloaderSimple;
import gr.cyravio.statics.nvkAnimations;
import gr.cyravio.statics.nvkBitmaps;
import gr.cyravio.statics.nvkCompatibility;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;

public class nvkImageFader2 extends FrameLayout
{
	/**
	 * Kept so child views and bullets can be created after construction.
	 */
	private Context context;
	/**
	 * Lower layer, added first and never hidden; it receives the new image whenever the front
	 * layer is about to fade out.
	 */
	private ImageView viewBack;
	/**
	 * Upper layer, starting INVISIBLE; fading it in or out decides which of the two images is
	 * seen.
	 */
	private ImageView viewFront;
	/**
	 * When true, every ACTION_DOWN asks the ancestors to stop intercepting, so a scrolling parent
	 * cannot take the gesture.
	 */
	public boolean DisallowParentsTouchEvents = false;
	/**
	 * Gates each fade step and the rescheduling in runSchedule; StopFade clears it and
	 * ScheduleFade sets it.
	 */
	public boolean allowFade = true;
    public int fadeDuration = 1000;
    /**
     * Passed straight to postDelayed, so it is in milliseconds.
     */
    public int toggleDelay = 7000;
    public boolean showBullets = true;
    public int bulletsGravity = Gravity.BOTTOM | Gravity.RIGHT;
	/**
	 * Each setter stores only its own set, so both can be non-null; in that case the wrap-around
	 * checks consult the URL set first.
	 */
	private String[] ImageUrlSet;
	private int[] ImageResourceSet;
	/**
	 * Position of the image on screen, starting at 0 to match the first image placed in viewBack.
	 */
	private int showingIndex;
    private LinearLayout viewBulletContainer;
	
	// Constructors
	public nvkImageFader2(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        this.context = context;
        InitializeProperties(context, attrs);
    }
	
	public nvkImageFader2(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        this.context = context;
        InitializeProperties(context, attrs);
    }
    
    public nvkImageFader2(Context context) 
    {
    	super(context);
    	this.context = context;
        // Skips attribute reading, so the field initializers are the settings used.
        InitializeLayout();
    }
    
    private void InitializeProperties(Context context, AttributeSet attrs)
    {
    	// Each default is the field's current value, so attributes missing from XML keep the
    	// initializers above.
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkImageFader);
        this.DisallowParentsTouchEvents = a.getBoolean(R.styleable.nvkImageFader_disallowParentsTouchEvents, this.DisallowParentsTouchEvents);
        this.allowFade = a.getBoolean(R.styleable.nvkImageFader_allowFade, this.allowFade);
        this.showBullets = a.getBoolean(R.styleable.nvkImageFader_showBullets, this.showBullets);
        this.fadeDuration = a.getInt(R.styleable.nvkImageFader_fadeDuration, this.fadeDuration);
        this.toggleDelay = a.getInt(R.styleable.nvkImageFader_toggleDelay, this.toggleDelay);
        this.bulletsGravity = a.getInt(R.styleable.nvkImageFader_bulletsGravity, this.bulletsGravity);
        a.recycle();
    
        // The layout is built after the attributes are read so that showBullets and bulletsGravity
        // take effect.
        InitializeLayout();
    }
    
    public void Reset()
    {
    	// Destroy nulls both image sets, so the re-apply step in InitializeLayout finds nothing
    	// and Reset leaves empty image views.
    	Destroy();
    	InitializeLayout();
    }
    
    public void Destroy()
    {
    	// Drawables are recycled before the views are detached, while they are still reachable
    	// through this view.
    	nvkBitmaps.RecycleViewDrawables(this);
    	this.removeAllViews();
    	// Until InitializeLayout runs again, methods that touch these views fail inside their
    	// catch blocks and only print the error.
    	viewBack = null;
    	viewFront = null;
    	viewBulletContainer = null;
    	ImageUrlSet = null;
    	ImageResourceSet = null;
    }
    
    private void InitializeLayout()
    {
    	try
        {
    	viewBack = new ImageView(context);
    	// Add order sets z-order: back first, front over it, and the bullet container on top of
    	// both.
    	addView(viewBack, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	viewBack.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	viewBack.setDrawingCacheEnabled(false);
    	
    	viewFront = new ImageView(context);
    	addView(viewFront, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	viewFront.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	// Hidden at first so the image in viewBack is what shows before the first fade.
    	viewFront.setVisibility(INVISIBLE);
    	viewFront.setDrawingCacheEnabled(false);
    	
    	viewBulletContainer = new LinearLayout(context);
    	addView(viewBulletContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	viewBulletContainer.setVisibility((showBullets == true) ? View.VISIBLE : View.GONE);
    	viewBulletContainer.setPadding(nvkMetrics.DIPS_05, nvkMetrics.DIPS_05, nvkMetrics.DIPS_05, nvkMetrics.DIPS_05);
    	((LayoutParams)viewBulletContainer.getLayoutParams()).gravity = bulletsGravity;
    	// The gravity is changed on params the view already holds, so a layout pass must be
    	// requested.
    	viewBulletContainer.requestLayout();
    	
    	// Re-applies a set stored before this layout was built; an URL set wins over a resource
    	// set.
    	if (ImageUrlSet != null) SetImageUrlSet(ImageUrlSet);
    	else if (ImageResourceSet != null) SetImageResourceSet(ImageResourceSet);
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
    }
    
    public void SetImageUrlSet(String[] ImageUrlSet)
    {
        try
        {
    	// Stored even when null, which makes the index logic fall back to the resource set.
    	this.ImageUrlSet = ImageUrlSet;
    	if (ImageUrlSet != null)
    	{
    		if (ImageUrlSet.length >= 1)
            {
                // The first URL goes to the back layer, and the second is loaded into the
                // still-hidden front layer.
                final nvkImageDownloaderSimple dlBack = new nvkImageDownloaderSimple();
                dlBack.DownloadImage(ImageUrlSet[0], false, new Runnable()
                {
                    public void run()
                    {
                        nvkBitmaps.setBitmapFromFile(viewBack, dlBack.localFile);
                    }
                });
            }
    		
    		if (ImageUrlSet.length >= 2)
            {
                final nvkImageDownloaderSimple dlFront = new nvkImageDownloaderSimple();
                dlFront.DownloadImage(ImageUrlSet[1], false, new Runnable()
                {
                    public void run()
                    {
                        nvkBitmaps.setBitmapFromFile(viewFront, dlFront.localFile);
                    }
                });
            }
    		
    		// One bullet per URL, so the dot count equals the slide count.
    		CreateBullets(ImageUrlSet.length);
    	}
    	
    	}
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning false below means this view never takes the gesture itself, and its children
        // still receive it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && DisallowParentsTouchEvents)
        {
            ViewParent p = getParent();
            if (p != null) p.requestDisallowInterceptTouchEvent(true);
        }
 
        return false;
    }
    
    public void SetImageResourceSet(int[] ImageResourceSet)
    {
        try
        {
    	this.ImageResourceSet = ImageResourceSet;
    	if (ImageResourceSet != null)
    	{
    		// Resource images load synchronously, so unlike URLs there is no callback.
    		if (ImageResourceSet.length >= 1) viewBack.setImageResource(ImageResourceSet[0]);
    		if (ImageResourceSet.length >= 2) viewFront.setImageResource(ImageResourceSet[1]);
    		CreateBullets(ImageResourceSet.length);
    	}
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
    }
    
    private void CreateBullets(int count)
    {
    	try
        {
    	// Old dots are cleared so that setting a new image set does not append to the previous
    	// row.
    	viewBulletContainer.removeAllViews();
        for (int i = 0; i < count; i++)
        {
        	View viewBullet = new View(context);
        	// Each dot is a plain View sized DIPS_10 plus DIPS_02 on each side, with its look
        	// coming only from its background drawable.
        	viewBulletContainer.addView(viewBullet, new LinearLayout.LayoutParams(nvkMetrics.DIPS_10+nvkMetrics.DIPS_02, nvkMetrics.DIPS_10+nvkMetrics.DIPS_02));
        	// Only the first dot starts as bullet_on.
        	nvkCompatibility.setBackground(viewBullet, (i==0 ? R.drawable.bullet_on : R.drawable.bullet_off));
        	((LinearLayout.LayoutParams)viewBullet.getLayoutParams()).leftMargin = nvkMetrics.DIPS_03;
        	viewBullet.requestLayout();
        }
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
    }
    
    private void HighlightBullet(int pos)
    {
        try
        {
            // A pos outside the child range leaves every dot off.
            for (int i = 0; i < viewBulletContainer.getChildCount(); i++)
            {
                nvkCompatibility.setBackground(viewBulletContainer.getChildAt(i), (i==pos ? R.drawable.bullet_on : R.drawable.bullet_off));
            }
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
    }
    
    private void SetNextIndex()
    {
        try
        {
    	// Proceeds when each non-null set has more than one image; if both sets are null the check
    	// also passes.
    	if ((ImageUrlSet == null || ImageUrlSet.length > 1) &&
	    	(ImageResourceSet == null || ImageResourceSet.length > 1))
    	{
    		// Example with 3 URLs: showingIndex 2 becomes 3, which is above length-1, so it wraps
    		// to 0; prepareIndex then becomes 1.
    		showingIndex += 1;
    		if (ImageUrlSet != null && showingIndex > ImageUrlSet.length-1) showingIndex = 0;
    		else if (ImageResourceSet != null && showingIndex > ImageResourceSet.length-1) showingIndex = 0;
    		
    		int prepareIndex = showingIndex + 1;
    		if (ImageUrlSet != null && prepareIndex > ImageUrlSet.length-1) prepareIndex = 0;
    		else if (ImageResourceSet != null && prepareIndex > ImageResourceSet.length-1) prepareIndex = 0;
    		String prepareUrl = null;
    		// The downloader gets a null callback, so this only fills the temp file that
    		// ActuallyFade checks for.
    		if (ImageUrlSet != null && prepareIndex < ImageUrlSet.length) prepareUrl = ImageUrlSet[prepareIndex];
    		
    		// Pre-download the following image so the next fade finds it cached
    		if (prepareUrl != null)
        	{
                new nvkImageDownloaderSimple().DownloadImage(prepareUrl, false, null);
        	}
    	}
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
    }
    
    private void SetPreviousIndex()
    {
    	try
        {
        if ((ImageUrlSet == null || ImageUrlSet.length > 1) &&
	    	(ImageResourceSet == null || ImageResourceSet.length > 1))
    	{
    		// Example with 3 images: showingIndex 0 becomes -1 and wraps to 2, and prepareIndex
    		// becomes 1, the image after that going backwards.
    		showingIndex -= 1;
    		if (ImageUrlSet != null && showingIndex < 0) showingIndex = ImageUrlSet.length-1;
    		else if (ImageResourceSet != null && showingIndex < 0) showingIndex = ImageResourceSet.length-1;
    		
    		int prepareIndex = showingIndex - 1;
    		if (ImageUrlSet != null && prepareIndex < 0) prepareIndex = ImageUrlSet.length-1;
    		else if (ImageResourceSet != null && prepareIndex < 0) prepareIndex = ImageResourceSet.length-1;
    		String prepareUrl = null;
    		if (ImageUrlSet != null && prepareIndex < ImageUrlSet.length) prepareUrl = ImageUrlSet[prepareIndex];
    		
    		if (prepareUrl != null)
        	{
                new nvkImageDownloaderSimple().DownloadImage(prepareUrl, false, null);
        	}
    	}
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
    }
    
    /**
     * Which layer is currently showing; false matches the hidden front view, and each ActuallyFade
     * flips it.
     */
    private boolean showingfront = false; 
    
    /**
     * Held in a field so that removeCallbacks can find and cancel it.
     */
    private Runnable runToggle = new Runnable()
    {
        public void run()
        {
            if (allowFade) FadeToNext();
        }
    };
	
	// Runs when a fade animation ends and queues the next toggle
	private Runnable runSchedule = new Runnable()
	{
		public void run()
		{
			// Rechecked at run time, so a StopFade during the animation prevents the next toggle
			// from being posted.
			if (allowFade == true)
		    {
		        try
		        {
		            postDelayed(runToggle, toggleDelay);
		        } 
		        catch (Exception e) {}
		    }
		}
	};
	
	public void ClearPendingRunnables()
	{
	    try
	    {
	    	removeCallbacks(runToggle);
	        removeCallbacks(runSchedule);
            // Both queues are covered, and clearAnimation stops a fade still running on the front
            // layer.
            viewFront.removeCallbacks(runToggle);
            viewFront.removeCallbacks(runSchedule);
            viewFront.clearAnimation();
	    }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
	}
	
	public void FadeToNext()
    {
        if (allowFade &&
    	    (ImageUrlSet == null || ImageUrlSet.length > 1) &&
	        (ImageResourceSet == null || ImageResourceSet.length > 1))
        {
        	// Pending toggles are cancelled first so a queued automatic step cannot fire on top of
        	// this manual one.
        	ClearPendingRunnables();
        	SetNextIndex();
            ActuallyFade();
        }
    }
    
    public void FadeToPrevious()
    {
        if (allowFade &&
    	    (ImageUrlSet == null || ImageUrlSet.length > 1) &&
	        (ImageResourceSet == null || ImageResourceSet.length > 1))
        {
        	ClearPendingRunnables();
            SetPreviousIndex();
            ActuallyFade();
        }
    }
    
    private void ActuallyFade()
    {
        try
        {
    	if (allowFade &&
    	    (ImageUrlSet == null || ImageUrlSet.length > 1) &&
	        (ImageResourceSet == null || ImageResourceSet.length > 1))
    	{
            // Dots are updated at once, before any image has loaded.
            HighlightBullet(showingIndex);
    		// Example: first call, showingfront becomes true, the new image goes into front and
    		// fades in over back; next call, false, the new image goes into back and front fades
    		// out to reveal it.
    		showingfront = !showingfront;
    		
    		if (showingfront)
    		{
    			if (ImageUrlSet != null)
    			{
    			    // GetTempFileByUrl maps a URL to its download target; an existing file is
    			    // shown at once, otherwise the image is downloaded first.
    			    if (nvkLocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]).exists())
                    {
                        nvkBitmaps.setBitmapFromFile(viewFront, nvkLocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]));
                        nvkAnimations.FadeIn(viewFront, fadeDuration, runSchedule);
                    }
                    else
                    {
                        final nvkImageDownloaderSimple dl = new nvkImageDownloaderSimple();
                        dl.DownloadImage(ImageUrlSet[showingIndex], false, new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                
                                // Posting through viewFront queues the bitmap swap and animation
                                // on the UI thread, whichever thread the download callback runs
                                // on.
                                viewFront.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                        nvkBitmaps.setBitmapFromFile(viewFront, dl.localFile);
                                        nvkAnimations.FadeIn(viewFront, fadeDuration, runSchedule);
                                        }
                                        catch (Exception e)
                                        {
                                            nvkErrorHandler.PrintError(e);
                                        }
                                    }
                                });
                                
                                }
                                catch (Exception e)
                                {
                                    nvkErrorHandler.PrintError(e);
                                }
                            }
                        });
                    }
    			}
                else if (ImageResourceSet != null)
                {
                    // Resource ids need no download, so the fade starts straight away.
                    viewFront.setImageResource(ImageResourceSet[showingIndex]);
                    nvkAnimations.FadeIn(viewFront, fadeDuration, runSchedule);
                }
            }
            else
            {
                if (ImageUrlSet != null)
                {
                    if (nvkLocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]).exists())
                    {
                        // The back image changes while the front still covers it, so the swap is
                        // only revealed as the front fades out.
                        nvkBitmaps.setBitmapFromFile(viewBack, nvkLocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]));
                        nvkAnimations.FadeOut(viewFront, fadeDuration, runSchedule);
                    }
                    else
                    {
                        final nvkImageDownloaderSimple dl = new nvkImageDownloaderSimple();
                        dl.DownloadImage(ImageUrlSet[showingIndex], false, new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                
                                viewFront.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                        nvkBitmaps.setBitmapFromFile(viewBack, dl.localFile);
                                        nvkAnimations.FadeOut(viewFront, fadeDuration, runSchedule);
                                        }
                                        catch (Exception e)
                                        {
                                            nvkErrorHandler.PrintError(e);
                                        }
                                    }
                                });
                                
                                }
                                catch (Exception e)
                                {
                                    nvkErrorHandler.PrintError(e);
                                }
                            }
                        });
                    }
                }
                else if (ImageResourceSet != null)
                {
                    // Same as the URL case: back is swapped under the covering front view, then
                    // front fades out.
                    viewBack.setImageResource(ImageResourceSet[showingIndex]);
                    nvkAnimations.FadeOut(viewFront, fadeDuration, runSchedule);
                }
            }
    	}
		
		}
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
		// Runs after every call, including calls where the guard skipped the fade.
		System.gc();
    }
    
    public void StopFade()
    {
        // Cleared before cancelling so that any runSchedule still reached sees false and does not
        // repost.
        allowFade = false;
        ClearPendingRunnables();
    }
    
    public void ScheduleFade()
    {
        ScheduleFade(toggleDelay);
    }
    
    public void ScheduleFade(int delay)
    {
    	// Same image-count guard as the fade methods; with a single image, nothing is scheduled
    	// and allowFade is left unchanged.
    	if ((ImageUrlSet == null || ImageUrlSet.length > 1) &&
    	    (ImageResourceSet == null || ImageResourceSet.length > 1))
    	{
    		allowFade = true;
            ClearPendingRunnables();
            // This anonymous runnable only calls FadeToNext; the chain of runSchedule and
            // runToggle keeps the loop going after that.
            postDelayed(new Runnable()
            {
                public void run()
                {
                    FadeToNext();
                }                
            }, delay);
    	}
    }
    
    public void setBulletsGravity(int gravity)
    {
    	// Stored before the try, so a layout rebuilt later uses it even when the container is
    	// currently null.
    	bulletsGravity = gravity;
    	try
        {
    	((LayoutParams)viewBulletContainer.getLayoutParams()).gravity = bulletsGravity;
    	viewBulletContainer.requestLayout();
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
    }
    
    public void hideBullets()
    {
    	// Stored as well as applied, so InitializeLayout keeps the choice after Reset.
    	showBullets = false;
    	try
        {
    	viewBulletContainer.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
    }
    
    public void showBullets()
    {
    	// As in hideBullets, the flag is stored first so a rebuilt layout keeps the choice.
    	showBullets = true;
    	try
        {
    	viewBulletContainer.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            nvkErrorHandler.PrintError(e);
        }
    }
}
