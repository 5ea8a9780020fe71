/*
 * Reads text lines from a fixed device path on a background thread and hands each trimmed line to
 * a listener, calling a second callback when the line looks like a URL. startWatching sets the
 * volatile isReading flag and starts the thread. stopWatching clears the flag, interrupts the
 * thread and waits briefly for it. Both callbacks run on the reader thread.
 */
package com.oplus.pcengine.url;

import android.os.FileObserver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public class OpenUrlWatcher {
    private static final String TAG = "PipeFileWatcher";
    private static final String PIPE_PATH = "/dev/osl/ads"; 
    /**
     * After end of stream the loop waits this long before reading again instead of spinning.
     */
    private static final long END_OF_STREAM_DELAY_MS = 300; 
    /**
     * The pause after a read error before the next attempt.
     */
    private static final long READ_ERROR_DELAY_MS = 1000;

    /**
     * Volatile so the reader thread sees the flag that stopWatching clears on another thread.
     */
    private volatile boolean isReading = false;
    private OnPipeContentListener mListener;
    private Thread readThread;
    private FileObserver mFileObserver;
    /**
     * Matched by prefix only; the pattern is not applied to it.
     */
    private static final String FILE_PREFIX = "file:///tablet";
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^(https?|ftp)://[\\w-]+(\\.[\\w-]+)+([\\w-.,@?^=%&:/~+#]*[\\w@?^=%&/~+#])?$"
    );

    public OpenUrlWatcher(OnPipeContentListener listener) {
        this.mListener = listener;
    }
    
    public void startWatching() {
        if (isReading) return;
        isReading = true;
        // The reader thread is the pipe's only reader here, so every line written reaches it.
        readPipeContent();
        Log.d(TAG, "Started watching pipe file: " );
    }
    
    public void stopWatching() {
        // Clearing the flag ends the loop at its next check. The interrupt wakes the thread from
        // sleep, and from a blocked readLine by closing the pipe's channel, so the thread ends and
        // lets go of the pipe. The join is capped at 1000 ms.
        isReading = false;
        if (readThread != null) {
            readThread.interrupt();
            try {
                // If the join times out, stopWatching returns while the thread may still be
                // running.
                readThread.join(1000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status that the join consumed.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void readPipeContent() {
        // Each call replaces readThread, so stopWatching can only reach the most recent thread.
        readThread = new Thread(() -> {
            Log.d(TAG, "readPipeContent: thread start:"+Thread.currentThread().getName());
            BufferedReader reader = null;
            try {
                // If the path cannot be opened, the outer catch logs it and the thread ends.
                // Read through a FileChannel, whose blocked read an interrupt ends.
                reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(FileChannel.open(Paths.get(PIPE_PATH)))));
                String line;
                
                while (isReading && !Thread.currentThread().isInterrupted()) {
                    try {
                        line = reader.readLine();
                        
                        if (line != null) {
                            Log.d(TAG, "readPipeContent content: " + line+";"+Thread.currentThread().getName());
                            // onContentReceived gets every line, including empty ones.
                            // onUrlDetected gets only lines that isValidUrl accepts, and an empty
                            // line never qualifies.
                            String content = line.trim();
                            // With no listener, lines are still read and then dropped.
                            if (mListener != null) {
                                mListener.onContentReceived(content);                                   
                                if(isValidUrl(content)){
                                    mListener.onUrlDetected(content);                                    
                                }
                            }
                        } else {
                            // A null line means no writer holds the pipe. The same reader is
                            // polled again; the path is not reopened.
                            Thread.sleep(END_OF_STREAM_DELAY_MS);
                        }
                    } 
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    catch (IOException e) {
                        // Errors after stopWatching cleared the flag are not logged, and the loop
                        // condition then ends the thread.
                        if (isReading) {
                            Log.e(TAG, "Read line error", e);
                            try {
                                Thread.sleep(READ_ERROR_DELAY_MS);
                            } catch (InterruptedException ie) {
                                // Setting the interrupt status makes the loop check exit on the
                                // next pass.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
                Log.d(TAG, "readPipeContent: thread over:"+Thread.currentThread().getName());
            } catch (Exception e) {
                // Also catches failure to open the path, which ends the thread without retrying.
                Log.e(TAG, "Error reading pipe file: " + e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Close error", e);
                    }
                }
            }
        });
        readThread.start();        
    }

    public static boolean isValidUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        Log.d(TAG, "isValidUrl: "+url);
        return URL_PATTERN.matcher(url).matches() || url.startsWith(FILE_PREFIX);
    }

    public boolean isPipeFileExists() {
        File pipeFile = new File(PIPE_PATH);
        return pipeFile.exists();
    }

    /**
     * Called on the reader thread, so implementations must hand UI work to the main thread.
     */
    public interface OnPipeContentListener {
         void onUrlDetected(String url);
         void onContentReceived(String content);
    }

}
