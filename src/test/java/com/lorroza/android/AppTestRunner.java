package com.lorroza.android;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import com.lorroza.teststub.StubServer;

/**
 * Runs the app under Robolectric with the site service's stub server up, its state fresh from the
 * seed file for each test. org.apache.http.* comes from the httpclient jars: android-all's old
 * copies of a few of those classes break httpclient 4.5's https support inside the sandbox.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's default loader rules and only adds exclusions, so every other
        // class is still loaded into the sandbox as usual.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // the stub server: loaded once, outside the sandbox, and shared by every test
                .doNotAcquirePackage("com.lorroza.teststub.")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Start comes before reset because reset works on the running server. The app's first
        // request in the test must already find the seed state.
        StubServer.ensureStarted();
        StubServer.reset();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
