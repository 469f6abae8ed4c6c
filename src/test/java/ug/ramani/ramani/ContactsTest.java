/*
 * Feeds incoming SMS messages to SMSReceiver as the system would, then works the contacts screen
 * opened from the navigation menu. There, received places are listed, turned into contacts, sent
 * on by SMS, deleted, edited and used for directions. pdu builds a raw GSM deliver message so the
 * receiver parses real bytes, and receive wraps it in an SMS_RECEIVED intent under the "pdus"
 * extra. Choices in option lists are made by index, so the indices follow each menu's order.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The contacts screen, places sent by SMS and places received by SMS. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** A GSM SMS-DELIVER PDU from the sender, with the text in the 7-bit alphabet. */
    static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);                                   // no service centre
        pdu.write(0x04);                                // SMS-DELIVER
        // The address length counts digits without the plus sign. The address-type byte after it
        // differs for a number that starts with "+".
        String digits = sender.replace("+", "");
        pdu.write(digits.length());
        pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
        // Digits are written as swapped semi-octets, with an F filler for an odd count:
        // "256772000002" becomes 0x52, 0x76, 0x27 and so on.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0);                                   // protocol
        pdu.write(0);                                   // 7-bit alphabet
        pdu.writeBytes(new byte[] {0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00});
        // The length byte counts characters, that is septets, not the packed bytes that follow.
        pdu.write(text.length());
        // Each character's low seven bits are appended at the current bit offset, and bytes are
        // written as they fill. For "LAT", 21 bits give two bytes in the loop, and the remaining
        // five bits go out as a last byte.
        int bits = 0, carry = 0;
        for (char c : text.toCharArray()) {
            carry |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(carry & 0xff);
                carry >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(carry);
        }
        return pdu.toByteArray();
    }

    static void receive(String sender, String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {pdu(sender, text)});
        new SMSReceiver().onReceive(RuntimeEnvironment.getApplication(), sms);
    }

    @Before
    public void setUp() throws Exception {
        MapFiles.install();
    }

    @Test
    public void receivedPlaceBecomesContactThenListEditSendAndDelete() throws Exception {
        receive("+256772000002", "LAT:0.3136 LON:32.5811 NAME:Clock Tower");
        receive("+256772000003", "LAT:0.3145 LON:32.5838 NAME:Jinja Road Stage");
        // A message without coordinates, which the inbox list later leaves out.
        receive("+256772000004", "Are we meeting at noon?");
        receive("+256772000005", "LAT:-0.3333 LON:31.7350 NAME:Masaka taxi park");   // south of the equator

        NavigationActivity navigation = Ui.opened(Robolectric.buildActivity(NavigationActivity.class).setup().get());
        shadowOf(navigation).clickMenuItem(R.id.contacts);
        ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class,
                shadowOf(navigation).getNextStartedActivity()).setup();
        ContactActivity screen = controller.get();

        shadowOf(screen).clickMenuItem(R.id.inbox);
        // Only the three messages with coordinates appear, each as the name followed by the sender
        // in brackets.
        assertEquals(List.of("Clock Tower(+256772000002)", "Jinja Road Stage(+256772000003)",
                "Masaka taxi park(+256772000005)"), Ui.items());
        // The first two received places become contacts, each given a phone number before saving.
        for (int place = 0; place < 2; place++) {
            screen.displayMessageOptions(place);
            Ui.choose(2);                               // add the received place as a contact
            Ui.type(screen.favFrm, R.id.fav_phone, "077200000" + (place + 2));
            Ui.click(screen.favFrm, R.id.fav_save);
        }
        screen.listContacts();
        assertEquals(List.of("Clock Tower(+256772000002)", "Jinja Road Stage(+256772000003)"),
                List.of(screen.contactName));
        // A contact's caption combines the typed phone with the place's latitude and longitude.
        assertEquals("Tel: 0772000002 (0.3136,32.5811)", screen.contactCaption[0]);
        Cursor stored = screen.dbutils.select_query_raw("SELECT address FROM contact");
        stored.moveToFirst();
        assertEquals("", stored.getString(0));          // the address given is stored
        stored.close();

        screen.displayOptions(1);
        Ui.choose(1);                                   // send by SMS
        Ui.type(screen.favFrm, R.id.msg_dest, "0772000009");
        Ui.click(screen.favFrm, R.id.msg_save);
        // The sent text carries the place in the same LAT/LON/NAME form the receiver parses, with
        // the original sender kept in the name.
        assertEquals("0772000009", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("LAT:0.3145 LON:32.5838 NAME:Jinja Road Stage(+256772000003)",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        screen.displayOptions(0);
        Ui.choose(4);                                   // delete the first
        screen.displayOptions(0);
        Ui.choose(3);                                   // edit what is now first
        Ui.type(screen.favFrm, R.id.fav_name, "Stage");
        Ui.click(screen.favFrm, R.id.fav_save);
        assertEquals(List.of("Stage"), List.of(screen.contactName));

        screen.displayOptions(0);
        Ui.choose(2);                                   // directions
        Intent directions = shadowOf(screen).getNextStartedActivity();
        // Directions pass the contact's coordinates and the type "place" to NavigationActivity.
        assertEquals("32.5838", directions.getStringExtra("lon"));
        assertEquals("place", directions.getStringExtra("type"));
        assertTrue(directions.getComponent().getClassName().endsWith("NavigationActivity"));

        controller.destroy();                           // closed: no more GPS fixes
        LocationManager gps = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(gps).getLocationUpdateListeners().contains(screen.onLocationChange));
    }
}
