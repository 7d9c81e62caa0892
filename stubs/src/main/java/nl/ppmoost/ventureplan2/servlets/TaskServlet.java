// Plain stand-in for the Ventureplan web application's task execution, which is not rebuilt: it
// logs the task and the session.
package nl.ppmoost.ventureplan2.servlets;

import org.apache.log4j.Logger;

public class TaskServlet {

	private static Logger log4j = Logger.getLogger(TaskServlet.class);

	public void execute(int pTaskId, Object pUnused, String pSession) {
		log4j.info("Execute task " + pTaskId + " in session " + pSession);
	}
}
