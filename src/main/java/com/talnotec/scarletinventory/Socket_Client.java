/*
 * Connects to a TCP server on a background thread and reads its byte stream, cutting it into
 * messages at each ASCII EOT byte. Each message is decoded as UTF-8 and posted through a Handler
 * to the registered listener. Outgoing messages get a trailing newline and are written one at a
 * time by a single-thread executor; Send_Message_With_Creds_To_Server wraps a payload with
 * credentials as JSON and prefixes the message type and a carriage return. Sends are refused until
 * the reader thread has opened the socket. Errors call Disconnect, which closes the socket,
 * interrupts the thread and resets the shared flags so Connect can run again.
 */
package com.talnotec.scarletinventory;

import android.app.Activity;
import android.os.Handler;

import com.google.gson.Gson;
import com.talnotec.scarletinventory.Classes.Message_With_Credentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Socket_Client {
    /**
     * Holds the same thread as workerThread and is kept so Disconnect can interrupt it.
     */
    private Thread connectThread;
    OutputStream outputStream;
    Socket socket = null;
    InputStream input_stream;
    String ip_address;
    int port;
    Thread workerThread;
    /**
     * Accumulates the bytes of the message still in progress, while readBufferPosition counts how
     * many of them are filled.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile because Disconnect can set it from another thread while the read loop checks it.
     */
    volatile boolean stopWorker;
    // One thread sends every message, in the order they are given.
    private final ExecutorService send_message_executor = Executors.newSingleThreadExecutor();

    /**
     * Stops a second reader thread from starting while one is requested or running.
     * Set_Variables_As_Disconnected clears it.
     */
    public Boolean connection_requested = false;

    Activity activity = null;

    public boolean Is_Connected = false;

    public Socket_Client(Activity activity){
        this.activity = activity;
    }

    /**
     * Only called from posted runnables, so the listener runs on the Handler's thread and must be
     * set before any message arrives.
     */
    private void Send_Message_To_Host(String message) {
        listener.Server_Message_Received(message);
    }

    /**
     * The EOT byte is never stored in the buffer; it only ends the current message.
     */
    final byte end_of_transmission = 0x04; //ASCII EOT used as end of transmission

    public void setListener(Server_Message_Received_Interface listener) {
        this.listener = listener;
    }

    public Server_Message_Received_Interface listener;

    public void Connect(String ip_address, int port) {
        try {

            // A second call returns at once without changing the target, even when it passes a
            // different address.
            if (connection_requested) return;
            connection_requested = true;

            // handler used by the read-thread
            final Handler handler = new Handler();

            // this gives the worker-thread an easy way to shutdown
            stopWorker = false;

            // this is where we save received data
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            connectThread = workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The Socket constructor blocks until connected or throws, which is why it
                        // runs on this thread and not on the caller's.
                        socket = new Socket(ip_address, port);
                        Is_Connected = true;
                        input_stream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        // This is the continuous loop while the server is connected:
                        while (!Thread.currentThread().isInterrupted() && !stopWorker && socket.isConnected()) {
                            // Blocks until data comes; -1 means that the server closed the connection.
                            byte[] packetBytes = new byte[1024];
                            // Returns between 1 and 1024 bytes, or -1 at end of stream, which ends
                            // the loop through the IOException below.
                            int bytesRead = input_stream.read(packetBytes);
                            if (bytesRead < 0) throw new IOException("Server closed the connection");

                            // Make sure readBuffer has capacity for all available bytes
                            if (readBufferPosition + bytesRead > readBuffer.length) {
                                // Grows the buffer to exactly the size needed before copying, so
                                // the index never runs past its end. For example, 1000 pending
                                // bytes plus 100 read gives 1100.
                                byte[] newBuffer = new byte[readBufferPosition
                                        + bytesRead];
                                System.arraycopy(readBuffer, 0, newBuffer, 0,
                                        readBuffer.length);
                                readBuffer = newBuffer;
                            }

                            if (bytesRead > 0) {
                                for (int i = 0; i < bytesRead; i++) {

                                    byte b = packetBytes[i];

                                    // One read may hold several messages or only part of one. Each
                                    // EOT closes the current message: the bytes A, B, EOT, C post
                                    // "AB" and leave "C" pending.
                                    if (b == end_of_transmission) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        // Decoding is done on whole messages, so a multibyte
                                        // character split across two reads still decodes
                                        // correctly.
                                        final String data = new String(encodedBytes, "UTF-8");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Send_Message_To_Host(data);
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Disconnect runs first so the state is already reset when the listener
                        // receives "disconnected_from_server".
                        Disconnect();
                        handler.post(new Runnable() {
                            public void run() {
                                Send_Message_To_Host("disconnected_from_server");
                            }
                        });
                    }
                    catch (Exception ex){
                        // Other exceptions also disconnect, but they go to the error handler and
                        // send no disconnect message to the listener.
                        Disconnect();
                        Error_Handler.Process_Error(activity, ex);
                    }
                }
            });
            workerThread.start();
        }
        catch (Exception ex){
            ex.printStackTrace();
            Disconnect();
            Error_Handler.Process_Error(activity, ex);
       }
    }

    /**
     * Resets the shared state so that a later Connect call is accepted again.
     */
    private void Set_Variables_As_Disconnected(){
        try {
            Is_Connected = false;
        } catch (Exception exception) {}
        try {
            connection_requested = false;
        } catch (Exception exception) {}
        try {
            stopWorker = true;
        } catch (Exception exception) {}
        try {
            socket = null;
        } catch (Exception exception) {}
        try {
            input_stream = null;
        } catch (Exception exception) {}
        try {
            outputStream = null;
        } catch (Exception exception) {}
    }

    public boolean Send_Message_To_Server(String message){

        boolean server_connected = false;
        try {
            // The checks run on the calling thread while the write happens later on the executor.
            // A true result therefore means queued, not delivered, and a disconnect in between
            // makes the write fail into its catch.
            if (socket != null && outputStream != null && Is_Connected) {
                send_message_executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A newline ends each outgoing message, whereas incoming messages end
                            // with EOT.
                            outputStream.write((message + "\n").getBytes("utf-8"));
                            outputStream.flush();
                        } catch (Exception ex) {
                            Disconnect();
                            Error_Handler.Process_Error(activity, ex);
                        }
                    }
                });
                server_connected = true;
            }
        }
        catch (Exception ex){
            Disconnect();
            Error_Handler.Process_Error(activity, ex);
        }
        return server_connected;
    }

    public boolean Send_Message_With_Creds_To_Server(String server_message_type, String message, String client_guid, String user_name, String password){

        boolean success = false;
        try {
            Message_With_Credentials mwc = new Message_With_Credentials();
            mwc.User_Name = user_name;
            mwc.Password = password;
            mwc.Dbase = client_guid;
            mwc.Message_JSON = message;

            Gson gson = new Gson();
            String mwc_json = gson.toJson(mwc);
            // The message type and the JSON are separated by a carriage return, so type T yields
            // T, CR, then the JSON object.
            String server_message = server_message_type + "\r" + mwc_json;

            success = Send_Message_To_Server(server_message);
        }
        catch (Exception ex){
            Error_Handler.Process_Error(activity, ex);
        }
        return success;
    }

    /**
     * Closing the socket makes a blocked read throw and so ends the read loop; the interrupt alone
     * does not unblock a socket read. This is also called from the reader thread's own catch
     * blocks.
     */
    public void Disconnect(){
        try {
            if (connection_requested) {
                if (socket != null) {
                    try {
                        socket.close();
                        socket = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connectThread != null)
                    connectThread.interrupt();
            }
            // Runs even when no connection was requested, so the flags always end up reset.
            Set_Variables_As_Disconnected();
        }
        catch (Exception ex){
            Error_Handler.Process_Error(activity, ex);
        }
    }

}
