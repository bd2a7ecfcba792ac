// Stand-in for the jadb library, which no registry here serves (../shared/adb-protocol.md).
package se.vidstige.jadb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class JadbConnection {

    public JadbConnection() throws IOException {
    }

    public List<JadbDevice> getDevices() throws IOException, JadbException {
        try (Socket socket = request("host:devices")) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            List<JadbDevice> devices = new ArrayList<>();
            for (String line : readText(in, Integer.parseInt(readText(in, 4), 16)).split("\n")) {
                if (!line.isEmpty()) {
                    devices.add(new JadbDevice(this, line.split("\t")[0]));
                }
            }
            return devices;
        }
    }

    /** Opens a connection to the server and sends the requests on it, one after the other. */
    Socket request(String... requests) throws IOException, JadbException {
        Socket socket = new Socket("localhost", 5037);
        try {
            for (String request : requests) {
                send(socket, request);
            }
            return socket;
        } catch (IOException | JadbException e) {
            socket.close();
            throw e;
        }
    }

    /** Sends a request on an open connection and reads OKAY, or FAIL and its message. */
    static void send(Socket socket, String request) throws IOException, JadbException {
        OutputStream out = socket.getOutputStream();
        out.write(String.format("%04x%s", request.getBytes(StandardCharsets.UTF_8).length, request).getBytes(StandardCharsets.UTF_8));
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        if (readText(in, 4).equals("FAIL")) {
            throw new JadbException(readText(in, Integer.parseInt(readText(in, 4), 16)));
        }
    }

    static String readText(DataInputStream in, int length) throws IOException {
        byte[] text = new byte[length];
        in.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }
}
