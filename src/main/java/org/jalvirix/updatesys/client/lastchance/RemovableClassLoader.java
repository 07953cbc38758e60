/*
 * Loads classes from a single JAR file and lists the JAR's classes that implement
 * LastChanceInterface. loadClass looks in the JAR first, but only for names whose .class resource
 * the JAR itself contains; all other names go to the loader that loaded RemovableClassLoader.
 * listLastChanceInterfaces reopens the same file as a JarInputStream to enumerate entries, and
 * loads each one through this loader.
 */
package org.jalvirix.updatesys.client.lastchance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class RemovableClassLoader extends URLClassLoader {

    /**
     * Kept so listLastChanceInterfaces can reopen the file that the loader's URL points to.
     */
    private final File jarFile;

    public RemovableClassLoader(File jarFile) throws IOException {
        super(new URL[] { jarFile.toURI().toURL() }, RemovableClassLoader.class.getClassLoader());
        this.jarFile = jarFile;
    }

    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        // Falls back to locking on the loader itself if getClassLoadingLock throws or is missing.
        Object lock = this;
        try {
            lock = getClassLoadingLock(name);
        } catch (Throwable e) {
        }
        synchronized (lock) {
            // Checks already defined classes first; defining the same name twice in one loader
            // raises a LinkageError.
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                final String resource = name.replace(".", "/") + ".class";
                // findResource searches only this loader's JAR, not the parent, so null means the
                // class is not in the JAR and normal parent-first loading applies.
                if (findResource(resource) == null) {
                    return super.loadClass(name, resolve);
                }
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /**
     * Walks every .class entry in JAR order, loads it through loadClass, and keeps classes
     * assignable to LastChanceInterface, skipping the interface itself. A class that cannot be
     * loaded throws and ends the whole listing.
     */
    public List<Class<LastChanceInterface>> listLastChanceInterfaces() throws URISyntaxException, FileNotFoundException, IOException, ClassNotFoundException {
        List<Class<LastChanceInterface>> ret = new ArrayList<Class<LastChanceInterface>>();
        final Class<LastChanceInterface> assignableFromClass = LastChanceInterface.class;

        FileInputStream fis = new FileInputStream(jarFile);

        try {
            JarInputStream jis = new JarInputStream(fis);

            try {
                JarEntry entry = null;

                while ((entry = jis.getNextJarEntry()) != null) {

                    final String name = entry.getName();
                    if (!name.endsWith(".class")) {
                        /* we only want classes */
                        continue;
                    }

                    String className = name.replace("/", ".");
                    // Drops the 6-character ".class" suffix; for example, a/b/Job.class becomes
                    // a.b.Job.
                    className = className.substring(0, className.length() - 6);
                    Class<?> loadedClass = loadClass(className);
                  
                    if (loadedClass == null) {
                        /* we could not load the class */

                        continue;
                    }
             

                    if (loadedClass == assignableFromClass) {
                        /* skip the base type itself */

                        continue;
                    }

                    if (assignableFromClass != null) {
                        if (!assignableFromClass.isAssignableFrom(loadedClass)) {
                            /* check if clazz implements the given interface */

                            continue;
                        }
                    }

                    ret.add((Class<LastChanceInterface>) loadedClass);
                }
            } finally {
                try {
                    jis.close();
                } catch (Throwable e) {
                }
            }

        } finally {
            try {
                fis.close();
            } catch (Throwable e) {
            }
        }

        return ret;
    }
}
