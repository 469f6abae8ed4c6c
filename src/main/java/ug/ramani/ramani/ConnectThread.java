package ug.ramani.ramani;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Thread for performing Bluetooth connections.
 */
public class ConnectThread extends Thread {

    private final BluetoothDevice mmDevice;
    private BluetoothSocket mmSocket;
    private BluetoothAdapter mBluetoothAdapter;
    private InputStream mmInStream;
    private OutputStream mmOutStream;

    private UUID MY_UUID;

    /** Constructor */
    public ConnectThread(BluetoothDevice device, BluetoothAdapter ba) {
        BluetoothSocket tmp = null;
        this.mmDevice = device;
        this.mBluetoothAdapter = ba;

        try {
            // Uses the first UUID the device advertises; if getUuids() returns null or an empty
            // array, the catch falls back to the serial port UUID.
            MY_UUID = mmDevice.getUuids()[0].getUuid();
        } catch (Exception e) {
            // Standard SerialPortService ID
            MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        }
        Log.e("ERROR UUID", MY_UUID.toString());

        try {
            // Initialize the socket
            tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) { Log.e("ERROR CN", e.toString());  }
        // Stays null if socket creation failed; run() and cancel() then do nothing.
        this.mmSocket = tmp;
    }

    @Override
    public void run() {
        // Discovery is cancelled before connecting because an active scan slows down or disturbs
        // RFCOMM connects.
        mBluetoothAdapter.cancelDiscovery();
        if (mmSocket == null) {
            return;
        }

        try {
            //Connect device through the socket. This will block until it succeeds
            //or throws an exception
             mmSocket.connect();
        } catch (IOException connectException) {
            Log.e("ERROR RN", connectException.toString()); 

            // Unable to connect; retry once, then fall back to a reflective RFCOMM socket on channel 1
            try {
                Log.e("ERROR", "Connecting to socket...");
                // Retries once on the same socket before switching to the channel-1 socket.
                mmSocket.connect();
                manageConnectedSocket();
            } catch (IOException closeException) {
                Log.e("ERROR", closeException.toString());

                try {
                    Log.e("ERROR", "Trying fallback...");

                    // Calls the hidden createRfcommSocket(int) method by reflection to open
                    // channel 1 directly, skipping the service record lookup.
                    mmSocket =(BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class}).invoke(mmDevice,1);
                    mmSocket.connect();

                    Log.e("ERROR","Connected");
                    manageConnectedSocket();
                }
                catch (Exception e2) {
                    Log.e("ERROR", "Couldn't establish Bluetooth connection!");
                    try {
                        mmSocket.close();
                    } catch (IOException e) {
                        Log.e("ERROR", "unable to close() socket during connection failure", e);
                        
                    }
                }
            }
            // Every failure path returns here, so manageConnectedSocket() is called only after a
            // connect that succeeded.
            return;
        }

        // Do action upon a successful connection
        manageConnectedSocket();
    }

    /** Will cancel an in-progress connection, and close the socket */
    public void cancel() {
        try {
            if (mmSocket != null) mmSocket.close();
        } catch (IOException e) { }
    }

    //When connected, obtain the socket streams
    public void manageConnectedSocket() {
        Log.e("ERROR", "STARTING MANAGEMENT");
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the input and output streams, using temp objects
        try {
            tmpIn = mmSocket.getInputStream();
            tmpOut = mmSocket.getOutputStream();
        } catch (IOException e) { Log.e("ERROR MS", e.toString()); }

        // If getting either stream failed, the field stays null and command() will throw a
        // NullPointerException.
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }

    /**
     * Writes the command using the platform default charset and always returns an empty string; no
     * reply is read.
     */
    public String command(String cmd) {
        String type = "";

        try {
            mmOutStream.write(cmd.getBytes());
        } catch (IOException e) {
            Log.e("ERROR" , e.toString());
            e.printStackTrace();
        }

        return type;
    }

}
