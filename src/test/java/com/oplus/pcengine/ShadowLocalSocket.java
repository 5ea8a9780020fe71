/*
 * Robolectric puts this shadow in place of LocalSocket. connect opens a JDK UNIX-domain
 * SocketChannel, and the stream getters, both shutdowns, isConnected and close all work on that
 * one channel field. connect has to run before getInputStream, getOutputStream or either shutdown,
 * because otherwise connected() throws IOException. Closing either returned stream closes the
 * shared channel, which ends the other stream too.
 */
package com.oplus.pcengine;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * The Android host's part that Robolectric lacks: LocalSocket over the JDK's UNIX-domain
 * SocketChannel, so that a socket served at a file-system path can be reached. Reads and writes
 * go to the channel directly, so one thread may block in a read while another writes.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // SocketChannel.open(address) connects before it returns and leaves the channel in
        // blocking mode. If connecting fails, it throws here and the channel field keeps its
        // earlier value.
        channel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.getName()));
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        SocketChannel open = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Masking with 0xff turns a byte such as 0xF0 into 240 rather than -16, so -1
                // stays reserved for end of stream.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                // On a blocking channel this waits for at least one byte and returns -1 once the
                // peer has shut down its output, matching the InputStream contract.
                return open.read(ByteBuffer.wrap(bytes, offset, length));
            }

            @Override
            public void close() throws IOException {
                open.close();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        SocketChannel open = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                // A single channel write may send fewer bytes than remain, so the loop keeps
                // writing until the buffer is drained.
                while (buffer.hasRemaining()) {
                    open.write(buffer);
                }
            }

            @Override
            public void close() throws IOException {
                open.close();
            }
        };
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connected().shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        // Before connect this does nothing; closing an already closed channel has no further
        // effect.
        if (channel != null) {
            channel.close();
        }
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return channel;
    }
}
