/*
 * Tests chat between the navigation screen and a friend. The screen is signed in to the XMPP
 * server as one user, and the friend is signed in as a second user on a plain Smack client. setUp
 * signs up both phones and stores the app's phone, password and device name in preferences. It
 * then connects the friend, with listeners that queue each message body and each group invitation,
 * and opens the screen, waiting until the screen's private connection is authenticated. Messages
 * are strings made of TYPE:kind followed by space-separated KEY:value fields. tell sends one to
 * the app, next takes the friend's next message of a kind, and answer confirms the dialog a
 * message raised.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Messaging over the XMPP server of stubs/xmpp: the app signed in as one user, and a second user
 * on a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {

    NavigationActivity app;
    String appPhone, friendPhone, friend;
    XMPPConnection other;
    /**
     * Smack's listener threads fill these queues and the test thread drains them, hence the
     * blocking queues.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    final BlockingQueue<String> invitations = new LinkedBlockingQueue<>();

    /**
     * Signs up an account under a per-phone email and device id, then returns the XMPP user id the
     * app derives from that phone.
     */
    static String signUp(Utils utils, String phone) throws Exception {
        assertEquals("success", utils.post("signup", "email", "chat" + phone + "@mail.example", "password", "secret1",
                "phone", phone, "device_id", "phone-" + phone));
        return utils.xmppUserId(phone);
    }

    static XMPPConnection client(String jid) throws Exception {
        // The friend connects with TLS required and logs in with the same password that signUp
        // set.
        ConnectionConfiguration config = new ConnectionConfiguration("xmpp-host.example", 5222, "chat.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPConnection connection = new XMPPTCPConnection(config);
        connection.connect();
        connection.login(jid, "secret1");
        return connection;
    }

    @Before
    public void setUp() throws Exception {
        MapFiles.install();
        Utils utils = new Utils(RuntimeEnvironment.getApplication());
        // The 0776 and 0777 prefixes keep the two phones distinct even if both suffixes match.
        appPhone = "0776" + (System.nanoTime() % 1000000 + 1000000);
        friendPhone = "0777" + (System.nanoTime() % 1000000 + 1000000);
        signUp(utils, appPhone);
        friend = signUp(utils, friendPhone);
        // The app signs in with these preferences, and Taxi12 is the NAME it puts in its position
        // replies.
        utils.prefs.edit().putString("phone", appPhone).putString("account_password", "secret1")
                .putString("device_description", "Taxi12").commit();
        other = client(friend);
        other.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // Messages with no body are dropped, so only the app's TYPE strings are queued.
                if (((Message) packet).getBody() != null) {
                    received.add(((Message) packet).getBody());
                }
            }
        }, new PacketTypeFilter(Message.class));
        MultiUserChat.addInvitationListener(other, new InvitationListener() {
            @Override
            public void invitationReceived(XMPPConnection conn, String room, String inviter, String reason,
                    String password, Message message) {
                invitations.add(room);
            }
        });
        // The wait reads the screen's private connection, which stays null until the screen has
        // connected.
        app = IncidentsTest.ready(null);
        Ui.waitFor(() -> connection() != null && connection().isAuthenticated());
    }

    @After
    public void tearDown() throws Exception {
        other.disconnect();
        connection().disconnect();
    }

    /**
     * Read by reflection, this is null until the screen connects.
     */
    XMPPConnection connection() {
        return Ui.field(app, "connection");
    }

    void tell(String body) throws Exception {
        // The message goes to the app's full user, resource included, as a chat message.
        Message message = new Message(connection().getUser(), Message.Type.chat);
        message.setBody(body);
        other.sendPacket(message);
    }

    /** The next message the friend gets of the type, while the app runs. */
    String next(String type) throws InterruptedException {
        // The wait makes sure a match is queued, so the loop below never polls null; messages of
        // other kinds ahead of it are thrown away.
        Ui.waitFor(() -> received.stream().anyMatch(m -> m.startsWith("TYPE:" + type + " ")));
        String body;
        do {
            body = received.poll();
        } while (!body.startsWith("TYPE:" + type + " "));
        return body;
    }

    /**
     * The dialog must be both the latest and showing before its positive button is pressed.
     */
    void answer(String title) throws Exception {
        Ui.waitFor(() -> Ui.alert() != null && title.equals(String.valueOf(shadowOf(Ui.alert()).getTitle()))
                && Ui.alert().isShowing());
        Ui.press(0);
    }

    /** The resource of the action bar's icon. */
    static int carIcon(NavigationActivity screen) {
        // The icon is reached through the action bar's private toolbar, and its creating resource
        // tells the green car from the grey one.
        Object bar = Ui.field(screen.getActionBar(), "mDecorToolbar");
        return shadowOf((android.graphics.drawable.Drawable) Ui.field(bar, "mIcon")).getCreatedFromResId();
    }

    @Test
    public void logsInAndAFailedLogInLeavesTheCarGrey() throws Exception {
        // The app's bare user id is rm followed by its phone, at the chat domain.
        assertEquals("rm" + appPhone + "@chat.example", connection().getUser().split("/")[0]);
        assertEquals(R.drawable.car_green, carIcon(app));

        app.utils.prefs.edit().putString("account_password", "wrong password").commit();
        // A second screen with the wrong password gets connected but not authenticated, and keeps
        // the grey car.
        NavigationActivity refused = IncidentsTest.ready(null);
        Ui.waitFor(() -> Ui.field(refused, "connection") != null);
        XMPPConnection failed = Ui.field(refused, "connection");
        assertTrue(failed.isConnected());
        assertFalse(failed.isAuthenticated());
        assertEquals(R.drawable.car, carIcon(refused));
        failed.disconnect();
    }

    @Test
    public void messagesAreAnsweredAndHandled() throws Exception {
        // LAT, LON and NAME of an address message fill the favourite form, and saving stores the
        // name in column 2 of the first favourite.
        tell("TYPE:address LAT:0.3145 LON:32.5838 NAME:Jinja Road Stage");
        answer("Address Received");
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("Jinja Road Stage", Ui.text(form, R.id.fav_name));
        Ui.click(form, R.id.fav_save);
        assertEquals("Jinja Road Stage", app.utils.getAllFav().get(0)[2]);

        // Contacts are stored as longitude, latitude, name and phone, in that order.
        tell("TYPE:contact LAT:0.3136 LON:32.5811 PHONE:0772555111 NAME:Sam Okello");
        answer("Contact Received");
        Ui.click(ShadowDialog.getLatestDialog(), R.id.fav_save);
        assertEquals(List.of("32.5811", "0.3136", "Sam Okello", "0772555111"),
                List.of(app.utils.getAllContacts().get(0)).subList(0, 4));

        // A friend's shared position shows the shared-map button and is listed under its NAME.
        tell("TYPE:position LAT:0.3163 LON:32.5847 SPEED:20 HEADING:90 NAME:Van");
        Ui.waitFor(() -> app.btnSharedMap.getVisibility() == View.VISIBLE);
        app.sharedLocationList();
        assertEquals(List.of("Van"), Ui.items());

        // A location request is answered with a position message. Before any GPS fix, SPEED and
        // HEADING are empty and NAME is the device description.
        tell("TYPE:location_request LAT: LON: NAME:");
        answer("Location Request");
        assertTrue(next("position").startsWith("TYPE:position LAT:0.312901 LON:32.582624 SPEED: HEADING: NAME:Taxi12"));
        // After a fix, the reply carries it: the 5 passed to fix shows up as SPEED:18, which is
        // five times 3.6.
        NavigationTest.fix(app, 0.3140, 32.5815, 90, 5);
        assertTrue(next("position").startsWith("TYPE:position LAT:0.314 LON:32.5815 SPEED:18 HEADING:90.0"));

        // A status query with REPLYTO is answered with a location message holding the app's
        // position, its distance in KM from the sent point and its status.
        tell("TYPE:status LAT:0.3163 LON:32.5847 REPLYTO:" + friend + " NAME:");
        String reply = next("location");
        assertTrue(reply, reply.matches("TYPE:location LAT:0.314 LON:32.5815 DISTANCE:[0-9.]+KM STATUS:Available NAME:Current address"));

        app.showNavMenu();
        Ui.choose(8);                                   // the back end's contacts: share my location
        app.contact.setText(friendPhone);
        // Searching by phone must find the friend alone before row 0 is clicked and the share
        // option is chosen.
        Ui.waitFor(() -> app.lvContacts.getAdapter() != null && app.lvContacts.getAdapter().getCount() == 1);
        app.lvContacts.performItemClick(null, 0, 0);
        Ui.choose(0);
        assertTrue(next("position").startsWith("TYPE:position LAT:0.314 LON:32.5815 "));

        app.r = null;                                   // a phone without a notification sound
        tell("TYPE:goto LAT:0.3172 LON:32.5856 NAME:Pick up at the mall");
        answer("Destination Received");
        RoutesTest.routed(app);
        // A goto routes the app to the point: the status becomes busy and the second waypoint is
        // the destination.
        assertEquals("busy", app.statusMsg);
        assertEquals(0.3172, app.wayPoints.get(1).lat, 1e-9);
    }

    @Test
    public void contactGroupsAreMadeJoinedAskedAndDeleted() throws Exception {
        // The new group's name goes into the alert's input view and is confirmed with the positive
        // button.
        app.addContactGroup();
        ((EditText) shadowOf(Ui.alert()).getView()).setText("Drivers");
        Ui.press(0);
        Ui.waitFor(() -> app.utils.getAllGroups().size() == 1);
        app.rosterGroups = null;                        // not loaded yet: the menu's first opening
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);    // its background part has not run
        app.showNavMenu();
        // Row 9 opens the group list while its load is held back, so the list is built before the
        // load has run.
        Ui.choose(9);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks then run on the real pool, and contactgroups must still hold the group's
        // name.
        loads.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertEquals(List.of("Drivers"), List.of(app.contactgroups.toArray()));
        app.navSearch.dismiss();

        app.contactGroupOptions(0);
        Ui.choose(0);                                   // invite the friend
        ((EditText) shadowOf(Ui.alert()).getView()).setText(friendPhone);
        Ui.press(0);
        // The invited room must be the one stored in column 1 of the group, and the friend joins
        // it so group messages reach it.
        Ui.waitFor(() -> !invitations.isEmpty());
        String room = invitations.poll();
        assertEquals(app.utils.getAllGroups().get(0)[1], room);
        MultiUserChat joined = new MultiUserChat(other, room);
        joined.join("friend");

        app.contactGroupOptions(0);
        Ui.choose(1);                                   // members
        assertEquals("Group Members", shadowOf(Ui.alert()).getTitle());
        View member = Ui.alert().getListView().getAdapter().getView(0, null, Ui.alert().getListView());
        // Each member row shows the member's phone in insCaption.
        assertEquals(friendPhone, ((android.widget.TextView) member.findViewById(R.id.insCaption)).getText().toString());

        app.contactGroupOptions(0);
        Ui.choose(4);                                   // see distance from the place sent to the group
        Ui.click(app.locationSearch, R.id.nav_go);
        // The app's status query to the group is drained first, so the friend's answer follows it.
        next("status");
        tell("TYPE:location LAT:0.3163 LON:32.5847 DISTANCE:1.2KM STATUS:Available NAME:");
        Ui.waitFor(() -> app.statusIcons.size() > 0);  // the friend's answer, or the app's own
        assertEquals(R.drawable.pin, shadowOf(app.statusIcons.get(0)).getCreatedFromResId());
        Ui.alert().dismiss();

        app.contactGroupOptions(0);
        Ui.choose(5);                                   // ask the group where they are
        next("location_request");
        Ui.waitFor(() -> "Location Request".equals(String.valueOf(shadowOf(Ui.alert()).getTitle())));
        Ui.alert().dismiss();                           // the group's copy of the app's own request

        app.contactGroupOptions(0);
        Ui.choose(3);                                   // leave and delete
        Ui.press(0);
        // The group is first awaited gone from local storage, then the room is awaited gone from
        // the server, until getRoomInfo throws.
        Ui.waitFor(() -> app.utils.getAllGroups().isEmpty());
        Ui.waitFor(() -> {                              // the room is gone from the server
            try {
                MultiUserChat.getRoomInfo(other, room);
                return false;
            } catch (Exception e) {
                return true;
            }
        });
    }

    @Test
    public void anInvitationIsAcceptedAndTheGroupKept() throws Exception {
        app.utils.prefs.edit().putString("device_description", "").commit();     // as after sign-up
        // The friend creates the room and invites the app's bare user id.
        MultiUserChat room = new XMPPUtils().createContactGroup("Weekend trip", other, "friend");
        new XMPPUtils().addMUCMember(room, connection().getUser().split("/")[0], friendPhone);
        answer("Group Invitation");
        Ui.waitFor(() -> app.utils.getAllGroups().size() == 1);
        // The accepted room's name is kept in column 1 of the stored group.
        assertEquals(room.getRoom(), app.utils.getAllGroups().get(0)[1]);
        room.sendMessage("TYPE:location_request");
        answer("Location Request");
        // With an empty device description, the position reply ends in an empty NAME.
        assertTrue(next("position").endsWith("NAME:"));
    }
}
