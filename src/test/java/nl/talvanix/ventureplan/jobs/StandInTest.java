package nl.talvanix.ventureplan.jobs;

import java.nio.file.Path;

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

	@AfterEach
	void stopStandIn() {
		if (iStandIn != null) {
			iStandIn.stop(0);
		}
	}
}
