/*
 * Each test passes a JSON configuration and one POST exchange to the ws-security-generate policy
 * through GatewayStandIn. It then parses the rewritten request body as a DOM and checks the
 * elements that were added. Finally it hands the document to WSS4J's WSSecurityEngine, which
 * verifies signatures and password digests and decrypts. A keystore built once in @BeforeAll is
 * the shared state. Its Base64 form goes into every configuration, and its loaded form backs the
 * Merlin crypto used for verification, so the generating and checking sides hold the same keys.
 * The failure cases read a status and key from the exchange's failure node instead.
 */
package com.mineza.policy.wssecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gateway.GatewayStandIn;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import javax.security.auth.callback.Callback;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.apache.wss4j.dom.handler.WSHandlerResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Runs ws-security-generate through the gateway stand-in; WSS4J's own processing checks what it wrote. */
class GenerateWsSecurityPolicyTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Serves as the store password, as the key password for both aliases, as the answer to every
     * WSS4J callback, and as the UsernameToken password in the digest case.
     */
    private static final String PASSWORD = "changeit";
    /**
     * SOAP 1.1 envelope; the symbol text ACME is the marker the encryption test looks for and the
     * entity test replaces.
     */
    private static final String ENVELOPE =
        "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><getQuote xmlns=\"urn:demo\"><symbol>ACME</symbol></getQuote></soap:Body></soap:Envelope>";

    /** A keystore with the signer's key pair ("client") and the recipient's ("server"). */
    private static String keyStore;
    /**
     * Passed to WSS4J as both the signature and the decryption crypto.
     */
    private static Merlin crypto;

    /**
     * Runs keytool twice on the same file: the first run creates it with "client", the second adds
     * "server"; asserting exit code 0 stops the class before any test if keytool fails.
     */
    @BeforeAll
    static void generateKeyStore(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("keys.p12");
        for (String alias : new String[] { "client", "server" }) {
            Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD
            ).inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
        // The bytes are read once so that the configuration and the verifying Merlin see the
        // identical store.
        byte[] bytes = Files.readAllBytes(file);
        keyStore = Base64.getEncoder().encodeToString(bytes);
        KeyStore loaded = KeyStore.getInstance("PKCS12");
        loaded.load(new ByteArrayInputStream(bytes), PASSWORD.toCharArray());
        crypto = new Merlin();
        crypto.setKeyStore(loaded);
    }

    /**
     * The settings text is spliced in after certificatePassword, so it must be empty or begin with
     * a comma; a repeated key such as certificateAlias is expected to override the earlier one, as
     * the failure test relies on.
     */
    private static JsonNode run(String settings, String body) throws Exception {
        String configuration = """
            {"keyStoreBase64": "%s", "keyStorePassword": "%s", "certificateAlias": "client", "certificatePassword": "%s" %s}
            """.formatted(keyStore, PASSWORD, PASSWORD, settings);
        // Only one exchange is sent, so element 0 holds its resulting request or failure.
        return GatewayStandIn.run(
            """
            {"policies": [{"id": "ws-security-generate", "configuration": %s}],
             "exchanges": [{"request": {"method": "POST", "body": %s}}]}
            """.formatted(configuration, MAPPER.writeValueAsString(body))
        ).get(0);
    }

    /**
     * Namespace awareness is required because every lookup uses getElementsByTagNameNS; without it
     * those lookups would find nothing.
     */
    private static Document document(JsonNode exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(exchange.at("/request/body").asText())));
    }

    /**
     * Returns null when no such element exists, since item(0) of an empty list is null.
     */
    private static Element first(Document document, String namespace, String name) {
        return (Element) document.getElementsByTagNameNS(namespace, name).item(0);
    }

    /** WSS4J's processing of the Security header, the keystore's keys at hand. */
    private static WSHandlerResult process(Document document) throws Exception {
        // The actor is null, and every callback gets PASSWORD, which covers the private-key
        // password for decryption and the UsernameToken digest check; the cast assumes WSS4J only
        // sends WSPasswordCallback here.
        return new WSSecurityEngine().processSecurityHeader(document, null, callbacks -> {
            for (Callback callback : callbacks) {
                ((WSPasswordCallback) callback).setPassword(PASSWORD);
            }
        }, crypto, crypto);
    }

    @Test
    void signsTheBodyWithTheConfiguredKeyIdentifier() throws Exception {
        // A direct reference embeds the certificate as one BinarySecurityToken, while an
        // issuer-serial reference names it, so the expected token count is 1 or 0.
        for (String keyIdentifier : new String[] { "BST_DIRECT_REFERENCE", "ISSUER_SERIAL" }) {
            Document signed = document(run(", \"keyIdentifierType\": \"" + keyIdentifier + "\", \"signatureAlgorithm\": \"RSA_SHA512\"", ENVELOPE));

            Element security = first(signed, WSConstants.WSSE_NS, "Security");
            // With no mustUnderstand setting given, the header is expected to carry "1" in the
            // SOAP 1.1 namespace.
            assertEquals("1", security.getAttributeNS(WSConstants.URI_SOAP11_ENV, "mustUnderstand"));
            assertEquals(keyIdentifier.equals("BST_DIRECT_REFERENCE") ? 1 : 0, signed.getElementsByTagNameNS(WSConstants.WSSE_NS, "BinarySecurityToken").getLength());
            assertEquals(
                "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
                first(signed, WSConstants.SIG_NS, "SignatureMethod").getAttribute("Algorithm")
            );
            // A non-empty SIGN result means WSS4J found and verified the signature with the
            // keystore's certificate.
            assertFalse(process(signed).getActionResults().get(WSConstants.SIGN).isEmpty());
        }
    }

    @Test
    void addsTimestampAndUsernameTokensAsConfigured() throws Exception {
        // This run disables signing and sets mustUnderstand false, so the attribute is absent and
        // getAttributeNS returns the empty string.
        Document text = document(run(
            ", \"signatureEnabled\": false, \"timestampEnabled\": true, \"timestampTtlSeconds\": 60, \"mustUnderstand\": false,"
                + " \"usernameTokenEnabled\": true, \"usernameTokenName\": \"ann\", \"usernameTokenPassword\": \"secret\"",
            ENVELOPE
        ));
        Element timestamp = first(text, WSConstants.WSU_NS, "Timestamp");
        Instant created = Instant.parse(first(text, WSConstants.WSU_NS, "Created").getTextContent());
        Instant expires = Instant.parse(first(text, WSConstants.WSU_NS, "Expires").getTextContent());
        // With a TTL of 60, Expires minus Created must be exactly 60 seconds.
        assertTrue(timestamp != null && Duration.between(created, expires).equals(Duration.ofSeconds(60)));
        assertEquals("", first(text, WSConstants.WSSE_NS, "Security").getAttributeNS(WSConstants.URI_SOAP11_ENV, "mustUnderstand"));
        assertEquals("secret", first(text, WSConstants.WSSE_NS, "Password").getTextContent());
        // A plain-text token gets no Nonce unless one is requested.
        assertEquals(0, text.getElementsByTagNameNS(WSConstants.WSSE_NS, "Nonce").getLength());

        // Signing stays at its default here, so with the timestamp enabled the signature covers
        // two references: Body and Timestamp.
        Document digest = document(run(
            ", \"timestampEnabled\": true, \"usernameTokenEnabled\": true, \"usernameTokenName\": \"ann\", \"usernameTokenPassword\": \"changeit\","
                + " \"usernameTokenPasswordType\": \"DIGEST\", \"usernameTokenAddNonce\": true, \"usernameTokenAddCreated\": true",
            ENVELOPE
        ));
        Element password = first(digest, WSConstants.WSSE_NS, "Password");
        assertEquals(WSConstants.PASSWORD_DIGEST, password.getAttribute("Type"));
        // The digest is Base64 of a hash, so the clear password must not appear in it.
        assertFalse(password.getTextContent().contains("changeit"));
        assertEquals(1, digest.getElementsByTagNameNS(WSConstants.WSSE_NS, "Nonce").getLength());
        // WSS4J checks the digest against the password, and the signature over Body and Timestamp
        WSHandlerResult results = process(digest);
        assertFalse(results.getActionResults().get(WSConstants.UT).isEmpty());
        assertEquals(2, first(digest, WSConstants.SIG_NS, "SignedInfo").getElementsByTagNameNS(WSConstants.SIG_NS, "Reference").getLength());
    }

    @Test
    void encryptsTheBodyContentForTheRecipient() throws Exception {
        // The data is encrypted for the "server" certificate: its key is wrapped with RSA-OAEP and
        // the body content uses AES-256-CBC.
        Document encrypted = document(run(
            ", \"signatureEnabled\": false, \"encryptionEnabled\": true, \"encryptionCertificateAlias\": \"server\", \"encryptionSymAlgorithm\": \"AES_256\"",
            ENVELOPE
        ));

        // The marker's absence from all text content shows that the body content was replaced by
        // ciphertext.
        assertFalse(encrypted.getDocumentElement().getTextContent().contains("ACME"));
        Element keyMethod = (Element) first(encrypted, WSConstants.ENC_NS, "EncryptedKey").getElementsByTagNameNS(WSConstants.ENC_NS, "EncryptionMethod").item(0);
        Element dataMethod = (Element) first(encrypted, WSConstants.ENC_NS, "EncryptedData").getElementsByTagNameNS(WSConstants.ENC_NS, "EncryptionMethod").item(0);
        assertEquals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", keyMethod.getAttribute("Algorithm"));
        assertEquals("http://www.w3.org/2001/04/xmlenc#aes256-cbc", dataMethod.getAttribute("Algorithm"));
        // Processing decrypts the document in place, which is why the symbol reads ACME again
        // afterward.
        process(encrypted);
        assertEquals("ACME", first(encrypted, "urn:demo", "symbol").getTextContent());
    }

    @Test
    void internalEntityKeepsItsValueInTheSignedMessageAndExternalOnesStayUnresolved() throws Exception {
        // Declares one internal entity and one external SYSTEM entity; only the internal value is
        // expected in the output, and the signature must still verify.
        String entities = "<!DOCTYPE soap:Envelope [<!ENTITY inl \"inline-value\"><!ENTITY ext SYSTEM \"file:///etc/hostname\">]>";
        Document signed = document(run("", entities + ENVELOPE.replace("ACME", "&inl;&ext;")));

        assertEquals("inline-value", first(signed, "urn:demo", "symbol").getTextContent());
        assertFalse(process(signed).getActionResults().get(WSConstants.SIGN).isEmpty());
    }

    @Test
    void refusesWhatIsNotSoapAndFailsOnAnUnusableKeyStore() throws Exception {
        // Well-formed XML that is not SOAP, and text that is not XML at all, are both expected to
        // be refused with status 400.
        JsonNode notSoap = run("", "<html><body/></html>");
        assertEquals(400, notSoap.at("/failure/status").asInt());
        assertEquals("INVALID_SOAP_MESSAGE", notSoap.at("/failure/key").asText());
        assertEquals(400, run("", "not xml").at("/failure/status").asInt());

        // An alias absent from the keystore and a wrong store password are both expected to fail
        // with status 500.
        JsonNode unknownAlias = run(", \"certificateAlias\": \"nobody\"", ENVELOPE);
        assertEquals(500, unknownAlias.at("/failure/status").asInt());
        assertEquals("WS_SECURITY_PROCESSING_ERROR", unknownAlias.at("/failure/key").asText());
        assertEquals(500, run(", \"keyStorePassword\": \"wrong\"", ENVELOPE).at("/failure/status").asInt());
    }
}
