/*
 * Exercises incident reports end to end: the contribute dialog sends a one-click accident and a
 * broken-bridge report with details, duration and unit. A notification fetch then stores both in
 * the roadincidents table and posts a system notification. That notification's intent is followed
 * through NotificationActivity into the news list, and an incident whose expiry has passed is
 * checked to be listed once more and then dropped. The static ready helper opens a
 * NavigationActivity and waits for its preparation, and the other test classes reuse it.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Incidents reported from the map, fetched back as notifications, listed and pruned once expired. */
@RunWith(RobolectricTestRunner.class)
public class IncidentsTest {

    @Before
    public void setUp() throws Exception {
        // Resets the external storage folder and copies the map data in before each test, so the
        // activity finds the same files every time.
        MapFiles.install();
    }

    /**
     * Intent may be null, as at the first call below. Ui.opened receives the built activity, and
     * the helper then polls until its prepareInProgress field reads false, so map preparation has
     * finished before a caller acts.
     */
    static NavigationActivity ready(Intent intent) throws Exception {
        NavigationActivity navigation = Ui.opened(Robolectric.buildActivity(NavigationActivity.class, intent).setup().get());
        Ui.waitFor(() -> !(Boolean) Ui.field(navigation, "prepareInProgress"));
        return navigation;
    }

    @Test
    public void reportedIncidentsComeBackAsNotificationsAndExpire() throws Exception {
        NavigationActivity navigation = ready(null);
        navigation.contribute();
        // The contribute dialog is the most recent dialog, and both report buttons below are
        // clicked on it.
        Dialog report = ShadowDialog.getLatestDialog();
        // An accident is sent on a single click, with no form, as the confirming toast shows.
        report.findViewById(R.id.accident).performClick();
        assertEquals("accident has been sent. Thanks for sharing!", ShadowToast.getTextOfLatestToast());
        report.findViewById(R.id.brokenbridge).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // Appending nanoTime makes the details unique, so the later queries by details match only
        // this report's row.
        String details = "Bridge washed away " + System.nanoTime();
        Ui.type(form, R.id.details, details);
        Ui.type(form, R.id.duration, "3");
        ((Spinner) form.findViewById(R.id.incUnits)).setSelection(2);
        Ui.click(form, R.id.fav_save);
        // Pauses half a second before fetching so the two reports sent above can be included in
        // the fetch.
        Thread.sleep(500);

        // the next fetch brings both back: stored and notified
        navigation.fetchNewNotifications();
        // Polls until exactly one stored row carries these details.
        Ui.waitFor(() -> navigation.utils.rows("SELECT _id FROM roadincidents WHERE details = ?", details).size() == 1);
        NotificationManager notices = (NotificationManager) navigation.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        assertTrue(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("notifications"));
        // The SQL computes expiry minus created itself, and the row comes back as strings.
        String[] bridge = navigation.utils.rows("SELECT expiry - created, address, category FROM roadincidents"
                + " WHERE details = ?", details).get(0);
        // 259200 is 3 × 86400, matching the duration of 3 typed above scaled by the unit at
        // spinner index 2.
        assertEquals(List.of("259200", "Nkrumah Road", "broken bridge"), List.of(bridge));

        // the notification opens NotificationActivity, which forwards to the list
        NotificationActivity forward = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
        // NotificationActivity started another activity, and that intent opens a second
        // NavigationActivity that shows the list titled NEWS.
        ready(shadowOf(forward).getNextStartedActivity());
        assertEquals("NEWS", shadowOf(Ui.alert()).getTitle());
        List<String> news = Ui.items();
        assertTrue(news.toString(), news.containsAll(List.of("ACCIDENT", "BROKEN BRIDGE")));

        // an incident past its expiry is still listed once, then pruned
        navigation.dbutils.query_raw("UPDATE roadincidents SET expiry = '1000' WHERE category = 'accident'");
        navigation.displayNotifications();
        // The first display after expiry still shows as many items as before, so the expired
        // accident appears one last time.
        assertEquals(news.size(), Ui.items().size());
        navigation.displayNotifications();
        // The second display no longer lists it.
        assertTrue(!Ui.items().contains("ACCIDENT"));
    }
}
