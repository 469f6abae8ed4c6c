/*
 * Opens the favourites screen from the navigation menu and adds places from the current position
 * and from long presses on the map. It then lists them, deletes one, edits another, routes to a
 * place and deletes all. save fills the name, picks the feature by its position in osmFeatures and
 * clicks save, while choices in option lists go by index.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Spinner;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The favourites screen, opened from the navigation screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Before
    public void setUp() throws Exception {
        MapFiles.install();
    }

    /**
     * The spinner position is taken as the feature's index in osmFeatures, so the two must list
     * features in the same order.
     */
    private void save(FavoriteActivity screen, String name, String feature) {
        Ui.type(screen.favFrm, R.id.fav_name, name);
        Spinner features = (Spinner) screen.favFrm.findViewById(R.id.feature);
        features.setSelection(screen.utils.osmFeatures().indexOf(feature));
        Ui.click(screen.favFrm, R.id.fav_save);
    }

    @Test
    public void addListEditDeleteAndDeleteAll() throws Exception {
        NavigationActivity navigation = Ui.opened(Robolectric.buildActivity(NavigationActivity.class).setup().get());
        navigation.showNavMenu();
        Ui.choose(6);
        Intent intent = shadowOf(navigation).getNextStartedActivity();
        ActivityController<FavoriteActivity> controller = Robolectric.buildActivity(FavoriteActivity.class, intent).setup();
        FavoriteActivity screen = controller.get();
        // With no favourites stored, opening the screen reports an empty list.
        assertEquals("Favorite place list is empty", ShadowToast.getTextOfLatestToast());

        // The second child of rl opens the form filled with the current position.
        screen.rl.getChildAt(1).performClick();          // the add button: the current place
        assertEquals(screen.currentLat, Ui.text(screen.favFrm, R.id.fav_lat));
        save(screen, "Kisenyi Garage", "car_repair");
        // A long press on the map fills the form with the pressed point, longitude 32.5838 here.
        screen.tileRendererLayer.onLongPress(new LatLong(0.3145, 32.5838), null, null);
        assertEquals("32.5838", Ui.text(screen.favFrm, R.id.fav_lon));
        save(screen, "Jinja Road Stage", "parking");
        screen.tileRendererLayer.onLongPress(new LatLong(0.3150, 32.5840), null, null);
        // An empty name is refused with a toast and nothing is saved, so the list below holds only
        // two places.
        save(screen, "", "place");
        assertEquals("Enter the name, longitude and latitude", ShadowToast.getTextOfLatestToast());

        screen.displayPlaceList();
        assertEquals(List.of("Kisenyi Garage", "Jinja Road Stage"), Ui.items());
        // Index 4 of a stored favourite holds its feature.
        assertEquals("car_repair", screen.utils.getFavPlace(0)[4]);

        screen.displayOptions(0);
        Ui.choose(3);                                    // delete the first
        screen.displayOptions(0);
        Ui.choose(2);                                    // edit what is now first
        assertEquals("Jinja Road Stage", Ui.text(screen.favFrm, R.id.fav_name));
        Ui.type(screen.favFrm, R.id.fav_name, "Jinja Road Taxi Stage");
        Ui.click(screen.favFrm, R.id.fav_save);
        screen.displayPlaceList();
        assertEquals(List.of("Jinja Road Taxi Stage"), Ui.items());
        screen.displayOptions(0);
        Ui.choose(1);                                    // get directions: routed there
        // The directions intent opens navigation with the place as the second entry in the route's
        // names, and the wait ends once a heading instruction is set.
        NavigationActivity route = IncidentsTest.ready(shadowOf(screen).getNextStartedActivity());
        assertEquals("Jinja Road Taxi Stage", route.navPlaceNames.get(1));
        Ui.waitFor(() -> route.insHeading != null);

        shadowOf(screen).clickMenuItem(R.id.delete);
        // The first button of the confirmation deletes every favourite.
        Ui.press(0);
        assertTrue(screen.utils.getAllFav().isEmpty());

        controller.destroy();                            // closed: no GPS, the map and its file let go
        LocationManager gps = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(gps).getLocationUpdateListeners().contains(screen.onLocationChange));
        assertEquals(0, screen.map.getLayerManager().getLayers().size());
    }
}
