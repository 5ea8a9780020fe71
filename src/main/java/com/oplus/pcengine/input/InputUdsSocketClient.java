package com.oplus.pcengine.input;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.oplus.pcengine.utils.SystemPropertiesHelper;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UDS (Unix Domain Socket) Client for IME Data Indexing
 *
 * Handles connection to the IME UDS server and supports:
 * - IME text indexing (type = 0)
 * - End-of-input signaling (type = 1)
 * - Log switch control (type = 2)
 */
public class InputUdsSocketClient {

    private static final String TAG = "InputUdsSocketClient";
    private static final String SOCKET_PATH = "/dev/osl/rdp/ime_uds";
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final int RETRY_DELAY_MS = 1000;
    /**
     * Guards the single listener thread. It is cleared by stopListening and by listenForData when
     * its loop ends by itself.
     */
    private final AtomicBoolean isListening = new AtomicBoolean(false);

    // Socket and streams
    private LocalSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private DataOutputStream dataOutputStream;

    // Listening mechanism
    private ExecutorService listenerExecutor;
    private OnDataReceivedListener dataReceivedListener;

    private static final String DBLOG_SWITCH_KEY = "persist.sys.assert.panic";

    /**
     * Interface for receiving data callbacks
     */
    public interface OnDataReceivedListener {
        /**
         * Called when data is received from the socket
         * @param data The received byte array
         */
        void onDataReceived(byte[] data);

        /**
         * Called when an error occurs during data reception
         * @param e The IOException that occurred
         */
        void onError(IOException e);
    }


    public InputUdsSocketClient(OnDataReceivedListener listener) {
        this.dataReceivedListener = listener;
    }

    /**
     * Connect to the IME UDS server
     * @throws IOException if connection fails after all retry attempts
     */
    public void connect() throws IOException {
        connect(MAX_RETRY_ATTEMPTS);
    }

