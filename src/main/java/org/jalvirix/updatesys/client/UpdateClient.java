/*
 * Runs one application's update cycle: runUpdateCheck stores a Pkg in the volatile update field,
 * createPackage polls the server until that package is built, runPackageDownload fetches it from
 * its mirrors into a temp file, and runPackageInstallation applies it under the install root. Each
 * step reads the Pkg left by the step before, so they run in that order, and all of them report
 * into the one shared ModuleProgress. Installation journals each change to a history file beside
 * the package, so a failure, or a crash found on the next run, is undone in reverse order. The
 * extension, server option and traffic managers are created lazily under the client's lock.
 */
package org.jalvirix.updatesys.client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.install.AddFileInstallAction;
import org.jalvirix.updatesys.client.install.CleanupException;
import org.jalvirix.updatesys.client.install.DeleteCallback;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.install.ReplaceExistingFileInstallAction;
import org.jalvirix.updatesys.client.install.RevertException;
import org.jalvirix.updatesys.client.jardelta.JarDeltaMerge;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.client.servertime.ServerTimeHandler;
import org.jalvirix.updatesys.client.tracker.TrafficTracker;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.RemovedJarFile;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.UpdateOptions;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.updatesys.transport.exchange.batch.JobResponse;
import org.jalvirix.updatesys.transport.exchange.interfaces.LastChanceResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.JsonResponse;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * The update client of one application: checks the update server, has a package built, downloads
 * and installs it (reversibly) into getInstallRoot(), and keeps the revision, server time and
 * extension state.
 */
public class UpdateClient {

    /**
     * Static and mutable, so it is a single flag for every client in the process;
     * isSelfTestProcess only reads it.
     */
    public static boolean              PROCESS_IS_SELFTEST = false;

    public static final Charset        UTF8                = Charset.forName("UTF-8");

    /** overall time a package may take to be built by the server */
    protected static final long        PACKAGE_TIMEOUT     = 10 * 60 * 1000l;

    /**
     * Seeded with the start time and incremented once per download attempt, so every TrafficLog
     * created in this process gets a distinct id.
     */
    private static final AtomicLong    DOWNLOAD_IDS        = new AtomicLong(System.currentTimeMillis());

    private final Setup                setup;
    private final ImplBuilder          builder;
    private final LogInterface         logger;
    private final PathBuilder          pathBuilder;
    private final UrlFactoryInterface  urlFactory;
    private final HttpClientInterface  httpClient;
    private final FileAccessHandler    fileSystem;
    /**
     * Stays null when the Setup holds no key.
     */
    private final PublicKey            publicKey;
    private final ServerTimeHandler    serverTime;
    private final ModuleProgress       moduleProgress      = new ModuleProgress();
    /**
     * These three are created on first use inside their synchronized getters; other code goes
     * through those getters, except onServerTime, which reads trafficTracker under the same lock.
     */
    private ServerOptionsManager       serverOptionsManager;
    private ExtensionManager           extensionManager;
    private TrafficTracker             trafficTracker;
    /**
     * The Pkg of the last update check; it is cleared at the start of each check and filled
     * further by createPackage.
     */
    private volatile Pkg               update;
    private volatile UpdateOptions     updateOptions       = new UpdateOptions();
    private volatile boolean           reverting           = false;
    /**
     * Written by the download listener and read by other threads, hence volatile; -1 means no
     * download is running.
     */
    private volatile long              downloadSpeedBps    = -1;
    private volatile long              downloadETA         = -1;
    private volatile List<String>      lastInstalledFiles  = Collections.emptyList();

