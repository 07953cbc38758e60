// Stand-in for the update server (which can't be had): builds the .awf update package zip from two revision
// folders of the data folder, as UpdateClient.runPackageInstallation installs it.
package updateserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.utils.IO;

import com.fasterxml.jackson.databind.ObjectMapper;

public class PackageBuilder {
    /** extension <id> of a revision is the folder <rev>/extensions/<id>/, installed to <installRoot>/extensions/<id>/ */
    static final String          EXTENSIONS     = "extensions";
    static final String          SERVER_OPTIONS = ".serverOptions";

    private final File           appDir;
    private final String         appId;
    private final int            sourceRevision;
    private final int            destRevision;
    private final TreeSet<String> installed;
    private final TreeSet<String> wanted;
    private final boolean        jarDiff;
    private final PrivateKey     privateKey;
    private final ObjectMapper   mapper         = new ObjectMapper();

    public PackageBuilder(final File appDir, final String appId, final int sourceRevision, final int destRevision, final TreeSet<String> eid, final TreeSet<String> eip, final TreeSet<String> eir, final boolean jarDiff, final PrivateKey privateKey) {
        this.appDir = appDir;
        this.appId = appId;
        this.sourceRevision = sourceRevision;
        this.destRevision = destRevision;
        this.installed = eid;
        this.wanted = wantedExtensions(new File(appDir, String.valueOf(destRevision)), eid, eip, eir);
        this.jarDiff = jarDiff;
        this.privateKey = privateKey;
    }

    /** the same key means the same package */
    public String getKey() {
        return appId + "|" + sourceRevision + "|" + destRevision + "|" + installed + "|" + wanted + "|" + jarDiff;
    }

    public Callable<File> toCallable(final File out) {
        return new Callable<File>() {
            public File call() throws Exception {
                build(out);
                return out;
            }
        };
    }

    /** (installed + requested installs - requested uninstalls), limited to the extensions the revision has */
    static TreeSet<String> wantedExtensions(final File revDir, final TreeSet<String> eid, final TreeSet<String> eip, final TreeSet<String> eir) {
        final TreeSet<String> ret = new TreeSet<String>(eid);
        ret.addAll(eip);
        ret.removeAll(eir);
        return existing(revDir, ret);
    }

    static TreeSet<String> existing(final File revDir, final TreeSet<String> ids) {
        final TreeSet<String> ret = new TreeSet<String>();
        for (final String id : ids) {
            if (new File(new File(revDir, EXTENSIONS), id).isDirectory()) {
                ret.add(id);
            }
        }
        return ret;
    }

