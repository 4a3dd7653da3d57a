/*
 * Runs as an AsyncTask that picks a paired Bluetooth device, opens an RFCOMM socket to it off the
 * UI thread, and starts a worker thread that reads newline-terminated text from it and shows each
 * line as a toast. doInBackground calls findBT and then Connect_BT, and onPostExecute reports the
 * result held in mConnected. The socket and its two streams are shared fields: write sends on the
 * output stream, available queries the input stream, and Disconnect_BT closes them and sets
 * stopWorker so the reader loop ends. write does nothing until Connect_BT has opened the output
 * stream.
 */
package com.talnotec.scarletinventory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class Bluetooth_Handler extends AsyncTask<Void, Void, Void> {

    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile so that a stop requested by Disconnect_BT on another thread is seen by the worker's
     * loop test.
     */
    volatile boolean stopWorker;
    /**
     * Read by onPostExecute to choose the final toast and by Disconnect_BT to decide whether to
     * announce the close.
     */
    private boolean mConnected = false;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket mBluetoothSocket = null;
    private static final UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private AppCompatActivity mCurrentActivity = null;

    Bluetooth_Handler(AppCompatActivity activity) {
        mCurrentActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Do all the UI stuff on the UI thread...
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Do all the time intensive stuff here.
        try {
            // The boolean from findBT is not checked; if no device was chosen, mmDevice stays null
            // and the call on it inside Connect_BT throws, which Connect_BT's own catch turns into
            // mConnected being false.
            findBT();
            Connect_BT();
        } catch (IOException e) {
            mConnected = false;
        }
        return null;
    }

    void Connect_BT() throws IOException {
        try {
            mBluetoothSocket = mmDevice.createRfcommSocketToServiceRecord(myUUID); //Standard SerialPortService ID

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Discovery is cancelled before connecting, since an ongoing device scan slows down a
            // new connection.
            bluetoothAdapter.cancelDiscovery();

            mBluetoothSocket.connect();
            mmOutputStream = mBluetoothSocket.getOutputStream();
            mmInputStream = mBluetoothSocket.getInputStream();

            // Listening starts only after both streams are assigned, because the worker reads
            // mmInputStream straight away.
            beginListenForData();
            mConnected = true;
            Toast("Bluetooth Opened");
        } catch (Exception e) {
            e.printStackTrace();
            mConnected = false;
        }
    }

    void beginListenForData() {
        try {
            // This runs on the connecting background thread, which has no Looper of its own.
            final Handler handler = new Handler(Looper.getMainLooper());
            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {
                    // Polls available() instead of blocking in read, so the loop can notice
                    // stopWorker; an IOException from the stream also ends it.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // Example: the bytes 'O', 'K', 10 store "OK" at positions 0
                                    // and 1; the newline copies those 2 bytes into a string,
                                    // resets the position to 0 and posts a toast of "OK". The
                                    // newline itself is never stored, and bytes after the last
                                    // newline wait in readBuffer for the next packet.
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast(data);
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean findBT() {
        //fill all varibles using the "Paired Devices" list
        boolean device_found = false;
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                Toast("No bluetooth adapter available");
            } else {
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The enable request is only started, not awaited, so the paired list below is
                    // read right away.
                    mCurrentActivity.startActivityForResult(enableBluetooth, 0);
                }

                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                final int no_of_paired_devices = pairedDevices.size();
                if (no_of_paired_devices > 0) {
                    for (BluetoothDevice device : pairedDevices) {

                        final String device_name = device.getName();
                        //if there is only 1 device connected - use it...
                        if ((no_of_paired_devices == 1) || device_name.equals("ZEBRA") || (device_name.equals("XXZFJ182801962") || (device_name.equals("XXZFJ223101443")))) {
                            mmDevice = device;
                            Toast("Bluetooth device found.");
                            device_found = true;
                            break;
                        }
                    }

                    // A null mmDevice here means several devices are paired and none had a
                    // matching name.
                    if (mmDevice == null) {
                        Toast("Bluetooth NOT paired - possibly more than 1 bluetooth device connected.");
                    }
                } else {
                    Toast("Bluetooth enabled but no devices paired.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return device_found;
    }

    /**
     * Posts to the UI thread because this is called from the background connect thread and from
     * the reader thread.
     */
    void Toast(final String s) {
        mCurrentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mCurrentActivity, s, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Runs on the UI thread after doInBackground returns, so mConnected holds the final
        // connect outcome.
        if (!mConnected) {
            Toast("Connection Failed.");
        } else {
            Toast("Connected.");
        }
    }

    // Write bytes to bluetooth output stream
    public void write(byte[] bt) {
        try {
            if (mmOutputStream != null) {
                mmOutputStream.write(bt);
            }
        } catch (IOException e) {
        }
    }

    // Write string to bluetooth output stream
    public void write(String cmd) {
        try {
            // getBytes encodes with the platform default charset, while incoming lines are decoded
            // as US-ASCII.
            write(cmd.getBytes());
        } catch (Exception e) {
        }
    }

    // Get the number of bytes waiting in the input stream
    public int available() {
        int bytes_avail = 0;
        try {
            bytes_avail = mBluetoothSocket.getInputStream().available();
        } catch (IOException e) {
        }
        return bytes_avail;
    }

    public void Disconnect_BT() {
        try {
            // The socket is closed before stopWorker is set, so the reader may instead stop on an
            // IOException from the closed stream, which also sets stopWorker.
            if (mBluetoothSocket != null) {
                mBluetoothSocket.close();
                if (mConnected) {
                    Toast("Bluetooth Closed");
                }
            }
            stopWorker = true;

            if (mmOutputStream != null) {
                mmOutputStream.close();
            }
            if (mmInputStream != null) {
                mmInputStream.close();
            }

            // Reset last so a repeated call still closes any streams but shows no second
            // "Bluetooth Closed" toast.
            mConnected = false;
        } catch (Exception ex) {
            Error_Handler.Process_Error(mCurrentActivity, ex);
        }
    }
}
