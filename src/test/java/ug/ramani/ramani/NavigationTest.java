/*
 * Drives NavigationActivity through every intent type it accepts, through simulated GPS fixes,
 * spoken and shown road-sign warnings, and a contributed corner sign. The type helper builds the
 * intents, and fix feeds a location to the shadow LocationManager and waits for the activity to
 * handle it. PlacesTest and RoutesTest reuse both helpers, and the activities are opened through
 * IncidentsTest.ready.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The navigation screen: its start, GPS fixes, road signs and contributions. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Before
    public void setUp() throws Exception {
        // The map data must be in place before any NavigationActivity is built.
        MapFiles.install();
    }

    /**
     * Place extras are read as lon, lat, name in that order, so coordinates are passed longitude
     * first; one or two values would throw.
     */
    static Intent type(String type, String... place) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class).putExtra("type", type);
        if (place.length > 0) {
            intent.putExtra("lon", place[0]).putExtra("lat", place[1]).putExtra("name", place[2]);
        }
        return intent;
    }

    /** A GPS fix at the point, heading and speed (m/s), a second after the last one. */
    static void fix(NavigationActivity navigation, double lat, double lon, float bearing, float speed) throws Exception {
        // Each fix first enables the GPS provider on the shadow manager.
        LocationManager gps = (LocationManager) navigation.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setBearing(bearing);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        // The waits with a condition that is already true, split by a 300 ms sleep, give the
        // activity's handling of the fix time to settle before the caller asserts.
        Ui.waitFor(() -> true);
        Thread.sleep(300);
        Ui.waitFor(() -> true);
    }

    @Test
    public void startsWithEachTypeOfIntent() throws Exception {
        // A place intent yields two waypoints, the start and the named destination, whose name
        // sits at index 1.
        NavigationActivity place = IncidentsTest.ready(type("place", "32.5838", "0.3145", "Jinja Road Stage"));
        assertEquals("Jinja Road Stage", place.navPlaceNames.get(1));
        assertEquals(2, place.wayPoints.size());
        // insHeading is set only once routing finishes, and its last instruction is Destination.
        Ui.waitFor(() -> place.insHeading != null);         // routed there from the current place
        assertEquals("Destination", place.insHeading[place.insHeading.length - 1]);
        assertEquals("Route details", shadowOf(Ui.alert()).getTitle());

        // showplace only marks the place: a single waypoint, with the marker at the given
        // latitude.
        NavigationActivity show = IncidentsTest.ready(type("showplace", "32.5838", "0.3145", "Jinja Road Stage"));
        assertEquals(1, show.wayPoints.size());
        assertEquals(0.3145, show.loc_mk.getLatLong().latitude, 1e-9);

        // The autoworkshop and sos types each open a POI list, titled car_repair with three
        // entries and towing respectively.
        IncidentsTest.ready(type("autoworkshop"));
        Ui.waitFor(() -> Ui.alert() != null && "car_repair".equals(String.valueOf(shadowOf(Ui.alert()).getTitle())));
        assertEquals(3, Ui.alert().getListView().getAdapter().getCount());
        IncidentsTest.ready(type("sos"));
        Ui.waitFor(() -> Ui.alert() != null && "towing".equals(String.valueOf(shadowOf(Ui.alert()).getTitle())));

        // Without a GPS fix, contributing only shows a toast.
        IncidentsTest.ready(type("contribute"));
        assertEquals("RAMANI has not yet connected to the satellite", ShadowToast.getTextOfLatestToast());
        IncidentsTest.ready(type("content"));
        assertEquals(List.of("Legal", "Safety", "Security"), Ui.items());
        IncidentsTest.ready(type("notifications"));
        assertEquals("NEWS", shadowOf(Ui.alert()).getTitle());

        // With no intent the marker sits at latitude 0.312901, the same value RoutesTest expects
        // as the route's start after reversing.
        NavigationActivity none = IncidentsTest.ready(null);
        assertEquals(1, none.wayPoints.size());
        assertEquals(0.312901, none.loc_mk.getLatLong().latitude, 1e-9);

        ActivityController<NavigationActivity> closing = Robolectric.buildActivity(NavigationActivity.class).setup();
        Ui.opened(closing.get());
        closing.destroy();                                  // closed: no more GPS fixes
        LocationManager gps = (LocationManager) closing.get().getSystemService(Context.LOCATION_SERVICE);
        // Destroying the activity must unregister its onLocationChange listener from the
        // LocationManager.
        assertFalse(shadowOf(gps).getLocationUpdateListeners().contains(closing.get().onLocationChange));
    }

    @Test
    public void fixesMoveTheMarkerNameTheStreetAndWarnOfSignsAhead() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();     // a new install: spoken directions by default
        NavigationActivity navigation = IncidentsTest.ready(null);
        // Marks US English as available and fires the TTS init callback with SUCCESS, so the
        // activity treats speech as ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Heading 90 (east) at 15 m/s along the street, with a speed bump ahead that must be both
        // shown and spoken.
        fix(navigation, 0.3136, 32.5826, 90, 15);
        assertEquals(0.3136, navigation.loc_mk.getLatLong().latitude, 1e-9);
        assertEquals("Kampala Road", navigation.txtStreetName.getText().toString());
        assertEquals("RAMANI is ready", navigation.getTitle());
        Ui.waitFor(() -> navigation.txtHump.getBackground() != null);
        String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        assertTrue(spoken, spoken.contains("Speed bump") && spoken.contains("metres ahead"));
        // The fix is also stored as the current place, with latitude as the second field.
        assertEquals("0.3136", navigation.utils.getPlace("current")[1]);

        // A second fix 0.0006° further east must move the marker with it.
        fix(navigation, 0.3136, 32.5832, 90, 15);
        assertEquals(32.5832, navigation.loc_mk.getLatLong().longitude, 1e-9);

        // a slight left corner contributed here is announced the next time it lies ahead
        navigation.contribute();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.slight_left).performClick();
        Ui.waitFor(() -> !navigation.postingData);
        // Driving west from 32.5790 puts the newly contributed corner behind, so it is not
        // announced.
        fix(navigation, 0.3136, 32.5790, 270, 15);      // nothing ahead this way
        // Turning east again from 32.5820 puts the corner back ahead, and the speech must now name
        // it.
        fix(navigation, 0.3136, 32.5820, 90, 15);
        Ui.waitFor(() -> String.valueOf(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
                .getLastSpokenText()).contains("Slight left corner"));

        assertEquals(navigation.rl, navigation.navSpeed.getParent());     // the speed box is on screen

        // a sign is ahead the short way round north; an overtaking sign for the other way is not
        navigation.currentLat = "0.3136";
        navigation.currentLon = "32.5811";
        // The hump lies 0.001° (about 111 m) north, and a heading of 5 points almost straight at
        // it, so the sign is shown.
        assertTrue(navigation.displaySign(new String[] {"32.58101", "0.3146", "hump", "", ""}, 5));
        // This sign lies 0.001° south with a heading of 270, and displaySign returns false for it.
        assertFalse(navigation.displaySign(new String[] {"32.5811", "0.3126", "overtaking", "", "90"}, 270));
    }
}
