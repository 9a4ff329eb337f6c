/*
 * Tests the storage plugin from outside, as another plugin would. Before each test, a fresh OSGi
 * runtime is started in a temporary workspace through StorageExample.launch, and the
 * StorageManager singleton is fetched through the reflective call helper. Each test then drives
 * sessions, files and folders by reflection and checks the resulting folders on disk, the log
 * file, or the plugin's state location. After each test, the runtime is stopped and awaited.
 */
package com.st.trace.storage;

import static com.st.trace.storage.StorageExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * Tests of the plugin jobs, run in the Eclipse runtime as another plugin
 * would call them.
 */
public class StorageTest {

	/**
	 * The rule gives each test a new folder and removes it once the test is done.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File workspace;
	private Bundle plugin;
	private Framework framework;
	private Object manager;

	@Before
	public void start() throws Exception {
		workspace = temp.newFolder("workspace");
		plugin = StorageExample.launch(workspace);
		// Bundle 0 is the system bundle, which is the Framework object itself, so the cast holds.
		framework = (Framework) plugin.getBundleContext().getBundle(0);
		// Passing the Class makes call invoke getInstance as a static method with no arguments.
		manager = call(plugin.loadClass("com.st.trace.storage.StorageManager"), "getInstance");
	}

	@After
	public void stop() throws Exception {
		framework.stop();
		// A timeout of 0 waits with no limit, so the runtime is fully stopped before the rule
		// deletes the workspace.
		framework.waitForStop(0);
	}

	@Test
	public void pluginUsesStateLocationAndDeletesItOnStop() throws Exception {
		Object activator = call(plugin.loadClass("com.st.trace.storage.StorageActivator"), "getDefault");
		assertNotNull(activator);
		File data = (File) call(activator, "getWorkspaceData");
		assertEquals(new File(workspace, ".metadata/.plugins/com.st.trace.storage").getCanonicalFile(),
				data.getCanonicalFile());
		assertTrue(data.isDirectory());

		Object session = call(manager, "startSession", "a");
		File file = (File) call(session, "createNewFile", "y.bin");
		assertTrue(file.exists());
		// Only the plugin bundle is stopped here, not the runtime, and that alone must remove its
		// data folder.
		plugin.stop();
		assertFalse(data.exists());
	}

	@Test
	public void managerStartsFindsAndStopsSessions() throws Exception {
		Object session = call(manager, "startSession", "a");
		File root = (File) call(session, "getRoot");
		// The pattern checks the session ID, an underscore, then groups of 8, 6 and 3 digits.
		assertTrue(root.getName().matches("a_\\d{8}-\\d{6}-\\d{3}"));
		assertEquals(new File(workspace, ".metadata/.plugins/com.st.trace.storage").getCanonicalFile(),
				root.getParentFile().getCanonicalFile());
		assertTrue(root.isDirectory());
		// Starting an ID that is already open returns the existing session instead of a new one.
		assertSame(session, call(manager, "startSession", "a"));
		assertSame(session, call(manager, "getSession", "a"));
		assertNull(call(manager, "getSession", "b"));

		call(session, "createNewFile", "f.bin");
		assertSame(session, call(manager, "stopSession", "a"));
		assertTrue((Boolean) call(session, "isDisposed"));
		assertFalse(root.exists());
		assertTrue(((Map<?, ?>) call(session, "getFiles")).isEmpty());
		assertNull(call(manager, "getSession", "a"));
		assertNull(call(manager, "stopSession", "b"));
	}

	@Test
	public void sessionCreatesFilesAndFolders() throws Exception {
		Object session = call(manager, "startSession", "a");
		File root = (File) call(session, "getRoot");
		File file = (File) call(session, "createNewFile", "f.bin");
		File folder = (File) call(session, "mkdirs", "d/e");
		assertEquals(new File(root, "f.bin"), file);
		assertTrue(file.isFile());
		assertEquals(new File(root, "d/e"), folder);
		assertTrue(folder.isDirectory());
		assertSame(file, call(session, "getFile", "f.bin"));
		// The map holds the created file and folder, so 2 entries.
		assertEquals(2, ((Map<?, ?>) call(session, "getFiles")).size());
		// The cast passes one null argument; without it, varargs would receive a null array and
		// args.length would fail.
		assertNull(call(session, "getFile", (Object) null));
		assertSame(folder, call(session, "mkdirs", "d/e"));
		// Fails because f.bin is a file and cannot hold a folder.
		assertNull(call(session, "mkdirs", "f.bin/g"));

		call(session, "dispose");
		assertNull(call(session, "getFile", "f.bin"));
		assertNull(call(session, "createNewFile", "g.bin"));
		assertNull(call(session, "mkdirs", "h"));
	}

	@Test
	public void failedCreateIsLoggedAsError() throws Exception {
		Object session = call(manager, "startSession", "a");
		// The parent folder does not exist, so creation fails and returns null.
		assertNull(call(session, "createNewFile", "missing/x.bin"));
		String log = new String(Files.readAllBytes(new File(workspace, ".metadata/.log").toPath()));
		// Severity 4 is the Eclipse error status.
		assertTrue(log, log.contains("!ENTRY com.st.trace.storage 4 0"));
		assertTrue(log, log.contains("!MESSAGE No such file or directory"));
	}
}
