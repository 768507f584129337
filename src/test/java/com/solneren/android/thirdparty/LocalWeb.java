/*
 * Lets tests answer https fetches for one chosen host from memory. The first answer() call
 * installs a JVM-wide https handler; each call then swaps the served host and body and empties the
 * record of asked addresses. Reading a served URL records it and returns the body, or throws when
 * the body is null.
 */
package com.solneren.android.thirdparty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Answers the https host a test names with a body (null: the fetch fails), recording the addresses asked; other hosts go to the default handler. */
final class LocalWeb {
	static final Map<String, byte[]> bodies = new HashMap<>();
	static final BlockingQueue<String> asked = new LinkedBlockingQueue<>();
	private static boolean installed;

	static synchronized void answer(String host, byte[] body) throws IOException {
		// URL.setURLStreamHandlerFactory can be called only once per JVM, hence the flag.
		if (!installed) {
			installed = true;
			// Made before the factory exists, so this URL keeps the default https handler; new
			// URL(plain, spec) reuses that handler, sending other hosts out normally.
			URL plain = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
				protected URLConnection openConnection(URL u) throws IOException {
					if (!bodies.containsKey(u.getHost())) {
						return new URL(plain, u.toString()).openConnection();
					}
					return new URLConnection(u) {
						public void connect() {
						}

						public InputStream getInputStream() throws IOException {
							asked.add(u.toString());
							byte[] b = bodies.get(u.getHost());
							if (b == null) {
								throw new IOException("refused");
							}
							return new ByteArrayInputStream(b);
						}
					};
				}
			});
		}
		bodies.clear();
		asked.clear();
		bodies.put(host, body);
	}
}
