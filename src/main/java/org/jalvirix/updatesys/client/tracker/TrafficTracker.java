/*
 * Keeps a bounded list of TrafficLog entries, saved to a file, and sends them to the update server
 * in batches from a background daemon thread. update() adds an entry while holding the tracker's
 * monitor, rewrites the whole list to the "traffic" file, starts the sender thread if needed and
 * wakes it. The thread waits for entries, throttles itself, then calls send(). For each
 * unfinalized entry, send() transmits only the fields that changed since the copy the server last
 * accepted. Entries reloaded from disk by initOnce() are marked finalized, so they are sent in
 * full and then dropped once the server accepts them. The tracker's monitor guards the entry list
 * and the file, and dispose() stops the thread.
 */
package org.jalvirix.updatesys.client.tracker;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvirix.net.protocol.http.HTTPConstants;
import org.jalvirix.storage.CleanedJSonObject;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.StorageException;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UpdateClientBatchRequest;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.servertime.ServerTimeHandler;
import org.jalvirix.updatesys.client.servertime.UnsynchronizedStateException;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.NonInterruptibleRunnable;
import org.jalvirix.utils.NonInterruptibleRunnableSimple;
import org.jalvirix.utils.ReflectionUtils;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTPException;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;

public class TrafficTracker {
    protected final UpdateClient updateClient;
    /**
     * The "traffic" file in the same folder as this client's UID file; it holds the JSON array of
     * all pending entries and is rewritten in full on every change.
     */
    protected final File file;
    /**
     * Null until initOnce() runs, and guarded by the tracker's monitor. Entries are kept oldest
     * first, so trimming the backlog removes index 0.
     */
    protected List<TrafficLog> entries;
    /**
     * Slot for the current sender thread. A sender stops as soon as it is no longer the value
     * here, so clearing or replacing the slot ends its loop.
     */
    protected final AtomicReference<Thread> thread      = new AtomicReference<Thread>(null);
    protected volatile long lastSuccessSend;
    protected final HttpClientInterface httpClient;
    /**
     * JVM time in millis before which the sender only sleeps; -1 means no pause. It is set six
     * hours ahead after a Bad Request response.
     */
    protected final AtomicLong doNotSendAnythingUntil   = new AtomicLong(-1);

