// Stand-in for the adb server and its devices, on 127.0.0.1:5037 (../shared/adb-protocol.md).
// Each sub-folder of the folder named by ADB_DEVICES is a device, named by its serial, and holds
// that device's files. stubs/android sdk/platform-tools/adb starts it.
package adbserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AdbServer {

    public static void main(String[] args) throws IOException {
        File devices = new File(System.getenv().getOrDefault("ADB_DEVICES", "devices"));
        try (ServerSocket server = new ServerSocket(5037, 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                // Clients are served one connection at a time on this thread, whereas a real adb
                // server handles many at once.
                try (Socket socket = server.accept()) {
                    serve(devices, new DataInputStream(socket.getInputStream()), socket.getOutputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static void serve(File devices, DataInputStream in, OutputStream out) throws IOException {
        File device = null;
        while (true) {
            String request = text(in, Integer.parseInt(text(in, 4), 16));
            if (request.equals("host:kill")) {
                out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
                System.exit(0);
            } else if (request.equals("host:devices")) {
                StringBuilder list = new StringBuilder();
                File[] folders = devices.listFiles(File::isDirectory);
                for (File folder : folders == null ? new File[0] : folders) {
                    list.append(folder.getName()).append("\tdevice\n");
                }
                reply(out, "OKAY", list.toString());
                return;
            } else if (request.startsWith("host:transport:") && new File(devices, request.substring(15)).isDirectory()) {
                device = new File(devices, request.substring(15));
            } else if (!request.equals("sync:") || device == null) {
                reply(out, "FAIL", "unknown request or device: " + request);
                return;
            }
            out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
            if (request.equals("sync:")) {
                sync(device, in, out);
                return;
            }
        }
    }

    /** Writes an answer, then a text with its length in 4 hex digits. */
    static void reply(OutputStream out, String answer, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(String.format("%s%04x", answer, bytes.length).getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
    }

    static void sync(File device, DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            String id = text(in, 4);
            int length = number(in);
            // Only SEND and RECV are served; any other id, STAT and LIST included, which a real
            // device answers, ends the session with no reply.
            if (!id.equals("SEND") && !id.equals("RECV")) {
                return;
            }
            String path = text(in, length);
            if (id.equals("SEND")) {
                // The mode after the comma is dropped, and so is the time that follows DONE below,
                // which a real device would apply to the written file.
                File file = new File(device, path.substring(0, path.lastIndexOf(',')));
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                while (text(in, 4).equals("DATA")) {
                    byte[] data = new byte[number(in)];
                    in.readFully(data);
                    content.write(data);
                }
                number(in);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), content.toByteArray());
                message(out, "OKAY", 0);
            } else if (!new File(device, path).isFile()) {
                byte[] text = ("No such file: " + path).getBytes(StandardCharsets.UTF_8);
                message(out, "FAIL", text.length);
                out.write(text);
            } else {
                byte[] content = Files.readAllBytes(new File(device, path).toPath());
                for (int offset = 0; offset < content.length; offset += 65536) {
                    int piece = Math.min(65536, content.length - offset);
                    message(out, "DATA", piece);
                    out.write(content, offset, piece);
                }
                message(out, "DONE", 0);
            }
        }
    }

    static void message(OutputStream out, String id, int value) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }

    static String text(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static int number(DataInputStream in) throws IOException {
        byte[] bytes = new byte[4];
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
