/*
 * Implements a side menu that slides out from the left by moving the main screen layout's left
 * margin over a menu layout behind it. It also hosts a web overlay drawn above the front screen.
 * initializeMenu must run first: it stores the activity, computes the drag bounds from the screen
 * width and wires the two edge handles and the menu list. Both handles, toggleMenu and the item
 * handlers share the static layout params, isShowingMenu and allowMove. Every open or close ends
 * in AnimateMenuFragment, which swaps which handle is visible when the slide finishes.
 * ShowWebOverlay and CloseWebOverlay keep their state in WebOverlayFrame and hide or restore the
 * handles around the overlay.
 */
package gr.cyravio.pc1.statics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.fragments.AccountScreen;
import gr.cyravio.pc1.fragments.HistoryFragment;
import gr.cyravio.pc1.fragments.LoginDialog;
import gr.cyravio.pc1.fragments.RegisterDialog;
import gr.cyravio.pc1.fragments.WebViewScreen;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.statics.ExtendedFragmentManager.FRAGMENT;
import gr.cyravio.pc1.structures.AccountInfo;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;
import gr.cyravio.views.nvkWebView;

import java.io.File;
import java.util.ArrayList;

/**
 * Handles detection of left and right swipe
 * Describes the main screen
 */
@SuppressLint("DefaultLocale")
public class SwipeMenu {
	/**
	 * Set by initializeMenu and used by every static method here, so nothing may run before it.
	 * The cast in initializeMenu throws, and is caught, if the activity is not a NewMain.
	 */
	static NewMain activity;
	
	static private LinearLayout viewMainScreen;
	static private LinearLayout viewMenuScreen;
	static private ListView viewMenuList;
	static private nvkTextView viewLeftHandler;
	static private nvkTextView viewRightHandler;
	/**
	 * Built over menuItemsList itself, so updateMenuItems changes what the adapter shows and then
	 * only has to notify it.
	 */
	static private MenuArrayAdapter menuAdapter;
	
	static private RelativeLayout.LayoutParams rlpMain;
	static private RelativeLayout.LayoutParams rlpMenu;
	/**
	 * In pixels. The main screen is this much wider than the screen and rests at a left margin of
	 * minus this value, so its shadow strip sits just off the left edge while the menu is closed.
	 */
	private static final int MAINSCREEN_SHADOW_WIDTH = 25;
	private static final float VISIBLE_SCREEN_PERCENT = 0.9f;			// Fraction of screen that the menu occupies when shown
	private static final long ANIMATION_DURATION = 200;					// Animation duration (ms)

	
	/**
	 * Set at the start of an animation rather than at its end. It decides which handle is shown,
	 * whether menu item clicks are accepted and which handle CloseWebOverlay restores.
	 */
	public static boolean isShowingMenu = false;
	
