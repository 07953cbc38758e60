/*
 * Fetches, decrypts and runs a fallback JAR. lastChanceBasicDownload writes a raw HTTP response
 * body to a file, and decryptLastChanceJar turns such a file into a plain JAR while checking its
 * SHA-256 digest. The result is then either loaded in this JVM through RemovableClassLoader by
 * runLastChanceInterface, or checked by validateExecutableJAR and started as a separate Java
 * process by runExternal, which then ends this JVM. The download and decrypt steps both try to
 * delete their destination file whenever they do not finish.
 */
package org.jalvirix.updatesys.client.lastchance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.extioexceptions.CouldNotDeleteFileExtIOException;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.os.CrossSystem;

public class LastChanceUtils {

    /**
     * Reads a fixed header from srcFile: 256 bytes of RSA-encrypted AES key, 256 bytes of
     * RSA-encrypted IV, then the 32-byte SHA-256 digest of the plain payload. Everything after
     * those 544 bytes is AES/CBC ciphertext. The decrypted bytes are written to dstFile and hashed
     * as they stream. A digest mismatch throws IOException, and finally then deletes dstFile. 256
     * bytes is the size of one RSA block for a 2048-bit key.
     */
    public static void decryptLastChanceJar(File srcFile, File dstFile, PublicKey publicKey) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

        // data in srcFile
        // AES encryption key -> wrapped with public key

        FileInputStream fis = null;
        FileOutputStream fos = null;

