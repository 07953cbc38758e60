package org.fenreto.update.launcher.singleinstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.singleapp.AnotherInstanceRunningException;

/**
 * One running instance per application folder. The instance holds a file lock in tmp/ and listens
 * on a loopback port written beside it. A later start finds the lock taken and hands its arguments
 * over that port; the running instance passes them to the application's listener.
 */
public class SingleInstanceController {

    /** The running application receives the arguments of later starts through this. */
    public interface ArgumentsListener {
        void onArguments(String[] args);
    }

    /**
     * Both sides must send the same string; a connection opening with anything else is closed
     * unanswered.
     */
    private static final String   MAGIC   = "FenreTo.SingleInstance.1";
    private static final String   OK      = "OK";

    private final File            lockFile;
    private final File            portFile;
    private FileChannel           channel;
    private FileLock              lock;
    private ServerSocket          server;
    private ArgumentsListener     listener;
    // Arguments that arrive before the application has set its listener.
    private final List<String[]>  pending = new ArrayList<String[]>();

    public SingleInstanceController() {
        lockFile = Application.getTempResource("singleinstance.lock");
        portFile = Application.getTempResource("singleinstance.port");
    }

    public void start() throws AnotherInstanceRunningException, IOException {
        if (!tryStart()) {
            throw new AnotherInstanceRunningException(lockFile.getAbsolutePath());
        }
    }

    /**
     * Returns false when another instance holds the lock.
     */
    private synchronized boolean tryStart() throws IOException {
        lockFile.getParentFile().mkdirs();
        // The channel stays open for the process's lifetime, since closing it releases the lock.
        channel = new RandomAccessFile(lockFile, "rw").getChannel();
        try {
            // Returns null at once when another process holds the lock; it never waits.
            lock = channel.tryLock();
        } catch (final OverlappingFileLockException e) {
            // This JVM already holds it.
            lock = null;
        }
        if (lock == null) {
            channel.close();
            return false;
        }
        // Port 0 picks any free port; binding to loopback keeps the listener off other hosts.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The port is written only after the lock is held, so a sender may find no port file yet;
        // sendToRunningInstance retries for that.
        final FileOutputStream fos = new FileOutputStream(portFile);
        try {
            fos.write(String.valueOf(server.getLocalPort()).getBytes("UTF-8"));
        } finally {
            fos.close();
        }
        final Thread thread = new Thread("SingleInstanceController") {
            @Override
            public void run() {
                // Closing the server makes accept throw; the isClosed check then ends the loop
                // without a stack trace.
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        try {
                            receive(socket);
                        } finally {
                            socket.close();
                        }
                    } catch (final IOException e) {
                        if (!server.isClosed()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // Daemon, so the listener never keeps the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void receive(final Socket socket) throws IOException {
        // Connections are served one at a time, so a stalled sender is dropped after 10 s instead
        // of blocking later hand-overs.
        socket.setSoTimeout(10000);
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        if (!MAGIC.equals(in.readUTF())) {
            return;
        }
        final String[] args = new String[in.readInt()];
        for (int i = 0; i < args.length; i++) {
            args[i] = in.readUTF();
        }
        final ArgumentsListener l;
        // Reading the listener and queueing happen under the same lock as setArgumentsListener, so
        // arguments are either queued and replayed there or delivered here, never lost.
        synchronized (this) {
            l = listener;
            if (l == null) {
                pending.add(args);
            }
        }
        // Called outside the lock, so a slow listener does not hold up setArgumentsListener.
        if (l != null) {
            l.onArguments(args);
        }
        // OK goes out only after the arguments were delivered or queued; the sender takes it as
        // accepted.
        final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeUTF(OK);
        out.flush();
    }

    /**
     * Queued arguments are replayed in arrival order, outside the lock.
     */
    public void setArgumentsListener(final ArgumentsListener listener) {
        final List<String[]> queued;
        synchronized (this) {
            this.listener = listener;
            queued = new ArrayList<String[]>(pending);
            pending.clear();
        }
        for (final String[] args : queued) {
            listener.onArguments(args);
        }
    }

    /**
     * Returns true when the running instance took the arguments. The running instance may have
     * taken the lock a moment ago and not yet written its port, so this tries for a few seconds.
     * Returns false as the new running instance when the other one has ended meanwhile (as a
     * restart's old process does).
     */
    public boolean sendToRunningInstance(final String[] args) {
        // 10 tries 500 ms apart, about 5 s plus any connect and read timeouts.
        for (int i = 0; i < 10; i++) {
            try {
                // If the lock is free now, this process becomes the running instance and keeps it.
                if (tryStart()) {
                    return false;
                }
                if (portFile.isFile()) {
                    // A half-written port file fails to parse; the exception is printed and the
                    // loop tries again.
                    final int port = Integer.parseInt(IO.readFileToTrimmedString(portFile));
                    final Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
                        socket.setSoTimeout(10000);
                        final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        out.writeUTF(MAGIC);
                        out.writeInt(args.length);
                        for (final String a : args) {
                            out.writeUTF(a);
                        }
                        out.flush();
                        if (OK.equals(new DataInputStream(socket.getInputStream()).readUTF())) {
                            return true;
                        }
                    } finally {
                        socket.close();
                    }
                }
            } catch (final Exception e) {
                System.err.println("Hand-over of " + Arrays.toString(args) + " failed: " + e);
            }
            try {
                // Interruption ends the hand-over unsent.
                Thread.sleep(500);
            } catch (final InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
