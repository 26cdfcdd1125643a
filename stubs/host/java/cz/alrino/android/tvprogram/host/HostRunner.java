package cz.alrino.android.tvprogram.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * The host's part of a device start: Robolectric, which hosts the app here, installs the manifest's
 * content providers (FirebaseInitProvider, androidx.startup's InitializationProvider) before the
 * application starts, as a device does, and parses XML without the device's native expat (ShadowXml).
 * A device starts the app in a new process; Robolectric keeps one class loader for many runs, so before
 * each start the host clears what lives as long as a process: the service locator's services and context, Core,
 * WorkManager's and App Startup's instances; and the device's clock shows the real time, where Robolectric's starts in 1970.
 * Tests that start ProjectApp and the start command run with it.
 */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		Class<?>[] shadows = super.getExtraShadows(method);	// the test's @Config(shadows)
		Class<?>[] all = java.util.Arrays.copyOf(shadows, shadows.length + 1);
		all[shadows.length] = ShadowXml.class;
		return all;
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
		environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
		newProcess(sandbox.getRobolectricClassLoader());
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}

	private static void newProcess(ClassLoader loader) throws Exception {
		loader.loadClass("android.os.SystemClock").getMethod("setCurrentTimeMillis", long.class)
				.invoke(null, System.currentTimeMillis());
		Class<?> sl = loader.loadClass("eu.inmite.android.fw.SL");
		for (String name : new String[] {"sServicesInstances", "sServicesImplementationsMapping"}) {
			((Map<?, ?>) staticField(sl, name).get(null)).clear();
		}
		staticField(sl, "sApplicationContext").set(null, null);
		Class<?> core = loader.loadClass("cz.alrino.android.tvprogram.core.Core");
		Constructor<?> constructor = core.getDeclaredConstructor();
		constructor.setAccessible(true);
		staticField(core, "INSTANCE").set(null, constructor.newInstance());
		Class<?> workManager = loader.loadClass("androidx.work.impl.WorkManagerImpl");
		staticField(workManager, "sDelegatedInstance").set(null, null);
		staticField(workManager, "sDefaultInstance").set(null, null);
		staticField(loader.loadClass("androidx.startup.AppInitializer"), "sInstance").set(null, null);
	}

	private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
