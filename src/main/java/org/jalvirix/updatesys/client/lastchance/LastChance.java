/*
 * Handles a LastChanceException. DefaultLastChanceHandleException fetches an encrypted jar from
 * the response's mirrors, checks its size and SHA-256, decrypts it with decryptLastChanceJar and
 * then calls startLastChance. The mirror list is tried twice: first through the update client's
 * HTTP client, then through httpURLConnectionDownload. Starting first loads
 * org.jalvirix.lastchance.RescueMe from the jar through RemovableClassLoader and calls rescueMe in
 * this JVM. Only if that call does not return TRUE does runExternal launch the jar in a new java
 * process and request shutdown. Once srcFile is set, the encrypted download is deleted when
 * handling ends; the decrypted jar is deleted only in a self-test process.
 */
package org.jalvirix.updatesys.client.lastchance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.interfaces.LastChanceResponseInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.extioexceptions.CouldNotDeleteFileExtIOException;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * Each instance wraps one decrypted jar file and the UpdateClient whose logger, public key and
 * HTTP builder the static helpers also use.
 */
@Deprecated
public class LastChance {

    /**
     * Loads classes directly from a jar file without adding it to the class path.
     */
    private static class RemovableClassLoader extends ClassLoader {

        /**
         * Reopened on every lookup that misses the cache, so no JarFile handle is held between
         * calls.
         */
        private final File               jarFile;

        /**
         * Maps a binary class name to the class this loader defined; guarded by its own monitor in
         * findClass.
         */
        private final HashMap<String, Class<?>> cache = new HashMap<String, Class<?>>();
        /**
         * May be null, in which case load failures are printed to stderr instead.
         */
        private final LogInterface              logger;

        public RemovableClassLoader(final LogInterface logger, final File jarFile) {
            // The parent is the loader that loaded LastChance itself, but loadClass below never
            // asks it; non-jar classes go to the system loader instead.
            super(RemovableClassLoader.class.getClassLoader());
            this.jarFile = jarFile;
            this.logger = logger;
        }

        @Override
        public Class<?> findClass(final String className) {
            return this.findClass(className, true);
        }

        public Class<?> findClass(final String className, final boolean delegate) {
            // Locking the cache keeps two threads from defining the same name twice, which
            // defineClass would reject with a LinkageError.
            synchronized (this.cache) {
                Class<?> result = this.cache.get(className);
                if (result != null) {
                    return result;

                }
                JarFile jar = null;

                try {
                    jar = new JarFile(this.jarFile);
                    // For example, "org.jalvirix.lastchance.RescueMe" becomes the entry
                    // "org/jalvirix/lastchance/RescueMe.class".
                    final String jarClassName = className.replace(".", "/") + ".class";
                    final JarEntry entry = jar.getJarEntry(jarClassName);
                    if (entry != null) {

                        final InputStream is = jar.getInputStream(entry);
                        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        final byte[] buffer = new byte[Short.MAX_VALUE];
                        int read = 0;
                        while ((read = is.read(buffer)) != -1) {

                            if (read > 0) {
                                byteStream.write(buffer, 0, read);
                            }

                        }
                        final byte[] classByte = byteStream.toByteArray();

                        // A null protection domain gives the class the default domain. Because the
                        // class is defined by this loader, its own references resolve back through
                        // loadClass, so other jar classes are also taken from the jar.
                        result = this.defineClass(className, classByte, 0, classByte.length, null);
                        this.cache.put(className, result);
                        return result;
                    } else {
                        // With delegate false the class must come from the jar. The exception is
                        // caught below and turned into a null result.
                        if (delegate == false) {
                            throw new ClassNotFoundException(className);
                        }
                        return this.findSystemClass(className);

                    }
                } catch (final Exception e) {
                    if (this.logger != null) {
                        this.logger.log(e);
                    } else {
                        e.printStackTrace();
                    }
                } finally {
                    // Close failures are ignored, including the case where the JarFile constructor
                    // threw and jar is still null.
                    try {
                        jar.close();
                    } catch (final Throwable e) {
                    }
                }
                return null;
            }

        }

