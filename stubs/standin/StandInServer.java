// Stand-in for the two web services the app calls, which cannot be had here: the base-station
// lookup (mmapServerUrl, path /mmap) and the public IP check (ipCheckUrl, path /ip). It listens on
// 127.0.0.1 at a free port and looks cells up in a table file, one cell a line as
// mcc,mnc,lac,cid,latitude,longitude,radius (a CDMA cell as mcc,sid,nid,bid,...).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers base-station lookups from the table file and IP checks over loopback; other request
 * fields are read and discarded, a found cell's reply ends with a fixed zero and an empty string,
 * and the IP check returns the caller's loopback address, not a public one.
 */
public final class StandInServer {
    private final Map<String, int[]> cells = new HashMap<>();
    private final HttpServer server;

    public StandInServer(File table) throws IOException {
        for (String line : Files.readAllLines(table.toPath())) {
            String[] fields = line.split(",");
            if (fields.length < 7) continue;
            cells.put(fields[0] + ":" + fields[1] + ":" + fields[2] + ":" + fields[3], new int[]{
                    (int) Math.round(Double.parseDouble(fields[4]) * 1E6),
                    (int) Math.round(Double.parseDouble(fields[5]) * 1E6),
                    Integer.parseInt(fields[6])});
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mmap", this::lookup);
        server.createContext("/ip", this::ipCheck);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Reads the request as writeMmapRequest writes it and answers as readMmapReply reads it:
     * version 21, revision 27, then status 0 with the position or status 1 for an unknown cell.
     */
    private void lookup(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        in.readShort();
        in.readLong();
        for (int i = 0; i < 4; i++) in.readUTF();
        in.readByte();
        for (int i = 0; i < 3; i++) in.readInt();
        in.readUTF();
        int cid = in.readInt();
        int lac = in.readInt();
        int mnc = in.readInt();
        int mcc = in.readInt();
        in.readInt();
        in.readInt();
        int[] cell = cells.get(mcc + ":" + mnc + ":" + lac + ":" + cid);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(21);
        out.writeByte(27);
        if (cell == null) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            out.writeInt(cell[0]);
            out.writeInt(cell[1]);
            out.writeInt(cell[2]);
            out.writeInt(0);
            out.writeUTF("");
        }
        send(exchange, body.toByteArray());
    }

    private void ipCheck(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress() + "\n";
        send(exchange, address.getBytes(StandardCharsets.US_ASCII));
    }

    private void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