	/**
	 * Rebuilt in place by updateMenuItems and never replaced, because the adapter keeps a
	 * reference to this same list.
	 */
	private static ArrayList<MenuItemObject> menuItemsList = new ArrayList<MenuItemObject>();
	// Left and right for touch events
	private static boolean allowMove = true;
	/**
	 * Margin bounds in pixels, filled in by initializeMenu. The show pair limits the left handle's
	 * drag, and the hide pair limits the right handle's drag offset, which is relative to
	 * maxShowX.
	 */
	private static int minShowX = 0;
	private static int maxShowX = 0;
	private static int minHideX = 0;
	private static int maxHideX = 0;
	
	
	/**
	 * Initialize menu properties
	 * Attaches listeneres to menu items and other
	 */
	public static void initializeMenu(Activity activity){
		try{
			// updateMenuItems runs below before the adapter exists, so only the list is filled at
			// that point. Its null check on menuAdapter makes the early call harmless.
			SwipeMenu.activity = (NewMain)activity;
			
			/*
			 * Update information and operate on menu items
			 */
			updateMenuItems();
			((TextView)activity.findViewById(R.id.new_front_menu_version)).setText(activity.getString(R.string.swipe_menu_version) + " " + nvkGeneral.VersionCode + " ");
			
			
			// Worked example for a 1000 px wide screen: maxShowX = 900 - 25 = 875 and minShowX =
			// -25. With the main screen's left edge at 875, the last 100 px of the screen still
			// show it beside a 900 px menu.
			maxShowX = (int) (nvkMetrics.screenWidth * VISIBLE_SCREEN_PERCENT) - MAINSCREEN_SHADOW_WIDTH;
			minShowX = -MAINSCREEN_SHADOW_WIDTH;
			maxHideX = 0;
			// For 1000 px this is -900. Right-handle drags are clamped to [-900, 0], so maxShowX +
			// offset stays between -25 and 875, the same range the left handle uses.
			minHideX = -((int)(nvkMetrics.screenWidth * VISIBLE_SCREEN_PERCENT));
			viewMainScreen = (LinearLayout) activity.findViewById(R.id.new_front_layout);
			viewMenuScreen = (LinearLayout) activity.findViewById(R.id.new_front_menu);
			viewMenuList = (ListView) viewMenuScreen.findViewById(R.id.listMenu);
			viewLeftHandler = (nvkTextView) activity.findViewById(R.id.new_front_left_handle);
			viewRightHandler = (nvkTextView) activity.findViewById(R.id.new_front_right_handle);


			// Initialize list view
			menuAdapter = new MenuArrayAdapter(activity, R.layout.menu_item_layout, menuItemsList);
			// The click listener set at the end of this method reads items back through this
			// adapter.
			viewMenuList.setAdapter(menuAdapter);
			
			
			/*
			 * Main screen properties
			 */
			rlpMain = (RelativeLayout.LayoutParams) viewMainScreen.getLayoutParams();
			// The starting margin follows isShowingMenu, so calling this again while the menu is
			// open keeps the main screen slid out.
			rlpMain.setMargins(isShowingMenu ? maxShowX : minShowX, 0, Integer.MIN_VALUE, Integer.MIN_VALUE);						// Margins of main screen
			rlpMain.width = nvkMetrics.screenWidth + MAINSCREEN_SHADOW_WIDTH;											// Width of main screen
			// Before the first layout pass this height can be 0. The posted runnable below
			// replaces it with the measured size of the base layout.
			rlpMain.height = activity.getWindow().getDecorView().findViewById(android.R.id.content).getHeight();					// Height of main screen
			viewMainScreen.setLayoutParams(rlpMain);

			// Set screen properties again once the base layout has been measured
		    viewMainScreen.post(new Runnable() {
		        // Runs from the message queue after this method returns. By then rlpMenu has been
		        // assigned below, and the base layout has usually been measured.
		        public void run() {
		        	// The measured base width is used instead of nvkMetrics.screenWidth, so both
		        	// layouts match the area actually available.
		        	int width = activity.findViewById(R.id.base).getWidth();
		        	int height = activity.findViewById(R.id.base).getHeight();

					rlpMain.width = width + MAINSCREEN_SHADOW_WIDTH;								// Width of main screen
					rlpMain.height = height;														// Height of main screen
					viewMainScreen.setLayoutParams(rlpMain);
					
					
					// Menu screen properties
					rlpMenu.width = width;
					// The menu stays hidden until this point and becomes visible only once it has
					// a real size.
					rlpMenu.height = height;
					viewMenuScreen.setLayoutParams(rlpMenu);
					
					viewMenuScreen.setVisibility(LinearLayout.VISIBLE);
		        }
		    }); 		

			/*
			 * Menu screen properties
			 */
			
			rlpMenu = (RelativeLayout.LayoutParams) viewMenuScreen.getLayoutParams();
			// The menu layout stays at margin 0. Only the main screen moves over it.
			rlpMenu.setMargins(0, 0, Integer.MIN_VALUE, Integer.MIN_VALUE);
			viewMenuScreen.setLayoutParams(rlpMenu);
			
			
			/*
			 * Widths of menu and main screen handlers
			 */
			RelativeLayout.LayoutParams rlpLeftHandler = (RelativeLayout.LayoutParams) viewLeftHandler.getLayoutParams();
			// For a 1000 px screen the left grab strip is 100 px wide in portrait and 50 px in
			// landscape.
			rlpLeftHandler.width = (int) (nvkMetrics.screenWidth * (nvkMetrics.isPortrait ? 0.10 : 0.05));
			viewLeftHandler.setLayoutParams(rlpLeftHandler);
			RelativeLayout.LayoutParams rlpRightHandler = (RelativeLayout.LayoutParams) viewRightHandler.getLayoutParams();
			// For a 1000 px screen this is 100 px. That is the strip of main screen left visible
			// when the menu is open, which is where this handle sits.
			rlpRightHandler.width = (int) (nvkMetrics.screenWidth * (1f - VISIBLE_SCREEN_PERCENT));
			viewRightHandler.setLayoutParams(rlpRightHandler);
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			// Initial variable values
			allowMove = true;
			// Set visibility of handler textviews (only one of the 2 at a time)
			viewLeftHandler.setVisibility(isShowingMenu ? LinearLayout.GONE : LinearLayout.VISIBLE);
			// Only one handle is shown at a time: the left one catches open drags while the menu
			// is closed, and the right one catches close drags while it is open.
			viewRightHandler.setVisibility(isShowingMenu ? LinearLayout.VISIBLE : LinearLayout.GONE);

			// Style shadow of main screen
			View viewShadow = activity.findViewById(R.id.new_front_layout_shadow);
			LinearLayout.LayoutParams llpShadow = (LinearLayout.LayoutParams) viewShadow.getLayoutParams();
			llpShadow.width = MAINSCREEN_SHADOW_WIDTH;
			viewShadow.setLayoutParams(llpShadow);

			
			
			
			
			
			// Set event handlers
			final MyGestureDetector gestureListener = new MyGestureDetector();
		    // Shared by the left handle only. In portrait it is fed every event so that a
		    // confirmed single tap can be passed through to the main layout.
		    final GestureDetector gestureDetector = new GestureDetector(activity, gestureListener);


			/*
			 * Left handle
			 */
			viewLeftHandler.setOnTouchListener(new View.OnTouchListener() {
				// The press time and press x, used to tell a tap from a drag and to measure the
				// drag offset.
				private long downTime = 0;
				private int downX = 0;
				
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					try{
						
						// Handle gestures when device is in portrait mode
						if (nvkMetrics.isPortrait){
							// When the listener has flagged a confirmed single tap, the flag is
							// cleared and this event is not handled further. This keeps a tap from
							// also being treated as a drag or release.
							gestureDetector.onTouchEvent(event);
							if (gestureListener.singleTap){
								gestureListener.singleTap = false;
								return result;
							}
						}
						
						
						// Pointer actions
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
							// Returning true on ACTION_DOWN is what makes the view receive the
							// MOVE and UP events that follow.
							case MotionEvent.ACTION_DOWN:
								downX = (int)event.getX();
								downTime = System.currentTimeMillis();
								result = true;
								break;
								
							case MotionEvent.ACTION_MOVE:
								// Moves are ignored for the first 300 ms after the press, so a
								// quick tap never shifts the screen. allowMove blocks dragging
								// while an animation runs or after an auto-open.
								if (allowMove)
								if (System.currentTimeMillis() - downTime >= 300){
									int curX = ((int)event.getX() - downX);
									// The offset is clamped to [minShowX, maxShowX]. For example,
									// on a 1000 px screen a 1200 px drag becomes 875 and a -50 px
									// drag becomes -25.
									if (curX > maxShowX) curX = maxShowX;
									if (curX < minShowX) curX = minShowX;
									rlpMain.setMargins(curX, 0, Integer.MIN_VALUE, Integer.MIN_VALUE);
									viewMainScreen.setLayoutParams(rlpMain);
	
									// Load menu fragment & auto animate open (only one time, until user lifts pointer)
									if (curX >= maxShowX){
										allowMove = false;
										AnimateMenuFragment(true);										
									}
								}
								break;
								
							case MotionEvent.ACTION_UP:
								// allowMove may have been set to false when the menu was opened (when margin = maxShowX)
								allowMove = true;
								
								// A release under 300 ms counts as a tap. In portrait it goes to
								// the gesture detector. In landscape the tap is passed to
								// whichever toolbar view lies under the finger.
								if (System.currentTimeMillis() - downTime < 300){
									if (nvkMetrics.isPortrait){
										result = gestureDetector.onTouchEvent(event);
									} else {
										// Perform click in behind view 
										performClickInBehindView(event);
									}
								} else {
									// A drag released past a quarter of the screen opens the menu;
									// otherwise it snaps shut. For a 1000 px screen, a release at
									// margin 300 opens and one at 200 closes.
									AnimateMenuFragment(rlpMain.leftMargin > (nvkMetrics.screenWidth * 0.25));
								}
								break;
						}
					} catch (Exception ex){
					}
					return result;
				}
			});

			
			
