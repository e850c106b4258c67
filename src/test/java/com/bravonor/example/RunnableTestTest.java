/*
 * Tests RunnableTest two ways: running main while recording any exception that reaches the default
 * uncaught handler, and running its nested worker directly to check the exception it throws when
 * it is not run inside a privileged action.
 */
package com.bravonor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.Subject;

import org.junit.Test;

public class RunnableTestTest {

	@Test
	public void mainKeepsSubjectOnWorkerContext() {

		AtomicReference<Throwable> uncaught = new AtomicReference<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Only threads without their own handler report here, so failures on those threads are
		// recorded rather than printed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
		try {

			RunnableTest.main(new String[0]);
		} finally {

			// Restored in finally so later tests keep the previous handler, even if main throws.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertNull("worker thread failed", uncaught.get());
	}

	@Test
	public void workerOutsideDoAsThrowsWhenSubjectMissing() throws Exception {

		// The nested class can only be reached by its binary name through reflection, and
		// setAccessible lets its declared constructor be called.
		Constructor<?> constructor = Class.forName("com.bravonor.example.RunnableTest$PrivilegedActionRunnable")
				.getDeclaredConstructor(Subject.class);
		constructor.setAccessible(true);
		Runnable worker = (Runnable) constructor.newInstance(new Subject());
		try {

			// Called directly rather than through Subject.doAs.
			worker.run();
			fail("expected IllegalStateException");
		} catch (IllegalStateException e) {

			assertEquals("The subject on the AccessControlContext is null", e.getMessage());
		}
	}
}
