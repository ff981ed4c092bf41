/*
 * Tests CryptSupport and CryptoManager from end to end, using keys and encrypted values built by
 * TestKeys. It covers scrambling, telling cleartext, scrambled and encrypted values apart,
 * encrypting with an imported certificate, and decrypting with a PIN-protected PSE or a key
 * export. It also covers file data and {c..} cipher data, distinguished-name normalisation, and
 * the result codes of failures. JUnit makes a new instance for each test method, so each test
 * starts with an empty CryptSupport and its own temporary directory. Tests that replace System.out
 * or attach a log handler put them back in finally blocks.
 */
package com.siemens.dirxcommon.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.siemens.dirxcommon.logging.HandlerSupport;
import com.siemens.dirxcommon.logging.ListHandler;
import com.siemens.dirxcommon.logging.LogFormatter;
import com.siemens.dirxcommon.logging.LogSupport;
import com.siemens.dirxcommon.logging.SimpleFilter;

class CryptSupportTest {

    /**
     * This PIN protects every PSE built here and unlocks it in addPse. Any other value must fail,
     * as aWrongPinNamesTheKey shows.
     */
    static final String PIN = "1234";

    final CryptSupport crypt = new CryptSupport();

    @TempDir
    Path dir;

    /**
     * Used only on exceptions that assertThrows has already checked to be CryptoException; for any
     * other type the cast would throw.
     */
    private static int code(Exception e) {
        return ((CryptoException) e).getResultCode();
    }

    private Path certificateFile() throws Exception {
        // Writes the DER encoding of TestKeys.CERT, so importCertificate and CertificateFactory
        // read a binary certificate file.
        return Files.write(dir.resolve("admin.crt"), TestKeys.CERT.getEncoded());
    }

    @Test
    void scramblesAndReadsBack() throws Exception {
        final String scrambled = crypt.scramble("Grüße, 123");
        assertTrue(scrambled.startsWith(Scrambler.PREFIX));
        assertEquals("Grüße, 123", crypt.decrypt(scrambled));
        assertEquals("Grüße, 123", CryptoManager.getDefault().decryptPassword(scrambled));
        // A value in the {E:..} form is not scrambled, and with no key loaded decryptPassword is
        // expected to throw SecurityException.
        assertThrows(SecurityException.class, () -> CryptoManager.getDefault().decryptPassword("{E:1f:cn=a}AAAA"));
    }

    @Test
    void tellsClearScrambledAndEncryptedValuesApart() {
        assertEquals(CryptSupport.CLEARTEXT, crypt.getCryptMode("plain"));
        assertEquals(CryptSupport.SCRAMBLED, crypt.getCryptMode(crypt.scramble("x")));
        assertEquals(CryptSupport.ENCRYPTED, crypt.getCryptMode("{E:1f:cn=a}AAAA"));
        assertEquals(CryptSupport.ENCRYPTED, crypt.getCryptMode("{F:1:0:1f:cn=a}{S:0:1:AAAA}AAAA"));
        // A {P:..} prefix is a PSE header, not encrypted data, so getCryptMode reports it as
        // cleartext.
        assertEquals(CryptSupport.CLEARTEXT, crypt.getCryptMode("{P:1:0:2:-:1f:cn=a}AAAA"));
    }

    @Test
    void encryptsWithAnImportedCertificate() throws Exception {
        // With no imported certificate, encrypt is expected to throw NO_CERTIFICATE.
        assertEquals(CryptoException.NO_CERTIFICATE, code(assertThrows(CryptoException.class, () -> crypt.encrypt("x"))));
        crypt.importCertificate(certificateFile().toString());
        assertTrue(crypt.hasCertificate());
        // The header holds the serial in hex and the subject with no space after the comma. For
        // example, serial 0x1F gives 1f, and "CN=Admin, OU=Security" becomes
        // "CN=Admin,OU=Security".
        assertTrue(crypt.encrypt("secret").startsWith("{E:1f:CN=Admin,OU=Security}"));
    }

    @Test
    void decryptsWithTheKeyOfAPse() throws Exception {
        crypt.importCertificate(TestKeys.CERT);
        final String encrypted = crypt.encrypt("geheim");
        // The PSE is built with serial 1f to match the serial that encrypt wrote for CERT, and it
        // is unlocked with the same PIN that protected it.
        crypt.addPse(TestKeys.pse(TestKeys.KEYS, "1f", PIN), PIN);
        assertEquals(1, crypt.size());
        assertEquals("geheim", crypt.decrypt(encrypted));
    }

