/*
 * Drives sign-up, log-in and the first start of the app through its real screens under
 * Robolectric, against the back end the app posts to. The static signUp helpers fill the sign-up
 * form and click. They read the answer from the latest toast or from the screen the app opens
 * next, and waitForToast polls until a toast with a given start appears. The start test chains
 * screens. A sign-up yields the intent for MainActivity, whose first run registers the device and
 * opens MainActivity again. That second run downloads the map files into the folder emptied in
 * setUp and then opens navigation.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, log-in and the start: the device registered and the map files downloaded. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The clock-derived part lies between 1000000 and 1999999, so each run signs up a fresh
     * eleven-character number and email. That matters because the back end rejects an email it
     * already holds.
     */
    static final String PHONE = "0772" + (System.nanoTime() % 1000000 + 1000000);
    static final String EMAIL = "driver" + PHONE + "@mail.example";

    File folder;

    @Before
    public void setUp() throws Exception {
        // Starts from an empty map folder; the start test compares what lands here with the files
        // in MapFiles.OUT.
        folder = MapFiles.emptyFolder();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sets all four fields and clicks once. Validation failures show only as toasts, so the latest
     * toast's text is returned for comparison.
     */
    static String signUp(SignupActivity screen, String phone, String email, String password, String again) {
        ((android.widget.EditText) screen.findViewById(R.id.signupphoneTxt)).setText(phone);
        ((android.widget.EditText) screen.findViewById(R.id.signupemailTxt)).setText(email);
        ((android.widget.EditText) screen.findViewById(R.id.signuppasswordTxt)).setText(password);
        ((android.widget.EditText) screen.findViewById(R.id.cpasswordTxt)).setText(again);
        screen.findViewById(R.id.signupBtn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Signs up through the sign-up screen; answers the screen the app opens next. */
    static Intent signUp(String phone, String email) throws Exception {
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signUp(screen, phone, email, "secret1", "secret1");
        // The screen finishes only after a sign-up is accepted, so waiting on it makes the next
        // started activity available.
        Ui.waitFor(() -> screen.isFinishing());
        return next(screen);
    }

    @Test
    public void signUpWithItsChecksThenLogIn() throws Exception {
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
        assertEquals("Please provide the phone number in this device", signUp(screen, "", EMAIL, "secret1", "secret1"));
        assertEquals("Provide the email", signUp(screen, PHONE, "", "secret1", "secret1"));
        assertEquals("Password is too short. At least 6 characters", signUp(screen, PHONE, EMAIL, "abc", "abc"));
        assertEquals("The passwords do not match", signUp(screen, PHONE, EMAIL, "secret1", "secret2"));
        // None of the four rejected forms opened another screen.
        assertTrue(next(screen) == null);

        Intent main = signUp(PHONE, EMAIL);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(PHONE, prefs.getString("phone", ""));
        // The same email is then signed up again with nothing stored on the device, so the answer
        // can only come from the back end's duplicate check.
        prefs.edit().clear().commit();
        signUp(Robolectric.buildActivity(SignupActivity.class).setup().get(), PHONE, EMAIL, "secret1", "secret1");
        assertEquals("ERROR: An account with this email already exists", waitForToast("ERROR"));

        // Without the reset, the duplicate-account toast, which also starts with "ERROR", would
        // satisfy the next wait at once.
        ShadowToast.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.emailTxt)).setText(EMAIL);
        ((android.widget.EditText) login.findViewById(R.id.passwordTxt)).setText("secret2");
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals("ERROR: Wrong email or password", waitForToast("ERROR"));
        ((android.widget.EditText) login.findViewById(R.id.passwordTxt)).setText("secret1");
        login.findViewById(R.id.loginBtn).performClick();
        Ui.waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals(PHONE, prefs.getString("phone", ""));
        assertEquals(EMAIL, prefs.getString("account_id", ""));
    }

    @Test
    public void signInRepliesAreReadWholeWhereTheirXmlHoldsAColon() {
        // The time inside the reply holds a colon, so only the first colon, after "success", may
        // separate the status from the XML. Both screens that handle sign-in must still read the
        // phone out of it.
        String reply = "success:<account><phone>%s</phone><since>2026-12-18 08:30</since></account>";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(LoginActivity.class).setup().get()
                .signInResult(String.format(reply, "0772100001"), EMAIL, "secret1", "device-1");
        assertEquals("0772100001", prefs.getString("phone", ""));
        Robolectric.buildActivity(NotificationActivity.class).setup().get()
                .signInResult(String.format(reply, "0772100002"), EMAIL, "secret1", "device-1");
        assertEquals("0772100002", prefs.getString("phone", ""));
    }

    /**
     * String.valueOf turns a missing toast into "null", which matches neither start used here, so
     * the wait keeps polling.
     */
    static String waitForToast(String start) throws Exception {
        Ui.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startRegistersTheDeviceAndDownloadsTheMapFiles() throws Exception {
        // A 0773 number keeps this account apart from the one the first test signs up.
        String phone = "0773" + (System.nanoTime() % 1000000 + 1000000);
        Intent main = signUp(phone, "owner" + phone + "@mail.example");
        MainActivity first = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Ui.waitFor(() -> first.isFinishing());
        // The first MainActivity run records setup state 1 and finishes, opening MainActivity
        // again for the download.
        assertEquals(1, first.utils.getDeviceSetupState());

        MainActivity start = Robolectric.buildActivity(MainActivity.class, next(first)).setup().get();
        Ui.waitFor(() -> start.isFinishing());
        assertEquals(100, start.mProgressDialog.getProgress());
        assertEquals(NavigationActivity.class.getName(), next(start).getComponent().getClassName());
        for (String name : MapFiles.NAMES) {
            assertArrayEquals(name, Files.readAllBytes(MapFiles.OUT.resolve(name)),
                    Files.readAllBytes(folder.toPath().resolve(name)));
        }

        // a txmp cut short is fetched again; "redownload" fetches all
        Files.write(folder.toPath().resolve("txmp"), new byte[2048]);
        Files.write(folder.toPath().resolve("names"), new byte[4096]);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Ui.waitFor(() -> again.isFinishing());
        // txmp is back at its full size, while the 4096 zero bytes written into names were left as
        // they were until the redownload below.
        assertEquals(Files.size(MapFiles.OUT.resolve("txmp")), Files.size(folder.toPath().resolve("txmp")));
        assertEquals(4096, Files.size(folder.toPath().resolve("names")));
        shadowOf(again).clickMenuItem(R.id.redownload);
        Ui.waitFor(() -> !again.mProgressDialog.isShowing());
        assertArrayEquals(Files.readAllBytes(MapFiles.OUT.resolve("names")),
                Files.readAllBytes(folder.toPath().resolve("names")));

        // without a network the failure is told and the download offered again
        Files.write(folder.toPath().resolve("txmp"), new byte[2048]);
        // Pointing HTTP at proxy port 1 makes the download fail; the old value is put back in
        // finally so later tests reach the network.
        String proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        ShadowToast.reset();
        try {
            Robolectric.buildActivity(MainActivity.class, main).setup();
            assertTrue(waitForToast("Download").startsWith("Download error: "));
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        // After the error toast, the app offers the download again in an alert titled "Download
        // files".
        assertEquals("Download files", shadowOf(Ui.alert()).getTitle());
    }
}
