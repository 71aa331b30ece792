package org.microemu.cldc.dropped;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import org.microemu.cldc.ClosedConnection;

/**
 * Test double: a PC link that MicroEmulator's Connector opens for "dropped:" addresses. It sends
 * the start of a sync reply, then the link is lost: the next read fails.
 */
public class Connection implements ClosedConnection, StreamConnection {
    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    public InputStream openInputStream() {
        return new InputStream() {
            private final byte[] part = "BEGIN:D2W-SYNC-TIME\r\nX-D2W-SYNC-STATUS:OK\r\n".getBytes();
            private int read = 0;

            public int available() throws IOException {
                if (read == part.length) throw new IOException("link lost");
                return part.length - read;
            }

            public int read() {
                return read < part.length ? part[read++] : -1;
            }
        };
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() {
        return new ByteArrayOutputStream();
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
    }
}
