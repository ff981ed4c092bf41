/*
 * Starts SocketPseServer.java from the stubs directory as a separate Java process on a free local
 * port, serving a given key export file. It then checks that importPrivateKeys(port, timeout)
 * loads keys from it and reports the expected errors. A test must call startServer before
 * importing from the port. stopServer runs after every test and ends the process.
 */
package com.siemens.dirxcommon.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Imports private keys from the key server's stand-in in stubs/, started as a child process. */
class SocketPseProviderTest {

    @TempDir
    Path dir;

    Process server;
    int port;

    private void startServer(Path exportFile) throws Exception {
        // Port 0 asks the system for a free port. The socket is closed right away so that the
        // child process can bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The java launcher runs the single source file directly. The relative stubs path is
        // resolved against the working directory of the test run.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "../stubs/SocketPseServer.java", String.valueOf(port), exportFile.toString()).inheritIO().start();
        // Polls up to 300 times, 100 ms apart, for about 30 seconds, and stops early if the
        // process has died. The first successful connection means the server is listening.
        for (int i = 0; i < 300 && server.isAlive(); i++) {
            try (Socket probe = new Socket(InetAddress.getLocalHost(), port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        fail("the key server stand-in did not start");
    }

    @AfterEach
    void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void importsKeysFromTheKeyServer() throws Exception {
        final long now = System.currentTimeMillis() / 1000;
        startServer(Files.writeString(dir.resolve("export"), TestKeys.export(now + 600, TestKeys.KEYS, TestKeys.SECOND_KEYS)));
        final CryptSupport crypt = new CryptSupport();
        crypt.setAuditLevel(CryptSupport.AUD_HIGH);
        crypt.importPrivateKeys(port, 5000);
        assertEquals(2, crypt.size());
        crypt.importCertificate(TestKeys.SECOND_CERT);
        assertEquals("vom Server", crypt.decrypt(crypt.encrypt("vom Server")));
    }

    @Test
    void reportsKeyServerErrors() throws Exception {
        final CryptSupport crypt = new CryptSupport();
        // Port 0 is refused with NO_PORT and a message carrying the CRY004 id.
        final CryptoException noPort = assertThrows(CryptoException.class, () -> crypt.importPrivateKeys(0, 1000));
        assertEquals(CryptoException.NO_PORT, noPort.getResultCode());
        assertTrue(noPort.getMessage().startsWith("ERR(CRY004): "), noPort.getMessage());

        // Given a file that does not exist, the server answers with an error. importPrivateKeys
        // reports it as MSS_MSG_RECEIVED with the server's text.
        startServer(dir.resolve("missing"));
        final CryptoException refused = assertThrows(CryptoException.class, () -> crypt.importPrivateKeys(port, 5000));
        assertEquals(CryptoException.MSS_MSG_RECEIVED, refused.getResultCode());
        assertTrue(refused.getMessage().contains("MSS cannot read the key export"), refused.getMessage());

        // Once the process is stopped, nothing listens on the port, so the import must throw.
        // stopServer runs again after the test; destroy and waitFor on a process that has already
        // ended just return.
        stopServer();
        assertThrows(CryptoException.class, () -> crypt.importPrivateKeys(port, 1000));
    }
}
