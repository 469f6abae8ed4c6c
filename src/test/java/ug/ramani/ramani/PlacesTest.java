/*
 * Covers finding things around the driver and contributing road signs. Each test gets a freshly
 * opened NavigationActivity from setUp, after the map data is installed. The first test walks the
 * search dialog, the places menu with route-distance captions, the directions intent, the repeated
 * POI list and the junction list. The second contributes a hump and a speed limit at a GPS fix and
 * finds both again through offlineRoadSigns.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Places, workshops and junctions found around the driver; contributed road signs. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    /**
     * Rebuilt before every test, so menus and dialogs start from a new activity.
     */
    NavigationActivity navigation;

    @Before
    public void setUp() throws Exception {
        MapFiles.install();
        navigation = IncidentsTest.ready(null);
    }

    @Test
    public void placesCategoriesWithRouteDistancesJunctionsAndHistory() throws Exception {
        navigation.showNavSearch();
        navigation.navDest.setText("garage");
        Ui.click(navigation.navSearch, R.id.nav_search_btn);
        Ui.waitFor(() -> "Select".equals(String.valueOf(shadowOf(Ui.alert()).getTitle())));
        // A name search for garage returns only the two repair shops whose names contain it.
        assertEquals(List.of("Kisenyi Garage", "Ntinda Motors Garage"), Ui.items());
        navigation.navSearch.dismiss();

        navigation.showNavMenu();
        Ui.choose(4);                                   // places
        // In the places category list, ATM is the third entry.
        assertEquals("ATM", Ui.items().get(2));
        Ui.choose(0);                                   // car repair
        Ui.waitFor(() -> "car_repair".equals(String.valueOf(shadowOf(Ui.alert()).getTitle()))
                && !navigation.poiCaptions[2].equals("....."));
        assertEquals(List.of("Kisenyi Garage", "Katwe Auto Works", "Ntinda Motors Garage"), Ui.items());
        // Each caption gives a whole number of metres, for example About 250 M.
        assertTrue(navigation.poiCaptions[0], navigation.poiCaptions[0].matches("About [0-9]+ M"));
        Ui.choose(0);
        assertEquals(List.of("Get Directions", "Show on Map", "Add To Favorites"), Ui.items());
        // Get Directions starts a new NavigationActivity with a place intent for the chosen shop
        // instead of routing in this one.
        Ui.choose(0);
        Intent directions = shadowOf(navigation).getNextStartedActivity();
        assertEquals("place", directions.getStringExtra("type"));
        assertEquals("Kisenyi Garage", directions.getStringExtra("name"));

        navigation.poiList();                           // the last results again
        assertEquals("car_repair", shadowOf(Ui.alert()).getTitle());

        navigation.showNavMenu();
        Ui.choose(1);                                   // traffic
        Ui.choose(0);                                   // junctions
        Ui.waitFor(() -> "JUNCTIONS".equals(String.valueOf(shadowOf(Ui.alert()).getTitle())));
        List<String> junctions = Ui.items();
        assertEquals("My Location", junctions.get(0));
        assertTrue(junctions.containsAll(List.of("Clock Tower Junction", "Wandegeya Roundabout")));
    }

    @Test
    public void contributedRoadSignsAreFoundAgainAhead() throws Exception {
        // A fix with speed 0 fixes the spot where both signs are contributed.
        NavigationTest.fix(navigation, 0.3136, 32.5800, 90, 0);
        navigation.contribute();
        android.app.Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.contribute_hump).performClick();
        // Waits for the hump upload, so the speed contribution below does not start while it is
        // still posting.
        Ui.waitFor(() -> !navigation.postingData);      // uploaded, and the update written back
        report.findViewById(R.id.contribute_speed).performClick();
        ((android.widget.EditText) shadowOf(Ui.alert()).getView()).setText("40");
        Ui.press(0);
        assertEquals("40 - Saved successfully", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Ui.waitFor(() -> !navigation.postingData);

        // Searches from 0.0005° west of the fix (about 56 m at this latitude) with a limit of 60,
        // so signs at the fix still fall inside.
        List<String[]> signs = navigation.utils.offlineRoadSigns("32.5795", "0.3136", 60);
        assertTrue(MapDataTest.column(new java.util.ArrayList<>(signs), 2).contains("hump"));
        assertTrue(MapDataTest.column(new java.util.ArrayList<>(signs), 4).contains("40"));
        // After the two contributions, getAllFav returns two entries.
        assertEquals(2, navigation.utils.getAllFav().size());
    }
}