    public void build(final File out) throws Exception {
        // a source revision the server does not hold (or -1) gives a full package
        final TreeMap<String, File> oldFiles = collect(new File(appDir, String.valueOf(sourceRevision)), installed);
        final TreeMap<String, File> newFiles = collect(new File(appDir, String.valueOf(destRevision)), wanted);
        final Map<String, String> signatures = new LinkedHashMap<String, String>();
        final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        for (final Map.Entry<String, File> e : oldFiles.entrySet()) {
            final String rel = e.getKey();
            final int slash = rel.lastIndexOf('/');
            final File parent = slash < 0 ? null : newFiles.get(rel.substring(0, slash));
            if (slash >= 0 && (parent == null || !parent.isDirectory())) {
                // its folder is gone: the folder's one recursive marker covers it
                continue;
            }
            final File now = newFiles.get(rel);
            if (now == null || now.isDirectory() != e.getValue().isDirectory()) {
                entries.put("removed/" + rel, removedJson(rel, e.getValue().isDirectory() ? "RECURSIVE" : "FILE"));
            }
        }
        for (final Map.Entry<String, File> e : newFiles.entrySet()) {
            final String rel = e.getKey();
            final File old = oldFiles.get(rel);
            if (e.getValue().isDirectory()) {
                continue;
            }
            final byte[] data = IO.readFile(e.getValue());
            if (old != null && old.isFile() && MessageDigest.isEqual(data, IO.readFile(old))) {
                continue;
            }
            if (rel.endsWith(SERVER_OPTIONS)) {
                entries.put("serveroptions/" + rel, data);
                signatures.put("serveroptions/" + rel, UpdateSignature.sign(privateKey, destRevision, rel, MessageDigest.getInstance("SHA-256").digest(data)));
            } else if (jarDiff && old != null && old.isFile() && rel.endsWith(".jar")) {
                entries.put("jardiff/" + rel, jarDiff(old, e.getValue()));
            } else {
                entries.put("files/" + rel, data);
            }
        }
        for (final Map.Entry<String, byte[]> e : entries.entrySet()) {
            if (!signatures.containsKey(e.getKey())) {
                // removed/, files/ and jardiff/ entries are signed over their name in the package
                signatures.put(e.getKey(), UpdateSignature.sign(privateKey, destRevision, e.getKey(), MessageDigest.getInstance("SHA-256").digest(e.getValue())));
            }
        }
        final Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("appID", appId);
        info.put("sourceRevision", sourceRevision);
        info.put("destRevision", destRevision);
        info.put("signatures", signatures);
        out.getParentFile().mkdirs();
        final File tmp = new File(out.getPath() + ".tmp");
        final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmp));
        try {
            // package.json first, so a client reading the zip in order knows the revision before the entries
            put(zos, "package.json", mapper.writeValueAsBytes(info));
            for (final Map.Entry<String, byte[]> e : entries.entrySet()) {
                put(zos, e.getKey(), e.getValue());
            }
        } finally {
            zos.close();
        }
        out.delete();
        if (!tmp.renameTo(out)) {
            throw new IOException("Could not rename " + tmp);
        }
    }

    /**
     * The diff jar JarDeltaMerge applies: entries new or changed against the old jar, the new manifest, and an
     * "<entry>.removed" marker for every old entry the new jar no longer has.
     */
    private byte[] jarDiff(final File oldJar, final File newJar) throws IOException {
        final Map<String, byte[]> oldEntries = entries(oldJar);
        final Map<String, byte[]> newEntries = entries(newJar);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final ZipOutputStream zos = new ZipOutputStream(bos);
        for (final Map.Entry<String, byte[]> e : newEntries.entrySet()) {
            final byte[] before = oldEntries.get(e.getKey());
            if (before == null || !MessageDigest.isEqual(before, e.getValue()) || "META-INF/MANIFEST.MF".equals(e.getKey())) {
                put(zos, e.getKey(), e.getValue());
            }
        }
        for (final String name : oldEntries.keySet()) {
            if (!newEntries.containsKey(name)) {
                put(zos, name + ".removed", removedJson(name, name.endsWith("/") ? "DIRECTORY" : "FILE"));
            }
        }
        zos.close();
        return bos.toByteArray();
    }

    private static Map<String, byte[]> entries(final File jar) throws IOException {
        final Map<String, byte[]> ret = new TreeMap<String, byte[]>();
        final ZipFile zip = new ZipFile(jar);
        try {
            for (final Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
                final ZipEntry ze = en.nextElement();
                ret.put(ze.getName(), IO.readStream(zip.getInputStream(ze)));
            }
        } finally {
            zip.close();
        }
        return ret;
    }

    private byte[] removedJson(final String path, final String mode) throws IOException {
        final Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("path", path);
        m.put("mode", mode);
        return mapper.writeValueAsBytes(m);
    }

    /**
     * relPath (with "/") of every file and folder below revDir; of the extensions folder only the given ids.
     */
    static TreeMap<String, File> collect(final File revDir, final TreeSet<String> extensions) {
        final TreeMap<String, File> ret = new TreeMap<String, File>();
        collect(revDir, "", extensions, ret);
        return ret;
    }

    private static void collect(final File dir, final String prefix, final TreeSet<String> extensions, final TreeMap<String, File> ret) {
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (final File f : files) {
            final String rel = prefix + f.getName();
            if (prefix.equals(EXTENSIONS + "/") && !extensions.contains(f.getName())) {
                continue;
            }
            ret.put(rel, f);
            if (f.isDirectory()) {
                collect(f, rel + "/", extensions, ret);
            }
        }
    }

    private static void put(final ZipOutputStream zos, final String name, final byte[] data) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(data);
        zos.closeEntry();
    }

    static long size(final File f) {
        long ret = f.length();
        final File[] files = f.listFiles();
        for (final File c : files == null ? new File[0] : files) {
            ret += size(c);
        }
        return ret;
    }
}
