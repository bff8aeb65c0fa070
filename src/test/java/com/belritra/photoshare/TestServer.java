package com.belritra.photoshare;

import photoshare.server.PhotoShareServer;

/**
 * Starts the photoShare server stand-in once, on the loopback port that the build's test settings
 * name (photoshare.test.port), where photoshare.baseUrl points the app.
 */
public final class TestServer {

	public static final int VERSION_CODE = 99;
	public static final String VERSION_NAME = "9.9";

	private static PhotoShareServer server;

	private TestServer() {
	}

	public static synchronized PhotoShareServer start() throws Exception {
		if (server == null) {
			server = PhotoShareServer.start("127.0.0.1", Integer.getInteger("photoshare.test.port", 18080),
					VERSION_CODE, VERSION_NAME);
		}
		return server;
	}
}
