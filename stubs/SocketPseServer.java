// Stand-in for the local socket key server that SocketPseProvider talks to; the real server is an
// outside program. It serves the protected key export read from a file, with nothing more than
// that protocol. Run: java stubs/SocketPseServer.java PORT EXPORT_FILE

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class SocketPseServer {

    public static void main(String[] args) throws Exception {
        Path exportFile = Path.of(args[1]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            while (true) {
                try (Socket sock = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
                    String request = in.readLine();
                    if (request == null || !request.startsWith("MSP1.0 PSE")) {
                        out.println("MSS unexpected request: " + request);
                        continue;
                    }
                    String export;
                    try {
                        export = Files.readString(exportFile).trim();
                    } catch (Exception e) {
                        out.println("MSS cannot read the key export " + exportFile + ": " + e);
                        continue;
                    }
                    out.println("MSP1.0 P" + String.format("%04d", export.length()) + export);
                    in.readLine();
                } catch (Exception e) {
                    System.err.println("connection failed: " + e);
                }
            }
        }
    }
}
