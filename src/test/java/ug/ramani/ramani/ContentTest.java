/*
 * Opens the navigation screen with the map files installed and works the content that its menu and
 * contribute dialog bring from the back end. The tests wait on the screen's own fields because the
 * fetches finish in the background. menu opens the navigation menu and picks an entry by position,
 * so the numbers in the tests follow the menu's order. RUN, drawn from the clock, marks names and
 * emails so each run can find its own rows among those left by earlier runs.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the navigation screen's menu brings from the back end: contacts, photos, adverts, tips, map updates. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * Holds up to five digits, from 0 to 99999.
     */
    static final String RUN = "" + System.nanoTime() % 100000;
    NavigationActivity navigation;

    @Before
    public void setUp() throws Exception {
        MapFiles.install();
        navigation = IncidentsTest.ready(null);
    }

    private void menu(int entry) {
        navigation.showNavMenu();
        Ui.choose(entry);
    }

    @Test
    public void backEndContactsAreSearchedAndOffered() throws Exception {
        Utils utils = new Utils(RuntimeEnvironment.getApplication());
        // post takes the endpoint followed by alternating keys and values; a second account is
        // made directly so the contact search has someone to find.
        utils.post("signup", "email", "friend" + RUN + "@mail.example", "password", "secret1", "phone", "07750" + RUN,
                "device_id", "friend-phone");
        menu(8);
        // The contact list fills in the background, so the filter is typed only once the list
        // holds entries.
        Ui.waitFor(() -> navigation.lvContacts.getAdapter() != null && navigation.lvContacts.getAdapter().getCount() > 0);
        navigation.contact.setText("friend" + RUN);
        // Typing narrows the list to the single account whose email carries this run's mark.
        Ui.waitFor(() -> navigation.lvContacts.getAdapter().getCount() == 1);
        assertEquals("07750" + RUN, navigation.cPhones[0]);
        navigation.lvContacts.performItemClick(null, 0, 0);
        assertEquals(List.of("Share my location", "Request for Location"), Ui.items());
    }

    @Test
    public void photoOfTheWeekIsTakenCaptionedUploadedAndShown() throws Exception {
        menu(5);
        Ui.choose(0);                                   // post a photo
        Ui.choose(1);                                   // from the camera
        Intent capture = shadowOf(navigation).getNextStartedActivityForResult().intent;
        // The camera is not run, so a real 64 by 48 JPEG is written to the file the app asked it
        // to fill, before the result is delivered.
        File photo = new File(navigation.imageUri.getPath());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(navigation).receiveResult(capture, Activity.RESULT_OK, null);
        ((EditText) shadowOf(Ui.alert()).getView()).setText("Sunset over Kampala " + RUN);
        // After the caption is typed into the alert's text field, the first button sends the
        // upload, and the progress dialog closing marks its end.
        Ui.press(0);
        Ui.waitFor(() -> !navigation.pdialog.isShowing());

        menu(5);
        Ui.choose(1);                                   // the photo of the week
        // The photo is fetched in the background; the wait ends when the latest dialog holds the
        // caption view.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_details) != null);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Sunset over Kampala " + RUN, ((TextView) shown.findViewById(R.id.tv_details)).getText().toString());
        assertTrue(((ImageView) shown.findViewById(R.id.iv_photo)).getDrawable() != null);
    }

    @Test
    public void advertsRotateAndOpenTheirLinks() throws Exception {
        Ui.waitFor(() -> navigation.btnAdvert.getVisibility() == View.VISIBLE);
        // Once the advert button shows, the position is 1. Each displayAdvert call moves on, and
        // the second one here leaves no advert, so the street name shows in its place.
        assertEquals(1, navigation.currentAdvertposition);
        navigation.displayAdvert();
        navigation.btnAdvert.performClick();
        Intent link = shadowOf(navigation).getNextStartedActivity();
        assertEquals("http://adverts.example/fuel-offers", link.getDataString());
        navigation.displayAdvert();
        assertEquals(View.GONE, navigation.btnAdvert.getVisibility());
        assertEquals(View.VISIBLE, navigation.txtStreetName.getVisibility());

        // Clearing fetchingAds on a null result leaves the screen free to fetch adverts again.
        navigation.adResult(null);                      // a failed fetch
        assertFalse(navigation.fetchingAds);
    }

    @Test
    public void safetyTipsAreSentFetchedStoredAndShown() throws Exception {
        navigation.contribute();
        ShadowDialog.getLatestDialog().findViewById(R.id.security).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        Ui.type(tip, R.id.title, "Lock your doors " + RUN);
        Ui.type(tip, R.id.details, "Keep doors locked in traffic jams.");
        Ui.click(tip, R.id.fav_save);
        // The tip is posted in the background; the confirming toast marks the end.
        Ui.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals("Tip: Tip saved"));

        menu(3);
        Ui.choose(2);                                   // security: none stored yet, so they are fetched
        // Once the fetch has stored tips, the same menu path shows them from the database in a
        // list.
        Ui.waitFor(() -> navigation.dbutils.getLastId("tips") > 0);
        menu(3);
        Ui.choose(2);
        assertEquals("Safety Info", shadowOf(Ui.alert()).getTitle());
        // Tips from other runs are listed too, so this run's tip is found by its title.
        int mine = Ui.items().indexOf("Lock your doors " + RUN);
        Ui.choose(mine);
        TextView details = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_details);
        assertEquals("Keep doors locked in traffic jams.", details.getText().toString());
    }

    @Test
    public void uploadedPlacesComeBackIntoTxmp() throws Exception {
        FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        // A favourite at the given longitude and latitude is saved with the second feature and
        // uploaded from the favourites screen.
        favourites.favAdd("add", 0, "32.5830", "0.3150", "Katwe Tyre Centre " + RUN);
        ((android.widget.Spinner) favourites.favFrm.findViewById(R.id.feature)).setSelection(1);
        Ui.click(favourites.favFrm, R.id.fav_save);
        shadowOf(favourites).clickMenuItem(R.id.upload);
        Ui.waitFor(() -> !favourites.pdialog.isShowing());

        navigation.contribute();
        ShadowDialog.getLatestDialog().findViewById(R.id.contribute_place).performClick();
        Ui.choose(0);                                   // an auto workshop here
        Dialog form = ShadowDialog.getLatestDialog();
        // Choosing the auto workshop presets the feature to car_repair.
        assertEquals("car_repair", String.valueOf(((android.widget.Spinner) form.findViewById(R.id.feature)).getSelectedItem()));
        Ui.type(form, R.id.fav_name, "Bwaise Auto Clinic " + RUN);
        Ui.click(form, R.id.fav_save);
        Ui.waitFor(() -> !navigation.postingData);      // what saving sends, if nothing else was sending

        menu(11);                                       // update: upload, then fetch the OSM data
        Ui.waitFor(() -> !navigation.pdialog.isShowing() && !navigation.postingData);
        // Column 2 of the search result holds place names. Both the uploaded favourite and the
        // contributed place must be back in the offline data near the current position.
        List<String> workshops = MapDataTest.column(navigation.utils.offlinePOISearch("car_repair",
                navigation.currentLon, navigation.currentLat, "shop"), 2);
        assertTrue(workshops.toString(), workshops.containsAll(List.of("Katwe Tyre Centre " + RUN, "Bwaise Auto Clinic " + RUN)));

        menu(11);                                       // nothing left to upload
        Ui.waitFor(() -> !navigation.postingData);
        assertFalse(navigation.pdialog.isShowing());
    }
}
