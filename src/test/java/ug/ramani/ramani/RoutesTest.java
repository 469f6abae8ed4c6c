/*
 * Tests routing from the search dialog and what happens along a route. The first test reaches a
 * destination four ways: a typed name, a favourite, an inbox entry and long-pressed map points,
 * with stops edited before routing. The second drives simulated fixes along a routed path to
 * collect turn prompts, then reverses and reroutes, and rebuilds the activity from saved state.
 * The routed helper waits for the route dialogs and dismisses them. The lines helper counts drawn
 * polylines, and search opens the search dialog.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Routes: the search dialog's four ways to a destination, the route, its prompts and changes. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    @Before
    public void setUp() throws Exception {
        MapFiles.install();
    }

    /** Waits for the route; where alternatives are offered, takes the first. */
    static void routed(NavigationActivity navigation) throws Exception {
        // Either dialog title is accepted, because the alternatives dialog appears only for some
        // routes.
        Ui.waitFor(() -> Ui.alert() != null && List.of("Choose a route", "Route details")
                .contains(String.valueOf(shadowOf(Ui.alert()).getTitle())));
        if ("Choose a route".equals(String.valueOf(shadowOf(Ui.alert()).getTitle()))) {
            Ui.choose(0);
        }
        assertEquals("Route details", shadowOf(Ui.alert()).getTitle());
        assertEquals("Destination", navigation.insHeading[navigation.insHeading.length - 1]);
        // The first button closes the route details so the next step starts with no dialog open.
        Ui.press(0);
    }

    /**
     * Counts Polyline layers on the map; a drawn route adds at least one.
     */
    static long lines(NavigationActivity navigation) {
        long lines = 0;
        for (Layer layer : navigation.map.getLayerManager().getLayers()) {
            lines += layer instanceof Polyline ? 1 : 0;
        }
        return lines;
    }

    /**
     * The dialog comes from the activity's navSearch field after showNavSearch builds it.
     */
    static Dialog search(NavigationActivity navigation) {
        navigation.showNavSearch();
        return navigation.navSearch;
    }

    @Test
    public void destinationsTypedFavouriteReceivedOrTapped() throws Exception {
        NavigationActivity navigation = IncidentsTest.ready(null);
        // The favourite is stored with lat, lon, a third value and the type place. The shorter
        // insert below gives an entry that is offered under the inbox button.
        navigation.dbutils.insert("Acacia Mall", "0.3172", "32.5856", "15", "place");
        navigation.dbutils.insert("Bombo Road Stage", "0.3127", "32.5790");

        Dialog dialog = search(navigation);
        // Go with an empty destination only shows a toast.
        Ui.click(dialog, R.id.nav_go);                  // no destination yet
        assertEquals("Destination is not yet set!", ShadowToast.getTextOfLatestToast());
        navigation.navDest.setText("Jinja Road");
        Ui.click(dialog, R.id.nav_go);
        Ui.waitFor(() -> Ui.alert() != null && "Select".equals(String.valueOf(shadowOf(Ui.alert()).getTitle())));
        // Picks the last match in the Select list, which routes to the named street checked next.
        Ui.choose(Ui.items().size() - 1);
        routed(navigation);
        assertEquals("Jinja Road", navigation.navPlaceNames.get(1));

        Ui.click(search(navigation), R.id.nav_destination_fav);
        assertEquals(List.of("Acacia Mall"), Ui.items());
        Ui.choose(0);
        routed(navigation);
        // The favourite's latitude becomes the destination waypoint.
        assertEquals(0.3172, navigation.wayPoints.get(1).lat, 1e-9);

        Ui.click(search(navigation), R.id.nav_destination_inbox);
        assertEquals(List.of("Bombo Road Stage"), Ui.items());
        Ui.choose(0);
        routed(navigation);

        dialog = search(navigation);
        Ui.click(dialog, R.id.nav_destination_map);
        // The layer is read from the activity after the map button is clicked, and read again
        // after the second click.
        TileRendererLayer tapped = Ui.field(navigation, "tileRendererLayer1");
        tapped.onLongPress(new LatLong(0.3154, 32.5829), null, null);
        Ui.click(dialog, R.id.nav_destination_map);
        tapped = Ui.field(navigation, "tileRendererLayer1");
        // Each long press after the map button adds a stop at the pressed point.
        tapped.onLongPress(new LatLong(0.3118, 32.5820), null, null);
        ListView stops = (ListView) dialog.findViewById(R.id.destination);
        // Three rows: the current location and the two tapped stops.
        assertEquals(3, stops.getAdapter().getCount());
        // Row 1 is the first tapped stop, and the first dialog button confirms removing it.
        stops.performItemClick(null, 1, 1);              // delete the first tapped stop
        Ui.press(0);
        // A tapped stop is named lat,lon as doubles print, so 32.5820 shows as 32.582.
        assertEquals(List.of("My Current Location", "0.3118,32.582"), navigation.navPlaceNames);
        // The current location has a name but no waypoint, so only the remaining stop is left.
        assertEquals(1, navigation.wayPoints.size());
        assertEquals(0.3118, navigation.wayPoints.get(0).lat, 1e-9);
        Ui.click(dialog, R.id.nav_go);
        routed(navigation);
        assertTrue(lines(navigation) > 0);
    }

    @Test
    public void routePromptsTurnsThenReroutesReversesAndSurvivesRecreation() throws Exception {
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class,
                NavigationTest.type("place", "32.5847", "0.3163", "Parliament Avenue Stage")).setup();
        NavigationActivity navigation = Ui.opened(controller.get());
        routed(navigation);
        // Total distance is digits followed by M or KM, for example 1.4 KM.
        assertTrue(navigation.totalDistance.getText().toString().matches("[0-9.]+ K?M"));

        List<String> titles = new ArrayList<>();
        // A copy of geoPoints, so fixes that change the route do not alter the path being walked.
        List<LatLong> path = new ArrayList<>(navigation.geoPoints);
        // Each segment gets fixes at 0, 0.25, 0.5 and 0.75 of its length, heading along the
        // initial bearing that distanceBetween puts in element 1, at 8 m/s; the title after each
        // fix is kept.
        for (int i = 0; i + 1 < path.size(); i++) {
            LatLong from = path.get(i), to = path.get(i + 1);
            float[] bearing = new float[2];
            Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, bearing);
            for (double f = 0; f < 1; f += 0.25) {
                NavigationTest.fix(navigation, from.latitude + f * (to.latitude - from.latitude),
                        from.longitude + f * (to.longitude - from.longitude), bearing[1], 8);
                titles.add(String.valueOf(navigation.getTitle()));
            }
        }
        // A slow fix exactly at the destination must produce the arrival title.
        NavigationTest.fix(navigation, 0.3163, 32.5847, 0, 2);
        assertTrue(titles.toString(), titles.stream().anyMatch(t -> t.startsWith("Prepare to Turn")));
        assertTrue(titles.toString(), titles.stream().anyMatch(t -> t.startsWith("Turn") && t.endsWith(" now")));
        assertEquals("You have arrived at your destination", navigation.getTitle());

        shadowOf(navigation).clickMenuItem(R.id.reverse);  // back to where the route began
        // Reversing makes the old destination the start and the default 0.312901 latitude the end;
        // the wait also needs the progress dialog closed.
        Ui.waitFor(() -> navigation.wayPoints.get(1).lat == 0.312901 && !navigation.pdialog.isShowing());
        assertEquals(0.3163, navigation.wayPoints.get(0).lat, 1e-9);
        NavigationTest.fix(navigation, 0.3136, 32.5811, 90, 0);
        // Reroute replaces the start with the current fix and keeps the end.
        navigation.btnReroute.performClick();              // from here to the same end
        Ui.waitFor(() -> navigation.wayPoints.get(0).lat == 0.3136 && !navigation.pdialog.isShowing());
        assertEquals(0.312901, navigation.wayPoints.get(1).lat, 1e-9);
        assertEquals("Current Position", navigation.navPlaceNames.get(0));

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The saved coordinates array holds four entries.
        assertEquals(4, saved.getStringArray("coordinates").length);
        // A new activity set up from the saved bundle routes again, to the same end.
        NavigationActivity restored = Ui.opened(Robolectric.buildActivity(NavigationActivity.class).setup(saved).get());
        routed(restored);
        assertEquals(0.312901, restored.wayPoints.get(1).lat, 1e-9);
    }
}
