package mobi.rennovik.gamebooster;

import org.junit.rules.ExternalResource;

import java.io.File;

import vendor.VendorServer;

/** Runs the vendor servers' stand-in on a data folder for the length of each test. */
public final class VendorRule extends ExternalResource {
	public final VendorServer server;

	public VendorRule(File dataDir) {
		server = new VendorServer(dataDir);
	}

	public VendorRule() {
		// Resolved against the working directory, so tests must run from the folder that holds
		// stubs.
		this(new File("stubs/vendor"));
	}

	@Override
	protected void before() throws Throwable {
		server.start();
	}

	@Override
	protected void after() {
		server.stop();
	}
}
