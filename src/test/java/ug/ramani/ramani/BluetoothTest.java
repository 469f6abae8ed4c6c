/*
 * Checks Diagnosis and ConnectThread against devices paired through Robolectric's Bluetooth
 * shadows. pair adds a device to the default adapter's bonded set, and the same adapter is then
 * handed to the app's classes.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Diagnosis and ConnectThread over Robolectric's paired Bluetooth devices. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Copies the current bonded set before adding, so earlier pairings in the same test stay
     * paired.
     */
    private BluetoothDevice pair(BluetoothAdapter adapter, String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    @Test
    public void diagnosisReadsObdValuesAndFindsPairedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        pair(adapter, "OBDII", "00:11:22:33:44:55");
        pair(adapter, "Headset", "66:77:88:99:AA:BB");
        Diagnosis diagnosis = new Diagnosis(adapter);

        // The expected values match the usual OBD-II arithmetic: (26 × 256 + 161) / 4 = 1704.25
        // rpm, 128 × 100 / 255 ≈ 50.196, 90 − 40 = 50, and (1 × 256 + 250) / 100 = 5.06. Speed
        // passes through unchanged.
        assertEquals(1704.25f, diagnosis.computeRPM(26, 161), 0f);
        assertEquals(50.196f, diagnosis.computeThrotle(128), 0.001f);
        assertEquals(50f, diagnosis.computeTemperatue(90), 0f);
        assertEquals(5.06f, diagnosis.computeMassFlow(1, 250), 0.0001f);
        assertEquals(60f, diagnosis.computeSpeed(60f), 0f);

        // Both paired devices are listed, not only the OBD adapter.
        assertEquals(2, diagnosis.list().size());
        assertArrayEquals(new String[] {"OBDII", "00:11:22:33:44:55"}, diagnosis.isBonded("OBDII"));
        // An unpaired name yields a two-element array of nulls rather than null.
        String[] missing = diagnosis.isBonded("Car radio");
        assertNull(missing[0]);
        assertNull(missing[1]);
    }

    @Test
    public void connectThreadConnectsAndWritesTheCommand() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = pair(adapter, "OBDII", "00:11:22:33:44:55");
        ConnectThread thread = new ConnectThread(device, adapter);
        // run is called on the test thread rather than start, so the connection is made before
        // command writes.
        thread.run();
        assertEquals("", thread.command("010C\r"));

        // Asks for the socket of the standard serial-port UUID to read back the five bytes the
        // thread wrote through it.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        byte[] sent = new byte[5];
        assertEquals(5, shadowOf(socket).getOutputStreamSink().read(sent));
        assertEquals("010C\r", new String(sent));
    }
}