    /**
     * Connect to the IME UDS server with configurable retry attempts
     * @param maxAttempts Maximum number of connection attempts
     * @throws IOException if connection fails after all retry attempts
     */
    public void connect(int maxAttempts) throws IOException {
        IOException lastException = null;

        // When maxAttempts is zero or less, the loop is skipped and the final IOException has a
        // null cause. With the default of 3, at most two 1000 ms sleeps occur, because there is no
        // sleep after the last attempt.
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            try {
                // Close any existing connection
                if (isConnected()) {
                    // close() also stops the listener, so each successful attempt starts a fresh
                    // listener thread.
                    close();
                }

                socket = new LocalSocket();
                LocalSocketAddress socketAddress = new LocalSocketAddress(
                        SOCKET_PATH, LocalSocketAddress.Namespace.FILESYSTEM);
                socket.connect(socketAddress);
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(outputStream));

                // Start listening for incoming data if listener is configured
                if (dataReceivedListener != null) {
                    // The log switch frame is sent only when a listener is set, in one attempt:
                    // its IOException lands in the catch below, which tears the connection down
                    // and retries the whole connect (a retrying send would call connect again).
                    startListening();
                    String switchStr = SystemPropertiesHelper.get(DBLOG_SWITCH_KEY, "");
                    Log.d(TAG, "connect: logSwitch = " + switchStr);
                    // Only "1" or "true" enables logging. Any other value, including the empty
                    // default, sends "0".
                    if(("1".equals(switchStr)) || "true".equals(switchStr)){
                        sendLogSwitch("1".getBytes(), 1);
                    }else {
                        sendLogSwitch("0".getBytes(), 1);
                    }
                }

                Log.d(TAG, "Successfully connected to UDS socket");
                return;

            } catch (IOException e) {
                lastException = e;
                Log.w(TAG, "Connection attempt " + (attempt + 1) + " failed: " + e.getMessage());

                // Clean up failed connection
                close();

                // Wait before retry (except on last attempt)
                if (attempt < maxAttempts - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Connection interrupted", ie);
                    }
                }
            }
        }

        throw new IOException("Failed to connect after " + maxAttempts + " attempts", lastException);
    }

    /**
     * Send IME indexing data (type = 0)
     * @param data The byte array containing IME text data
     * @throws IOException if sending fails after all retry attempts
     */
    public void sendData(byte[] data) throws IOException {
        sendData(data, MAX_RETRY_ATTEMPTS);
    }

    /**
     * Send IME indexing data (type = 0) with configurable retry attempts
     * @param data The byte array containing IME text data
     * @param maxAttempts Maximum number of send attempts
     * @throws IOException if sending fails after all retry attempts
     */
    public void sendData(byte[] data, int maxAttempts) throws IOException {
        IOException lastException = null;

        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            try {
                // Frames are written under the lock so that concurrent senders cannot interleave
                // bytes on the stream. The reconnect in the catch runs outside the lock.
                synchronized (this) {
                    if (dataOutputStream == null) {
                        throw new IOException("Not connected to socket");
                    }

                    // Send packet format: [type][length][data]
                    // type = 0: IME indexing data
                    dataOutputStream.writeByte(0); // type
                    // DataOutputStream writes the length as 4 big-endian bytes. A 5-byte payload
                    // therefore goes out as 1 + 4 + 5 = 10 bytes. A null data array throws
                    // NullPointerException, which is not retried.
                    dataOutputStream.writeInt(data.length); // length
                    dataOutputStream.write(data); // data
                    // Without the flush, the frame could sit in the BufferedOutputStream and never
                    // reach the server.
                    dataOutputStream.flush();

                    Log.d(TAG, "Successfully sent data, length: " + data.length);
                    return;
                }

            } catch (IOException e) {
                lastException = e;
                Log.w(TAG, "Send attempt " + (attempt + 1) + " failed: " + e.getMessage());

                // Try to reconnect and retry (except on last attempt)
                if (attempt < maxAttempts - 1) {
                    try {
                        // connect() makes its own 3 attempts, so a single send can wait through
                        // nested retries. If reconnect fails, the streams stay null and the next
                        // attempt fails at once with "Not connected".
                        connect();
                        Log.d(TAG, "Reconnected successfully, retrying send operation");
                        // Small delay before retry
                        Thread.sleep(500);
                    } catch (IOException reconnectException) {
                        lastException = reconnectException;
                        Log.w(TAG, "Reconnection failed: " + reconnectException.getMessage());
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Send operation interrupted", ie);
                    }
                }
            }
        }

        throw new IOException("Failed to send data after " + maxAttempts + " attempts", lastException);
    }

    /**
     * Send end-of-input signal (type = 1)
     * @throws IOException if sending fails after all retry attempts
     */
    public void sendEnd() throws IOException {
        sendEnd(MAX_RETRY_ATTEMPTS);
    }

    /**
     * Send end-of-input signal (type = 1) with configurable retry attempts
     * @param maxAttempts Maximum number of send attempts
     * @throws IOException if sending fails after all retry attempts
     */
    public void sendEnd(int maxAttempts) throws IOException {
        IOException lastException = null;

        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            try {
                synchronized (this) {
                    if (dataOutputStream == null) {
                        throw new IOException("Not connected to socket");
                    }

                    // Send packet format: [type][length][data]
                    // type = 1: End-of-input signal
                    dataOutputStream.writeByte(1); // type
                    // The end frame carries no payload and is always 5 bytes: the type byte plus a
                    // zero length.
                    dataOutputStream.writeInt(0); // length = 0 for end signal
                    dataOutputStream.flush();
                    return;
                }

            } catch (IOException e) {
                lastException = e;
                Log.w(TAG, "Send end attempt " + (attempt + 1) + " failed: " + e.getMessage());

                // Try to reconnect and retry (except on last attempt)
                if (attempt < maxAttempts - 1) {
                    try {
                        connect();
                        Log.d(TAG, "Reconnected successfully, retrying send end operation");
                        // Small delay before retry
                        Thread.sleep(500);
                    } catch (IOException reconnectException) {
                        lastException = reconnectException;
                        Log.w(TAG, "Reconnection failed: " + reconnectException.getMessage());
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Send end operation interrupted", ie);
                    }
                }
            }
        }

        throw new IOException("Failed to send end signal after " + maxAttempts + " attempts", lastException);
    }

    /**
     * Send log switch command (type = 2)
     * @param data log switch data
     * @throws IOException if sending fails after all retry attempts
     */
    public void sendLogSwitch(byte[] data) throws IOException {
        sendLogSwitch(data, MAX_RETRY_ATTEMPTS);
    }

    /**
     * Send log switch command (type = 2) with configurable retry attempts
     * @param data log switch data
     * @param maxAttempts Maximum number of send attempts
     * @throws IOException if sending fails after all retry attempts
     */
    public void sendLogSwitch(byte[] data, int maxAttempts) throws IOException {
        IOException lastException = null;

        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            try {
                synchronized (this) {
                    if (dataOutputStream == null) {
                        throw new IOException("Not connected to socket");
                    }

                    // Send packet format: [type][length][data]
                    // type = 2: Log switch command
                    dataOutputStream.writeByte(2); // type
                    dataOutputStream.writeInt(data.length); // length
                    dataOutputStream.write(data); // data
                    dataOutputStream.flush();

                    Log.d(TAG, "Successfully sent log switch: " + data);
                    return;
                }

            } catch (IOException e) {
                lastException = e;
                Log.w(TAG, "Send log switch attempt " + (attempt + 1) + " failed: " + e.getMessage());

                // Try to reconnect and retry (except on last attempt)
                if (attempt < maxAttempts - 1) {
                    try {
                        connect();
                        Log.d(TAG, "Reconnected successfully, retrying send log switch operation");
                        // Small delay before retry
                        Thread.sleep(500);
                    } catch (IOException reconnectException) {
                        lastException = reconnectException;
                        Log.w(TAG, "Reconnection failed: " + reconnectException.getMessage());
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Send log switch operation interrupted", ie);
                    }
                }
            }
        }

        throw new IOException("Failed to send log switch after " + maxAttempts + " attempts", lastException);
    }

    /**
     * Receive data from the socket
     * @return The received byte array, or null if no data available
     * @throws IOException if receiving fails
     */
    public byte[] receiveData() throws IOException {
        // Returns null when not connected, at end of stream (-1), or when nothing was read. A read
        // that fails throws IOException.
        if (inputStream == null) {
            return null;
        }

        // Simple implementation - read available bytes
        byte[] buffer = new byte[1024];
        // This is a single blocking read of up to 1024 bytes with no framing. One server message
        // may arrive across several calls, or several messages in one.
        int bytesRead = inputStream.read(buffer);

        if (bytesRead > 0) {
            // Return only the bytes that were actually read
            byte[] result = new byte[bytesRead];
            System.arraycopy(buffer, 0, result, 0, bytesRead);
            Log.d(TAG, "Received data, length: " + bytesRead);
            return result;
        }

        return null;
    }

    /**
     * Start listening for incoming data in a background thread.
     * Does nothing if already listening or not connected.
     */
    public void startListening() {
        // A second call while already listening returns without starting another thread.
        if (isListening.get()) {
            Log.e(TAG, "Already listening for incoming data");
            return;
        }

        if (inputStream == null) {
            Log.e(TAG, "Not connected to socket");
            return;
        }

        isListening.set(true);
        listenerExecutor = Executors.newSingleThreadExecutor();

        listenerExecutor.submit(this::listenForData);
        Log.d(TAG, "Started listening for incoming data");
    }

    /**
     * Stop listening for incoming data
     */
    public void stopListening() {
        if (isListening.compareAndSet(true, false)) {
            if (listenerExecutor != null) {
                // shutdownNow interrupts the listener thread, which ends the loop through the
                // interrupt check or the InterruptedException from sleep.
                listenerExecutor.shutdownNow();
                listenerExecutor = null;
            }
            Log.d(TAG, "Stopped listening for incoming data");
        }
    }

    /**
     * Background loop for listening to incoming data
     */
    private void listenForData() {
        Log.d(TAG, "Started data listening loop");

        // The loop ends when the flag is cleared, the thread is interrupted, or the socket is seen
        // as disconnected. Other exceptions are reported and the loop continues.
        while (isListening.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // Check if we still have a valid connection
                if (!isConnected()) {
                    Log.w(TAG, "Socket disconnected during listening");
                    if (dataReceivedListener != null) {
                        dataReceivedListener.onError(new IOException("Socket disconnected"));
                    }
                    break;
                }

                // Try to receive data
                byte[] receivedData = receiveData();
                if (receivedData != null) {
                    // Notify listener of received data
                    if (dataReceivedListener != null) {
                        dataReceivedListener.onDataReceived(receivedData);
                    }
                }

                // Small delay to prevent CPU spinning
                Thread.sleep(10);

            } catch (IOException e) {
                Log.w(TAG, "Error receiving data in listening loop: " + e.getMessage());

                // onError is skipped once stopListening has cleared the flag, so a deliberate
                // close() is not reported as an error.
                if (isListening.get() && dataReceivedListener != null) {
                    dataReceivedListener.onError(e);
                }

                // Keep listening while still connected
                if (!isConnected()) {
                    break;
                }

            } catch (InterruptedException e) {
                Log.d(TAG, "Listening loop interrupted");
                Thread.currentThread().interrupt();
                break;

            } catch (Exception e) {
                Log.e(TAG, "Unexpected error in listening loop", e);

                if (isListening.get() && dataReceivedListener != null) {
                    dataReceivedListener.onError(new IOException("Unexpected error", e));
                }
            }
        }

        // The flag is reset when the loop ends by itself, so that startListening can run again. A
        // loop stopped by stopListening (interrupted) leaves it alone: by now it may belong to a
        // listener started after this one.
        if (!Thread.currentThread().isInterrupted()) {
            isListening.set(false);
        }
        Log.d(TAG, "Exited data listening loop");
    }

    /**
     * Check if the client is currently connected
     * @return true if connected, false otherwise
     */
    public boolean isConnected() {
        // This is true only while all four references are set. close() nulls them, so it turns
        // false even if the socket object would still report connected.
        return socket != null && socket.isConnected() &&
               inputStream != null && outputStream != null &&
               dataOutputStream != null;
    }

    /**
     * Close the connection and release all resources. Takes the senders' lock, so a frame being
     * written is finished before the streams are nulled.
     */
    public synchronized void close() {
        // Stop listening first
        stopListening();

        try {
            if (dataOutputStream != null) {
                try {
                    // The DataOutputStream is closed first so that its buffered bytes are flushed
                    // before the underlying streams and the socket close.
                    dataOutputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "Error closing data output stream: " + e.getMessage());
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "Error closing input stream: " + e.getMessage());
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "Error closing output stream: " + e.getMessage());
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.w(TAG, "Error closing socket: " + e.getMessage());
                }
            }

        } finally {
            // Always reset references, even if there were exceptions
            dataOutputStream = null;
            inputStream = null;
            outputStream = null;
            socket = null;

            Log.d(TAG, "Socket connection closed");
        }
    }

    /**
     * Release resources and cleanup
     */
    public void release() {

        // Only the listener is cleared; the socket stays open until close(). After this, connect()
        // neither starts listening nor sends the log switch frame.
        dataReceivedListener = null;
    }
}
