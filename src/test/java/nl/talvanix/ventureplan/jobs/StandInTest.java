package nl.talvanix.ventureplan.jobs;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * A test of jobs that talk to the stand-in server, with its data folder in a folder of the test.
 */
public abstract class StandInTest {

	@TempDir
	protected Path iDir;

	private HttpServer iStandIn;

	protected void startStandIn() throws Exception {
		iStandIn = TestSupport.startStandIn(iDir);
	}

	/**
	 * Starts the stand-in with the example's data files (stubs/data).
	 */
	protected void startStandInWithExampleData() throws Exception {
		startStandIn();
		FileUtils.copyDirectory(new File("stubs/data"), iDir.resolve("data").toFile());
	}

	@AfterEach
	void stopStandIn() {
		if (iStandIn != null) {
			iStandIn.stop(0);
		}
	}
}
