/*
 * Shows one image at a time from either a list of URLs or a list of drawable resource ids, cropped
 * to fill the view, with a row of bullet dots overlaid at bulletsGravity to mark the current
 * position. Setting a list loads its first image and rebuilds the bullets. ScheduleFade starts a
 * timed cycle: FadeToNext advances showingIndex with wraparound, ActuallyFade lights the matching
 * bullet and loads the new image, and runSchedule queues runToggle after toggleDelay to repeat.
 * allowFade is checked at every step, so StopFade clears it and removes queued steps to end the
 * cycle.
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

import com.squareup.picasso.Picasso;

import gr.cyravio.controls.R;
import gr.cyravio.statics.nvkCompatibility;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkPicasso;
import gr.cyravio.statics.nvkStrings;

public class nvkImageFader extends FrameLayout{
  /**
   * When true, each ACTION_DOWN seen in onInterceptTouchEvent asks the direct parent not to
   * intercept the rest of that gesture.
   */
  public boolean DisallowParentsTouchEvents = false;
  public boolean allowFade = true;
  public int fadeDuration = 1000;
  /**
   * Milliseconds between one automatic switch and the next; 7 * 1000 gives seven seconds.
   */
  public int toggleDelay = 7 * 1000;
  public boolean showBullets = true;
  public int bulletsGravity =  Gravity.BOTTOM | Gravity.RIGHT;

  private Context context;
  private ImageView viewImage;
  private LinearLayout viewBulletContainer;
  private boolean showingfront = false;
  /**
   * When both sets are non-null, the URL set wins for wraparound bounds in SetNextIndex and
   * SetPreviousIndex and for loading in ActuallyFade.
   */
  private String[] ImageUrlSet;
  private int[] ImageResourceSet;
  private int showingIndex;
  /**
   * Second half of the loop: runs toggleDelay ms after runSchedule, and switches only if allowFade
   * is still set, so StopFade during the wait prevents the switch.
   */
  private Runnable runToggle = new Runnable(){
    @Override
    public void run(){
      if(allowFade){
        FadeToNext();
      }
    }
  };
  /**
   * First half of the loop, posted by ActuallyFade after each switch; it queues runToggle for
   * toggleDelay ms unless fading was turned off meanwhile.
   */
  private Runnable runSchedule = new Runnable(){
    @Override
    public void run(){
      if(allowFade){
        try{
          postDelayed(runToggle, toggleDelay);
        }
        catch(Exception ex){}
      }
    }
  };

  //-- Constructors ----------------------------------------------------------------------
  public nvkImageFader(Context context){
    super(context);
    this.context = context;

    // Without attributes the declared defaults are kept and the child views are built straight
    // away.
    InitializeLayout();
  }
  public nvkImageFader(Context context, AttributeSet attrs){
    super(context, attrs);
    this.context = context;
    // Attributes are read before InitializeLayout, so the bullet visibility and gravity it applies
    // come from the XML.
    InitializeProperties(context, attrs);
  }
  public nvkImageFader(Context context, AttributeSet attrs, int defStyle){
    super(context, attrs, defStyle);
    this.context = context;
    InitializeProperties(context, attrs);
  }
  //------------------------------------------------------------------------------------------

  private void InitializeProperties(Context context, AttributeSet attrs){
    //------------------------------------------------------------------
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkImageFader);

    // Each attribute falls back to the field's current value, so omitted attributes keep the
    // declared defaults.
    DisallowParentsTouchEvents = a.getBoolean(R.styleable.nvkImageFader_disallowParentsTouchEvents, DisallowParentsTouchEvents);
    allowFade = a.getBoolean(R.styleable.nvkImageFader_allowFade, allowFade);
    showBullets = a.getBoolean(R.styleable.nvkImageFader_showBullets, showBullets);

    fadeDuration = a.getInt(R.styleable.nvkImageFader_fadeDuration, fadeDuration);
    toggleDelay = a.getInt(R.styleable.nvkImageFader_toggleDelay, toggleDelay);

    bulletsGravity = a.getInt(R.styleable.nvkImageFader_bulletsGravity, bulletsGravity);

    a.recycle();

    InitializeLayout();
  }

  public void Reset(){
    // Destroy nulls both image sets, so the rebuilt layout starts empty and needs a new set
    // assigned.
    Destroy();
    InitializeLayout();
  }

  public void Destroy(){
    removeAllViews();
    viewImage = null;
    viewBulletContainer = null;
    ImageUrlSet = null;
    ImageResourceSet = null;
  }

  private void InitializeLayout(){
    try{
      // Added before the bullet container, so the bullets are drawn on top of the image in this
      // FrameLayout.
      viewImage = new ImageView(context);
      addView(viewImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      viewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
      viewImage.setDrawingCacheEnabled(false);

      viewBulletContainer = new LinearLayout(context);
      addView(viewBulletContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      viewBulletContainer.setVisibility(showBullets ? VISIBLE : GONE);
      viewBulletContainer.setPadding(nvkMetrics.DIPS_05, nvkMetrics.DIPS_05, nvkMetrics.DIPS_05, nvkMetrics.DIPS_05);
      ((FrameLayout.LayoutParams) viewBulletContainer.getLayoutParams()).gravity = bulletsGravity;
      // The gravity was written into layout params already attached, so a layout pass is requested
      // for it to apply.
      viewBulletContainer.requestLayout();

      // Set initial picture (when re-entering)
      if(ImageUrlSet != null)
        SetImageUrlSet(ImageUrlSet);
      else if(ImageResourceSet != null)
        SetImageResourceSet(ImageResourceSet);
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }
  }

  public boolean HasImages(){
    // True when either set holds at least one entry, even if that entry is an empty string or a
    // zero id.
    return (ImageUrlSet != null && ImageUrlSet.length > 0) ? true :
      ((ImageResourceSet != null && ImageResourceSet.length > 0) ? true : false);
  }

  // -----------------------------------------------------------------------------------
  public void SetImageUrlSet(String[] ImageUrlSet){
    try{
      // Stored first so later fades index into this array; passing null clears the set but leaves
      // the existing bullets in place.
      this.ImageUrlSet = ImageUrlSet;

      if(this.ImageUrlSet != null){
        // Load first image, if any
        if(this.ImageUrlSet.length > 0){
          // An empty first URL is skipped, leaving the current picture; noFade shows the first
          // image without Picasso's fade-in.
          if(!nvkStrings.isEmptyOrNull(this.ImageUrlSet[0]))
            Picasso.with(context).load(this.ImageUrlSet[0]).noFade().into(viewImage);
        }
        // Create bullet list
        CreateBullets(this.ImageUrlSet.length);
      }
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev){
    // Only the start of a gesture triggers the request, since Android clears the disallow flag
    // when a gesture ends.
    if(ev.getActionMasked() == MotionEvent.ACTION_DOWN){
      // Disable parent touch events, if needed
      if(DisallowParentsTouchEvents){
        ViewParent p = getParent();
        if(p != null){
          p.requestDisallowInterceptTouchEvent(true);
        }
      }
    }

    // Always false, so touches pass on to the children and are never taken over by this view.
    return false;
  }

  public void SetImageResourceSet(int[] ImageUrlSet){
    try{
      // Works like SetImageUrlSet, except that a zero id in the first slot is skipped instead of
      // loaded.
      this.ImageResourceSet = ImageUrlSet;

      if(this.ImageResourceSet != null){
        // Load first image, if any
        if(this.ImageResourceSet.length > 0){
          if(this.ImageResourceSet[0] != 0)
            Picasso.with(context).load(this.ImageResourceSet[0]).into(viewImage);
        }
        // Create bullet list
        CreateBullets(this.ImageResourceSet.length);
      }
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }
  }

  //-- Childs ----------------------------------------------------------------------------
  private void CreateBullets(int count){
    try{
      // Old bullets are dropped first, so a 4-item set leaves exactly 4 dots.
      viewBulletContainer.removeAllViews();
      for(int i = 0; i < count; i++){
        // Spot, first one highlighted
        View viewBullet = new View(context);
        // Each bullet is a square of DIPS_10 + DIPS_02 with a DIPS_03 left margin; index 0 starts
        // lit, matching the first image just loaded.
        viewBulletContainer.addView(viewBullet, new LinearLayout.LayoutParams(nvkMetrics.DIPS_10 + nvkMetrics.DIPS_02, nvkMetrics.DIPS_10 + nvkMetrics.DIPS_02));
        nvkCompatibility.setBackground(viewBullet, (i == 0) ? R.drawable.bullet_on : R.drawable.bullet_off);

        // Increase margins
        ((LinearLayout.LayoutParams)viewBullet.getLayoutParams()).leftMargin = nvkMetrics.DIPS_03;
        viewBullet.requestLayout();
      }
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }
  }
  private void HighlightBullet(int index){
    try{
      // Every bullet is reset, so one is lit when index is in range and none when it is past the
      // last bullet.
      for(int i = 0; i < viewBulletContainer.getChildCount(); i++){
        nvkCompatibility.setBackground(viewBulletContainer.getChildAt(i), (i == index) ? R.drawable.bullet_on : R.drawable.bullet_off);
      }
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }
  }
  //------------------------------------------------------------------------------------------

  private boolean SetNextIndex(){
    boolean proceed = false;
    int current_index = showingIndex;
    try{
      // A set of zero or one item has nothing to cycle to, so false is returned early without
      // calling StopFade.
      if((ImageUrlSet != null && ImageUrlSet.length <= 1) || (ImageResourceSet != null && ImageResourceSet.length <= 1)){
        return proceed;
      }

      // Wraps past the end: with 3 URLs, index 2 becomes 3, which exceeds 2, so it returns to 0.
      showingIndex++;
      if(ImageUrlSet != null && showingIndex > ImageUrlSet.length - 1)
        showingIndex = 0;
      else if(ImageResourceSet != null && showingIndex > ImageResourceSet.length - 1)
        showingIndex = 0;
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }

    // Set changes success or not
    if(current_index == showingIndex)
      StopFade();

    // An index that did not move stops the cycle through StopFade above; any change tells the
    // caller to fade.
    if(current_index != showingIndex)
      proceed = true;

    return proceed;
  }
  private boolean SetPreviousIndex(){
    boolean proceed = false;
    int current_index = showingIndex;
    try{
      if((ImageUrlSet != null && ImageUrlSet.length <= 1) || (ImageResourceSet != null && ImageResourceSet.length <= 1)){
        return proceed;
      }

      // Wraps before the start: with 3 resources, index 0 becomes -1 and is set to the last
      // position, 2.
      showingIndex--;
      if(ImageUrlSet != null && showingIndex < 0)
        showingIndex = ImageUrlSet.length - 1;
      else if(ImageResourceSet != null && showingIndex < 0)
        showingIndex = ImageResourceSet.length - 1;
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }

    // Set changes success or not
    if(current_index == showingIndex)
      StopFade();

    if(current_index != showingIndex)
      proceed = true;

    return proceed;
  }
  public void ClearPendingRunnables(){
    try{
      // Remove pending rewind callbacks
      removeCallbacks(runToggle);
      removeCallbacks(runSchedule);
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }
  }
  public void FadeToNext(){
    // Queued steps are cancelled before moving, so a manual call restarts the timing from this
    // switch instead of adding a second timer.
    if(allowFade && (ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)){
      // Clear previous timed fades
      ClearPendingRunnables();

      if(SetNextIndex())
        ActuallyFade();
    }
  }
  public void FadeToPrevious(){
    if(allowFade && (ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)){
      // Clear previous timed fades
      ClearPendingRunnables();

      if(SetPreviousIndex())
        ActuallyFade();
    }
  }
  private void ActuallyFade(){
    try{
      // The set-size check is repeated here because showingIndex is used to index the arrays;
      // posting runSchedule at the end keeps the cycle going.
      if(allowFade && (ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)){

        // Light-Up Bullet
        HighlightBullet(showingIndex);

        // crossfade effect
        if(ImageUrlSet != null){
          // Resource images use the current drawable as placeholder, so the old picture stays
          // visible until the new one loads.
          nvkPicasso.SetRemoteImageWithFading(viewImage, ImageUrlSet[showingIndex], null, null);
        }
        else if(ImageResourceSet != null){
          Picasso.with(context).load(ImageResourceSet[showingIndex]).placeholder(viewImage.getDrawable()).into(viewImage);
        }

        // Schedule the next fade
        post(runSchedule);
      }
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }

    System.gc();
  }
  public void StopFade(){
    // With allowFade cleared, queued steps do nothing when they run and FadeToNext and
    // FadeToPrevious ignore calls until ScheduleFade sets it again.
    allowFade = false;
    ClearPendingRunnables();
  }
  public void ScheduleFade(){ ScheduleFade(toggleDelay); }
  public void ScheduleFade(int delay){
    // A set of zero or one item leaves allowFade unchanged and schedules nothing.
    if((ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)){
      // Re-enables fading even after StopFade; the first switch comes after delay ms, the later
      // ones every toggleDelay ms through ActuallyFade.
      allowFade = true;

      // Clear previous timed fades and schedule the next fade
      ClearPendingRunnables();

      // Wait and then start fading pictures indefinitely
      postDelayed(new Runnable(){
        @Override
        public void run(){
          FadeToNext();
        }
      }, delay);
    }
  }
  //------------------------------------------------------------------------------------------

  public void setBulletsGravity(int gravity){
    // The field changes before the view does, so with the container gone the new gravity still
    // applies on the next InitializeLayout, and the error is only logged.
    bulletsGravity = gravity;

    try{
      ((FrameLayout.LayoutParams) viewBulletContainer.getLayoutParams()).gravity = bulletsGravity;
      viewBulletContainer.requestLayout();
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }
  }
  public void hideBullets(){
    // InitializeLayout reads this flag too, so hiding survives Reset.
    showBullets = false;

    try{
      viewBulletContainer.setVisibility(GONE);
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }
  }
  public void showBullets(){
    showBullets = true;

    try{
      viewBulletContainer.setVisibility(VISIBLE);
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }
  }
  //------------------------------------------------------------------------------------------
}