    @Test
    void aWrongPinNamesTheKey() throws Exception {
        final String pse = TestKeys.pse(TestKeys.KEYS, "1f", PIN);
        // With the wrong PIN, the test expects WRONG_MAGIC_NUMBER. The exception still carries the
        // owner and serial from the PSE header, so the failing key can be named.
        final CryptoException e = assertThrows(CryptoException.class, () -> crypt.addPse(pse, "4321"));
        assertEquals(CryptoException.WRONG_MAGIC_NUMBER, e.getResultCode());
        assertEquals(TestKeys.OWNER, e.getKeyOwner());
        assertEquals("1f", e.getSerialNumber());
    }

    @Test
    void anUnknownKeyNamesTheKnownOnes() throws Exception {
        crypt.addPse(TestKeys.pse(TestKeys.KEYS, "1f", PIN), PIN);
        // Serial 20 is not loaded. The message lists the loaded keys as the lowercased owner and
        // the serial in decimal, so 0x1f shows as 31.
        final Exception e = assertThrows(CryptoException.class, () -> crypt.decrypt("{E:20:CN=Admin,OU=Security}AAAA"));
        assertTrue(e.getMessage().endsWith("Valid owner/numbers are: cn=admin,ou=security/31"), e.getMessage());
    }

    @ParameterizedTest
    @ValueSource(strings = {TestKeys.DESEDE, TestKeys.RC4})
    void decryptsFileData(String algo) throws Exception {
        crypt.addPse(TestKeys.pse(TestKeys.KEYS, "1f", PIN), PIN);
        assertEquals("Dateiinhalt äöü", crypt.decrypt(TestKeys.fileData(algo, "Dateiinhalt äöü")));
    }

    @Test
    void importsKeysFromAProtectedExport() throws Exception {
        // The export end time is counted in whole seconds, the same unit TestKeys.export encrypts.
        final long now = System.currentTimeMillis() / 1000;
        // The end time is ten minutes ahead and the second argument is 0, so both keys load.
        // TestKeys.export numbers them 1f and 20.
        crypt.importPrivateKeys(TestKeys.export(now + 600, TestKeys.KEYS, TestKeys.SECOND_KEYS), 0);
        assertEquals(2, crypt.size());
        // Each imported certificate makes encrypt target its own key, so each round trip shows
        // that the export carried the matching private key.
        crypt.importCertificate(TestKeys.SECOND_CERT);
        assertEquals("zwei", crypt.decrypt(crypt.encrypt("zwei")));
        crypt.importCertificate(TestKeys.CERT);
        assertEquals("eins", crypt.decrypt(crypt.encrypt("eins")));

        // The end time is ten minutes in the past. With 0 the import throws EXPORTKEYS_EXPIRED,
        // while 1200 lets an end time 600 seconds ago through.
        final String expired = TestKeys.export(now - 600, TestKeys.KEYS);
        final CryptSupport late = new CryptSupport();
        assertEquals(CryptoException.EXPORTKEYS_EXPIRED,
                code(assertThrows(CryptoException.class, () -> late.importPrivateKeys(expired, 0))));
        late.importPrivateKeys(expired, 1200);
        assertEquals(1, late.size());
    }

    @Test
    void checksCertificates() throws Exception {
        // The test expects verify to accept the serial-1 certificate signed with MD5withRSA and to
        // reject TestKeys.CERT with a CertificateException.
        CryptoManager.getDefault().verify(TestKeys.certificate(TestKeys.KEYS, 1, "MD5withRSA"));
        assertThrows(CertificateException.class, () -> CryptoManager.getDefault().verify(TestKeys.CERT));
    }

    @Test
    void normalisesDistinguishedNames() {
        // The expected outputs show the rules: the OID. prefix is dropped, blanks around commas
        // are removed, and a comma inside double quotes stays part of its value.
        assertEquals("cn=Admin,1.3.6.1=Metahub", CryptoManager.normaliseDN("cn=Admin, OID.1.3.6.1=\"1.3.6.1=Metahub\" "));
        assertEquals("cn=\"Doe, John\",o=Firm", CryptoManager.normaliseDN("cn=\"Doe, John\" , o=Firm"));
        assertEquals(CryptoException.HEADER_FORMAT_ERROR,
                code(assertThrows(CryptoException.class, () -> crypt.decrypt("{E:1f:nonsense}AAAA"))));
    }