    /**
     * Starts at most one sender thread, and none after dispose(). The check and the compareAndSet
     * both run under the monitor, so concurrent callers cannot start two threads.
     */
    protected void ensureThread() {
        synchronized (this) {
            if (thread.get() == null && !disposed) {
                final Thread thread = new Thread("Traffic Log Sender " + getUpdateClient()) {
                    // These timestamps belong to each thread, so a newly started sender does not
                    // remember earlier failures or send times.
                    protected volatile long lastException = -1;
                    protected volatile long lastSend      = -1;

                    // True once this thread has been replaced or cleared in the slot, or once the
                    // tracker is disposed.
                    private boolean isAbort() {
                        return Thread.currentThread() != TrafficTracker.this.thread.get() || disposed == true;
                    }

                    public void run() {
                        try {
                            getUpdateClient().getLogger().info("TrafficTracker(" + this + "): start");
                            // Turns off the proxy dialogs for "no connection" and "auth required"
                            // on this thread, so background sends never prompt; the finally block
                            // turns them back on.
                            getHttpClient().getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(false);

                            getHttpClient().getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(false);
                            while (isAbort() == false) {
                                // While a pause set after an incompatible-server response is
                                // active, the thread checks again once per second.
                                if (Time.systemIndependentCurrentJVMTimeMillis() < doNotSendAnythingUntil.get()) {
                                    Thread.sleep(1000);
                                    continue;
                                }

                                // Waits on the tracker's monitor in 10 s steps so that abort is
                                // noticed; update() calls notifyAll to wake it. After 5 minutes
                                // with no entries the thread ends, and the next update() starts a
                                // new one through ensureThread().
                                synchronized (TrafficTracker.this) {
                                    final long startWaiting = Time.systemIndependentCurrentJVMTimeMillis();
                                    while (getEntries().size() == 0) {
                                        if (isAbort() == true) {
                                            return;
                                        } else if (Time.systemIndependentCurrentJVMTimeMillis() - startWaiting > 5 * 60 * 1000l) {
                                            getUpdateClient().getLogger().info("TrafficTracker(" + this + "): inactive");
                                            return;
                                        }
                                        TrafficTracker.this.wait(10000);
                                    }
                                }
                                // sleep a bit, then send
                                try {
                                    // Throttle: a send happens only when at least 5 minutes have
                                    // passed since the last failure and more than 30 s since the
                                    // last send, checked once per second. For example, after a
                                    // failure at time T, the next send waits until T + 5 min.
                                    while (isAbort() == false) {
                                        Thread.sleep(1000l);
                                        if (Time.systemIndependentCurrentJVMTimeMillis() - lastException >= 5 * 60 * 1000l && Time.systemIndependentCurrentJVMTimeMillis() - lastSend > 30 * 1000l) {
                                            break;
                                        }
                                    }
                                    if (isAbort() == false) {
                                        lastSend = Time.systemIndependentCurrentJVMTimeMillis();
                                        // Unfinalized entries stay in the list after a send, so
                                        // the loop returns here about every 30 s. Each time,
                                        // send() transmits only the entries whose fields changed
                                        // since their last accepted copy.
                                        send();
                                    }
                                } catch (final RuntimeException e) {
                                    // Recording the failure time triggers the 5-minute back-off in
                                    // the throttle loop.
                                    lastException = Time.systemIndependentCurrentJVMTimeMillis();
                                    getUpdateClient().getLogger().exception("TrafficTracker(" + this + "): exception in .run", e);
                                } catch (final TransportException e) {
                                    lastException = Time.systemIndependentCurrentJVMTimeMillis();
                                    final BasicHTTPException http = Exceptions.getInstanceof(e, BasicHTTPException.class);
                                    if (http != null) {
                                        final HTTPConnection connection = http.getConnection();
                                        if (connection != null) {
                                            // A 400 Bad Request response is taken to mean the
                                            // server cannot handle this traffic format. Sending
                                            // then pauses for six hours, with Math.max keeping any
                                            // longer pause already set, and this thread ends.
                                            if (connection.getResponseCode() == HTTPConstants.ResponseCode.ERROR_BAD_REQUEST.getCode()) {
                                                getUpdateClient().getLogger().warning("Traffic Logging skipped due to incompatible server version");
                                                doNotSendAnythingUntil.set(Math.max(doNotSendAnythingUntil.get(), Time.systemIndependentCurrentJVMTimeMillis() + 6 * 60 * 60 * 1000l));
                                                return;
                                            }
                                        }
                                    }
                                    getUpdateClient().getLogger().exception("TrafficTracker(" + this + "): exception in .run", e);
                                }

                            }
                        } catch (final InterruptedException e) {
                            // Reached when sleep or wait is interrupted, for example by dispose();
                            // the thread then ends.
                            getUpdateClient().getLogger().exception("TrafficTracker(" + this + "): exception in .run", e);
                        } finally {
                            getUpdateClient().getLogger().info("TrafficTracker(" + this + "): stop");
                            // Clears the slot only if it still holds this thread, so a replacement
                            // thread that has already started is not dropped.
                            TrafficTracker.this.thread.compareAndSet(Thread.currentThread(), null);
                            getHttpClient().getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(true);

                            getHttpClient().getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(true);
                        }
                    }
                };
                // Only the thread that wins the slot is started. It is a daemon thread, so it does
                // not keep the JVM alive.
                if (this.thread.compareAndSet(null, thread)) {
                    thread.setDaemon(true);
                    thread.start();
                }

            }
        }
    }

    public TrafficTracker(final UpdateClient updateClient) {
        this.updateClient = updateClient;
        file = new File(updateClient.getPathBuilder().getUIDFile(updateClient).getParentFile(), "traffic");
        this.httpClient = updateClient.getBuilder().createHTTPClient(updateClient);

    }

