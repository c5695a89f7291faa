/*
 * Shows shops as markers on a Google map. The shops come from the public static list, unless the
 * intent carries coordinates, name and address. In that case a one-shop list is built and that
 * shop becomes the selected one. onCreate sets the layout, enables the my-location layer, reads
 * the app signatures and then builds the markers. The camera jumps to the selected shop and zooms
 * to 15, and three seconds later a loading overlay fades out.
 */
package gr.cyravio.pc1.activities;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.structures.Katastima;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkErrorHandler;

import java.security.MessageDigest;
import java.util.ArrayList;

public class MapActivity extends FragmentActivity
{
	/**
	 * A static reference to "this" activity
	 */
	private static Activity staticThis;
	/**
	 * A list with all the shops
	 */
	public static ArrayList<Katastima> shops;
	/**
	 * The name of the selected shop
	 */
	public static String selectedShopName;

	/**
	 * The map view to display loading
	 */
	private View viewWait = null;
	/**
	 * Google's map object
	 */
	private GoogleMap map;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any setup failure, including a missing map fragment, goes to PostError instead of
        // crashing the activity.
        try
        {
			//set the static activity
	        staticThis = this;

	        setContentView(R.layout.map_base);
	        nvkActivities.ActivityOpened(this);
	        
	        
	        //add selected shop if any in bundle passed
	        String pointCoordinates = null;
    	    String pointName = null;
    	    String pointAddress = null;
    		// Each extra is read on its own; getStringExtra returns null for an absent key.
    		try
    		{
	    		pointCoordinates = getIntent().getStringExtra("coordinates");
    		}
    		catch(Exception ex)
            {
    		}
    		try
    		{
	    		pointName = getIntent().getStringExtra("name");
    		}
    		catch(Exception ex)
            {
    		}
    		try
    		{
	    		pointAddress = getIntent().getStringExtra("address");
    		}
    		catch(Exception ex)
            {
    		}
    		
	    	// Only when all three extras are present is the static list replaced by a single shop
	    	// that is also selected. Otherwise whatever list is already in shops is shown.
	    	if(pointCoordinates != null && pointName != null && pointAddress != null)
	    	{
        		Katastima newKat = new Katastima();
        		newKat.Coordinates = pointCoordinates;
        		newKat.Name = pointName;
        		newKat.Address = pointAddress;
        		shops = new ArrayList<Katastima>();
        		shops.add(newKat);
        		selectedShopName = pointName;
	    	}
	    	
	        //get wait view
	        viewWait = findViewById(R.id.map_wait_container);
	        
	        //get the map
	    	map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	    	//show My-Location
	    	map.setMyLocationEnabled(true);
	    	//check if it can be used as Google Maps API
	    	getShaKey();
	    	
	    	//create markers
	    	CreateMarkers();
        }
    	catch(Exception ex)
    	{
    		nvkErrorHandler.PostError(ex);
    	}
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        nvkActivities.currentActivity = this;
		try { System.gc(); } catch(Exception ex){}
        if(this.isFinishing()) nvkActivities.ActivityClosed(this);        
    }

    @Override
    protected void onPause()
    {
        super.onPause();
		try { System.gc(); } catch(Exception ex){}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Returns true without adding items, so the menu is empty.
    	return true;
    }
    
    /**
     * Creates markers for all the shops (stored to "shops" array list)
     */
    private void CreateMarkers()
    {
    	try
    	{
    		// A null list adds no markers and also skips the zoom and the fade, so the wait view
    		// stays visible.
    		if(shops != null)
    		{
    			//put all shops to the map
	    		int i = 0;
	    		for(i = 0; i < shops.size(); i++)
	    		{
	    			Katastima curShop = shops.get(i);
	    			LatLng coords = null;

	    			//parse latlongs
		    		String[] parts = curShop.Coordinates.split(",");
		    		try
		    		{
		    			// Coordinates are stored longitude first, so "23.7,37.9" becomes
		    			// LatLng(37.9, 23.7). A missing second part or non-numeric text leaves
		    			// coords null.
		    			coords = new LatLng(Double.parseDouble(parts[1]),Double.parseDouble(parts[0]));
		    		}
		    		catch(Exception ex)
		    		{
		    		}
		    		//no coords available, continue
		    		if(coords == null)
		    		{
		    			// A shop with unusable coordinates gets no marker, and the loop moves on
		    			// to the next shop.
		    			continue;
		    		}
		    		
		    		MarkerOptions marker = new MarkerOptions().position(coords).title(curShop.Name).snippet(curShop.Address);
	    			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
	    			// The map keeps only one info window open at a time, so the last marker added
	    			// ends up showing its window.
	    			map.addMarker(marker).showInfoWindow();

	    			// The name match is exact and case-sensitive. If several shops share the name,
	    			// the camera ends on the last of them.
	    			if(selectedShopName != null && curShop.Name.equals(selectedShopName))
		    		{
	    				// Jumps at once, without animation, to the shop centred at street-level
	    				// zoom 15.
	    				map.moveCamera(CameraUpdateFactory.newLatLngZoom(coords,15));
		    		}
	    		}
	    		
	    		//zoom in
	    		map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
				
	    		//action will occure after 3 secs
	            final android.os.Handler handler = new android.os.Handler();
	            // After 3000 ms, by which time the 2000 ms zoom has ended, the overlay fades from
	            // opaque to transparent over 1000 ms. It is then set to GONE so it no longer takes
	            // up layout space or touches.
	            handler.postDelayed(new Runnable()
	            {
	                @Override
	                public void run()
	                {
	            		try
	            		{
	        		    	//fade-out the wait view
	        		    	AlphaAnimation fadeImage = new AlphaAnimation(1,0);
	        		    	fadeImage.setDuration(1000);
	        		    	fadeImage.setRepeatCount(0);
	        		    	fadeImage.setAnimationListener(new Animation.AnimationListener()
	        		      	{
	        					@Override
	        					public void onAnimationStart(Animation animation) {}
	        					
	        					@Override
	        					public void onAnimationRepeat(Animation animation) {}
	        					
	        					@Override
	        					public void onAnimationEnd(Animation animation)
	        					{
	        		    	    	//hide image if fade-out animation finished!!
	        					   viewWait.setVisibility(View.GONE);
	        					}
	        		      	});
	        		    	// Drops any animation already running on the view so the fade starts
	        		    	// from full opacity.
	        		    	viewWait.clearAnimation();
	        		    	viewWait.startAnimation(fadeImage);
	            		}
	            		catch(Exception ex)
	            		{
	            		}
                	
	                }
	            }, 3000);

    		}
    	}
		catch(Exception ex)
		{
			nvkErrorHandler.PrintError(ex);
		}
    }

    /**
     * Reads the app's signatures and computes their SHA digest (used for Google Maps)
     */
    private void getShaKey()
	{
    	try {
    	    // For each signing certificate a SHA digest is fed its bytes and an info line is
    	    // logged. Any failure, such as the package not being found, only prints a stack trace.
    	    PackageInfo info = getPackageManager().getPackageInfo("gr.cyravio.pc1", PackageManager.GET_SIGNATURES);
    	    for (Signature signature : info.signatures) {
    	        MessageDigest md = MessageDigest.getInstance("SHA");
    	        md.update(signature.toByteArray());
    	        Log.i("MapScreen", "Connected to Google Services for Google Map usage");
    	    }
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}		
	}
    
    
	/**
	 * Remotely finishes the activity (uses the static reference to the activity)
	 */
	public static void RemoteFinish()
	{
		// Finishes whichever instance was created last, since onCreate overwrites the static
		// reference.
		staticThis.finish();
	}

}
