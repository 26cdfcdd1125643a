package cz.alrino.android.tvprogram.host;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * The host's part of a device start: Robolectric, which hosts the app here, installs the manifest's
 * content providers (FirebaseInitProvider, androidx.startup's InitializationProvider) before the
 * application starts, as a device does, and parses XML without the device's native expat (ShadowXml).
 * Tests that start ProjectApp and the start command run with it.
 */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		return new Class<?>[] {ShadowXml.class};
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
		environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
