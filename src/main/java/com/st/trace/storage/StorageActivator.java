package com.st.trace.storage;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * <p>
 * This class is used to control the
 * <code>com.st.trace.storage</code> plugin life cycle.
 * At the start this plugin uses its state location
 * as storage while at the end it will delete all the
 * files present inside such data folder.
 *
 */
public class StorageActivator extends Plugin {

    /**
     * Storage plugin ID.
     */
    public static final String PLUGIN_ID = "com.st.trace.storage";

    private static StorageActivator plugin;

    private File workspaceData;

    /**
     * Starts this plugin.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // The base class must start before the state location is read below, so this call comes
        // first.
        super.start(context);
        plugin = this;

        // Use the plugin state location as data folder
        workspaceData = getStateLocation().toFile();
    }

    /**
     * Stops this plugin.
     */
    @Override
    public void stop(BundleContext context) throws Exception {

        // Cleanup workspace data folder
        delete(workspaceData);

        // Cleared before the base stop so getDefault returns null once stopping is under way; a
        // delete error logged above still finds the instance.
        plugin = null;
        super.stop(context);
    }

    /**
     * Gets the default instance of this plugin.
     *
     * @return the default instance of this plugin
     */
    public static StorageActivator getDefault() {
        return plugin;
    }

    /**
     * Gets the reference to this plugin workspace folder.
     *
     * @return The plugin workspace folder.
     */
    public File getWorkspaceData() {
        return workspaceData;
    }

    /**
     * Logs an exception with error severity.
     * @param e The exception.
     */
    public void logErrorException(Exception e) {
        logException(e, e.getMessage(), IStatus.ERROR);
    }

    /**
     * Logs an exception.
     *
     * @param e The exception.
     * @param message The exception message.
     * @param severity The exception severity.
     */
    public void logException(Exception e, String message, int severity) {
        IStatus status = new Status(severity, getBundle().getSymbolicName(), message,
                e);
        getLog().log(status);
    }

    /**
     * Delete file or recursively all files within a folder.
     *
     * @param toDel The file or folder from which start the recursive delete.
     */
    public static void delete(File toDel) {
        // Any failure is logged instead of thrown, so stop always reaches the base stop even when
        // cleanup fails.
        try {
            if (toDel.isDirectory()) {
                File[] files = toDel.listFiles();
                // listFiles returns null on an I/O error, so the loop is skipped and only the
                // folder itself is tried.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        delete(files[i]);
                    }
                }
            }
            // A folder is removed only after its children, since deleting a non-empty folder just
            // returns false; that result is ignored.
            toDel.delete();
        } catch (Exception e) {
            IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, "Error occurred during file delete.", e);
            // When called after stop this relies on getDefault, which is then null.
            getDefault().getLog().log(status);
        }

    }

}
