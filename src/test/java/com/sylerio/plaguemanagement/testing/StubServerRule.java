/*
 * JUnit runs before, which keeps calling StubServer.start every two seconds until a bind succeeds
 * or ten minutes pass, and then after, which stops the server that before stored.
 */
package com.sylerio.plaguemanagement.testing;

import org.junit.rules.ExternalResource;

import java.io.IOException;

import stubs.server.StubServer;

/**
 * Runs the stand-in back-end on the port that the app's settings name, for one test class or
 * test. Another test run may hold the port for a while: binding is retried until it is free.
 */
public class StubServerRule extends ExternalResource {

	public static final int PORT = 18080;

	public StubServer server;

	@Override
	protected void before() throws Throwable {
		// After 600,000 ms (ten minutes), the latest IOException is rethrown and the test fails
		// instead of waiting on.
		long deadline = System.currentTimeMillis() + 600_000;
		while (true) {
			try {
				server = StubServer.start(PORT);
				return;
			} catch (IOException busy) {
				if (System.currentTimeMillis() > deadline) {
					throw busy;
				}
				Thread.sleep(2000);
			}
		}
	}

	@Override
	protected void after() {
		server.stop();
	}
}
