/*
 * Signs and verifies single update files. The signed text joins the destination revision, the
 * relative path and the file's SHA-256 in hex, and is UTF-8 encoded. sign() is the producer side
 * and works from a digest the caller supplies. verify() is the consumer side: it hashes the file
 * itself and checks the stored Base64 signature against the same bytes.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.formatter.HexFormatter;

/**
 * The signature of one file of an update: SHA256withRSA over
 * "destRevision:relPath:sha256hex" (UTF-8), Base64 encoded.
 */
public class UpdateSignature {

    /**
     * A fixed charset, so both signing and verifying encode the joined text the same way whatever
     * the platform default is.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final File           file;
    private final int            destRevision;
    private final String         relPath;
    /**
     * Null when built with the three-argument constructor, and verify() then rejects the file as
     * having a missing signature.
     */
    private final String         signature;

    public UpdateSignature(File file, int destRevision, String relPath) {
        this(file, destRevision, relPath, null);
    }

    public UpdateSignature(File file, int destRevision, String relPath, String signature) {
        this.file = file;
        this.destRevision = destRevision;
        this.relPath = relPath;
        this.signature = signature;
    }

    public int getDestRevision() {
        return destRevision;
    }

    public String getRelPath() {
        return relPath;
    }

    public InputStream getInputstream() throws IOException {
        // Each call opens a new stream, and the caller must close it. getSHA256 does this in its
        // finally block.
        return new FileInputStream(file);
    }

    public byte[] getSHA256() throws IOException {
        final MessageDigest md;
        try {
            // SHA-256 is a standard JDK algorithm. The checked exception is wrapped so callers
            // only handle IOException.
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        final InputStream is = getInputstream();
        try {
            // The file is read in 32767-byte chunks, so large files are hashed without loading
            // them whole.
            final byte[] buffer = new byte[32767];
            int len;
            while ((len = is.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
        } finally {
            is.close();
        }
        return md.digest();
    }

    public boolean isFile() {
        // False when no file was given, as well as when the path is missing or is a directory.
        return file != null && file.isFile();
    }

    public String readSignatureString() throws IOException {
        return signature;
    }

    /**
     * The bytes the signature covers.
     */
    public static byte[] createSignedData(int destRevision, String relPath, byte[] sha256) {
        // Example: revision 5, path "lib/app.jar" and a 32-byte digest give "5:lib/app.jar:"
        // followed by 64 hex characters. Signer and verifier must pass the same revision and path,
        // or the check fails.
        return (destRevision + ":" + relPath + ":" + HexFormatter.byteArrayToHex(sha256)).getBytes(UTF8);
    }

    public static String sign(PrivateKey key, int destRevision, String relPath, byte[] sha256) throws GeneralSecurityException {
        final Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(key);
        sig.update(createSignedData(destRevision, relPath, sha256));
        return java.util.Base64.getEncoder().encodeToString(sig.sign());
    }

    /**
     * Checks run in order: key, then signature text, then the cryptographic check. Every failure
     * ends in SignatureViolationException, and only file reading can throw IOException.
     */
    public void verify(PublicKey key) throws IOException, SignatureViolationException {
        if (key == null) {
            throw new SignatureViolationException("No public key to verify " + relPath);
        }
        final String sigString = readSignatureString();
        if (sigString == null || sigString.length() == 0) {
            throw new SignatureViolationException("Missing signature: " + relPath);
        }
        boolean ok;
        try {
            final Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update(createSignedData(destRevision, relPath, getSHA256()));
            // trim() drops surrounding whitespace such as a trailing newline before decoding.
            // Malformed Base64 makes the decoder throw IllegalArgumentException, which is caught
            // below.
            ok = sig.verify(java.util.Base64.getDecoder().decode(sigString.trim()));
        } catch (GeneralSecurityException e) {
            throw new SignatureViolationException("Signature check failed: " + relPath, e);
        } catch (IllegalArgumentException e) {
            throw new SignatureViolationException("Invalid signature: " + relPath, e);
        }
        // A well-formed signature that does not match the data returns false rather than throwing,
        // so this turns it into the same exception.
        if (!ok) {
            throw new SignatureViolationException("Invalid signature: " + relPath);
        }
    }
}