    @Test
    void decryptsCipherDataWithAPasswordOrAKey() throws Exception {
        // Each cipher is initialised once and then decrypts the same data twice, so one init must
        // serve repeated decrypt calls.
        final DESedeCipher des = new DESedeCipher();
        des.init(Cipher.DECRYPT_MODE, "richtig123");
        final byte[] desData = TestKeys.cipherData(TestKeys.DESEDE, TestKeys.passwordKey(TestKeys.DESEDE, "richtig123"), "Klartext");
        assertEquals("Klartext", new String(des.decrypt(desData), StandardCharsets.UTF_8));
        assertEquals("Klartext", new String(des.decrypt(desData), StandardCharsets.UTF_8));
        final RC4Cipher rc4 = new RC4Cipher();
        rc4.init(Cipher.DECRYPT_MODE, "richtig123");
        final byte[] rc4Data = TestKeys.cipherData(TestKeys.RC4, TestKeys.passwordKey(TestKeys.RC4, "richtig123"), "Klartext");
        assertEquals("Klartext", new String(rc4.decrypt(rc4Data), StandardCharsets.UTF_8));
        assertEquals("Klartext", new String(rc4.decrypt(rc4Data), StandardCharsets.UTF_8));

        // The key is 24 bytes, the DESede key length, and is passed directly instead of being
        // derived from a password.
        final byte[] key = new byte[24];
        final byte[] keyData = TestKeys.cipherData(TestKeys.DESEDE, key, "mit Schlüssel");
        assertEquals("mit Schlüssel", new String(CryptoManager.getDefault().decrypt(keyData, key), StandardCharsets.UTF_8));
    }

    @Test
    void refusesWrongCipherHeaders() {
        // Each pair is a malformed header and the result code expected for it. The headers are an
        // unknown leading letter, a {c..} header missing its last field, and algorithm number 4,
        // which TestKeys never writes.
        final String[][] headers = {{"{x:0:1:0:-}", "104"}, {"{c:0:1:0}", "106"}, {"{c:0:4:0:-}", "107"}};
        for (final String[] header : headers) {
            final Exception e = assertThrows(CryptoException.class,
                    () -> CryptoManager.getDefault().decrypt(header[0].getBytes(), new byte[24]));
            assertEquals(Integer.parseInt(header[1]), code(e), header[0]);
        }
    }

    @Test
    void usesACertificateFromAFile() throws Exception {
        // Encrypts with the public key of the certificate read from the DER file and decrypts with
        // the private key of TestKeys.KEYS, so the two must belong together.
        final RSACipher cipher = new RSACipher();
        try (InputStream in = Files.newInputStream(certificateFile())) {
            cipher.init((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        final byte[] encrypted = cipher.encrypt("dirx".getBytes());
        final RSACipher decrypter = new RSACipher();
        decrypter.init(TestKeys.KEYS.getPrivate());
        assertEquals("dirx", new String(decrypter.decrypt(encrypted)));
    }

    @Test
    void scramblerSelfCheck() throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Scrambler.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Splitting with limit -1 keeps trailing empty strings, so the number of pieces minus one
        // is exactly how often the phrase occurs. Two occurrences are expected.
        assertEquals(2, buffer.toString().split("Expected result returned!", -1).length - 1);
    }

    @Test
    void logTextsComeFromTheCryptoBundle() throws Exception {
        final ListHandler list = new ListHandler();
        final HandlerSupport support = new HandlerSupport(list);
        support.setFormatter(new LogFormatter());
        // The filter is given only the KeyManager class name, and exactly one message is expected
        // from addPse.
        support.setFilter(new SimpleFilter(new String[] {KeyManager.class.getName()}));
        final LogSupport log = LogSupport.forName(KeyManager.class);
        log.addHandler(support);
        try {
            crypt.addPse(TestKeys.pse(TestKeys.KEYS, "1f", PIN), PIN);
        } finally {
            // The handler is removed in finally so that later tests do not write into this list.
            log.removeHandler(support);
        }
        assertEquals(1, list.getMessages().size());
        final String text = list.getMessages().get(0);
        // Only the start and end are compared, because the part between them names the key
        // manager.
        assertTrue(text.startsWith("DBG(CRY003): Key manager ") && text.endsWith(" stores the private key with serial number 1f"
                + System.lineSeparator()), text);
    }
}