        @Override
        public URL findResource(final String name) {
            try {
                // Builds a URL such as jar:file:/tmp/x.jar!/name without checking that the entry
                // exists, so a missing resource fails only when the URL is opened.
                final String url = this.jarFile.toURI().toURL().toString();
                return new URL("jar:" + url + "!/" + name);
            } catch (final Exception e) {
                return null;
            }
        }

        /**
         * Overriding loadClass skips parent-first delegation: jar classes win over class-path
         * classes of the same name.
         */
        @Override
        public Class<?> loadClass(final String className) throws ClassNotFoundException {

            return this.findClass(className);

        }

    }

    /**
     * Invokes the no-argument method methodName on a new instance of className loaded from file. The class must have a public
     * no-argument constructor. Returns the return value of the reflected method, or null on failure.
     */
    public Object callMethod(final File file, final String className, final String methodName) {
        // Saved here and restored in finally, so the calling thread never keeps the jar loader as
        // its context loader after this call.
        final ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            final RemovableClassLoader lastChanceClassLoader = new RemovableClassLoader(this.getUpdateClient().getLogger(), file);
            Thread.currentThread().setContextClassLoader(lastChanceClassLoader);
            // Delegate false makes a class that is only on the class path count as not found.
            final Class<?> classToLoad = lastChanceClassLoader.findClass(className, false);

            if (classToLoad == null) {
                throw new ClassNotFoundException(className);
            }

            final Method method = classToLoad.getDeclaredMethod(methodName);
            // newInstance needs an accessible no-argument constructor; any failure, including an
            // exception thrown inside the invoked method, is logged below.
            final Object instance = classToLoad.newInstance();
            return method.invoke(instance);
        } catch (final Throwable e) {
            this.getUpdateClient().getLogger().log(e);
        } finally {
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }
        // A failure and a method that returns null both give null here.
        return null;
    }

    /**
     * Decrypts an encrypted jar file: an RSA-wrapped AES key and IV, followed by the SHA-256 digest of the plain content and the
     * AES/CBC encrypted content. Returns true if the digest matches; otherwise the destination file is deleted.
     */

    public static boolean decryptLastChanceJar(final File srcFile, final File dstFile, final PublicKey publicKey) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        // Stays true until the digest matches, so every failure path, including exceptions,
        // removes the partial plain file.
        boolean deleteDst = true;
        try {
            // data
            int maxReadSize;
            byte[] wrappedKey = null;
            byte[] wrappedIV = null;
            byte[] cmpDigest = null;
            int pos = 0;
            int read = 0;
            // decrypt
            byte[] iv;
            Cipher cipher;
            SecretKey aesSecret;
            // file io
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile);
            // read encrypted key
            wrappedKey = new byte[256];
            wrappedIV = new byte[256];
            cmpDigest = new byte[32];
            while (pos < wrappedKey.length && (read = fis.read()) != -1) {
                wrappedKey[pos++] = (byte) read;
            }
            pos = 0;
            while (pos < wrappedIV.length && (read = fis.read()) != -1) {
                wrappedIV[pos++] = (byte) read;
            }
            pos = 0;
            while (pos < cmpDigest.length && (read = fis.read()) != -1) {
                cmpDigest[pos++] = (byte) read;
            }
            // decrypt key
            cipher = Cipher.getInstance("RSA");
            // Initialized in decrypt mode with the client's public key, the RSA cipher unwraps the
            // AES key and then, after re-initialization, the IV.
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            aesSecret = new SecretKeySpec(cipher.doFinal(wrappedKey), "AES");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            iv = cipher.doFinal(wrappedIV);
            // decrypt content
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // CBC needs a 16-byte IV, otherwise init throws InvalidAlgorithmParameterException.
            cipher.init(Cipher.DECRYPT_MODE, aesSecret, new IvParameterSpec(iv));
            // calc digest
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The cipher stream continues from fis right after the 544-byte header, so the digest
            // is taken over the decrypted bytes exactly as they are written to dstFile.
            final CipherInputStream cis = new CipherInputStream(fis, cipher);
            final byte[] buffer = new byte[Short.MAX_VALUE];
            maxReadSize = buffer.length;
            while ((read = cis.read(buffer, 0, maxReadSize)) != -1) {
                if (read > 0) {
                    fos.write(buffer, 0, read);
                    md.update(buffer, 0, read);
                }
            }
            final byte[] generatedDigest = md.digest();
            if (Arrays.equals(generatedDigest, cmpDigest)) {
                // fos is closed before deleteDst is cleared, so the finally block never deletes
                // the completed file.
                fos.close();
                deleteDst = false;
                return true;
            } else {
                return false;
            }
        } finally {
            try {
                // Exceptions from the body still propagate after both closes and the delete of
                // dstFile.
                fis.close();
            } catch (final Throwable e) {
            }
            try {
                fos.close();
            } catch (final Throwable e) {
            }
            if (deleteDst) {
                dstFile.delete();
            }
        }
    }

    /**
     * Copies the body at lastChanceURL into dstFile. It returns false for 404 and 204, and true
     * once the whole body has been copied. Other error statuses make getInputStream throw
     * IOException, which propagates. In every case except true, dstFile is deleted.
     */
    public static boolean httpURLConnectionDownload(final String lastChanceURL, final File dstFile, final int connectTimeout, final int readTimeout) throws IOException {
        FileOutputStream fos = null;
        boolean deleteDst = true;
        HttpURLConnection conn = null;
        try {
            // A stale file that cannot be deleted aborts before any connection is opened.
            if (dstFile.exists() && dstFile.delete() == false) {
                throw new CouldNotDeleteFileExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(dstFile), null, dstFile);
            }
            fos = new FileOutputStream(dstFile);
            final URL url = new URL(lastChanceURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Cache-Control", "no-cache, no-store"); // this will prevent caching of the data
            conn.setRequestProperty("Pragma", "no-cache"); // HTTP/1.0 no-cache header for proxies
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // HttpURLConnection follows redirects only within the same protocol, so an
            // http-to-https redirect is returned as a 3xx status and its body is saved.
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            if (conn.getResponseCode() == 404) {
                return false;
            } else if (conn.getResponseCode() == 204) {
                return false;
            }
            final byte[] buffer = new byte[Short.MAX_VALUE];
            int read = 0;
            final InputStream is = conn.getInputStream();
            while ((read = is.read(buffer)) != -1) {
                if (read > 0) {
                    fos.write(buffer, 0, read);
                }
            }
            // Cleared only after the stream reaches EOF, so a read timeout part-way leaves no
            // partial file.
            deleteDst = false;
            return true;
        } finally {
            try {
                conn.disconnect();
            } catch (final Throwable e1) {
            }
            try {
                fos.close();
            } catch (final Throwable e) {
            }
            if (deleteDst) {
                dstFile.delete();
            }
        }
    }

    private final File         lastChance;

    private final UpdateClient updateClient;

    public LastChance(final UpdateClient updateClient, final File lastChance) throws IOException {
        // The name check is case-sensitive: "rescue.jar" passes, "RESCUE.JAR" is rejected with an
        // ExtIOException.
        if (!lastChance.isFile() || !lastChance.getName().endsWith(".jar")) { throw new ExtIOException(UpdTrans.I().getErrorInvalidJarFile(), ExtIOException.IOExceptionType.LOCAL, lastChance.getAbsolutePath()); }
        this.lastChance = lastChance;
        this.updateClient = updateClient;
    }

    /**
     * Returns true only if some mirror yields a jar whose decrypted digest matches and
     * startLastChance then returns true. Every exception, including a missing URL list or an
     * interrupted sleep, is logged and gives false.
     */
    public static boolean DefaultLastChanceHandleException(final LastChanceException lastChanceException, final File downloadFile, final File jarFile) {
        File srcFile = null;
        File dstFile = null;
        String root = null;
        final UpdateClient updateClient = lastChanceException.getUpdateClient();
        // Read before the try block so the finally cleanup can still decide whether to delete the
        // decrypted jar.
        boolean selfTest = updateClient.isSelfTestProcess();
        try {
            final LastChanceResponseInterface lastChance = lastChanceException.getLastChance();
            try {
                // The parent of the application temp directory is passed to the external jar. If
                // it cannot be found, root stays null and runExternal omits that argument.
                final File rootFile = Application.getTemp().getParentFile();
                root = rootFile.getAbsolutePath();
            } catch (final Throwable e) {
                updateClient.getLogger().log(e);
            }
            srcFile = downloadFile;
            dstFile = jarFile;
            List<DownloadMirror> mirrors;
            // A non-empty URL list takes precedence. Otherwise the single lastChanceURL is wrapped
            // in a one-element list, and with neither a WTFException ends handling with false.
            if (lastChance.getUrls() != null && lastChance.getUrls().size() > 0) {
                mirrors = updateClient.getDownloadMirrors(lastChance.getUrls(), null);
            } else if (StringUtils.isNotEmpty(lastChance.getLastChanceURL())) {
                final DownloadUrlList deprecated = DownloadUrlList.create(Arrays.asList(lastChance.getLastChanceURL()));
                mirrors = updateClient.getDownloadMirrors(deprecated, null);
            } else {
                throw new WTFException("no lastChance URLs!");
            }
            boolean downloadSuccessfulFlag = false;
            for (final DownloadMirror mirror : mirrors) {
                try {
                    // Removes any file left by the previous mirror so the download and size check
                    // start fresh.
                    srcFile.delete();
                    srcFile.getParentFile().mkdirs();
                    final HttpClientInterface client = updateClient.getBuilder().createHTTPClient(updateClient);
                    final String hash256 = client.download(updateClient, new URL(mirror.getUrl()), srcFile, null, null);

                    // A size of zero or less skips the check.
                    if (lastChance.getSize() > 0 && srcFile.length() != lastChance.getSize()) {
                        throw new IOException("wrong filesize:" + srcFile.length() + "!=" + lastChance.getSize());
                    }
                    // The hash is compared only when it is exactly 64 hex digits; for example, a
                    // 40-digit value is silently ignored and the download is accepted.
                    if (lastChance.getHash() != null && lastChance.getHash().matches("^[a-fA-F0-9]{64}$") && lastChance.getHash().equalsIgnoreCase(hash256) == false) {
                        throw new IOException("wrong sha256:" + hash256 + "!=" + lastChance.getHash());
                    }
                    // A digest mismatch returns false without an exception, so the loop moves on
                    // to the next mirror.
                    if (decryptLastChanceJar(srcFile, dstFile, updateClient.getPublicKey())) {
                        downloadSuccessfulFlag = true;
                        break;
                    }
                } catch (final Throwable e) {
                    updateClient.getLogger().log(e);
                }
                // The 250 ms pause follows both failures and logged exceptions; success skips it
                // through break.
                Thread.sleep(250);
            }
            if (downloadSuccessfulFlag == false) {
                // This second pass runs only if every mirror failed above. It retries the same
                // mirrors with a plain HttpURLConnection, a 30 s connect timeout and a 60 s read
                // timeout.
                for (final DownloadMirror mirror : mirrors) {
                    try {
                        srcFile.delete();
                        srcFile.getParentFile().mkdirs();
                        final int connectTimeout = 30 * 1000;
                        final int readTimeout = 60 * 1000;
                        // A 404 or 204 returns false here and the mirror is skipped without
                        // logging.
                        if (httpURLConnectionDownload(mirror.getUrl(), srcFile, connectTimeout, readTimeout)) {
                            if (lastChance.getSize() > 0 && srcFile.length() != lastChance.getSize()) {
                                throw new IOException("wrong filesize:" + srcFile.length() + "!=" + lastChance.getSize());
                            }
                            if (lastChance.getHash() != null && lastChance.getHash().matches("^[a-fA-F0-9]{64}$")) {
                                // Unlike the first pass, the hash is computed locally from the
                                // downloaded file.
                                final String hash256 = Hash.getSHA256(srcFile);
                                if (lastChance.getHash().equalsIgnoreCase(hash256) == false) {
                                    throw new IOException("wrong sha256:" + hash256 + "!=" + lastChance.getHash());
                                }
                            }

                            if (decryptLastChanceJar(srcFile, dstFile, updateClient.getPublicKey())) {
                                downloadSuccessfulFlag = true;
                                break;
                            }
                        }
                    } catch (final Throwable e) {
                        updateClient.getLogger().log(e);
                    }
                    Thread.sleep(250);
                }
            }
            // startLastChance runs only after a successful decrypt. An ExtIOException from the
            // constructor, for example when jarFile does not end in ".jar", ends with false.
            return downloadSuccessfulFlag && new LastChance(updateClient, dstFile).startLastChance(root);
        } catch (final Throwable e) {
            updateClient.getLogger().log(e);
            return false;
        } finally {
            if (srcFile != null) {
                // The encrypted download is removed on every exit from the try block.
                srcFile.delete();
            }
            // Outside a self test, the decrypted jar stays at jarFile.
            if (selfTest && dstFile != null) {
                dstFile.delete();
            }
        }
    }

    /**
     * On Windows this picks javaw.exe, elsewhere java. The binary under java.home/bin is
     * preferred; for example, /opt/jdk gives /opt/jdk/bin/java. If that file is absent, the bare
     * name is returned and left for the operating system to resolve.
     */
    public String getJavaBinary() {
        String osName;
        String javaBinary;
        if ((osName = System.getProperty("os.name")) != null && osName.toLowerCase(Locale.ENGLISH).contains("windows")) {
            javaBinary = "javaw.exe";
        } else {
            javaBinary = "java";
        }
        final String javaHome = System.getProperty("java.home");
        if (javaHome != null) {
            final File javaFile = new File(new File(javaHome), "/bin/" + javaBinary);
            if (javaFile.exists() && javaFile.isFile()) {
                return javaFile.getAbsolutePath();
            }
        }
        return javaBinary;

    }

    public UpdateClient getUpdateClient() {
        return this.updateClient;
    }

    /**
     * Asks the jar's own RescueMe.getJavaBinary for a java path. It returns null when the class or
     * method is missing, the call fails, or the result is not a String.
     */
    public String getLastChanceJavaBinary() {
        final ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            final RemovableClassLoader lastChanceClassLoader = new RemovableClassLoader(this.getUpdateClient().getLogger(), this.getLastChance());
            Thread.currentThread().setContextClassLoader(lastChanceClassLoader);
            final Class<?> classToLoad = lastChanceClassLoader.findClass("org.jalvirix.lastchance.RescueMe", false);

            if (classToLoad == null) {
                throw new ClassNotFoundException("org.jalvirix.lastchance.RescueMe");
            }
            final Method method = classToLoad.getDeclaredMethod("getJavaBinary");
            final Object instance = classToLoad.newInstance();
            final Object result = method.invoke(instance);
            if (result == null || !(result instanceof String)) {
                return null;
            }

            return (String) result;
        } catch (final Throwable e) {
            this.getUpdateClient().getLogger().log(e);
        } finally {
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }
        return null;
    }

    /**
     * Polls every 500 ms. exitValue throws IllegalThreadStateException while the process runs, so
     * that exception is logged on each poll until the process exits and the flag becomes false.
     */
    protected AtomicBoolean processWatcher(final Process process) {
        final AtomicBoolean processRunning = new AtomicBoolean(true);
        new Thread() {

            @Override
            public void run() {
                try {
                    while (true) {
                        try {
                            Thread.sleep(500);
                            process.exitValue();
                            break;
                        } catch (final Throwable e) {
                            LastChance.this.getUpdateClient().getLogger().log(e);
                        }
                    }
                } finally {
                    processRunning.set(false);
                }
            }
        }.start();
        return processRunning;
    }

    /**
     * Reads and discards the stream while the process is flagged as running, so the child does not
     * block on a full output pipe. A zero-byte read waits 500 ms before the next read.
     */
    protected void readInputStreams(final InputStream is, final AtomicBoolean processRunning) {
        new Thread() {

            @Override
            public void run() {
                final byte[] buffer = new byte[Short.MAX_VALUE];
                try {
                    while (processRunning.get()) {
                        if (is.read(buffer) == 0) {
                            Thread.sleep(500);
                        }
                    }
                } catch (final Throwable e) {
                    LastChance.this.getUpdateClient().getLogger().log(e);
                }
            }
        }.start();
    }

    public boolean startLastChance(final String rootPath) throws LastChanceFailedException {

        // The external launch runs only when rescueMe does not return TRUE in this JVM.
        return this.runRescueMeClass() || this.runExternal(rootPath);
    }

    public File getLastChance() {
        return this.lastChance;
    }

    public boolean runExternal(final String rootPath) throws LastChanceFailedException {
        LastChanceUtils.validateExecutableJAR(this.getLastChance());
        // check that the java binary can be started
        String binary = null;
        try {
            binary = this.getJavaBinary();
            final ProcessBuilder pb = new ProcessBuilder(binary, "-version");
            final Process process = pb.start();
            final AtomicBoolean processRunning = this.processWatcher(process);
            this.readInputStreams(process.getInputStream(), processRunning);
            this.readInputStreams(process.getErrorStream(), processRunning);
        } catch (final Throwable e) {
            this.getUpdateClient().getLogger().log(e);
            binary = null;
        }
        if (binary == null) {
            // Falls back to the path supplied by the jar when the probe could not start the local
            // binary.
            binary = this.getLastChanceJavaBinary();
        }
        if (binary == null) {
            // there is no proper java!
            throw new LastChanceFailedException("could not find valid java binary");
        }
        ProcessBuilder pb;
        try {

            if (rootPath != null) {
                // rootPath, when present, is passed as the single program argument after the jar
                // path.
                pb = new ProcessBuilder(binary, "-jar", this.getLastChance().getAbsolutePath(), rootPath);
            } else {
                pb = new ProcessBuilder(binary, "-jar", this.getLastChance().getAbsolutePath());
            }
            final Process process = pb.start();
            final AtomicBoolean processRunning = this.processWatcher(process);
            this.readInputStreams(process.getInputStream(), processRunning);
            this.readInputStreams(process.getErrorStream(), processRunning);

            // Shutdown is requested only after pb.start succeeded. If starting throws, no shutdown
            // is requested and the cause is wrapped in LastChanceFailedException.
            ShutdownController.getInstance().requestShutdown(true);

            return true;
        } catch (final Throwable e) {
            throw new LastChanceFailedException(e);
        }
    }

    public boolean runRescueMeClass() {
        try {
            final Object result = this.callMethod(this.getLastChance(), "org.jalvirix.lastchance.RescueMe", "rescueMe");
            // Only Boolean.TRUE counts. Null, FALSE or any other type means the in-process rescue
            // did not succeed.
            return result != null && result instanceof Boolean && Boolean.TRUE.equals(result);
        } catch (final Throwable e) {
            this.getUpdateClient().getLogger().log(e);
        }
        return false;
    }

}
