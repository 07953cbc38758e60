package org.fenreto.update.launcher;

/**
 * Adds the updater's own jar to the host application's class loader, so the application can reach
 * the updater classes (UpdateController, UpdateHandler) it is handed after the launch.
 */
public class ClassLoaderExtensionImpl implements ClassLoaderExtension {

    /**
     * The code source location is the jar or folder holding this class, so the URL follows
     * wherever the updater was unpacked.
     */
    @Override
    public void extend(final Context context) throws Exception {
        // This class lives in the same jar as the launcher; naming the launcher here would run its static setup.
        context.addURL(ClassLoaderExtensionImpl.class.getProtectionDomain().getCodeSource().getLocation());
    }
}
