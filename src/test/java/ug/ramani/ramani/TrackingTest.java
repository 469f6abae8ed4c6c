/*
 * Checks device tracking against the back end. setUp signs up a fresh account, saves this phone as
 * a device named My phone and posts a second device, the van. It then stores a current address for
 * the phone and posts a position for the van, so each test starts with two devices at known
 * points. The tests run the main looper by hand through Ui.waitFor and Robolectric's idleFor, so
 * the tracking screen's timed polls fire only when the clock is moved on. Every later post call
 * signs in with the email, phone and password made here.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The account's devices: in the preferences, and tracked on the map with their last positions. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    Utils utils;
    /**
     * All three identifiers come from one phone number, so the email and the van's device id share
     * its suffix.
     */
    String email, phone, van;

    @Before
    public void setUp() throws Exception {
        MapFiles.install();
        // The suffix is nanoTime modulo a million plus a million. For example, a remainder of
        // 123456 gives 07741123456, so each run is unlikely to reuse an account.
        phone = "0774" + (System.nanoTime() % 1000000 + 1000000);
        email = "fleet" + phone + "@mail.example";
        van = "van-" + phone;
        AccountTest.signUp(phone, email);
        utils = new Utils(RuntimeEnvironment.getApplication());
        // The description must be set before createUpdateDevice, since the preferences list and
        // the tracking title later show this phone as My phone.
        utils.prefs.edit().putString("device_description", "My phone").commit();
        // A one-slot array lets the anonymous callback hand its result to the lambda that waits; a
        // null result would leave the wait to time out.
        Object[] done = new Object[1];
        utils.createUpdateDevice(new DoInFuture() {
            @Override
            void onComplete(Object res) {
                done[0] = res;
            }
        });
        Ui.waitFor(() -> done[0] != null);
        // The van is registered after this phone, which is why the tests expect the phone at row 0
        // and the van at row 1.
        utils.post("device", "email", email, "password", "secret1", "device_id", van, "device_description",
                "Delivery van", "phone", phone);
        // The phone's position comes from this saved current address, and the My Location dialog
        // is awaited before setup goes on.
        utils.saveAddress("0.3136", "32.5811", "", "current");
        utils.myLocation(null);
        Ui.waitFor(() -> Ui.alert() != null && "My Location".equals(shadowOf(Ui.alert()).getTitle()));
        // This is the van's first position, which the tracking test expects its marker to show.
        utils.post("position/save", "email", email, "password", "secret1", "device_id", van,
                "lat", "0.3172", "lon", "32.5856");
    }

    @Test
    public void preferencesListTheDevices() throws Exception {
        // setup runs the activity through create, start and resume, which starts loading the
        // device list.
        EditPreferences prefs = Robolectric.buildActivity(EditPreferences.class).setup().get();
        ListPreference devices = (ListPreference) prefs.findPreference("track_device");
        // The entries arrive in the background, so the wait polls until both devices are listed.
        Ui.waitFor(() -> devices.getEntries().length == 2);
        assertEquals(List.of("My phone", "Delivery van"), List.of(devices.getEntries()).stream().map(String::valueOf).toList());
        // Entry values are device ids, so row 1 holds the van's id.
        assertEquals(van, devices.getEntryValues()[1]);
    }

    @Test
    public void trackingShowsEachDeviceAtItsLastPositionAndPolls() throws Exception {
        // With no device chosen yet, opening the screen shows a picker that lists both devices.
        TrackingActivity screen = Robolectric.buildActivity(TrackingActivity.class).setup().get();
        Ui.waitFor(() -> Ui.alert() != null && "Choose a device".equals(shadowOf(Ui.alert()).getTitle()));
        assertEquals(2, Ui.alert().getListView().getAdapter().getCount());

        // Row 0 is this phone, whose marker sits at the current address saved in setUp.
        Ui.choose(0);
        Ui.waitFor(() -> "My phone".equals(String.valueOf(screen.getTitle())));
        assertEquals(new LatLong(0.3136, 32.5811), screen.loc_mk.getLatLong());

        // The picker is reopened by hand to switch to the van.
        screen.displayDeviceList();
        Ui.choose(1);
        Ui.waitFor(() -> "Delivery van".equals(String.valueOf(screen.getTitle())));
        assertEquals(new LatLong(0.3172, 32.5856), screen.loc_mk.getLatLong());
        assertEquals("Delivery van", screen.lbDevice.getText().toString());

        utils.post("position/save", "email", email, "password", "secret1", "device_id", van,
                "lat", "0.3181", "lon", "32.5865");
        // The new van position is seen only after the 30-second idle lets the screen's poll run;
        // without moving the clock, the marker would stay where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Ui.waitFor(() -> screen.loc_mk.getLatLong().latitude == 0.3181);

        utils.post("position/save", "email", email, "password", "secret1", "device_id", van,
                "lat", "0.3190", "lon", "32.5874");
        // No idleFor follows, so the marker must move on the preference change itself rather than
        // on a timed poll.
        utils.prefs.edit().putString("track_device", van).commit();     // chosen in the settings
        Ui.waitFor(() -> screen.loc_mk.getLatLong().latitude == 0.3190);

        utils.saveAddress("0.3150", "32.5840", "", "current");        // this device has moved on
        utils.prefs.edit().putBoolean("tracking", true).commit();    // track this device: a tick at once
        String mine = "";
        // This asks the server for this phone's own position up to 200 times, until it holds the
        // new latitude. Each pass first idles the looper once, so the app's upload can run.
        for (int i = 0; i < 200 && !mine.contains("0.3150"); i++) {
            Ui.waitFor(() -> true);
            mine = utils.post("position", "email", email, "password", "secret1", "track_device", utils.getDeviceId());
        }
        // The reply is a JSON object, and its lat must equal the address saved just before.
        assertEquals("0.3150", new org.json.JSONObject(mine).getString("lat"));
    }

    @Test
    public void aDeviceWithoutPositionsIsToldOnceAndClosingStopsThePolls() throws Exception {
        // A third device that never posts a position; it lands at row 2, after the phone and the
        // van.
        utils.post("device", "email", email, "password", "secret1", "device_id", "bus-" + phone,
                "device_description", "School bus", "phone", phone);
        ActivityController<TrackingActivity> controller = Robolectric.buildActivity(TrackingActivity.class).setup();
        TrackingActivity screen = controller.get();
        screen.devices = null;                                 // the list has not come yet
        // With no list held, the menu item must fetch the devices before it shows the picker.
        shadowOf(screen).clickMenuItem(R.id.devices);
        Ui.waitFor(() -> Ui.alert() != null && "Choose a device".equals(shadowOf(Ui.alert()).getTitle()));
        Ui.choose(2);                                          // the bus, never seen
        // A device with no position gets a Device Location notice instead of a marker.
        Ui.waitFor(() -> "Device Location".equals(shadowOf(Ui.alert()).getTitle()));
        AlertDialog told = Ui.alert();
        told.dismiss();
        // Clearing the title lets the wait below see it set again by the next timed poll.
        screen.setTitle("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Ui.waitFor(() -> "School bus".equals(String.valueOf(screen.getTitle())));
        // The same dialog is still the latest, so the poll that retitled the screen did not raise
        // the notice again.
        assertSame(told, Ui.alert());

        // destroy must take the pending poll off the handler; otherwise it would keep firing after
        // the screen closed.
        controller.destroy();
        assertFalse(screen.mHandler.hasCallbacks(screen.mHandlerTask));
    }
}
