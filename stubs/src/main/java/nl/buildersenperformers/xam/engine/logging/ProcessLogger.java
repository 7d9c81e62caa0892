// Stand-in for the XAM engine's process logger, which the maker ships and no registry serves:
// it writes each step of a process as a log line.
package nl.buildersenperformers.xam.engine.logging;

import org.apache.log4j.Logger;

public class ProcessLogger {

	private final Logger iLog;

	ProcessLogger(Class<?> pClass) {
		iLog = Logger.getLogger("process." + pClass.getName());
	}

	public void start(String pProcess) {
		start(pProcess, 1);
	}

	public void start(String pProcess, int pLevel) {
		iLog.info("start [" + pLevel + "] " + pProcess);
	}

	public void complete(String pProcess) {
		complete(pProcess, 1);
	}

	public void complete(String pProcess, int pLevel) {
		iLog.info("complete [" + pLevel + "] " + pProcess);
	}

	public void skip(String pProcess, int pLevel) {
		iLog.info("skip [" + pLevel + "] " + pProcess);
	}
}