    public File getFile() {
        return file;
    }

    protected UpdateClient getUpdateClient() {
        return updateClient;
    }

    protected HttpClientInterface getHttpClient() {
        return httpClient;
    }

    /**
     * Returns false when tracking is disabled or the item is null; otherwise returns true once the
     * item is queued, saved and the sender has been woken.
     */
    public boolean update(final TrafficLog item) {
        if (isEnabled() == false || item == null) {
            return false;
        } else {
            initOnce();
            // The date is set before the duplicate check. Resubmitting an entry that is already
            // queued therefore updates its date in place: contains() uses equals, so no second
            // copy is added, and the next send() picks up the changed fields.
            item.setDate(getUpdateClient().getServerTime().now());

            new NonInterruptibleRunnable<Void, RuntimeException>() {

                public Void run() throws RuntimeException {
                    synchronized (TrafficTracker.this) {
                        final List<TrafficLog> entries = getEntries();
                        if (entries.contains(item) == false) {
                            entries.add(item);
                        }
                        // Drops the oldest entries while the list exceeds the backlog. With a
                        // backlog of 10000 and 10001 entries, one entry at index 0 is removed and
                        // logged.
                        while (entries.size() > 0 && entries.size() > getBacklogSize()) {
                            final TrafficLog removed = entries.remove(0);
                            if (removed != null) {
                                getUpdateClient().getLogger().info("Discard Traffic Tracker entry: " + JSonStorage.serializeToJson(removed));
                            }
                        }
                        // The whole list is written on every update, so the file always mirrors
                        // the list in memory.
                        writeEntries();
                        // The sender thread may have ended after 5 idle minutes; this restarts it
                        // before notifyAll wakes any waiter.
                        ensureThread();
                        TrafficTracker.this.notifyAll();
                    }
                    return null;
                }
            }.startAndWait();
            return true;
        }

    }

    /**
     * Always true here; because the method is public and non-final, a subclass can override it to
     * turn tracking off.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Maps each entry to the copy the server last accepted, and is the baseline for computing
     * differences. Keys are weak, so an entry removed from the list can drop out once nothing else
     * refers to it. Access is synchronized on the map itself, not on the tracker.
     */
    protected final WeakHashMap<TrafficLog, TrafficLog> lastSentData = new WeakHashMap<TrafficLog, TrafficLog>();
    private volatile boolean                            disposed      = false;

    protected int getMaxBatchSize() {

        return 10;
    }

    protected int getBacklogSize() {
        return 10000;
    }

