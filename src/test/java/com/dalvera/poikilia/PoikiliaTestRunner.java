/*
 * Runs the tests under Robolectric with the local content server started from the runner's
 * constructor, before any test of the class runs.
 */
package com.dalvera.poikilia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import contentserver.ContentServer;

/**
 * Robolectric with the app's outside servers replaced by the ones in stubs/, started once for
 * the JVM and kept outside the Android sandbox.
 */
public class PoikiliaTestRunner extends RobolectricTestRunner {

	public PoikiliaTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		ContentServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Classes under contentserver. load outside Robolectric's sandbox, so tests and server
		// share one copy of them and of their static state, such as posted statuses.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("contentserver.")
				.build();
	}
}