			/*
			 * Right handle
			 */
			viewRightHandler.setOnTouchListener(new View.OnTouchListener() {
				// No time threshold here, unlike the left handle: any move drags the main screen
				// back toward closed. The handler always returns true, so it keeps every event of
				// the gesture.
				private int downX = 0;
				
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = true;
					try{
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_DOWN:
								downX = (int)event.getX();
								break;
								
							case MotionEvent.ACTION_MOVE:
								if (allowMove){
									int curX = ((int)event.getX() - downX);
									// The drag offset is relative to the open position and limited
									// to [minHideX, 0], so the screen can only move left from
									// maxShowX.
									if (curX > maxHideX) curX = maxHideX;
									if (curX < minHideX) curX = minHideX;
									// For 1000 px, a -300 px drag gives a margin of 875 - 300 =
									// 575.
									rlpMain.setMargins(maxShowX + curX, 0, Integer.MIN_VALUE, Integer.MIN_VALUE);
									viewMainScreen.setLayoutParams(rlpMain);
									
									if (curX < minHideX){
										allowMove = false;
										AnimateMenuFragment(false);										
									}
								}
								break;
								
							case MotionEvent.ACTION_UP:
								allowMove = true;
								// The menu stays open only if the main screen is still past three
								// quarters of the width. For 1000 px, a release at 760 keeps it
								// open and one at 575 closes it.
								AnimateMenuFragment(rlpMain.leftMargin > (nvkMetrics.screenWidth * 0.75));
								break;
						}
					} catch (Exception ex){
					}
					return result;
				}
			});
			
			
			
			/*
			 * List view item clicked
			 */
			viewMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The clicked entry carries its FRAGMENT id, which picks the branch in
					// onMenuItemSelected.
					MenuItemObject mi = (MenuItemObject) parent.getItemAtPosition(position);
					onMenuItemSelected(mi);
				}
			});
		} catch (Exception ex){
			nvkErrorHandler.PrintError(ex);
		}
	}
	
	
	/*
	 * Gesture detector mostly for single tap detection
	 */
	static class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Set by onSingleTapConfirmed and cleared by the left handle's touch listener after it
		 * skips that event.
		 */
		public boolean singleTap = false;
		
		private MyGestureDetector() {}
		
		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			// The raised flag tells the next left-handle event to stop.
			singleTap = true;
			// The tap event is re-dispatched to the main layout 50 ms later, so the view under the
			// handle reacts as if the handle were not there.
			try {
				// Forward the tap to the main layout after a short delay
				(activity.findViewById(R.id.new_front_layout)).postDelayed(new Runnable() {
					public void run() {
						activity.findViewById(R.id.new_front_layout).dispatchTouchEvent(e);
					}
				}, 50);
			} catch (Exception ex) {}
			// Returning false leaves the tap unconsumed by the gesture listener itself.
			return false;
		}
	}	
	
	
	
	
	
	/**
	 * Checks if a point is inside a view's on-screen bounds
	 */
	private static boolean isPointInsideView(float x, float y, View view) {
		// Both the point and the view position are in screen coordinates, and the bounds are
		// inclusive on all four edges. For a view at (100, 50) that is 40x40, the point (140, 90)
		// counts as inside.
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

		// point is inside view bounds
		if ((x >= viewX) && (x <= (viewX + view.getWidth())) && (y >= viewY)
				&& (y <= (viewY + view.getHeight())))
			return true;
		else
			return false;
	}
	
	/**
	 * Performs click on the first apparent behind view on touched position
	 */
	private static void performClickInBehindView(MotionEvent event){
		try{
			// Candidate views are checked in a fixed order, and only the first visible one
			// containing the raw touch point is clicked. Ids missing from the current layout give
			// null and are skipped.
			View viewBehind = activity.findViewById(R.id.menu_button);
			if (viewBehind != null){
				if (viewBehind.getVisibility() == LinearLayout.VISIBLE){
					if (isPointInsideView(event.getRawX(), event.getRawY(), viewBehind)){
						viewBehind.performClick();
						return;
					}
				}
			}

			viewBehind = activity.findViewById(R.id.kalathi_button);
			if (viewBehind != null){
				if (viewBehind.getVisibility() == LinearLayout.VISIBLE){
					if (isPointInsideView(event.getRawX(), event.getRawY(), viewBehind)){
						viewBehind.performClick();
						return;
					}
				}
			}

			viewBehind = activity.findViewById(R.id.search_button);
			if (viewBehind != null){
				if (viewBehind.getVisibility() == LinearLayout.VISIBLE){
					if (isPointInsideView(event.getRawX(), event.getRawY(), viewBehind)){
						viewBehind.performClick();
						return;
					}
				}
			}

			viewBehind = activity.findViewById(R.id.filter_button);
			if (viewBehind != null){
				if (viewBehind.getVisibility() == LinearLayout.VISIBLE){
					if (isPointInsideView(event.getRawX(), event.getRawY(), viewBehind)){
						viewBehind.performClick();
						return;
					}
				}
			}

			viewBehind = activity.findViewById(R.id.orderby_button);
			if (viewBehind != null){
				if (viewBehind.getVisibility() == LinearLayout.VISIBLE){
					if (isPointInsideView(event.getRawX(), event.getRawY(), viewBehind)){
						viewBehind.performClick();
						return;
					}
				}
			}

			viewBehind = activity.findViewById(R.id.home_banner);
			if (viewBehind != null){
				if (viewBehind.getVisibility() == LinearLayout.VISIBLE){
					if (isPointInsideView(event.getRawX(), event.getRawY(), viewBehind)){
						viewBehind.performClick();
						return;
					}
				}
			}
		} catch (Exception ex){
			nvkErrorHandler.PrintError(ex);
		}
	}
	
	
	
	
	
	
	
	/********************************************************************************************************************/
	/**
	 * Show or hide the menu
	 */
	public static void toggleMenu(){
		// The direction comes from isShowingMenu, which AnimateMenuFragment sets at the start of
		// each slide. Calling this twice quickly therefore reverses a slide that has not finished.
		AnimateMenuFragment(!isShowingMenu);
	}
	
	

	
	private static void AnimateMenuFragment(boolean makeVisible){
		// Blocks handle dragging for the length of the animation. onAnimationEnd restores it.
		allowMove = false;
		final int marginStart = rlpMain.leftMargin;
		// The slide always starts from the current margin, so a half-dragged screen finishes from
		// where the finger left it.
		final int marginEnd = (makeVisible ? maxShowX : minShowX);
		// Set before the animation runs, so menu clicks and CloseWebOverlay already see the target
		// state during the slide.
		isShowingMenu = makeVisible;
		
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Linear interpolation of the left margin. From 300 toward 875 at interpolatedTime
				// 0.5 this gives 300 + 575 * 0.5 = 587. DecelerateInterpolator makes the time
				// value rise fast at first and slow near the end.
				rlpMain.setMargins((int) (marginStart + ((marginEnd - marginStart) * interpolatedTime)), 0, Integer.MIN_VALUE, Integer.MIN_VALUE);
				viewMainScreen.setLayoutParams(rlpMain);
			}
		};
		animation.setDuration(ANIMATION_DURATION);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation) {
				// The handles swap only once the slide is complete, so the handle being dragged
				// stays in place during the animation.
				allowMove = true;
				viewLeftHandler.setVisibility(isShowingMenu ? LinearLayout.GONE : LinearLayout.VISIBLE);
				viewRightHandler.setVisibility(isShowingMenu ? LinearLayout.VISIBLE : LinearLayout.GONE);
			}

		});
		animation.setInterpolator(new DecelerateInterpolator());
		// Any slide still running is cancelled first, so two slides never write the margin at the
		// same time.
		viewMainScreen.clearAnimation();
		viewMainScreen.startAnimation(animation);
	}

	
	
	

	/*
	 * Array adapter for menu items
	 */
	
	private static class MenuArrayAdapter extends ArrayAdapter<MenuItemObject> {
		
		public MenuArrayAdapter(Context context, int resource, ArrayList<MenuItemObject> items) {
			super(context, resource, items);
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			try{
				// Recycled rows are reused as they come, and new ones are inflated without a
				// parent. Icon and label are then overwritten, so a reused row never keeps stale
				// content.
				if (view == null) {
					LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(R.layout.menu_item_layout, null);
				}
				
				// Reads the shared list directly. That list is the same one the adapter was built
				// with, so positions match.
				MenuItemObject mi = menuItemsList.get(position);
				view.setTag(mi.Id);
				
				// IMAGE
				((ImageView)view.findViewById(R.id.ivMenuIcon)).setImageResource(mi.ImageResourceId);
	
				// LABEL
				((nvkTextView)view.findViewById(R.id.tvMenuLabel)).setText(activity.getString(mi.StringResourceId));
				return view;
			} catch(Exception ex){
			}
			return view;
		}
	}
	
	
	/*
	 * Class that describes menu item properties
	 */
	static class MenuItemObject {
		/**
		 * Decides which branch of onMenuItemSelected the item runs. The two resource ids supply
		 * the label and the icon.
		 */
		private FRAGMENT Id;
		private int StringResourceId;
		private int ImageResourceId;
		
		public MenuItemObject(FRAGMENT Id, int StringResourceId, int ImageResourceId){
			this.Id = Id;
			this.StringResourceId = StringResourceId;
			this.ImageResourceId = ImageResourceId;
		}
	}
	
	

	/**
	 * Update menu items depending on user's login status
	 */
	public static void updateMenuItems() {
		// The list is cleared and rebuilt from the login state. Logged out it holds ten entries,
		// starting with Register; logged in it holds nine, with Login showing as Logout. In debug
		// mode one extra clear-data entry is added at the end.
		menuItemsList.clear();
		
		// Register menu item
		if (!ApplicationClass.isLoggedIn)
			menuItemsList.add(new MenuItemObject(FRAGMENT.REGISTER, R.string.menu_register, R.drawable.swipe_menu_login));
		
		// Login/Logout menu item and account menu item
		int stringResourceId = (ApplicationClass.isLoggedIn ? R.string.menu_logout : R.string.menu_login);
		int drawableResourceId = (ApplicationClass.isLoggedIn ? R.drawable.swipe_menu_login : R.drawable.swipe_menu_login);
		// The LOGIN item is kept in both states, and onMenuItemSelected checks isLoggedIn again to
		// choose between logout and login.
		menuItemsList.add(new MenuItemObject(FRAGMENT.LOGIN, stringResourceId, drawableResourceId));
		menuItemsList.add(new MenuItemObject(FRAGMENT.ACCOUNT, R.string.menu_account, R.drawable.swipe_menu_account));
		
		// Other menu items
		menuItemsList.add(new MenuItemObject(FRAGMENT.ORDERS, R.string.menu_orders, R.drawable.swipe_menu_orders));
		menuItemsList.add(new MenuItemObject(FRAGMENT.WISHLIST, R.string.wishlist, R.drawable.swipe_menu_wishlist));
		menuItemsList.add(new MenuItemObject(FRAGMENT.HISTORY, R.string.menu_history, R.drawable.swipe_menu_history));
		menuItemsList.add(new MenuItemObject(FRAGMENT.PREFERENCES, R.string.menu_preferences, R.drawable.swipe_menu_preferences));
		menuItemsList.add(new MenuItemObject(FRAGMENT.CONTACT, R.string.menu_contact, R.drawable.swipe_menu_contact));
		menuItemsList.add(new MenuItemObject(FRAGMENT.ABOUT, R.string.menu_about, R.drawable.swipe_menu_about));
		menuItemsList.add(new MenuItemObject(FRAGMENT.EXIT_APPLICATION, R.string.menu_exit, R.drawable.swipe_menu_exit));
		

		/*
		 * For debugging purposes
		 */
		if (ApplicationClass.DEBUG_MODE)
			menuItemsList.add(new MenuItemObject(FRAGMENT.DEBUG, R.string.menu_clear_data, R.drawable.ic_launcher));
		
		
		// Update menu adapter
		if (menuAdapter != null)
		menuAdapter.notifyDataSetChanged();
	}
	
	
	
	
	
	/********************************************************************************************************************/
	@SuppressWarnings("deprecation")
	public static void onMenuItemSelected(MenuItemObject item){
		// Clicks are ignored unless the menu is open or opening, as set by AnimateMenuFragment.
		if (!isShowingMenu) return;
		
		// Close the menu itself, when not showing login or register dialog
		if (item.Id != FRAGMENT.LOGIN && item.Id != FRAGMENT.REGISTER)
			toggleMenu();
		
		
		// The menu starts closing before the chosen screen opens. LOGIN and REGISTER leave it
		// open, because they only open a dialog above it.
		switch(item.Id){
			
			/*
			 * Regular fragment replacement menu items
			 */
			case ACCOUNT:
				// The stored account data is loaded and shown in the account screen dialog.
				AccountInfo accInfo = (new AccountInfo()).GetDataFromUserPreferences();
				(new AccountScreen()).ShowDialog(activity, activity, accInfo, false, true, true, false, null, false);
				break;
				
			case ABOUT:
				// The default request parameters become the query string of the version-news page,
				// which opens in the overlay's version-news style.
				String url = nvkRemote.BuildUrlFromNameValuePair(nvkRemote.GetDefaultNameValuePairs());
				url = "http://www.shop.example/android/app_version_news.php?" + url;
				SwipeMenu.ShowWebOverlay(url, true);
				break;
				
			case CONTACT:
				WebViewScreen.Show("http://www.shop.example/android/company");
				break;
				
			case HISTORY:
				// The history screen is reset to not showing items before it is shown.
				HistoryFragment.showingItems = false;
				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HISTORY, null, null);
				break;
				
			case HOME:
				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HOME, null, null);
				break;
				
			case ORDERS:
				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ORDERS, null, null);
				break;
				
			case PREFERENCES:
				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.PREFERENCES, null, null);
				break;
				
			case WISHLIST:
				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.WISHLIST, null, null);
				break;
				
			
			
			/********************************************************************************************************************/
			case LOGIN:
				// While logged in, this entry acts as logout. A confirmation dialog is shown, and
				// the user name is put in place of the ### marker in the message.
				if (ApplicationClass.isLoggedIn){
					
					// Alert dialog to inform user that he will be logged out 
					try{
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(activity.getResources().getString(R.string.swipe_menu_logout_config_msg).replace("###", ApplicationClass.Username));
						builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						// The toast is shown first. Deleting the data is then posted to the
						// handler of the current thread, so it runs on a later message after the
						// click returns.
						builder.setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Delete all user data
								Toast.makeText(activity, R.string.login_deleting_user_data, Toast.LENGTH_LONG).show();
								
								(new Handler()).post(new Runnable() {
									public void run() {
										SwipeMenu.activity.DeleteAllUserData();
									}
								});
							}
						});
						AlertDialog dialog = builder.create();	
						dialog.show();					
					} catch (Exception ex){}
					
				} else {
					// Only one login dialog is opened at a time. The caller is set on the static
					// field before the dialog is shown.
					if (!LoginDialog.isDialogAlreadyOpened){
						final LoginDialog loginDialog = new LoginDialog();
						// The dialog caller is a static field, so it must be set before show().
						LoginDialog.dialogCaller = activity;
						loginDialog.show(ExtendedFragmentManager.fragmentManager, "dialog");
					}
				}

				break;
			
			
			
			/********************************************************************************************************************/
			case EXIT_APPLICATION:
				ApplicationClass.ExitApplication();
				break;
				
				
				
				
			/********************************************************************************************************************/
			case REGISTER:
				// A register dialog is shown when logged in, or when no login dialog is open.
				if (ApplicationClass.isLoggedIn || !LoginDialog.isDialogAlreadyOpened){
					final RegisterDialog registerDialog = new RegisterDialog();
					RegisterDialog.dialogCaller = activity;
					registerDialog.show(ExtendedFragmentManager.fragmentManager, "dialog");
				}				
				break;
				
				
				
				/**
				 * Debugging purposes only
				 */
			case DEBUG:
				try {									
					// Each clean-up step catches its own errors, so a failure in one still lets
					// the later steps run.
					nvkLocalFiles.DeleteDirectory(activity.getFilesDir());
				} catch (Exception ex){ nvkErrorHandler.PrintError(ex); }

				// The files directory is made again at once after the delete, so later file writes
				// have a place to go.
				if (!(new File(nvkLocalFiles.FilesDirectory).exists())) {
					try {					
						(new File(nvkLocalFiles.FilesDirectory)).mkdirs();
					} catch (Exception ex){ nvkErrorHandler.PrintError(ex); }
				}

				
				// A size limit of 0 asks the cache clean-up to remove everything it manages.
				nvkLocalFiles.ClearCacheBySize(0);

				// The account preferences are wiped, then the current user name and the encoded
				// password are written back, so the user stays signed in after the reset.
				nvkActivities.currentActivity.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().clear().commit();
				nvkActivities.currentActivity.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("username", ApplicationClass.Username).commit();
				nvkActivities.currentActivity.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("password", nvkStrings.EncryptAscii(ApplicationClass.Password)).commit();
				
				
				Toast.makeText(activity, "Cache directory cleared\nFiles directory cleared\nUser preferences cleared\nUser gredentials restored", Toast.LENGTH_LONG).show();
				
				break;
		}
	}

	
	
	
	
	
	/********************************************************************************************************************/
	public static void CloseWebOverlay(){
		try{
			// Marks the news for the installed version number as seen, using the key
			// version_news_<version>.
			activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("version_news_" + nvkGeneral.getVersionInt(ApplicationClass.context), 1).commit();

			// The view changes are posted to the overlay's own view, so they run on its message
			// queue.
			activity.findViewById(R.id.new_front_webbrowser_base).post(new Runnable() {
				public void run() {								
					try{
						activity.findViewById(R.id.new_front_webbrowser_base).setVisibility(View.GONE);
						// The handle that matches the current menu state is restored, undoing what
						// ShowWebOverlay hid.
						activity.findViewById(SwipeMenu.isShowingMenu ? R.id.new_front_right_handle : R.id.new_front_left_handle).setVisibility(View.VISIBLE);
						
						nvkWebView viewWebOverlay = (nvkWebView) activity.findViewById(R.id.new_front_webbrowser_web);
						// Loading an empty page clears the previous content, so it does not flash
						// when the overlay opens next time.
						viewWebOverlay.loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);
						
						if (Build.VERSION.SDK_INT >= 11)
							viewWebOverlay.setBackgroundColor(0x01000000);
						else
							viewWebOverlay.setBackgroundColor(Color.TRANSPARENT);
						
					} catch (Exception ex){ }					
				}
			});
		} catch (Exception ex){
			nvkErrorHandler.PrintError(ex);
		}

		// These flags are reset outside the try, so they are updated even if the view work above
		// fails.
		WebOverlayFrame.Appeared = true;
		WebOverlayFrame.Url = "";
		WebOverlayFrame.isVisible = false;
	}
	
	/**
	 * Static state describing the overlay: the requested URL as passed in, its style, whether it
	 * has been closed at least once, and whether it is open now.
	 */
	public static class WebOverlayFrame{
		public static String Url = "";
		public static boolean isVersionNews = false;
		public static boolean Appeared = false;
		public static boolean isVisible = false;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public static void ShowWebOverlay(String Url, boolean isVersionNews){
		try{
			// The URL is stored before the relative-path prefixing below, so Url keeps the
			// caller's form.
			WebOverlayFrame.Url = Url;
			WebOverlayFrame.isVersionNews = isVersionNews;
			WebOverlayFrame.isVisible = true;
			
			
			View viewRoot = activity.findViewById(R.id.base);
			View viewSwipeLeftHandler = viewRoot.findViewById(R.id.new_front_left_handle);
			View viewSwipeRightHandler = viewRoot.findViewById(R.id.new_front_right_handle);
			View viewWebOverlayBase = viewRoot.findViewById(R.id.new_front_webbrowser_base);
			View viewWebOverlayFrame = viewRoot.findViewById(R.id.new_front_webbrowser_frame);
			View viewWebOverlayClose = viewRoot.findViewById(R.id.new_front_webbrowser_close);
			nvkWebView viewWebOverlay = (nvkWebView) viewRoot.findViewById(R.id.new_front_webbrowser_web);
			
			// Both handles are hidden while the overlay is up, so no swipe can open or close the
			// menu behind it.
			viewSwipeLeftHandler.setVisibility(View.GONE);
			viewSwipeRightHandler.setVisibility(View.GONE);

			
			// Version news is shown opaque and at close zoom with no zoom controls. Other pages
			// are transparent, zoomable and use a wide viewport.
			viewWebOverlay.isTransparent = !isVersionNews;
			viewWebOverlay.getSettings().setJavaScriptEnabled(true);
			viewWebOverlay.getSettings().setSupportZoom(!isVersionNews);
			viewWebOverlay.getSettings().setUseWideViewPort(!isVersionNews);
			viewWebOverlay.getSettings().setBuiltInZoomControls(!isVersionNews);
			viewWebOverlay.getSettings().setDefaultZoom(isVersionNews ? WebSettings.ZoomDensity.CLOSE : WebSettings.ZoomDensity.FAR);
			viewWebOverlay.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			viewWebOverlay.setInitialScale(isVersionNews ? 0 : 1);
		    // Links to the app host close the overlay and are turned into an intent by UrlParser.
		    // Returning true keeps the web view from loading them. All other links load in place.
		    viewWebOverlay.setWebViewClient(new WebViewClient() {
		    	// When a url is loaded
		         @Override
		         public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        	// App links close the overlay and are opened by the application
		        	if (url.toLowerCase().startsWith("http://app.catalog.example") || url.toLowerCase().startsWith("https://app.catalog.example")){
		    			// Closed first, so the activity started next appears without the overlay
		    			// left over it.
		    			SwipeMenu.CloseWebOverlay();
		    			
		    			try{
		    				// The intent is started only when the parser returns one. Failures are
		    				// swallowed and the link is still consumed.
		    				Intent intent = UrlParser.ParseUrlString(url);
		    				if (intent != null)
		    					activity.startActivity(intent);
		    			} catch (Exception ex){}
		        	    return true;
		        	} else {
		        	    return false;
		        	}
		         }
		   });
		   

			// Asset pages load as they are. Image URLs are wrapped in a full-width img page.
			// Anything else is treated as a site URL.
			if (Url.toLowerCase().startsWith("file:///android_asset/")){		// Assets
				viewWebOverlay.loadUrl(Url);
				
			} else if (Url.toLowerCase().endsWith(".png") || Url.toLowerCase().endsWith(".jpg") || Url.toLowerCase().endsWith(".gif")){		// Display image directly
				// The wide viewport, FAR zoom and scale 1 set here replace the version-news
				// settings above, so the image fits the width.
				String htmlData = "<html><body><img src=\"" + Url + "\" width=\"100%\" /></body></html>";
				viewWebOverlay.getSettings().setUseWideViewPort(true);
				viewWebOverlay.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
				viewWebOverlay.setInitialScale(1);
				viewWebOverlay.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
			
			} else {
				// A path without an http prefix is joined to the site root with exactly one slash
				// between them, so "promo" and "/promo" give the same URL.
				if (!Url.toLowerCase().startsWith("http"))
					if (!Url.toLowerCase().startsWith("/"))
						Url = "http://www.shop.example/" + Url;
					else
						Url = "http://www.shop.example" + Url;
					
				viewWebOverlay.loadUrl(Url);
			}
			
			
			
			// Transparent pages need both the background drawable removed and a background colour
			// set. Otherwise the view's default background would cover what lies behind.
			if (!isVersionNews){
				Compatibility.setBackground(viewWebOverlay, null);
				if (Build.VERSION.SDK_INT >= 11)
					viewWebOverlay.setBackgroundColor(0x01000000);
				else
					viewWebOverlay.setBackgroundColor(Color.TRANSPARENT);
			} else {
				viewWebOverlay.setBackgroundColor(Color.WHITE);
			}
			
			
			
			
			// Only version news gets the framed, dimmed look and a close button. Other pages can
			// only be closed through an app link or CloseWebOverlay.
			if (isVersionNews){
				Compatibility.setBackground(viewWebOverlayBase, activity.getResources().getDrawable(R.drawable.box_shadow));
				viewWebOverlayFrame.setBackgroundColor(Color.parseColor("#AA000000"));
				viewWebOverlayClose.setVisibility(View.VISIBLE);
	
				
				// The listener is set again on every show, which replaces any earlier one.
				viewWebOverlayClose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CloseWebOverlay();
					}
				});
			} else {
				Compatibility.setBackground(viewWebOverlayBase, null);
				viewWebOverlayFrame.setBackgroundColor(Color.TRANSPARENT);
				viewWebOverlayClose.setVisibility(View.GONE);
			}
			
			
			
			// The overlay is brought to the front so it draws above the main screen and menu.
			viewWebOverlayBase.setVisibility(View.VISIBLE);
			viewWebOverlayBase.bringToFront();

			
			// Disable event handling of every view below the web overlay
			viewWebOverlayBase.setOnTouchListener(null);
			// The listener consumes every touch that reaches the overlay base, so nothing under
			// the overlay receives it.
			viewWebOverlayBase.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		} catch (Exception ex){
			// Any failure while setting up the overlay hides it again and resets its state.
			CloseWebOverlay();
		}
	}
}
