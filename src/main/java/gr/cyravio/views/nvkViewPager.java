/*
 * A ViewPager that, when dispatchTouch is set, asks listed parent views to stop intercepting
 * touches each time it checks for interception. The parents are found by id through the activity
 * field, so that must be set whenever dispatchTouch is on and parentIds is not empty. Detaching
 * from the window clears the adapter, views and references unless keep_contents is set.
 */
package gr.cyravio.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

public class nvkViewPager extends ViewPager {
    public boolean dispatchTouch = false;
    public Activity activity;
    /**
     * View ids looked up through activity on every intercept check rather than held as views.
     */
    public ArrayList<Integer> parentIds = new ArrayList<Integer>();
    public boolean keep_contents = false;

    public nvkViewPager(Context context) {
        super(context);
    }
    public nvkViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent v) {
		// Keep the listed parent views from stealing the touch events
		if (dispatchTouch && parentIds != null) {
			View parentObject;
	        for (int i = 0; i < parentIds.size(); i++){
	        	parentObject = activity.findViewById(parentIds.get(i)); 
	            if (parentObject != null){
	               // Only ViewPager, ListView, ScrollView and GridView parents are told; a view of
	               // any other type is ignored.
	               if (parentObject instanceof ViewPager) {
	            	   ((ViewPager)parentObject).requestDisallowInterceptTouchEvent(true);
	               } else if (parentObject instanceof ListView) {
	            	   ((ListView)parentObject).requestDisallowInterceptTouchEvent(true);
	               } else if (parentObject instanceof ScrollView) {
    	        	   ((ScrollView)parentObject).requestDisallowInterceptTouchEvent(true);
	               } else if (parentObject instanceof GridView) {
    	        	   ((GridView)parentObject).requestDisallowInterceptTouchEvent(true);
	               }
	            }
	        }
		}
	    // The superclass still decides whether this pager itself intercepts the event.
	    return super.onInterceptTouchEvent(v);
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();	    
		// Unless keep_contents is set, detaching drops the adapter, activity, parentIds and child
		// views. After that, a dispatchTouch intercept has no parents to notify until parentIds is
		// reassigned.
		if (!keep_contents) {
		    try {
		    	setAdapter(null);
		    } catch (Exception ex) {}
		    if (parentIds != null) parentIds.clear();
			activity = null;
		    parentIds = null;
		    try {
		    	removeAllViews();
		    } catch (Exception ex) {}
		}
	}
}
