// Stand-in for the networked vision device itself (a device is not rebuilt): serves telnet
// (port 23), the firmware upload (port 10030) and the web pages (port 80) on the address it is
// given, and keeps its storage in <device.root>/<address>/ as the vdcomm replacement does.
// Start: java -cp <runtime classpath> device.DeviceStandIn <address> <boardType> <version>
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import vdcomm.Storage;

public class DeviceStandIn {

    private static final String SHELL_PROMPT = "root@device:/$ ";
    private final InetAddress address_;
    private final String boardType_;
    private final Path folder_;

    DeviceStandIn(String address, String boardType) throws IOException {
        address_ = InetAddress.getByName(address);
        boardType_ = boardType;
        folder_ = Storage.folder(address).toPath();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: DeviceStandIn <address> <boardType> <version>");
            System.exit(2);
        }
        DeviceStandIn device = new DeviceStandIn(args[0], args[1]);
        Files.createDirectories(device.folder_);
        Files.writeString(device.folder_.resolve("version"), args[2]);
        Files.writeString(device.folder_.resolve("online"), "true");
        device.serve(23, device::telnetSession);
        device.serve(10030, device::uploadSession);
        device.serveWeb();
        System.out.println("device " + args[0] + " board " + args[1] + " ready");
    }

    private void serve(int port, Consumer<Socket> session) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, address_);
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> session.accept(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** Logs on with any credentials, then answers revs and sysname; no echo. */
    private void telnetSession(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            write(out, "username:");
            readLine(in);
            write(out, "password:");
            readLine(in);
            write(out, "\r\n" + SHELL_PROMPT);
            for (String command = readLine(in); null != command; command = readLine(in)) {
                command = command.trim();
                if ("revs".equals(command)) {
                    write(out, "Board: " + boardType_ + "  assy: " + version() + "\r\n");
                } else if ("sysname".equals(command)) {
                    write(out, "sysname " + boardType_ + ": vision device\r\n");
                } else if (!command.isEmpty()) {
                    write(out, command + ": command not found\r\n");
                }
                write(out, SHELL_PROMPT);
            }
        } catch (IOException e) {
            // the client is gone
        }
    }

    /**
     * Length line, CRC line, then that many bytes; a matching CRC32 keeps them as flash.bin.
     * Board 8 then reports the flash write in percent. A failed flash write drops the connection.
     */
    private void uploadSession(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            long length = Long.parseLong(readLine(in).trim());
            write(out, "Length " + length + " received\n");
            long expectedCrc = Long.parseLong(readLine(in).trim());
            write(out, "CRC " + expectedCrc + " received\n");
            byte[] image = in.readNBytes((int) length);
            CRC32 crc = new CRC32();
            crc.update(image);
            if (image.length != length || crc.getValue() != expectedCrc) {
                write(out, "CRC Error: image rejected\n");
                return;
            }
            write(out, "CRC OK\n" + ("8".equals(boardType_) ? "Writing flash\n" : ""));
            // kept as the flash write begins: a flash.bin that can't be written drops the connection
            Files.write(folder_.resolve("flash.bin"), image);
            if ("8".equals(boardType_)) {
                for (int percent = 25; percent <= 100; percent += 25) {
                    write(out, "Flash write " + percent + "\n");
                }
                write(out, "Flash write complete\n");
            }
        } catch (IOException | RuntimeException e) {
            // the client is gone or sent no number
        }
    }

    private void serveWeb() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address_, 80), 0);
        server.createContext("/status/", exchange -> answer(exchange,
                "Board: " + boardType_ + "\nVersion: " + version() + "\nOnline: " + isOnline() + "\n"));
        server.createContext("/IsOnline/", exchange -> answer(exchange, isOnline() ? "True\n" : "False\n"));
        server.createContext("/Offline/", exchange -> {
            Files.writeString(folder_.resolve("online"), "false");
            answer(exchange, "Offline\n");
        });
        server.createContext("/ApiVersion/", exchange -> answer(exchange, "1\n"));
        server.start();
    }

    private boolean isOnline() throws IOException {
        return Boolean.parseBoolean(Files.readString(folder_.resolve("online")).trim());
    }

    private String version() throws IOException {
        return Files.readString(folder_.resolve("version")).trim();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** One line without its end; carriage returns and NULs are dropped. Null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0; c = in.read()) {
            if (c == '\n') {
                return line.toString(StandardCharsets.US_ASCII);
            }
            if (c != '\r' && c != 0) {
                line.write(c);
            }
        }
        return line.size() > 0 ? line.toString(StandardCharsets.US_ASCII) : null;
    }
}