    /**
     * Returns false when nothing needs sending and true when the server accepts. It throws
     * TransportException when the server rejects the batch or the transport fails.
     */
    protected boolean send() throws InterruptedException, TransportException {
        ArrayList<TrafficLog> entries = new ArrayList<TrafficLog>();
        final int maxBatchSize = getMaxBatchSize();
        synchronized (this) {
            // Every non-null entry is taken; the batch limit counts only the entries that have
            // something to send, so unchanged ones at the head don't hold back the rest.
            for (final TrafficLog trafficLog : getEntries()) {
                if (trafficLog == null) {
                    continue;
                }
                entries.add(trafficLog);
            }
        }

        final List<HashMap<String, Object>> diffsToSend = new ArrayList<HashMap<String, Object>>();
        final List<TrafficLog> sentFinalized = new ArrayList<TrafficLog>();
        final Map<TrafficLog, TrafficLog> copiesToSend = new HashMap<TrafficLog, TrafficLog>();
        for (final TrafficLog ts : entries) {
            // Deep copy by a JSON round trip, so later changes that update() makes to ts do not
            // alter what is recorded as sent.
            final TrafficLog copy = JSonStorage.restoreFromString(JSonStorage.serializeToJson(ts), TrafficLog.TYPEREF);

            final TrafficLog lastSend;
            synchronized (lastSentData) {
                lastSend = lastSentData.get(ts);
            }
            HashMap<String, Object> difference = null;
            // For an unfinalized entry, the map is built against the last accepted copy, which the
            // provider returns for TrafficLog; before the first accepted send that copy is null.
            if (!copy.isFinalized()) {
                try {
                    difference = new CleanedJSonObject(copy, new CleanedJSonObject.CompareInstanceProvider() {

                        public Object createInstance(final Class<? extends Object> clazz) {
                            if (clazz == TrafficLog.class) {
                                return lastSend;
                            }
                            return null;
                        }
                    }).storableToMap();
                } catch (NoSuchMethodException e) {
                    // Reflection failures are only logged; difference stays null and the entry
                    // falls back to a full map below.
                    getUpdateClient().getLogger().log(e);
                } catch (InstantiationException e) {
                    getUpdateClient().getLogger().log(e);
                } catch (IllegalAccessException e) {
                    getUpdateClient().getLogger().log(e);
                } catch (InvocationTargetException e) {
                    getUpdateClient().getLogger().log(e);
                }
            } else {
                // Finalized entries are always sent as a full map, and are removed from the list
                // after the server accepts the batch.
                sentFinalized.add(ts);
            }
            if (difference == null) {
                difference = JSonStorage.convert(copy, TypeRef.HASHMAP);
            }
            if (difference != null && difference.size() > 0) {
                // id and downloadID are always added, even when unchanged, so the server can tell
                // which entry each difference belongs to.
                difference.put("id", copy.getId());
                difference.put("downloadID", copy.getDownloadID());
                diffsToSend.add(difference);
                copiesToSend.put(ts, copy);
                // At most getMaxBatchSize() entries are sent per send. A value of 0 or less means
                // no limit.
                if (maxBatchSize > 0 && diffsToSend.size() >= maxBatchSize) {
                    break;
                }
            }
        }
        if (diffsToSend.size() == 0) {
            return false;
        }
        // The batch uses this tracker's own HTTP client, the one whose proxy dialogs the sender
        // thread turned off.
        final UpdateClientBatchRequest br = new BatchRequestWithCustomHttpClient(getUpdateClient(), getHttpClient());
        final JobRequest job = new JobRequest(BatchJobType.TRAFFIC.name(), diffsToSend);
        br.add(job.withID());

        getUpdateClient().batchRequest(br);

        // Success counts only when the response parameter is Boolean true. Only then do the sent
        // copies become the new baselines; any other response throws, which triggers the thread's
        // back-off.
        if (Boolean.TRUE.equals(job._getResponse().restoreParameter(TypeRef.BOOLEAN))) {
            synchronized (lastSentData) {
                lastSentData.putAll(copiesToSend);
            }
            if (sentFinalized.size() > 0) {
                synchronized (TrafficTracker.this) {
                    // removeAll matches by equals, and the file is rewritten only if something was
                    // actually removed.
                    if (getEntries().removeAll(sentFinalized)) {
                        writeEntries();
                    }
                }
            }
            return true;
        } else {
            throw new TransportException("Server did not accept request");
        }

    }

    /**
     * Serializes the whole list while holding the monitor. Failures are logged rather than thrown,
     * so the list in memory is kept and the next write tries again.
     */
    private void writeEntries() {
        synchronized (TrafficTracker.this) {
            try {
                getUpdateClient().getFileSystem().secureWrite(getFile(), JSonStorage.serializeToJsonByteArray(getEntries()), true);
            } catch (final ExtIOException e) {
                getUpdateClient().getLogger().exception("Exception in TrafficTracker.writeEntries", e);
            } catch (StorageException e) {
                getUpdateClient().getLogger().exception("Exception in TrafficTracker.writeEntries", e);
            } catch (RuntimeException e) {
                getUpdateClient().getLogger().exception("Exception in TrafficTracker.writeEntries", e);
            }

        }
    }

    protected List<TrafficLog> getEntries() {
        return entries;
    }

