package com.prirera.meteostreetstyle;

import stubserver.BackendServer;

/** Starts the stand-in backend in-process on a free port and points the app at it. */
public class Backend {

	public static BackendServer start() {
		BackendServer server = BackendServer.start(0);
		HelperRequest.SERVER = server.url();
		return server;
	}
}
