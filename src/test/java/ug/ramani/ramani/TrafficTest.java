/*
 * Checks the traffic screen and the navigation map's traffic lines against the server. setUp
 * reports an accident near the centre, so traffic queries have an incident to show. The traffic
 * helper picks a place, a weekday and an hour, saves the form, and waits until lines are drawn.
 * colours and markers then read back what the map drew. Colours are compared as sets of six-digit
 * hex strings, so alpha, draw order and repeats do not matter. Further tests cover editing
 * favourites by row, the no-network dialog and the release of GPS updates on destroy.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Traffic by weekday and time on the traffic screen, and near the driver on the navigation map. */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    @Before
    public void setUp() throws Exception {
        MapFiles.install();
        // The accident reported at this point is what lets the traffic test expect at least one
        // marker next to the lines.
        new Utils(RuntimeEnvironment.getApplication()).sendIncident("0.3140", "32.5815", "2 hours", "accident",
                "Lorry overturned");
    }

    /**
     * This collects the stroke colour of each polyline layer with alpha masked off, so 0xFFFF0000
     * becomes #FF0000. The TreeSet keeps one entry per colour, however many segments share it.
     */
    static Set<String> colours(MapView map) {
        Set<String> colours = new TreeSet<>();
        for (Layer layer : map.getLayerManager().getLayers()) {
            if (layer instanceof Polyline) {
                colours.add(String.format("#%06X", ((Polyline) layer).getPaintStroke().getColor() & 0xFFFFFF));
            }
        }
        return colours;
    }

    /**
     * Counts every Marker layer on the map, whatever it marks.
     */
    static int markers(MapView map) {
        int markers = 0;
        for (Layer layer : map.getLayerManager().getLayers()) {
            markers += layer instanceof Marker ? 1 : 0;
        }
        return markers;
    }

    /**
     * The search widgets are found by child position in rl: child 1 is the place text and child 2
     * the button that searches it. Reordering that layout would break these casts.
     */
    private void traffic(TrafficActivity screen, String day, int hour) throws Exception {
        EditText place = (EditText) screen.rl.getChildAt(1);
        place.setText("Kampala Road");
        screen.rl.getChildAt(2).performClick();
        // The search offers its matches in a Select list, and row 0 takes the first match before
        // the form favFrm is filled.
        Ui.waitFor(() -> Ui.alert() != null && "Select".equals(String.valueOf(shadowOf(Ui.alert()).getTitle())));
        Ui.choose(0);
        Spinner days = (Spinner) screen.favFrm.findViewById(R.id.feature);
        // The spinner position is the day's index in weekDays, so the day strings must match that
        // list.
        days.setSelection(screen.utils.weekDays().indexOf(day));
        ((TimePicker) screen.favFrm.findViewById(R.id.tpTraffic)).setCurrentHour(hour);
        Ui.click(screen.favFrm, R.id.fav_save);
        // The query runs in the background, so the wait needs the progress dialog closed and at
        // least one line drawn.
        Ui.waitFor(() -> !screen.pdialog.isShowing() && colours(screen.map).size() > 0);
    }

    @Test
    public void trafficForADayAndTimeDrawnByLevelWithIncidents() throws Exception {
        TrafficActivity screen = Robolectric.buildActivity(TrafficActivity.class).setup().get();
        // Monday at 8 must draw the three heavier levels, while Sunday at 3 must draw only the
        // green one.
        traffic(screen, "mon", 8);
        assertEquals(Set.of("#FF0000", "#FE3B00", "#FE9000"), colours(screen.map));
        assertTrue(markers(screen.map) > 0);
        // Only the second query's colour may remain, so lines from the first query must be removed
        // when a new one is drawn.
        traffic(screen, "sun", 3);
        assertEquals(Set.of("#36DE23"), colours(screen.map));
    }

    @Test
    public void favouritesAreEditedAndDeletedByTheirRowsThenTheScreenCloses() throws Exception {
        // The controller is kept so that destroy can be called at the end.
        ActivityController<TrafficActivity> controller = Robolectric.buildActivity(TrafficActivity.class).setup();
        TrafficActivity screen = controller.get();
        // The three favourites are listed in insert order. displayOptions takes a row index, and
        // in its option list, 3 deletes and 2 edits.
        screen.dbutils.insert("Owino Market", "0.3105", "32.5760", "15", "place");
        screen.dbutils.insert("Nakasero Market", "0.3149", "32.5795", "15", "place");
        screen.dbutils.insert("Wandegeya Market", "0.3300", "32.5730", "15", "place");
        // After row 0 is deleted, row 1 is the third market, which is renamed. Row 0 is then the
        // second market, which is deleted, leaving only the renamed favourite.
        screen.displayOptions(0);
        Ui.choose(3);                                    // delete the first
        screen.displayOptions(1);
        Ui.choose(2);                                    // edit the second left
        Ui.type(screen.favFrm, R.id.fav_name, "Wandegeya Stage");
        Ui.click(screen.favFrm, R.id.fav_save);
        screen.displayOptions(0);
        Ui.choose(3);                                    // delete what is now first
        screen.displayPlaceList();
        assertEquals(List.of("Wandegeya Stage"), Ui.items());

        controller.destroy();                            // closed: no more GPS fixes
        LocationManager gps = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // The screen's own listener must be unregistered on destroy.
        assertFalse(shadowOf(gps).getLocationUpdateListeners().contains(screen.onLocationChange));
    }

    @Test
    public void withoutANetworkTheScreenOffersTheSettings() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, setup shows a Data settings dialog.
        shadowOf(network).setActiveNetworkInfo(null);
        Robolectric.buildActivity(TrafficActivity.class).setup();
        assertEquals("Data settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void navigationMapShowsTheTrafficAroundTheFirstFix() throws Exception {
        // The wait lets prepareInProgress clear before any fix is fed, so the fix is not dropped
        // while the screen is still preparing.
        NavigationActivity navigation = Ui.opened(Robolectric.buildActivity(NavigationActivity.class).setup().get());
        Ui.waitFor(() -> !(Boolean) Ui.field(navigation, "prepareInProgress"));
        LocationManager gps = (LocationManager) navigation.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(0.3136);
        fix.setLongitude(32.5811);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        // The first fix must bring both lines and more than one marker. The colours may be any of
        // the four traffic levels, since the result depends on the hour the test runs.
        Ui.waitFor(() -> colours(navigation.map).size() > 0 && markers(navigation.map) > 1);
        assertTrue(colours(navigation.map).stream().allMatch(c -> Set.of("#36DE23", "#FE9000", "#FE3B00", "#FF0000")
                .contains(c)));
    }
}