        // Stays true until the digest has matched and dstFile is closed, so any exception,
        // including the mismatch, removes the partial output.
        boolean deleteDst = true;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile);

            byte[] wrappedKey = new byte[256];
            byte[] wrappedIV = new byte[256];

            byte[] readDigest = new byte[32];

            int done = 0;
            int read = 0;
            // Reads byte by byte; if the file ends early, the rest of the array stays zero and
            // reading moves on to the next field.
            while (done < wrappedKey.length && (read = fis.read()) != -1) {
                wrappedKey[done++] = (byte) read;
            }

            done = 0;
            while (done < wrappedIV.length && (read = fis.read()) != -1) {
                wrappedIV[done++] = (byte) read;
            }

            done = 0;
            while (done < readDigest.length && (read = fis.read()) != -1) {
                readDigest[done++] = (byte) read;
            }

            // init decryptCipher
            Cipher cipher = Cipher.getInstance("RSA");
            // Decrypting with the public key undoes data encrypted with the paired private key, so
            // the header must have been built with that private key for the padding to check out.
            cipher.init(Cipher.DECRYPT_MODE, publicKey);

            SecretKey key = new SecretKeySpec(cipher.doFinal(wrappedKey), "AES");

            // Starts a fresh decryption for the IV block, separate from the key block above.
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] iv = cipher.doFinal(wrappedIV);

            // The recovered key and IV decrypt the rest of the stream, and the cipher strips the
            // PKCS5 padding, so the bytes written and hashed are the plain JAR.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            // decrypt the remaining payload of srcFile
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // Wraps fis after the 544 header bytes have already been consumed, so the cipher sees
            // only ciphertext.
            CipherInputStream cis = new CipherInputStream(fis, cipher);

            byte[] buffer = new byte[Short.MAX_VALUE];
            final int maxReadSize = buffer.length;
            // Zero-length reads are skipped; only -1 ends the loop.
            while ((read = cis.read(buffer, 0, maxReadSize)) != -1) {
                if (read > 0) {
                    fos.write(buffer, 0, read);
                    md.update(buffer, 0, read);
                }
            }

            // The hash covers the decrypted bytes, so this compares the plaintext with the 32
            // digest bytes read from the header.
            byte[] generatedDigest = md.digest();
            if (!Arrays.equals(generatedDigest, readDigest)) {
                throw new IOException("Digest Mismatch");
            }
            // Closing before deleteDst is cleared means a failed flush still leads to the output
            // being deleted.
            fos.close();
            deleteDst = false;
        } finally {
            try {
                fis.close();
            } catch (Throwable e) {
            }
            try {
                fos.close();
            } catch (Throwable e) {
            }
            if (deleteDst) {
                dstFile.delete();
            }
        }
    }

    /**
     * Streams the URL's response body into dstFile. Returns false, with the new file deleted, for
     * status 404, status 204, or any Content-Type containing "text". For example,
     * application/java-archive passes and text/html does not. Returns true only after the whole
     * body has been written.
     */
    public static boolean lastChanceBasicDownload(String lastChanceURL, File dstFile, int connectTimeout, int readTimeout, HTTPProxy proxy) throws IOException {
        FileOutputStream fos = null;
        boolean deleteDst = true;
        HttpURLConnection conn = null;
        try {
            // A leftover file from an earlier run is removed first; if removal fails, the method
            // throws before opening the stream.
            if (dstFile.exists()) {
                if (!dstFile.delete()) {
                    throw new CouldNotDeleteFileExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(dstFile), null, dstFile);
                }
            }
            fos = new FileOutputStream(dstFile);
      
            final URL url = new URL(lastChanceURL);
            // A null proxy, or one whose native form is null, means a direct connection.
            final Proxy nativeProxy = proxy != null ? proxy.toNativeProxy() : null;
            if (nativeProxy != null) {
                conn = (HttpURLConnection) url.openConnection(nativeProxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            // Both headers ask caches along the way not to serve a stored copy, so each call
            // fetches the current file.
            conn.setRequestProperty("Cache-Control", "no-cache, no-store");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setInstanceFollowRedirects(true);
            final byte[] buffer = new byte[Short.MAX_VALUE];
            int read = 0;
            conn.connect();
            // getResponseCode sends the request. The early returns leave deleteDst true, so the
            // empty file created above is deleted in finally.
            if (conn.getResponseCode() == 404) {
                return false;
            } else if (conn.getResponseCode() == 204) {
                return false;
            } else if (conn.getContentType() != null && conn.getContentType().toLowerCase(Locale.ENGLISH).contains("text")) {
                return false;
            } else {

                try {
                    while ((read = conn.getInputStream().read(buffer)) != -1) {
                        if (read > 0) {
                            fos.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    // drain the error stream before rethrowing
                    try {

                        // On a read error, whatever the error stream holds is appended too, and
                        // any failure here, including a null error stream, is swallowed. The
                        // original exception is then rethrown, so deleteDst stays true and finally
                        // deletes the file.
                        while ((read = conn.getErrorStream().read(buffer)) != -1) {
                            if (read > 0) {
                                fos.write(buffer, 0, read);
                            }
                        }
                    } catch (Throwable e1) {
                    }
                    throw e;
                }

            }
            deleteDst = false;
        } finally {
            try {
                conn.disconnect();
            } catch (Throwable e) {
            }
            try {
                fos.close();
            } catch (Throwable e) {
            }
            if (deleteDst) {
                dstFile.delete();
            }
        }
        return true;
    }

    /**
     * Loads dstFile through a RemovableClassLoader, sets it as the thread's context loader, and
     * calls runInternal with parameters on a new instance of each LastChanceInterface
     * implementation, in JAR entry order. An empty list throws LastChanceFailedException.
     * ClassNotFoundException and LastChanceFailedException pass through unchanged, and any other
     * Throwable is wrapped in LastChanceFailedException. The previous context loader is restored
     * in every case.
     */
    public static void runLastChanceInterface(File dstFile, Object... parameters) throws LastChanceFailedException, ClassNotFoundException {

        final ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            RemovableClassLoader lastChanceClassLoader = new RemovableClassLoader(dstFile);
            Thread.currentThread().setContextClassLoader(lastChanceClassLoader);
            List<Class<LastChanceInterface>> interfaces = lastChanceClassLoader.listLastChanceInterfaces();
            if (interfaces == null || interfaces.size() == 0) {
                throw new LastChanceFailedException("No Interfaces in Last Chance Jar");
            }
            for (Class<LastChanceInterface> lci : interfaces) {
                // newInstance needs an accessible no-argument constructor. An exception from one
                // implementation leaves the loop, so the ones after it do not run.
                lci.newInstance().runInternal(parameters);
            }
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (LastChanceFailedException e) {
            throw e;
        } catch (final Throwable e) {
            throw new LastChanceFailedException(e);
        } finally {
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }
    }

    /**
     * Prefers the launcher in the running JVM's java.home/bin, and otherwise returns the bare
     * name, leaving the lookup to the system PATH. On Windows javaw.exe is chosen, which starts
     * without a console window.
     */
    private static String getJavaBinary() {
        String osName = System.getProperty("os.name");

        String javaBinary = "java";
        if (osName != null && osName.toLowerCase(Locale.ENGLISH).contains("windows")) {
            javaBinary = "javaw.exe";
        }

        final String javaHome = System.getProperty("java.home");
        if (javaHome != null) {

            final File java = new File(new File(javaHome), "/bin/" + javaBinary);
            if (java.exists() && java.isFile()) {

                return java.getAbsolutePath();
            }
        }
        return javaBinary;
    }

    /**
     * On Windows only, quotes an argument and escapes its inner quotes when it starts or ends with
     * a quote but not both. For example, ab" becomes "ab\"" with outer quotes added. Arguments
     * quoted at both ends, or not at all, pass unchanged.
     */
    private static String[] escape(String... args) {
        if (!CrossSystem.isWindows()) {
            /* escaping needed for windows only */
            return args;
        }
        String[] ret = new String[args.length];
        for (int i = 0; i < ret.length; i++) {
            if (args[i].startsWith("\"") && !args[i].endsWith("\"")) {
                ret[i] = "\"" + args[i].replace("\"", "\\\"") + "\"";
            } else if (!args[i].startsWith("\"") && args[i].endsWith("\"")) {
                ret[i] = "\"" + args[i].replace("\"", "\\\"") + "\"";
            } else {
                ret[i] = args[i];
            }
        }
        return ret;
    }

    /**
     * Throws LastChanceFailedException unless the file opens as a JAR whose manifest names a
     * Main-Class that has a matching .class entry. For example, Main-Class a.b.Main requires the
     * entry a/b/Main.class. An IOException while opening or reading the file is wrapped as well.
     */
    public static void validateExecutableJAR(File file) throws LastChanceFailedException {
        try {
            JarFile jarFile = new JarFile(file);
            try {
                Manifest manifest = jarFile.getManifest();
                if (manifest == null) {
                    throw new LastChanceFailedException("JAR(" + file + ") has no manifest!");
                }
                Attributes attributes = manifest.getMainAttributes();
                String mainClass = attributes.getValue("Main-Class");
                if (mainClass == null) {
                    throw new LastChanceFailedException("JAR(" + file + ") has no Main-Class!");
                }
                ZipEntry mainClassFile = jarFile.getEntry(mainClass.replace(".", "/") + ".class");
                if (mainClassFile == null) {
                    throw new LastChanceFailedException("JAR(" + file + ") is missing Main-Class " + mainClass + "!");
                }
            } finally {
                jarFile.close();
            }
        } catch (IOException e) {
            throw new LastChanceFailedException(e);
        }
    }

    /**
     * Validates dstFile, then starts it with java -jar in a new process. When the parent of the
     * application temp folder can be found, it is passed as the only argument. This JVM then exits
     * with status 1 without waiting for the child, so the method returns only by throwing
     * LastChanceFailedException.
     */
    public static void runExternal(File dstFile) throws LastChanceFailedException {
        try {
            validateExecutableJAR(dstFile);
            String root = null;
            try {
                // Any failure to find the temp folder just drops the argument.
                root = Application.getTemp().getParent();
            } catch (Throwable e) {
            }

            ProcessBuilder pb;
            if (root != null) {
                pb = new ProcessBuilder(escape(getJavaBinary(), "-jar", dstFile.getAbsolutePath(), root));
            } else {
                pb = new ProcessBuilder(escape(getJavaBinary(), "-jar", dstFile.getAbsolutePath()));
            }

            pb.start();
            System.exit(1);
           
        } catch (LastChanceFailedException e) {
            throw e;
        } catch (final Throwable e) {
            throw new LastChanceFailedException(e);
        }
    }

  
}
