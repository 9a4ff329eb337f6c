package com.st.trace.storage;

import java.util.HashMap;

/**
 * Generic manager of storage sessions. Each {@link StorageSession} relies on an
 * identifier and can be obtained by calling one of the following:
 * <ul>
 * <li>{@code getSession(String sessionId)}</li>
 * <li>{@code startSession(String sessionId)}</li>
 * <li>{@code stopSession(String sessionId)}</li>
 * </ul>
 *
 */
public class StorageManager {

	/**
	 * Single shared instance; the sessions map below is not synchronized, so concurrent calls need
	 * outside locking.
	 */
	private static final StorageManager instance = new StorageManager();

	private final HashMap<String, StorageSession> sessions;

	public static StorageManager getInstance() {
		return instance;
	}

	private StorageManager() {
		sessions = new HashMap<String, StorageSession>();
	}

	/**
	 * Get the {@link StorageSession} associated to the given session identifier.
	 *
	 * @param sessionId The {@link StorageSession} identifier.
	 * @return The {@link StorageSession}; {@code null} if no session with the given
	 *         ID is found.
	 */
	public StorageSession getSession(String sessionId) {
		return sessions.get(sessionId);
	}

	/**
	 * Start a new storage session. First of all try to get the associated session
	 * by means of the given session identifier. If this is {@code null} create a
	 * new session with the given ID.
	 *
	 * @param sessionId The {@link StorageSession} identifier.
	 * @return The {@link StorageSession}.
	 */
	public StorageSession startSession(String sessionId) {
		// Repeated starts with the same ID return the existing session, so only the first call
		// creates a folder.
		StorageSession s = sessions.get(sessionId);
		if (s == null) {
			s = new StorageSession(sessionId);
			sessions.put(sessionId, s);
		}
		return s;
	}

	/**
	 * Stop an existing storage session, delete all its files and get rid of the
	 * {@link StorageSession} reference.
	 *
	 * First of all try to get the associated session by means of the given session
	 * identifier. If this is {@code null} do nothing.
	 *
	 * @param sessionId The {@link StorageSession} identifier.
	 * @return The {@link StorageSession} if found, {@code null} otherwise.
	 */
	public StorageSession stopSession(String sessionId) {
		// An unknown ID leaves the map unchanged and returns null.
		StorageSession s = sessions.get(sessionId);
		if (s != null) {
			// Disposed before removal so the returned session is already marked disposed and its
			// files deleted.
			s.dispose();
			sessions.remove(sessionId);
		}
		return s;
	}
}