    /**
     * Loads the list once, under the monitor; later calls do nothing once entries is non-null. A
     * missing, unreadable or null file gives an empty list.
     */
    public void initOnce() {
        synchronized (TrafficTracker.this) {
            if (entries == null) {

                entries = new NonInterruptibleRunnable<List<TrafficLog>, RuntimeException>() {

                    public List<TrafficLog> run() throws RuntimeException, InterruptedException {
                        if (getFile().isFile()) {
                            try {
                                final String json = getUpdateClient().getFileSystem().readFileToString(getFile());
                                final List<TrafficLog> ret = JSonStorage.restoreFromString(json, new TypeRef<ArrayList<TrafficLog>>() {
                                });
                                if (ret == null) {
                                    return null;
                                }
                                for (final TrafficLog t : ret) {
                                    if (t != null) {
                                        // Entries from an earlier run are marked finalized, so
                                        // send() sends each of them in full once and then removes
                                        // it.
                                        t.setFinalized(true);
                                    }
                                }
                                return ret;
                            } catch (final RuntimeException e) {
                                getUpdateClient().getLogger().log(e);
                            } catch (final ExtIOException e) {
                                getUpdateClient().getLogger().log(e);
                            }
                        }
                        return null;
                    }
                }.startAndWait();

                if (entries == null) {
                    entries = new ArrayList<TrafficLog>();
                } else if (entries.size() > 0) {
                    if (updateClient.getServerTime().isSynced()) {
                        // Times recorded before the server time was synchronized are adjusted now,
                        // if synchronization has already happened.
                        onTimeSync(updateClient.getServerTime());
                    }
                    // Reloaded entries need sending, so the sender is started without waiting for
                    // an update().
                    ensureThread();
                }
            }
        }
    }

    /**
     * Marks the tracker disposed, stops the sender thread and waits for it to end.
     */
    public void dispose() {
        new NonInterruptibleRunnableSimple() {

            @Override
            protected void execute() throws InterruptedException {
                dispose_interruptible();

            }
        }.startAndWait();

    }

    protected void dispose_interruptible() throws InterruptedException {

        final Thread thread;
        synchronized (TrafficTracker.this) {
            // disposed is set and the slot cleared while holding the monitor, so ensureThread(),
            // which also takes it, cannot start a new thread afterward. join() runs outside the
            // monitor because the sender needs the monitor to leave its wait.
            disposed = true;
            thread = this.thread.getAndSet(null);
        }
        if (thread != null) {
            thread.interrupt();
            thread.join();
        }

    }

    /**
     * Walks every object reachable from each entry and calls sync on each SyncedTime instance;
     * null entries are removed. Does nothing before initOnce().
     */
    public void onTimeSync(final ServerTimeHandler serverTimeHandler) {
        synchronized (TrafficTracker.this) {
            if (getEntries() == null) {
                return;
            }
            try {
                final Iterator<TrafficLog> it = getEntries().iterator();
                final AtomicInteger modificationCount = new AtomicInteger(0);
                try {
                    while (it.hasNext()) {
                        final TrafficLog entry = it.next();
                        if (entry == null) {
                            modificationCount.incrementAndGet();
                            it.remove();
                            continue;
                        } else {
                            try {
                                ReflectionUtils.walkThroughObject(entry, new ReflectionUtils.WalkThroughObjectCallBack() {

                                    @Override
                                    public void onObject(String path, Type type, Object obj) {
                                        if (obj != null && type != null && type instanceof Class && SyncedTime.class.isAssignableFrom((Class) type)) {
                                            if (((SyncedTime) obj).sync(serverTimeHandler)) {
                                                modificationCount.incrementAndGet();
                                            }
                                        }
                                    }

                                });
                            } catch (UnsynchronizedStateException e) {
                                // drop

                            } catch (RuntimeException e) {
                                // Any other failure is reported for that one entry, and the walk
                                // continues with the next entry.
                                getUpdateClient().trackException(e);
                                getUpdateClient().getLogger().log(e);
                            }
                        }
                    }
                } finally {
                    // Runs in finally, so changes made before an exception are still saved.
                    if (modificationCount.get() > 0) {
                        writeEntries();
                    }
                }
            } catch (RuntimeException e) {
                getUpdateClient().getLogger().log(e);
                getUpdateClient().trackException(e);
            }
        }
    }
}
