package gr.cyravio.pc1.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The store map, opened by its pc1gr://map link as Android starts the app for a tapped link.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	@Test
	public void aMapLinkShowsTheStoreWithItsMarkerNameAndAddress() {
		AppDriver.waitForServer();
		// The segments are "23.7275,37.9838", then the name, then the address.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pc1gr://map/23.7275,37.9838/" + Uri.encode("Κατάστημα Σύνταγμα") + "/" + Uri.encode("Ερμού 1, Αθήνα")));
		Robolectric.buildActivity(NewMain.class, link).setup();
		// A one-element array lets the polling lambda hand the found activity out, since a lambda
		// cannot assign a local variable.
		final MapActivity[] map = new MapActivity[1];
		// The condition is polled until followStartedActivity yields a non-null MapActivity, for
		// at most 30 seconds.
		assertTrue(AppDriver.idleUntil(() -> (map[0] = (MapActivity) AppDriver.followStartedActivity()) != null, 30000));

		GoogleMap googleMap = ((SupportMapFragment) map[0].getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		List<Marker> markers = googleMap.getMarkers();
		assertEquals(1, markers.size());
		assertEquals("Κατάστημα Σύνταγμα", markers.get(0).getTitle());
		assertEquals("Ερμού 1, Αθήνα", markers.get(0).getSnippet());
		// the link gives longitude,latitude
		assertEquals(37.9838, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(23.7275, markers.get(0).getPosition().longitude, 1e-9);
		assertTrue(markers.get(0).isInfoWindowShown());
		// The camera is centred exactly on the marker.
		assertEquals(markers.get(0).getPosition(), googleMap.getCameraPosition().target);
		// A delta of 0 demands a zoom of exactly 15.
		assertEquals(15, googleMap.getCameraPosition().zoom, 0);
		// the loading cover fades out once the map is ready
		assertTrue(AppDriver.idleUntil(() -> map[0].findViewById(R.id.map_wait_container).getVisibility() == View.GONE, 10000));
	}
}