    public UpdateClient(Setup setup, ImplBuilder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        this.setup = setup;
        this.builder = builder;
        // the logger first: the other builder products may already log through the client
        this.logger = builder.createLogger(this);
        // The file handler is always the default one; only the other collaborators come from the
        // builder.
        this.fileSystem = new DefaultFileAccessHandler();
        this.pathBuilder = builder.createPathbuilder(this);
        this.urlFactory = builder.createUrlBuilder(this);
        this.httpClient = builder.createHTTPClient(this);
        this.serverTime = new ServerTimeHandler(this);
        final String key = setup.getPublicKey();
        // A null or blank key leaves publicKey null instead of failing the construction.
        if (key == null || key.trim().length() == 0) {
            this.publicKey = null;
        } else {
            try {
                // The trimmed key is Base64 decoded and parsed as X.509; bad Base64 throws
                // IllegalArgumentException, mapped below, while valid Base64 that is no RSA X.509
                // key fails in generatePublic with InvalidKeySpecException.
                this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(java.util.Base64.getDecoder().decode(key.trim())));
            } catch (IllegalArgumentException e) {
                throw new InvalidKeySpecException("Public key is no Base64", e);
            }
        }
    }

    public Setup getSetup() {
        return setup;
    }

    public ImplBuilder getBuilder() {
        return builder;
    }

    public LogInterface getLogger() {
        return logger;
    }

    public PathBuilder getPathBuilder() {
        return pathBuilder;
    }

    public UrlFactoryInterface getUrlFactory() {
        return urlFactory;
    }

    public HttpClientInterface getHttpClient() {
        return httpClient;
    }

    public FileAccessHandler getFileSystem() {
        return fileSystem;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public ServerTimeHandler getServerTime() {
        return serverTime;
    }

    public ModuleProgress getModuleProgress() {
        return moduleProgress;
    }

    public double getModuleProgressValue() {
        return moduleProgress.getValue();
    }

    public boolean isReverting() {
        return reverting;
    }

    public boolean isSelfTestProcess() {
        return PROCESS_IS_SELFTEST;
    }

    public Pkg getUpdate() {
        return update;
    }

    public void setUpdate(Pkg update) {
        this.update = update;
    }

    public UpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    public void setUpdateOptions(UpdateOptions updateOptions) {
        // Null is replaced by fresh defaults, so getUpdateOptions never returns null.
        this.updateOptions = updateOptions == null ? new UpdateOptions() : updateOptions;
    }

    /**
     * bytes per second of the running download, -1 if none runs
     */
    public long getDownloadSpeedBps() {
        return downloadSpeedBps;
    }

    /**
     * seconds left of the running download, -1 if unknown
     */
    public long getDownloadETA() {
        return downloadETA;
    }

    /**
     * relative paths written, merged or removed by the last successful runPackageInstallation
     */
    public List<String> getLastInstalledFiles() {
        return lastInstalledFiles;
    }

    /**
     * The folder packages are installed into: the application root.
     */
    public File getInstallRoot() {
        // Resolved again on every call from the application's empty relative resource name.
        return Application.getResource("");
    }

    public AbsoluteFile convertRelPath(String relPath) throws InstallException {
        // Rejects null, empty, a leading slash or backslash, and any ".." segment; wrapping in
        // slashes catches it at either end, e.g. "a/../b" becomes "/a/../b/" and is refused, while
        // "..x/y" passes.
        if (relPath == null || relPath.length() == 0 || relPath.startsWith("/") || relPath.startsWith("\\") || ("/" + relPath.replace('\\', '/') + "/").contains("/../")) {
            throw new InstallException(this, "Invalid path: " + relPath);
        }
        // The result keeps the relative path, which FileList uses as its key.
        return new AbsoluteFile(getInstallRoot(), relPath);
    }

    public synchronized ExtensionManager getExtensionManager() {
        if (extensionManager == null) {
            // extensions.json lives in the folder of the revision file; it is created once and
            // then reused.
            extensionManager = new ExtensionManager(this, new File(getPathBuilder().getRevisionFile(this).getParentFile(), "extensions.json"));
        }
        return extensionManager;
    }

    public synchronized ServerOptionsManager getServerOptionsManager() {
        if (serverOptionsManager == null) {
            final ServerOptionsManager ret = new ServerOptionsManager(this);
            try {
                // A failed init is only logged and the manager is still stored, so init is not
                // tried again on later calls.
                ret.init();
            } catch (IOException e) {
                logger.log(e);
            }
            serverOptionsManager = ret;
        }
        return serverOptionsManager;
    }

    public synchronized TrafficTracker getTrafficTracker() {
        if (trafficTracker == null) {
            trafficTracker = new TrafficTracker(this);
        }
        return trafficTracker;
    }

    /**
     * The installed revision; -1 when nothing is installed.
     */
    public Revision readRevision() throws ExtIOException {
        final File file = getPathBuilder().getRevisionFile(this);
        // A missing file, or content that parses to null, yields Revision(-1).
        if (file.isFile()) {
            final Revision ret = JSonStorage.restoreFromString(getFileSystem().secureReadFileToString(file), new TypeRef<Revision>(Revision.class) {
            });
            if (ret != null) {
                return ret;
            }
        }
        return new Revision(-1);
    }

    public void writeRevision(int revision) throws ExtIOException {
        // secureWrite with overwrite, so a crash never leaves a half-written revision file.
        getFileSystem().secureWrite(getPathBuilder().getRevisionFile(this), JSonStorage.serializeToJsonByteArray(new Revision(revision)), true);
    }

    /**
     * Sidecar with details of a package's download; this client keeps none, a subclass may.
     */
    public File getDownloadPackageInfoFile(File pkgFile) {
        return new File(pkgFile.getAbsolutePath() + ".download.json");
    }

    /**
     * The journal of a running installation of pkgFile; it is left behind only by a crash.
     */
    public File getPackageInstallationHistoryFile(File pkgFile) {
        // runPackageInstallation writes this journal while it works and looks for it before
        // starting, to undo a crashed run.
        return new File(pkgFile.getAbsolutePath() + ".history");
    }

    /**
     * Reads the whole stream as UTF-8; the stream is not closed.
     */
    public static String readEntry(InputStream in) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        IO.readStreamToOutputStream(-1, in, bos, false);
        return new String(bos.toByteArray(), UTF8);
    }

    public void trackException(Throwable e) {
        logger.exception(this + ": tracked exception", e);
    }

    /**
     * Options for a retry after a failed installation, or null if a retry would fail the same way:
     * after a jar merge failure full jars are asked for.
     */
    public UpdateOptions retry(InstallException e) {
        final UpdateOptions current = getUpdateOptions();
        // Null when Exceptions.getInstanceof finds no JarMergeException in e, or when jar diffs
        // are already off: a retry would then fail the same way.
        if (Exceptions.getInstanceof(e, JarMergeException.class) == null || !current.isJarDiffEnabled()) {
            return null;
        }
        // A copy, so the current options stay unchanged; the failure's cause is appended to the
        // retry causes carried over from them.
        final UpdateOptions ret = new UpdateOptions(current);
        ret.setJarDiffEnabled(false);
        final List<String> causes = ret.getRetryCauses() == null ? new ArrayList<String>() : ret.getRetryCauses();
        causes.add(String.valueOf(e.getCause()));
        ret.setRetryCauses(causes);
        return ret;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + setup.getApplicationIdentifier() + ")";
    }

    /* ------------------------------------------------------------------ network */

    protected byte[] http(HttpClientInterface http, URL url, byte[] postData) throws TransportException, InterruptedException {
        try {
            // The JSON content type is sent only when there is a body to post.
            return http.request(this, url, postData, postData == null ? null : "application/json");
        } catch (IOException e) {
            // Both kinds of failure become TransportException, so callers handle a single network
            // error type.
            throw new TransportException("Request failed: " + url, e);
        } catch (ProxySelectorException e) {
            throw new TransportException("No connection: " + url, e);
        }
    }

    /**
     * GETs a server action and parses the JSON reply; its time keeps the server time in step.
     */
    protected JsonResponse requestJson(String action, String extra) throws TransportException, InterruptedException {
        // The request is framed by wall-clock and nanosecond timestamps, which onServerTime uses
        // to place the server's time.
        final URL url = getUrlFactory().createURL(action, extra);
        final long localStart = Time.timestamp();
        final long nanoStart = Time.getNanoSeconds();
        final byte[] reply = http(getHttpClient(), url, null);
        final long localEnd = Time.timestamp();
        final long nanoEnd = Time.getNanoSeconds();
        final JsonResponse ret;
        try {
            ret = JSonStorage.restoreFromString(new String(reply, UTF8), JsonResponse.TYPE_REF);
        } catch (RuntimeException e) {
            throw new TransportException("Invalid reply: " + url, e);
        }
        if (ret == null || ret.getStatus() == null) {
            throw new TransportException("Invalid reply: " + url);
        }
        logger.info(this + ": " + action + " -> " + ret);
        onServerTime(ret.getTime(), localStart, nanoStart, localEnd, nanoEnd);
        return ret;
    }

    /**
     * Syncs the server time when it is unsynced or due; the reference point is the middle of the
     * request, the request duration is the tolerance.
     */
    protected void onServerTime(long serverTimeMs, long localStart, long nanoStart, long localEnd, long nanoEnd) {
        // A time of zero or less means the reply carried no server time.
        if (serverTimeMs <= 0) {
            return;
        }
        final ServerTimeHandler time = getServerTime();
        // The request duration serves as the allowed error when the current sync is validated.
        time.validateSync(serverTimeMs, localEnd - localStart);
        if (!time.isSynced() || time.isResyncRequested()) {
            // The midpoint of the request stands for the moment the server read its clock, e.g.
            // start 1000 and end 1200 give 1100; the offset passed is local minus server time.
            final long local = localStart + (localEnd - localStart) / 2;
            final long nanos = nanoStart + (nanoEnd - nanoStart) / 2;
            if (time.sync(local, nanos, local - serverTimeMs)) {
                final TrafficTracker tracker;
                // trafficTracker is set in a synchronized getter, so it is read under the same
                // lock; it is not created here, so only an existing tracker is told.
                synchronized (this) {
                    tracker = trafficTracker;
                }
                if (tracker != null) {
                    tracker.onTimeSync(time);
                }
            }
        }
    }

    /**
     * Maps the replies that end a request: rescue jar, locked server, error.
     */
    protected TransportException onUnexpectedStatus(JsonResponse r) throws ServerLockedException, LastChanceException {
        // The default case returns instead of throwing, so callers can write "throw
        // onUnexpectedStatus(r)" as the switch's last branch.
        switch (r.getStatus()) {
        case LASTCHANCE:
            throw new LastChanceException(this, r);
        case LOCKED:
            throw new ServerLockedException("Update server is locked: " + r.getMessage());
        default:
            return new TransportException("Unexpected reply: " + r);
        }
    }

    /**
     * Asks the server whether an update exists. Afterwards getUpdate() holds the answer (OK, UPDATE
     * or SELFUPDATE) with the parameters it was asked with.
     */
    public void runUpdateCheck() throws InterruptedException, TransportException, ServerLockedException, LastChanceException {
        // the same values the URL factory sends
        int rev = -1;
        try {
            // An unreadable revision is logged and -1 is sent instead.
            rev = readRevision().getId();
        } catch (ExtIOException e) {
            logger.log(e);
        }
        final ExtensionManager ext = getExtensionManager();
        final Collection<String> eid = ext.getInstalled();
        final Collection<String> eip = ext.getRequestedInstalls();
        final Collection<String> eir = ext.getRequestedUninstalls();
        // Cleared before the request, so a failed check leaves no stale answer and isAtHead then
        // throws.
        setUpdate(null);
        final JsonResponse r = requestJson("check", null);
        switch (r.getStatus()) {
        case OK:
        case UPDATE:
        case SELFUPDATE:
            // The Pkg records the status, the server's target revision, the local revision and the
            // extension sets read before the request.
            setUpdate(new Pkg(r.getStatus(), r.getDestRevision(), rev, eid, eip, eir));
            return;
        default:
            throw onUnexpectedStatus(r);
        }
    }

    /**
     * @throws IllegalStateException
     *             when no check has run yet
     */
    public boolean isAtHead() {
        final Pkg pkg = getUpdate();
        if (pkg == null) {
            throw new IllegalStateException("No update check done: " + this);
        }
        return pkg.getResponseStatus() == ResponseStatus.OK;
    }

    public Revision getDestRevision() {
        final Pkg pkg = getUpdate();
        return new Revision(pkg == null ? -1 : pkg.getDestRevision());
    }

    /**
     * Has the server build the package of the checked update; polls while it answers WAIT.
     */
    public void createPackage() throws ExtIOException, InterruptedException, TransportException, PackageCreateException, ServerLockedException, LastChanceException, InstallException {
        final Pkg pkg = getUpdate();
        // Nothing to build when no check ran, the client is up to date, or the package is already
        // known.
        if (pkg == null || pkg.getResponseStatus() == ResponseStatus.OK || pkg.getPackageResponse() != null) {
            return;
        }
        final ModuleProgress progress = getModuleProgress();
        // The build takes a quarter of the progress; setStepVolume first counts in whatever step
        // came before.
        progress.setStepVolume(0.25);
        final long start = Time.systemIndependentCurrentJVMTimeMillis();
        try {
            while (true) {
                final JsonResponse r = requestJson("package", "&dest=" + pkg.getDestRevision());
                // Measured on the JVM clock, so changes of the system clock do not shift the
                // timeout.
                final long waited = Time.systemIndependentCurrentJVMTimeMillis() - start;
                switch (r.getStatus()) {
                case WAIT:
                    pkg.setWaitResponse(r);
                    // The timeout is checked only on WAIT replies: after more than ten minutes of
                    // waiting the build is given up.
                    if (waited > PACKAGE_TIMEOUT) {
                        throw new PackageCreateException("Package not ready after " + waited + " ms");
                    }
                    final long eta = Math.max(0, r.getEta());
                    // The step fills by waited time over waited plus the announced remainder, e.g.
                    // waited 3000 and eta 1000 give 3000/4001, about 0.75; the +1 avoids dividing
                    // by zero at the start.
                    progress.setStepProgress(waited / (double) (waited + eta + 1));
                    // Waits for the announced remainder, but at least 20 ms and at most one second
                    // before asking again; eta 0 gives 20 ms.
                    Thread.sleep(Math.max(20, Math.min(eta, 1000)));
                    continue;
                case PACKAGE:
                    // The server's reply decides the target revision, which may differ from the
                    // one the check announced.
                    pkg.setDestRevision(r.getDestRevision());
                    pkg.setPackageResponse(r);
                    pkg.setResponseStatus(ResponseStatus.PACKAGE);
                    progress.fillStep();
                    return;
                case OK:
                    // became up to date meanwhile
                    pkg.setResponseStatus(ResponseStatus.OK);
                    return;
                case ERROR:
                    throw new PackageCreateException("Package failed: " + r.getMessage());
                default:
                    throw onUnexpectedStatus(r);
                }
            }
        } finally {
            // Runs on every exit, so no WAIT reply stays on the Pkg once polling stops.
            pkg.setWaitResponse(null);
        }
    }

    /**
     * @param failedUrls
     *            URLs to skip, may be null
     */
    public List<DownloadMirror> getDownloadMirrors(DownloadUrlList urls, Collection<String> failedUrls) {
        final List<DownloadMirror> ret = new ArrayList<DownloadMirror>();
        if (urls != null) {
            for (final String url : urls) {
                // Keeps the server's order and skips null URLs and any listed as failed.
                if (url != null && (failedUrls == null || !failedUrls.contains(url))) {
                    ret.add(new DownloadMirror(url));
                }
            }
        }
        return ret;
    }

    /**
     * Downloads the built package, trying the mirrors in turn, and checks size and SHA-256.
     * 
     * @return the package file, null when there is nothing to download
     */
    public File runPackageDownload() throws InterruptedException, TransportException, PackageCreateException, InstallException, IOException, URISyntaxException, ServerLockedException, LastChanceException, ProxySelectorException {
        final Pkg pkg = getUpdate();
        if (pkg == null || pkg.getPackageResponse() == null) {
            return null;
        }
        final PackageResponseInterface pr = pkg.getPackageResponse();
        final List<DownloadMirror> mirrors = getDownloadMirrors(pr.getUrls(), null);
        if (mirrors.isEmpty()) {
            throw new PackageCreateException("No download URL for " + pkg);
        }
        // One temp file per application and target revision; each attempt deletes and rewrites it.
        final File dest = Application.getTempResource("update/" + getSetup().getApplicationIdentifier() + "/" + pr.getDestRevision() + ".awf");
        getFileSystem().mkdirs(dest.getParentFile());
        final ModuleProgress progress = getModuleProgress();
        // The download is a single full step of fresh progress.
        progress.reset();
        progress.setStepVolume(1);
        Exception last = null;
        for (int i = 0; i < mirrors.size(); i++) {
            if (i > 0) {
                // A short pause before each mirror after the first.
                Thread.sleep(250);
            }
            final String url = mirrors.get(i).getUrl();
            final TrafficLog log = new TrafficLog(url, DOWNLOAD_IDS.incrementAndGet());
            final long start = Time.systemIndependentCurrentJVMTimeMillis();
            try {
                getFileSystem().deleteFileIfExists(dest);
                final String hash = getHttpClient().download(this, new URL(url), dest, new HttpClientInterface.DownloadListener() {

                    @Override
                    public void onProgress(long loaded, long total) {
                        // Average speed since the attempt began, e.g. 500000 bytes after 2000 ms
                        // give 250000 B/s; with size 1000000 the ETA is 2 s. Math.max avoids a
                        // division by zero in the first millisecond.
                        final long bps = loaded * 1000 / Math.max(1, Time.systemIndependentCurrentJVMTimeMillis() - start);
                        // When the transfer announces no total, the size from the package response
                        // is used.
                        final long size = total > 0 ? total : pr.getSize();
                        downloadSpeedBps = bps;
                        downloadETA = size > 0 && bps > 0 ? (size - loaded) / bps : -1;
                        if (size > 0) {
                            progress.setStepProgress(loaded / (double) size);
                        }
                    }
                }, log);
                // The size is checked only when the response announces one.
                if (pr.getSize() > 0 && dest.length() != pr.getSize()) {
                    throw new IOException("wrong filesize:" + dest.length() + "!=" + pr.getSize());
                }
                // The hash is compared, case-insensitively, only when the response holds exactly
                // 64 hex digits; any other value is not compared.
                if (pr.getHash() != null && pr.getHash().matches("^[a-fA-F0-9]{64}$") && !pr.getHash().equalsIgnoreCase(hash)) {
                    log.setStatus(TrafficLog.STATUS.MISSMATCH.name());
                    throw new IOException("wrong sha256:" + hash + "!=" + pr.getHash());
                }
                progress.fillStep();
                return dest;
            } catch (IOException e) {
                // Only IOException moves on to the next mirror; an interrupt or other error leaves
                // the method after the finally block has run.
                last = e;
                logger.log(e);
            } finally {
                // For each attempt, success or not, the speed display is reset and the traffic log
                // is closed with its duration.
                downloadSpeedBps = -1;
                downloadETA = -1;
                log.setDuration(Time.systemIndependentCurrentJVMTimeMillis() - start);
                log.setFinalized(true);
                try {
                    // Tracker errors are only logged, so they cannot replace the download's own
                    // result.
                    getTrafficTracker().update(log);
                } catch (RuntimeException e) {
                    logger.log(e);
                }
            }
        }
        // Every mirror failed: the partial file is removed and the last error becomes the cause.
        getFileSystem().deleteFileIfExists(dest);
        throw new TransportException("Package download failed: " + pkg, last);
    }

    /**
     * Sends the jobs in one request; each job then holds the server's answer.
     */
    public void batchRequest(UpdateClientBatchRequest br) throws InterruptedException, TransportException {
        final URL url = getUrlFactory().createURL("batch", null);
        // The request object chooses the HTTP client; all jobs go as one JSON body.
        final byte[] reply = http(br.getHttpClient(this), url, JSonStorage.serializeToJsonByteArray(br.getJobs()));
        final List<JobResponse> responses;
        try {
            responses = JSonStorage.restoreFromString(new String(reply, UTF8), JobResponse.LIST_TYPE);
        } catch (RuntimeException e) {
            throw new TransportException("Invalid batch reply", e);
        }
        final Map<String, JobResponse> byId = new HashMap<String, JobResponse>();
        if (responses != null) {
            for (final JobResponse r : responses) {
                // Answers are matched by job id; when ids repeat, the later answer wins.
                byId.put(r.getId(), r);
            }
        }
        for (final JobRequest job : br.getJobs()) {
            final JobResponse r = byId.get(job.getId());
            if (r == null) {
                // A job without an answer fails the whole call, though jobs earlier in the list
                // keep the answers already set.
                throw new TransportException("No answer for job " + job.getId());
            }
            job._setResponse(r);
        }
    }

    /**
     * @return the published rescue instruction, null when there is none
     */
    public LastChanceResponseInterface requestLastChance() throws TransportException, InterruptedException {
        final JsonResponse r = requestJson("lastchance", null);
        // Any other status gives null; it is not passed to onUnexpectedStatus.
        return r.getStatus() == ResponseStatus.LASTCHANCE ? r : null;
    }

    /* ------------------------------------------------------------------ installation */

    /**
     * Deletes a file or folder tree.
     * 
     * @param callback
     *            told about each deleted file, may be null
     * @param ignoreErrors
     *            log failures and go on instead of throwing
     */
    public void deleteFileOrFolderRecursive(File file, DeleteCallback callback, boolean ignoreErrors) throws ExtIOException, InterruptedException {
        // Checked on every call, so each file of a large tree is a point where an interrupt stops
        // the walk; Thread.interrupted clears the flag.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        // Children are deleted first so the folder is empty when its own turn comes; an unreadable
        // folder yields null and only the folder itself is tried.
        final File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (final File child : children) {
                deleteFileOrFolderRecursive(child, callback, ignoreErrors);
            }
        }
        try {
            getFileSystem().deleteFileIfExists(file);
            if (callback != null) {
                // The callback hears only of deletions that succeeded.
                callback.onDeleted(file);
            }
        } catch (ExtIOException e) {
            // With ignoreErrors the failure is logged and the walk goes on, for children too,
            // since the flag is passed down.
            if (!ignoreErrors) {
                throw e;
            }
            logger.log(e);
        }
    }

    /**
     * The entries of a package, zipped or extracted into a folder.
     */
    protected static abstract class PackageSource {
        /**
         * Entry names relative to the package, always with "/" separators, files only.
         */
        public abstract List<String> getNames();

        public abstract InputStream open(String name) throws IOException;

        /**
         * The folder form holds nothing open, so only the zip form overrides this.
         */
        public void close() {
        }
    }

    protected PackageSource openPackage(final File pkg, boolean extracted) throws IOException {
        // A folder is read as it stands even when extracted is false.
        if (extracted || pkg.isDirectory()) {
            final List<String> names = new ArrayList<String>();
            listFiles(pkg, "", names);
            return new PackageSource() {
                public List<String> getNames() {
                    return names;
                }

                public InputStream open(String name) throws IOException {
                    // A missing entry makes FileInputStream throw FileNotFoundException.
                    return new FileInputStream(new File(pkg, name));
                }
            };
        }
        // The zip stays open until close(); runPackageInstallation closes it in its finally block.
        final ZipFile zip = new ZipFile(pkg);
        final List<String> names = new ArrayList<String>();
        final Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            final ZipEntry e = entries.nextElement();
            // Directory entries are skipped, so both forms list the same names.
            if (!e.isDirectory()) {
                names.add(e.getName());
            }
        }
        return new PackageSource() {
            public List<String> getNames() {
                return names;
            }

            public InputStream open(String name) throws IOException {
                final ZipEntry e = zip.getEntry(name);
                if (e == null) {
                    // The zip form reports a missing entry with its own IOException.
                    throw new IOException("Missing package entry: " + name);
                }
                return zip.getInputStream(e);
            }

            public void close() {
                try {
                    zip.close();
                } catch (IOException e) {
                    logger.log(e);
                }
            }
        };
    }

    private static void listFiles(File dir, String prefix, List<String> names) {
        final File[] files = dir.listFiles();
        // An unreadable folder gives null and is skipped without error.
        if (files != null) {
            for (final File f : files) {
                if (f.isDirectory()) {
                    listFiles(f, prefix + f.getName() + "/", names);
                } else {
                    names.add(prefix + f.getName());
                }
            }
        }
    }

    /**
     * State of one running installation.
     */
    protected class Installation {
        /**
         * actions is in journal order and revert walks it backwards; changed holds the relative
         * paths reported by getLastInstalledFiles.
         */
        protected final List<InstallerAction> actions = new ArrayList<InstallerAction>();
        protected final List<String>          changed = new ArrayList<String>();
        protected final String                workDir;
        protected final File                  journal;

        protected Installation(File journal) {
            // Relative to the install root, so convertRelPath applies to it; the millisecond
            // suffix separates runs.
            this.workDir = "tmp/update/backup/" + getSetup().getApplicationIdentifier() + "/" + System.currentTimeMillis();
            this.journal = journal;
        }

        /**
         * Journals the action, so a crash part way can still be reverted: before it runs, or for a
         * backup once its move is done.
         */
        protected void add(InstallerAction action) throws ExtIOException {
            action.setLogger(getLogger());
            // Journal format: the action id on one line, then one line per parameter; readJournal
            // reads it back the same way.
            final StringBuilder sb = new StringBuilder(action.getID()).append("\n");
            for (final String p : action.getParameters()) {
                sb.append(p).append("\n");
            }
            // Appended to the file before the action is listed in memory, so the journal is never
            // behind the list.
            getFileSystem().writeToFile(journal, sb.toString().getBytes(UTF8), true);
            actions.add(action);
        }

        protected File write(String workRel, InputStream is) throws IOException, InstallException {
            // Package names go through convertRelPath too, so its path rules hold for them.
            final File file = convertRelPath(workDir + "/" + workRel);
            getFileSystem().mkdirs(file.getParentFile());
            final OutputStream os = getFileSystem().openFileOutputStream(file, false);
            try {
                IO.readStreamToOutputStream(-1, is, os, true);
            } finally {
                os.close();
            }
            return file;
        }

        /**
         * Moves an existing file or folder at relPath into the backup.
         */
        protected void backup(String relPath) throws IOException, InstallException {
            final AbsoluteFile dst = convertRelPath(relPath);
            // Nothing at relPath means nothing to back up.
            if (!dst.exists()) {
                return;
            }
            final String backupRel = workDir + "/old/" + relPath;
            final AbsoluteFile backup = convertRelPath(backupRel);
            getFileSystem().mkdirs(backup.getParentFile());
            // Without overwrite, an existing file at the backup path makes the move fail.
            getFileSystem().moveFile(dst, backup, false);
            // journaled only once moved: a failed move leaves nothing to restore
            add(new ReplaceExistingFileInstallAction(backupRel, relPath));
        }

        /**
         * Puts src at relPath; an existing file goes to the backup, new folders are recorded.
         */
        protected void place(String relPath, File src) throws IOException, InstallException {
            final AbsoluteFile dst = convertRelPath(relPath);
            // An existing target is moved into the backup, so the slot is empty for the move
            // below.
            if (dst.exists()) {
                backup(relPath);
            } else {
                // the topmost missing folder is recorded, its revert removes everything below
                File missing = null;
                // Walks up to the topmost missing folder, e.g. placing "a/b/c.jar" where only "a"
                // exists records "a/b".
                for (File f = dst.getParentFile(); f != null && !f.exists(); f = f.getParentFile()) {
                    missing = f;
                }
                if (missing != null) {
                    add(new AddFileInstallAction(relativize(missing)));
                }
                // Journaled before mkdirs and the move, so a crash after either leaves a record to
                // revert.
                add(new AddFileInstallAction(relPath));
                getFileSystem().mkdirs(dst.getParentFile());
            }
            // Without overwrite: the target was backed up or never existed.
            getFileSystem().moveFile(src, dst, false);
            changed.add(relPath);
        }

        private String relativize(File f) throws IOException {
            final String root = getInstallRoot().getCanonicalPath();
            // Cuts the canonical root plus one separator, e.g. root /app and /app/a/b give "a/b";
            // f is expected to lie inside the root.
            return f.getCanonicalPath().substring(root.length() + 1).replace(File.separatorChar, '/');
        }
    }

    /**
     * Installs a package (zip or folder: package.json and removed/, files/, jardiff/,
     * serveroptions/ entries) into getInstallRoot(). package.json's "signatures" hold the UpdateSignature
     * of each entry (over its name, a server option's over its path): one missing or not made with
     * the server's key changes nothing (SignatureViolationException). Every replaced or deleted file is
     * backed up first; any failure (an interrupt too) reverts all changes and throws
     * InstallException. On success the backups are removed and destRevision is stored.
     */
    public void runPackageInstallation(File pkg, boolean extracted) throws InstallException {
        final File journal = getPackageInstallationHistoryFile(pkg);
        // a journal left by a crash part way: undo that run first
        if (journal.isFile()) {
            // The old run's revert failures are not checked here; its journal is deleted either
            // way.
            revert(readJournal(journal));
            try {
                getFileSystem().deleteFileIfExists(journal);
            } catch (ExtIOException e) {
                throw new InstallException(this, e);
            }
        }
        final ModuleProgress progress = getModuleProgress();
        progress.reset();
        // The whole installation is one step, filled by entry count below.
        progress.setStepVolume(1);
        final Installation inst = new Installation(journal);
        final ServerOptionsManager options = getServerOptionsManager();
        final File optionsFile = getPathBuilder().getServerOptionsFilePath(this);
        byte[] oldOptions = null;
        boolean optionsSaved = false;
        PackageSource src = null;
        try {
            src = openPackage(pkg, extracted);
            // package.json is read first; a missing entry throws into the catch below while
            // nothing has changed yet.
            final Map<String, Object> info = JSonStorage.restoreFromString(readEntry(src.open("package.json")), TypeRef.HASHMAP);
            final String appID = (String) info.get("appID");
            // A package made for another application is refused.
            if (!getSetup().getApplicationIdentifier().equals(appID)) {
                throw new InstallException(this, "Package of " + appID + " can't be installed by " + this);
            }
            // destRevision is part of each signature check and becomes the stored revision.
            final int dest = ((Number) info.get("destRevision")).intValue();
            @SuppressWarnings("unchecked")
            final Map<String, String> signatures = info.get("signatures") == null ? new HashMap<String, String>() : (Map<String, String>) info.get("signatures");
            final List<String> names = src.getNames();
            // every file entry is checked against the server's key before a file changes
            final PackageSource source = src;
            for (final String name : names) {
                if (name.startsWith("removed/") || name.startsWith("files/") || name.startsWith("jardiff/")) {
                    // Each entry is checked over its name and the target revision; the content is
                    // opened lazily through getInputstream.
                    new UpdateSignature(null, dest, name, signatures.get(name)) {
                        @Override
                        public InputStream getInputstream() throws IOException {
                            return source.open(name);
                        }
                    }.verify(getPublicKey());
                }
            }
            // Counts finished entries over all names, package.json included.
            int done = 0;
            // server options first: a bad signature stops the installation before a file changes
            boolean hasOptions = false;
            for (final String name : names) {
                if (name.startsWith("serveroptions/")) {
                    final InputStream is = src.open(name);
                    try {
                        // The option's own signature travels with it; the option name is the entry
                        // name with the prefix stripped.
                        options.installServerOption(is, name.substring("serveroptions/".length()), signatures.get(name), dest);
                    } finally {
                        is.close();
                    }
                    hasOptions = true;
                    // Progress is done over all names, e.g. 3 of 10 gives 0.3; package.json never
                    // counts, so fillStep closes the step.
                    progress.setStepProgress(++done / (double) names.size());
                }
            }
            // Removals run first, then new files, then jar diffs, each group in the package's
            // order.
            for (final String prefix : new String[] { "removed/", "files/", "jardiff/" }) {
                for (final String name : names) {
                    if (!name.startsWith(prefix)) {
                        continue;
                    }
                    // Checked between entries; the InterruptedException lands in the catch below
                    // and reverts.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    final String rel = name.substring(prefix.length());
                    if ("removed/".equals(prefix)) {
                        final InputStream is = src.open(name);
                        final RemovedJarFile removed;
                        try {
                            removed = RemovedJarFile.readZipEntry(is);
                        } finally {
                            is.close();
                        }
                        // "x.serverOptions" stands for the option "x" and is dropped from the
                        // options, not from disk.
                        if (removed.getPath().endsWith(".serverOptions")) {
                            // a removed server option is no file
                            options.removeServerOption(removed.getPath().substring(0, removed.getPath().length() - ".serverOptions".length()));
                            hasOptions = true;
                        } else {
                            // Deleting means moving into the backup, so a revert can bring the
                            // file back.
                            inst.backup(removed.getPath());
                            inst.changed.add(removed.getPath());
                        }
                    } else if ("files/".equals(prefix)) {
                        // The new content goes to workDir/new first and is then moved into place.
                        inst.place(rel, inst.write("new/" + rel, src.open(name)));
                    } else {
                        final AbsoluteFile local = convertRelPath(rel);
                        // The diff is written to workDir/diff and merged with the local jar into
                        // workDir/merged.
                        final File merged = convertRelPath(inst.workDir + "/merged/" + rel);
                        try {
                            if (!local.isFile()) {
                                throw new IOException("Missing local jar: " + local);
                            }
                            new JarDeltaMerge(inst.write("diff/" + rel, src.open(name)), local, merged).mergeJarDelta(this);
                        } catch (IOException e) {
                            // Wrapped in JarMergeException so retry() can spot it and ask for full
                            // jars.
                            throw new InstallException(this, new JarMergeException(rel, e));
                        }
                        inst.place(rel, merged);
                    }
                    progress.setStepProgress(++done / (double) names.size());
                }
            }
            if (hasOptions) {
                // Snapshot taken before saving, so a revert can restore it; an absent file is
                // stored as an empty array, which the revert turns into a delete.
                oldOptions = optionsFile.isFile() ? IO.readFile(optionsFile) : new byte[0];
                optionsSaved = true;
                options.save();
            }
            // The revision is stored last, only after all files and options are in place; a
            // failure here still reverts.
            writeRevision(dest);
        } catch (Exception e) {
            // the revert must run to its end even when this thread was interrupted
            final boolean interrupted = Thread.interrupted() || e instanceof InterruptedException;
            // An InstallException thrown inside keeps its message; anything else is wrapped.
            final InstallException ie = e instanceof InstallException ? (InstallException) e : new InstallException(this, e);
            // Each failed revert is attached as suppressed to the error that is thrown.
            final List<RevertException> failed = revert(inst.actions);
            for (final RevertException re : failed) {
                ie.addSuppressed(re);
            }
            try {
                // Restored only when the save was reached.
                if (optionsSaved) {
                    if (oldOptions.length == 0) {
                        getFileSystem().deleteFileIfExists(optionsFile);
                    } else {
                        getFileSystem().secureWrite(optionsFile, oldOptions, true);
                    }
                }
                // drops the options read from the package
                options.init();
                // after a failed revert the backups and the journal are all that is left to repair
                // the folder with
                if (failed.isEmpty()) {
                    // When a revert failed, the journal and the backups stay on disk so the folder
                    // can still be repaired.
                    getFileSystem().deleteFileIfExists(journal);
                    deleteWorkDir(inst);
                }
            } catch (Exception cleanup) {
                // Cleanup errors are attached, so the original error is still the one thrown.
                ie.addSuppressed(cleanup);
            }
            if (interrupted) {
                // The flag cleared above is set again before throwing.
                Thread.currentThread().interrupt();
            }
            throw ie;
        } finally {
            if (src != null) {
                // Runs on success and failure alike, closing the zip if one was opened.
                src.close();
            }
        }
        // the installation is done: the cleanup runs to its end, a left over backup only costs
        // space
        final boolean interrupted = Thread.interrupted();
        // Passed to every action's cleanup and not kept afterwards.
        final FileList fileList = new FileList();
        try {
            for (final InstallerAction action : inst.actions) {
                try {
                    action.cleanup(this, fileList);
                } catch (CleanupException e) {
                    // Logged per action, so one failed cleanup does not stop the others.
                    logger.log(e);
                }
            }
            getFileSystem().deleteFileIfExists(journal);
            deleteWorkDir(inst);
        } catch (ExtIOException e) {
            // Failures removing the journal or the work folder are only logged: the installation
            // already succeeded.
            logger.log(e);
        } catch (InterruptedException e) {
            logger.log(e);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        final Pkg pkgInfo = getUpdate();
        if (pkgInfo != null) {
            // The extension state follows the requested installs and uninstalls of the checked
            // Pkg; without a check it is left alone.
            getExtensionManager().onInstalled(pkgInfo.getEipList(), pkgInfo.getEirList());
        }
        // Unmodifiable view of the changed paths of this run.
        lastInstalledFiles = Collections.unmodifiableList(inst.changed);
        progress.fillStep();
    }

    /**
     * Removes the work folder and its parents up to the install root as far as they are empty.
     */
    private void deleteWorkDir(Installation inst) throws ExtIOException, InterruptedException {
        try {
            // E.g. workDir "tmp/update/backup/App/123" is deleted, then "App", "backup", "update"
            // and "tmp" in turn while each is empty.
            File dir = convertRelPath(inst.workDir);
            deleteFileOrFolderRecursive(dir, null, true);
            final File root = getInstallRoot().getAbsoluteFile();
            for (dir = dir.getParentFile(); dir != null && !dir.equals(root); dir = dir.getParentFile()) {
                final String[] left = dir.list();
                // Stops at the first folder that is unreadable, not empty or cannot be deleted.
                if (left == null || left.length > 0 || !dir.delete()) {
                    break;
                }
            }
        } catch (InstallException e) {
            logger.log(e);
        }
    }

    /**
     * Reverts the actions, last first. Failures are logged and returned; the rest still runs.
     */
    protected List<RevertException> revert(List<InstallerAction> actions) {
        final List<RevertException> failed = new ArrayList<RevertException>();
        // The flag is cleared so the revert's IO is not cut short, and it is set again at the end.
        final boolean interrupted = Thread.interrupted();
        // Other threads see this through isReverting while the loop runs.
        reverting = true;
        try {
            final ModuleProgress progress = getModuleProgress();
            progress.reset();
            progress.setStepVolume(1);
            // Last action first, so files are restored before the folders that held them are
            // removed.
            for (int i = actions.size() - 1; i >= 0; i--) {
                try {
                    actions.get(i).revert(this);
                } catch (RevertException e) {
                    logger.log(e);
                    failed.add(e);
                } catch (InterruptedException e) {
                    logger.log(e);
                }
                // With 4 actions, the first revert (i = 3) shows 0.25 and the last shows 1.0; an
                // empty list skips the loop.
                progress.setStepProgress((actions.size() - i) / (double) actions.size());
            }
        } finally {
            reverting = false;
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        return failed;
    }

    /**
     * Reads the actions of a journal written by an installation.
     */
    protected List<InstallerAction> readJournal(File journal) {
        final List<InstallerAction> ret = new ArrayList<InstallerAction>();
        try {
            final BufferedReader br = new BufferedReader(new InputStreamReader(getFileSystem().openFileInputStream(journal), UTF8));
            try {
                String id;
                // Each id line is followed by that action's parameters, which its read method
                // consumes from the same reader.
                while ((id = br.readLine()) != null) {
                    final InstallerAction action;
                    if (ReplaceExistingFileInstallAction.ID.equals(id)) {
                        action = ReplaceExistingFileInstallAction.read(br);
                    } else if (AddFileInstallAction.ID.equals(id)) {
                        action = AddFileInstallAction.read(br);
                    } else {
                        // An unknown id ends the read; the actions read before it are still
                        // returned.
                        throw new IOException("Unknown install action: " + id);
                    }
                    ret.add(action.setLogger(getLogger()));
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            // Read errors are logged and the actions read so far are returned, so a damaged
            // journal is reverted as far as it goes.
            logger.log(e);
        }
        return ret;
    }
}
