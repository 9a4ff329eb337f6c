package com.st.trace.storage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic storage session relying on an ID.
 * The storage session is associated to an unique folder. The session
 * folder name is built by combining session ID with a timestamp.
 * The session folder is a subfolder of the workspace data folder.
 *
 **/
public class StorageSession {

	private final String id;
	private final String name;

	private final Date date;

	private final File root;

	/**
	 * Once true, getFile returns null and dispose does nothing more; it is never reset.
	 */
	private boolean disposed;

	private final HashMap<String, File> files;

	/**
	 * Build a new storage session.
	 *
	 * @param id The storage session ID.
	 */
	public StorageSession(String id) {
		this.disposed = false;
		this.files = new HashMap<String, File>();
		this.id = id;

		// Build session folder name
		this.date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
		// Millisecond timestamp keeps folder names unique per ID, e.g. id "x" gives
		// "x_20240101-120000-123"; two sessions with one ID in the same millisecond would share a
		// folder.
		this.name = id + "_" + sdf.format(this.date);

		// Build session folder
		this.root = new File(StorageActivator.getDefault().getWorkspaceData(), name);
		// The result is ignored; the folder may not exist if creation fails.
		root.mkdirs();
	}

	/**
	 * Build a new folder associated to the current session with the given folder
	 * name.
	 *
	 * @param folderName The name of the folder to build.
	 * @return The {@link File}; {@code null} in case of failure.
	 */
	public File mkdirs(String folderName) {
		File folder = getFile(folderName);
		if (folder != null) {
			try {
				// mkdirs reports failure by returning false, not by throwing; it also returns false
				// for a folder that already exists, which is still returned.
				return folder.mkdirs() || folder.isDirectory() ? folder : null;
			} catch (Exception e) {
				StorageActivator.getDefault().logErrorException(e);
				return null;
			}
		}

		return null;
	}

	/**
	 * Build a new file associated to the current session with the given file name.
	 *
	 * @param fileName The name of the file to build.
	 * @return The {@link File}; {@code null} in case of failure.
	 */
	public File createNewFile(String fileName) {
		File file = getFile(fileName);
		if (file != null) {
			try {
				// Returns false without error if the file already exists; the existing file is
				// still returned.
				file.createNewFile();
				return file;
			} catch (Exception e) {
				StorageActivator.getDefault().logErrorException(e);
				return null;
			}
		}

		return null;
	}

	/**
	 * Return the {@link File} registered into this {@link StorageSession}
	 * with the given name, registering a new one under the session folder if
	 * none exists yet.
	 *
	 * @param path The {@link File} path name of the desired {@link File}.
	 * @return The {@link File}; {@code null} if the session is disposed, the
	 *         path is {@code null} or an error occurs.
	 */
	public synchronized File getFile(String path) {
		if (!disposed && path != null) {
			File newFile = null;
			try {
					// The same path always maps to the same File object, registered on first
					// request even when nothing is created on disk.
					newFile = files.get(path);
					if (newFile == null) {
						// The path is resolved under root without checks, so ".." or absolute
						// parts are kept as given.
						newFile = new File(root, path);
						files.put(path, newFile);
					}
			} catch (Exception e) {
				StorageActivator.getDefault().logErrorException(e);
				return null;
			}

			return newFile;
		}

		return null;
	}

	/**
	 * Dispose the storage session and clear all its files.
	 */
	public synchronized void dispose() {
		if (!disposed) {
			// Delete all its files
			try {
				StorageActivator.delete(root);
				files.clear();
			} catch (Exception e) {
				StorageActivator.getDefault().logErrorException(e);
			}

			// Set even when deletion failed, so a failed cleanup is never retried.
			disposed = true;
		}

	}

	/**
	 * Return the storage session id.
	 *
	 * @return The session id.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Return the storage session name.
	 *
	 * @return The session name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Return the date of the storage session creation.
	 *
	 * @return The date of creation.
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Return the {@link File} associated to the storage session.
	 *
	 * @return The session {@link File}.
	 */
	public File getRoot() {
		return root;
	}

	/**
	 * Check if the session has been disposed.
	 *
	 * @return {@code false} if the session is alive, {@code true} otherwise.
	 */
	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Return the storage session files.
	 *
	 * @return The session files.
	 */
	public Map<String, File> getFiles() {
		// Read-only view of the live map, so later registrations show through it.
		return Collections.unmodifiableMap(files);
	}
}
