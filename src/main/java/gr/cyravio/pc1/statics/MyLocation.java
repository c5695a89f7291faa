/*
 * Keeps a static position in Latitude and Longitude and measures distances from it. init seeds the
 * position from the GPS provider's last fix, then listens on the best enabled provider. Listening
 * stops at the first new fix or when a 30-second timer calls pause, whichever comes first. pause
 * and resume swallow every error, so calling them before init or after ClearVariables has no
 * effect.
 */
package gr.cyravio.pc1.statics;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import gr.cyravio.statics.nvkErrorHandler;

public class MyLocation {
  private static LocationManager mgr;
  private static String best;
  private static Location location;
  private static LocationListener locationListener;
  /**
   * Minimum time between updates in milliseconds, passed to requestLocationUpdates together with a
   * 10-metre minimum distance.
   */
  private static long INTERVAL=10000;
  /**
   * Both stay 0 until a fix arrives, so distances measured before then are taken from latitude 0,
   * longitude 0.
   */
  public static double Latitude=0;
  public static double Longitude=0;
  
  public static void init(Activity activity){
    try {
      mgr = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
      Criteria c = new Criteria();
      c.setAccuracy(Criteria.ACCURACY_FINE);
      c.setAltitudeRequired(false);
      c.setBearingRequired(false);
      c.setCostAllowed(true);
      c.setPowerRequirement(Criteria.POWER_LOW);
      // true limits the choice to enabled providers. If none matches, best is null and the request
      // in resume fails silently.
      best = mgr.getBestProvider(c, true);
      // The seed comes from the GPS provider, not from the provider chosen as best.
      location = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      if (null != location) {
        Latitude = location.getLatitude();
        Longitude = location.getLongitude();
      }
      locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {}
        @Override
        public void onProviderEnabled(String s) {}
        @Override
        public void onProviderDisabled(String s) {}
        @Override
        public void onLocationChanged(Location location) {
          if (location != null) {
            Latitude = location.getLatitude();
            Longitude = location.getLongitude();
            // Stops listening after the first fix, so each init call updates the position once.
            pause();
            Log.d("MyLocation", "Provider: " + best + " Latitude: " + Latitude + " Longitude: " + Longitude);
          }
        }
      };
      resume();
      timer=new java.util.Timer();
      timer.schedule(new java.util.TimerTask() {
        @Override
        public void run() {
          pause();
        }
      }, 30000);
	  } catch (Exception e) {
      nvkErrorHandler.PrintError(e);
    }
  }

  public static void pause(){
    try {
      mgr.removeUpdates(locationListener);
    } catch (Exception e) {
    }
  }

  public static void resume(){
    try {
      mgr.requestLocationUpdates(best, INTERVAL, 10, locationListener);
    } catch (Exception e) {
    }
  }

  // Takes KML coordinates ("longitude,latitude,...") and returns the distance from the current location
  public static double calcDistande(String kmlCoordinates){
    double distance = 0.0;

    try{
      // Index 1 is read as latitude and index 0 as longitude, so "23.7,37.9,0" gives latitude 37.9
      // and longitude 23.7. Null, short or unparsable input returns 0.0.
      String[] latitude = kmlCoordinates.split(",");
      distance = calcDistance(Float.parseFloat(latitude[1]),Float.parseFloat(latitude[0]));
    }catch(Exception e){
    }
    return distance;
  }

  // Spherical law of cosines; coordinates in degrees
  public static double calcDistance(float latitude, float longitude){
    float toRadians=57.2940030f;
    double a=latitude/(double)toRadians;
    double b=longitude/(double)toRadians;
    double a1=Latitude/toRadians;
    double b1=Longitude/toRadians;
    double distance = 0.0;
    double arccos_x = 0.0;
    try{
      // c plus d equals cos a times cos a1 times the cosine of the longitude difference. Adding e
      // gives the cosine of the central angle, which is 1 for the same point, so the distance
      // there comes out as 0.
      double c = Math.cos(a)*Math.cos(b)*Math.cos(a1)*Math.cos(b1);
      double d = Math.cos(a)*Math.sin(b)*Math.cos(a1)*Math.sin(b1);
      double e = Math.sin(a)*Math.sin(a1);
      // Rounding can push the sum slightly above 1, so it is kept within [-1, 1] before acos.
      arccos_x = Math.acos(Math.min(1.0, Math.max(-1.0, c+d+e)));
      // The central angle in radians is scaled by 6366000 to give the distance.
      distance = 6366000*arccos_x;
    }catch(Exception e){
    }
    return distance;
  }
  
  public static void ClearVariables()
  {
  	try { mgr = null; } catch (Exception ex) {}
  	try { location = null; } catch (Exception ex) {}
  	try { locationListener = null; } catch (Exception ex) {}
  	try { timer = null; } catch (Exception ex) {}
  }
  
  private static java.util.Timer timer = null;
}
