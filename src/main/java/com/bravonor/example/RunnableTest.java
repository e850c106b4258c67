/*
 * Checks that a Subject bound with Subject.doAs reaches code run on another thread. The worker
 * captures the access control context inside doAs, then runs a privileged action under it and
 * fails if no Subject is found there; the failure comes back through an uncaught-exception handler
 * and is rethrown after join.
 */
package com.bravonor.example;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.Subject;

public class RunnableTest {

	public static void main(String[] args) {

		doTest();
	}

	private static void doTest() {

		Subject subj = new Subject();

		Subject.doAs(subj, new PrivilegedAction<Void>() {

			@Override
			public Void run() {

				// Confirms doAs bound the Subject to this thread's context before the worker is
				// built.
				boolean sameSubject = Subject.getSubject(AccessController.getContext()).equals(subj);

				if (!sameSubject) {

					throw new IllegalStateException();
				}

				// Create execution thread
				Thread t = new Thread(new PrivilegedActionRunnable(subj));

				// Keep the worker's failure so it is rethrown here instead of dying with the thread
				AtomicReference<Throwable> failure = new AtomicReference<>();
				t.setUncaughtExceptionHandler((thread, e) -> failure.set(e));

				// Start thread
				t.start();

				// Wait for thread to finish
				try {

					t.join();
				} catch (InterruptedException e) {

					throw new RuntimeException("Unable to join the thread.");
				}

				if (failure.get() != null) {

					throw new IllegalStateException(failure.get());
				}

				return null;
			}
		});
	}

	private static class PrivilegedActionRunnable implements Runnable {

		AccessControlContext acc;

		PrivilegedActionRunnable(Subject subj) {

			// Captured on the constructing thread, inside doAs, so the context carries the
			// Subject.
			acc = AccessController.getContext();
		}

		@Override
		public void run() {

			// Passing acc makes the action see the captured context rather than the worker
			// thread's own.
			AccessController.doPrivileged(new PrivilegedAction<Void>() {

				@Override
				public Void run() {

					AccessControlContext internalContext = AccessController.getContext();

					// A missing combiner is only reported; the Subject check below decides
					// failure.
					if (internalContext.getDomainCombiner() == null) {

						System.out.println("The DomainCombiner is null in AccessController.doPrivileged");
					}

					if (Subject.getSubject(AccessController.getContext()) == null) {

						throw new IllegalStateException("The subject on the AccessControlContext is null");
					}

					return null;
				}
			}, acc);
		}
	}
}
