package com.st.trace.storage;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Example start of the <code>com.st.trace.storage</code> plugin. It does the
 * part of the Eclipse runtime, which loads the plugin, and of one plugin that
 * keeps its files in a storage session.
 *
 * Usage: <code>StorageExample sessionId [name ...]</code>, where a name ending
 * in <code>/</code> is a folder.
 */
public class StorageExample {

	/**
	 * Start the Eclipse runtime with every bundle in <code>target/plugins</code>
	 * and the plugin from <code>target/classes</code>.
	 *
	 * @param workspace The workspace folder (the instance area).
	 * @return The plugin bundle.
	 * @throws Exception If the runtime or a bundle fails to start.
	 */
	public static Bundle launch(File workspace) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("osgi.instance.area", workspace.getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE, new File(workspace, ".osgi").getAbsolutePath());
		// The first FrameworkFactory on the classpath runs the runtime; the instance area is the
		// workspace, and the framework's own bundle cache goes under workspace/.osgi.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();

		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<Bundle>();
		// The target/plugins folder must exist, relative to the working folder. The
		// org.eclipse.osgi jar is skipped because it already runs as the framework.
		for (File jar : new File("target/plugins").listFiles()) {
			if (!jar.getName().startsWith("org.eclipse.osgi-")) {
				bundles.add(context.installBundle(jar.toURI().toString()));
			}
		}
		// The reference: form installs target/classes in place without copying it, so freshly
		// compiled classes are used.
		Bundle plugin = context.installBundle("reference:file:" + new File("target/classes").getAbsolutePath());
		bundles.add(plugin);
		// Bundles start only after all are installed, so each can resolve against the others. Lazy
		// bundles activate on first class load.
		for (Bundle bundle : bundles) {
			bundle.start(Bundle.START_ACTIVATION_POLICY);
		}
		return plugin;
	}

	/**
	 * Call a public method by reflection.
	 *
	 * @param target The object, or the {@link Class} of a static method.
	 * @param name The method name.
	 * @param args The method arguments.
	 * @return The method result.
	 * @throws Exception If the method is not found or fails.
	 */
	public static Object call(Object target, String name, Object... args) throws Exception {
		boolean isStatic = target instanceof Class;
		Class<?> type = isStatic ? (Class<?>) target : target.getClass();
		// The first public method with this name and argument count wins; overloads with the same
		// count are not told apart.
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				return method.invoke(isStatic ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Run the example.
	 *
	 * @param args The session ID, then the names to create in the session.
	 * @throws Exception If the runtime or a call fails.
	 */
	public static void main(String[] args) throws Exception {
		File workspace = new File("target/workspace");
		Bundle plugin = launch(workspace);
		// Bundle 0 is the system bundle, which is the Framework itself.
		Framework framework = (Framework) plugin.getBundleContext().getBundle(0);

		// The class is loaded through the plugin bundle, so it is the one the runtime uses.
		Object manager = call(plugin.loadClass("com.st.trace.storage.StorageManager"), "getInstance");
		Object session = call(manager, "startSession", args[0]);
		System.out.println("session " + call(session, "getName") + " in " + call(session, "getRoot"));
		for (int i = 1; i < args.length; i++) {
			File file = (File) call(session, args[i].endsWith("/") ? "mkdirs" : "createNewFile", args[i]);
			boolean created = file != null && file.exists();
			System.out.println((created ? "created " : "failed  ") + (file != null ? file : args[i]));
		}

		framework.stop();
		// A timeout of 0 waits until every bundle has stopped, so the data folder check below sees
		// the final state.
		framework.waitForStop(0);
		File data = new File(workspace, ".metadata/.plugins/" + plugin.getSymbolicName());
		System.out.println("runtime stopped, data folder " + data + (data.exists() ? " still there" : " gone"));
	}
}
