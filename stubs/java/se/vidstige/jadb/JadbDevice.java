// Stand-in for the jadb library (../shared/adb-protocol.md).
package se.vidstige.jadb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class JadbDevice {

    private final JadbConnection connection;
    private final String serial;

    JadbDevice(JadbConnection connection, String serial) {
        this.connection = connection;
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }

    public void push(File local, RemoteFile remote) throws IOException, JadbException {
        byte[] content = Files.readAllBytes(local.toPath());
        try (Socket socket = connection.request("host:transport:" + serial, "sync:")) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            writeMessage(out, "SEND", remote.path + ",33188");
            for (int offset = 0; offset < content.length; offset += 65536) {
                int length = Math.min(65536, content.length - offset);
                writeMessage(out, "DATA", length);
                out.write(content, offset, length);
            }
            writeMessage(out, "DONE", (int) (local.lastModified() / 1000));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            readMessage(in);
            readInt(in);
            writeMessage(out, "QUIT", 0);
        }
    }

    /** Writes the local file only once the whole remote file has come, so a FAIL leaves it as it was. */
    public void pull(RemoteFile remote, File local) throws IOException, JadbException {
        try (Socket socket = connection.request("host:transport:" + serial, "sync:")) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            writeMessage(out, "RECV", remote.path);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            while (readMessage(in).equals("DATA")) {
                byte[] data = new byte[readInt(in)];
                in.readFully(data);
                content.write(data);
            }
            readInt(in);
            writeMessage(out, "QUIT", 0);
            // jadb itself opens the local file before the transfer, so there a FAIL leaves the
            // file empty. This stub keeps the old content, which the pull test relies on.
            Files.write(local.toPath(), content.toByteArray());
        }
    }

    private static void writeMessage(DataOutputStream out, String id, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeMessage(out, id, bytes.length);
        out.write(bytes);
    }

    private static void writeMessage(DataOutputStream out, String id, int value) throws IOException {
        out.writeBytes(id);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
        out.flush();
    }

    /** Reads a message's id; a FAIL becomes a JadbException with its message. */
    private static String readMessage(DataInputStream in) throws IOException, JadbException {
        String id = JadbConnection.readText(in, 4);
        if (id.equals("FAIL")) {
            throw new JadbException(JadbConnection.readText(in, readInt(in)));
        }
        return id;
    }

    private static int readInt(DataInputStream in) throws IOException {
        byte[] bytes = new byte[4];
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
