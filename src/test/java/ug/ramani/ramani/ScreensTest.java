/*
 * Opens every screen on the installed map data and checks each one comes up. With no account, the
 * launcher intent sends MainActivity on to sign-up. Every other activity is built in turn, the
 * preference keys are checked, and NotificationActivity is followed into NavigationActivity to
 * check its first title and its options menu.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen opens from its intent on the downloaded map data. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        MapFiles.install();
    }

    @Test
    public void startWithoutAccountOpensSignUp() {
        // The launcher intent comes from the package manager, as a home screen would start the
        // app.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ug.ramani.ramani");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // With no stored account, MainActivity starts SignupActivity and finishes itself.
        assertEquals(SignupActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void everyScreenOpens() throws Exception {
        // Each screen is only set up and checked for a window, which catches crashes while it
        // starts.
        Class<?>[] screens = {SignupActivity.class, LoginActivity.class, FavoriteActivity.class, ContactActivity.class,
                TrackingActivity.class, TrafficActivity.class, EditPreferences.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            assertNotNull(screen.getName(), activity.getWindow().getDecorView());
        }
        PreferenceActivity prefs = Robolectric.buildActivity(EditPreferences.class).setup().get();
        // Each preference key must be present in EditPreferences.
        for (String key : new String[] {"account_id", "account_password", "phone", "device_description", "tracking",
                "track_device", "tracking_interval", "nav_sounds", "max_speed"}) {
            assertNotNull(key, prefs.findPreference(key));
        }

        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // Even with no extras, NotificationActivity forwards with type notifications.
        Intent forwarded = shadowOf(notification).getNextStartedActivity();
        assertEquals("notifications", forwarded.getStringExtra("type"));

        NavigationActivity navigation = Ui.opened(Robolectric.buildActivity(NavigationActivity.class, forwarded).setup().get());
        Ui.waitFor(() -> !(Boolean) Ui.field(navigation, "prepareInProgress"));
        // Before any GPS fix, the title still shows the satellite connection message.
        assertEquals("Connecting to the satellite...", navigation.getTitle());
        navigation.showNavMenu();
        assertEquals("RAMANI Options", shadowOf(Ui.alert()).getTitle());
        // The menu labels must match item by item and in this order, since other tests choose
        // items by index.
        assertEquals(List.of("Navigation", "Traffic Jam", "Share & Connect", "Safety, Security, Legal", "Places", "POTW",
                "Favorites", "My Location", "Contacts", "Contact Groups", "Tracking", "Update", "Proifle"), Ui.items());
    }
}
