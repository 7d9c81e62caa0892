/*
 * Runs as an XAM engine operation that, for the task_id parameter, logs in over HTTP to the local
 * application, lists the loan parts through the Factuur dataset and handles each row in turn. A
 * row whose has_templates count is positive gets a Ventureplan task from createVpTask, which can
 * also create and link a workflow and then writes the task, nota, workflow and document ids back
 * to the factuur record. The new task is then run through a TaskServlet with the session id
 * captured at login. A row without templates is marked instead by writing -1 as its workflow and
 * document id. Login must come before any task runs, because executeVpTask passes on the session
 * id that httpLogin stored.
 */
package nl.talvanix.ventureplan.jobs.finfact;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.DatasetException;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.Operator;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;
import nl.ppmoost.ventureplan2.servlets.TaskServlet;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Generates the invoices (facturen) for the loan parts of a task by creating
 * and executing a Ventureplan task for each loan part that has templates.
 */
public class GenerateFactuur implements Operation {

    public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Progress is reported at two levels: level 1 for the whole run and level 2 for each loan
     * part.
     */
    private static ProcessLogger PROCESS_LOGGER = ProcessLogManager
            .getLogger(GenerateFactuur.class);

    /**
     * Parameter name under which the run date of a loan part is handed to the CreateVpTask
     * operation.
     */
    private static final String cRunDate = "rundate";

    private static final String cUserId = "user_id";
    
    private Dataset iDataset;

    private Map<String, Object> iParams;

    private Properties iProperties;

    /**
     * Loaded once in the constructor; every operation this class runs is fetched from it by name.
     */
    private Dataset iDsFactuur = null;

    private XamEngine iXE = null;
    
    private HttpClient client;
    private static MultiThreadedHttpConnectionManager connMan;
    /**
     * Base URL from the LOCAL_BASE configuration property, used as the prefix for the login and
     * logout URLs.
     */
    private String iLocalBase = null;
    /**
     * Holds the JSESSIONID cookie value from the last login; it stays null if the login response
     * set no such cookie, and it is passed unchanged to every task execution.
     */
    private String iSession = null;
    private TaskServlet iTask = new TaskServlet(); 

    /**
     * Creates the operation, loads the Factuur dataset and sets up the HTTP client.
     * 
     * @throws OperationException
     *             when the Factuur dataset cannot be loaded
     */
    public GenerateFactuur() throws OperationException {
        // A dataset lookup failure is wrapped in OperationException, so callers of the constructor
        // deal with one exception type.
        iXE = new XamEngine();
        iParams = new HashMap<String, Object>();
        try {
            iDsFactuur = iXE.getDataset("Factuur");
        } catch (DatasetException e) {
            throw new OperationException(e);
        }
        
    	// The client keeps its own cookie state, which httpLogin reads after the login request to
    	// find the session cookie.
    	connMan = new MultiThreadedHttpConnectionManager();
    	client = new HttpClient(connMan);
       	iLocalBase = ConfigurationProperties.get().get("LOCAL_BASE");
    }

    /**
     * This operation exposes no operators, so every name gives null.
     */
    public Operator getOperator(final String pName) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * nl.buildersenperformers.xam.engine.Operation#setParameter(java.lang.String
     * , java.lang.Object)
     */
    public void setParameter(final String pName, final Object pValue) throws OperationException {
        // Values are stored by name, so a later call with the same name replaces the earlier
        // value. task_id must be an Integer, because executeAsResultset casts it.
        iParams.put(pName, pValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * nl.buildersenperformers.xam.engine.Operation#setParameter(java.lang.String
     * , java.util.List)
     */
    public void setParameter(final String pName, final List<Object> pValue) {
        // List-valued parameters are ignored.
        ;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.buildersenperformers.xam.engine.Operation#canExecute()
     */
    public boolean canExecute() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * nl.buildersenperformers.xam.engine.Operation#supportsResultset()
     */
    public boolean supportsResultset() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * nl.buildersenperformers.xam.engine.Operation#executeAsResultset()
     */
    public ResultSet executeAsResultset() throws OperationException {
        PROCESS_LOGGER.start("Generate facturen", 1);

        // If task_id was never set this is null, and it is passed on as null to ListLeningDelen
        // and to every factuur record update.
        Integer taskId = (Integer) iParams.get("task_id");

        // Logging in before the loop makes the session id available to every executeVpTask call in
        // it.
        httpLogin();
        
        // haal alle lening delen
        Operation lLeningdelen = iDsFactuur.getOperation("ListLeningDelen");
        lLeningdelen.setParameter("task_id", taskId);
        ResultSet lRCLening = lLeningdelen.executeAsResultset();

        try {
            while (lRCLening.next()) {
                PROCESS_LOGGER.start("Generate Factuur voor lening: "
                        + lRCLening.getString("FR_LENINGNR"), 2);
                // only loan parts with templates get a task, the others are marked as skipped
                if (lRCLening.getInt("has_templates") > 0) {
	                // FACTUUR_NR may be null, and createVpTask then leaves the factuur_nr
	                // parameter unset.
	                int lTaskId = createVpTask(taskId, 
	                		lRCLening.getInt("ORG_ID"),
	                		lRCLening.getInt("PROJ_ID"),
	                		lRCLening.getInt("FR_ID"), 
	                		lRCLening.getInt("MEDEWERKER_ID"), 
	                		lRCLening.getInt("NOTA_ID"),
	                		lRCLening.getString("RUNDATE"),
	                		lRCLening.getString("TEMPLATE_TYPE"),
	                		lRCLening.getString("FACTS"),
	                		lRCLening.getString("FACTUUR_NR")
	                		);
	                // createVpTask returns 0 when CreateVpTask gave no row, and that 0 is still
	                // handed to executeVpTask.
	                executeVpTask(lTaskId);
	
	                PROCESS_LOGGER.complete("Generate Factuur voor lening: "
	                        + lRCLening.getString("FR_LENINGNR"), 2);
                } else {
                	skipFactuur(taskId, lRCLening.getInt("NOTA_ID"));
                    PROCESS_LOGGER.skip("Generate Factuur voor lening: "
                            + lRCLening.getString("FR_LENINGNR"), 2);
                }
            }

            PROCESS_LOGGER.complete("Generate Account Statement", 1);
            // The result set is returned with its cursor already past the last row, because the
            // loop consumed every row.
            return lRCLening;

        } catch (SQLException e) {
            // A failure while reading rows is logged and rethrown wrapped; tasks created for
            // earlier rows remain in place.
            String message = "Error Generating Account Statement";
            log4j.error(message, e);
            throw new OperationException(message, e);
        }
    }

    /**
     * Logs in to the local application and keeps the JSESSIONID for executing tasks.
     */
    private void httpLogin() throws OperationException {

    	
    	// Both credentials come from the configuration properties, not from the operation
    	// parameters.
    	String lUser = ConfigurationProperties.get().get("Cheyenne.username");
    	String lPassword = ConfigurationProperties.get().get("Cheyenne.password");
    	
    	String lUrl = iLocalBase + "/cheyenne" +
        "?cddid=main" +
        "&cmode=kpwindow_ventureplan";

    	// Username and password are URL-encoded as UTF-8, so characters such as & or = cannot
    	// break the query string; for example "a&b" becomes "a%26b".
    	lUrl += "&_username=" + URLEncoder.encode(lUser, StandardCharsets.UTF_8);
    	
    	// The debug line is written before the password is appended, so the log shows *** in its
    	// place.
    	if(log4j.isDebugEnabled())log4j.debug("Logging in with url: " + lUrl + "&_passwd=***");
    	
    	lUrl += "&_passwd=" +URLEncoder.encode(lPassword, StandardCharsets.UTF_8);
    	
    	GetMethod get = new GetMethod(lUrl);
    	try {
    	    // Any status other than 200 counts as a failure, including a redirect such as 302; the
    	    // response body is logged at info level and an OperationException is thrown.
    	    int statusCode = client.executeMethod(get);
    	    if (statusCode != HttpStatus.SC_OK) {
    	    	log4j.error("Method failed: "  + get.getStatusLine());
    		    String lContent = get.getResponseBodyAsString();
    		    log4j.info("Method body: \n" + lContent);

    	    	throw new OperationException("Method failed: "  + get.getStatusLine());
    	    }
    	    
    	    HttpState state = client.getState();
    	    
    		// Every cookie in the client state is checked; if several are named JSESSIONID the
    		// last one wins, and if none is, iSession keeps its earlier value.
    		Cookie[] lCookies = state.getCookies();
    		for(Cookie lCookie : lCookies) {
    			if(lCookie.getName().equals("JSESSIONID")) {

    				log4j.info("Got session id");
    				iSession = lCookie.getValue();
    			}
    		}
    		return;

    	} catch (IOException e) {
            String msg = "Error logging in";
            log4j.error(msg, e);
            throw new OperationException(msg, e);
    	} finally {
    	    // The finally block releases the connection on the success path, the failure status
    	    // path and the IOException path alike.
    	    get.releaseConnection();
    	}
    }

/**
 * Unlike login, a status other than 200 here is only logged and not thrown; only an IOException
 * leads to an OperationException.
 */
private void httpLogout() throws OperationException {

    	String lUrl = iLocalBase + "/jsp/logout.jsp";
    	
    	if(log4j.isDebugEnabled())log4j.debug("Logging out with url: " + lUrl);
    	
    	GetMethod get = new GetMethod(lUrl);
    	try {
    	    int statusCode = client.executeMethod(get);
    	    if (statusCode != HttpStatus.SC_OK) {
    	    	log4j.error("Method failed: "  + get.getStatusLine());
    		    String lContent = get.getResponseBodyAsString();
    		    log4j.info("Method body: \n" + lContent);

    	    }
    	    
    	    return;

    	} catch (IOException e) {
            String msg = "Error logging in";
            log4j.error(msg, e);
            throw new OperationException(msg, e);
    	} finally {
    	    get.releaseConnection();
    	}
    }

private void executeVpTask(int task_id) throws OperationException {
		// Delegates to the TaskServlet, passing null as the second argument and the session id
		// stored at login.
		iTask.execute(task_id, null, iSession);
	}

	/**
     * Creates the Ventureplan task for a loan part, optionally adds a workflow
     * and updates the factuur record.
     * 
     * @return the id of the created task, or 0 when no task was created
     */
    private int createVpTask(Integer pXamTaskId, int pOrgId, int pProjId, int pFrId, int pMedewerkerid,
            int pNotaId, String pRunDate, String templateType, String facts, String factuurNr)
            throws OperationException {
        // The run date, transactions and template type are always set. factuur_nr is set only when
        // it is non-null, so the operation sees the parameter as absent rather than null.
        Operation lCreateVpTask = iDsFactuur.getOperation("CreateVpTask");
        lCreateVpTask.setParameter("fr_id", pFrId);
        lCreateVpTask.setParameter("medewerker_id", pMedewerkerid);
        lCreateVpTask.setParameter(cRunDate, pRunDate);
        lCreateVpTask.setParameter("trxs", facts);
    	lCreateVpTask.setParameter("template_type", templateType);
        if (factuurNr != null) {
            lCreateVpTask.setParameter("factuur_nr", factuurNr);
        }
        ResultSet lRCTask = lCreateVpTask.executeAsResultset();

        Operation lCreateWF = iDsFactuur.getOperation("CreateWF");
        Operation lUpdateWF = iDsFactuur.getOperation("UpdateWF");
        Operation lUpdateFactuur = iDsFactuur.getOperation("UpdateRecord");

        try {
	        // Only the first row of the CreateVpTask result is used; DOC_ID and TASK_ID are both
	        // read from it.
	        if (lRCTask.next()) {
	            int lWfwId = 0;
	            int lDocId = lRCTask.getInt("DOC_ID");
	            // The workflow is added whenever the properties contain the useWF key, whatever
	            // its value, so setProperties must have been called first.
	            if(iProperties.containsKey("useWF")) {
	            	// add workflow
	            	lCreateWF.setParameter("medewerker_id", pMedewerkerid);
	            	lCreateWF.setParameter("org_id", pOrgId);
	            	lCreateWF.setParameter("proj_id", pProjId);
	            	lCreateWF.setParameter("fr_id", pFrId);
	            	ResultSet lRSCreateWF = lCreateWF.executeAsResultset();
	            	lRSCreateWF.next();
	            	
	            	// The workflow id from the first CreateWF row is linked to the new document
	            	// through UpdateWF before the factuur record is written.
	            	lWfwId = lRSCreateWF.getInt("P_WFW_ID");
	                lUpdateWF.setParameter("wfw_id", lWfwId);
	                lUpdateWF.setParameter("doc_id", lDocId);
	                lUpdateWF.executeAsValueMap();
	            }
	            // update the factuur record
	            lUpdateFactuur.setParameter("task_id", pXamTaskId);
	            lUpdateFactuur.setParameter("nota_id", pNotaId);
	            lUpdateFactuur.setParameter("wfw_id", lWfwId);
	            lUpdateFactuur.setParameter("doc_id", lDocId);
	            lUpdateFactuur.executeAsValueMap();
	            
	            return lRCTask.getInt("TASK_ID");
	        }
	        // 0 means CreateVpTask returned no row; in that case the factuur record is left
	        // unchanged.
	        return 0;
        } catch (SQLException e) {
            String message = "Error creating task";
            log4j.error(message, e);
            throw new OperationException(message, e);
        }
    }

    /**
     * Marks a loan part without templates by writing -1 for both the workflow id and the document
     * id of its factuur record.
     */
    private void skipFactuur(Integer pXamTaskId, int pNotaId)
    		throws OperationException {
    	try {
	        Operation lUpdateFactuur = iDsFactuur.getOperation("UpdateRecord");
            lUpdateFactuur.setParameter("task_id", pXamTaskId);
            lUpdateFactuur.setParameter("nota_id", pNotaId);
            lUpdateFactuur.setParameter("wfw_id", -1);
            lUpdateFactuur.setParameter("doc_id", -1);
            lUpdateFactuur.executeAsValueMap();
    	} catch (OperationException e) {
    		// An update failure is logged and rethrown with a message that names the skip step.
    		String message = "Error skipping factuur";
    	    log4j.error(message, e);
    	    throw new OperationException(message, e);
    	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * nl.buildersenperformers.xam.engine.Operation#executeAsValueMap()
     */
    public Map<String, List<Object>> executeAsValueMap() throws OperationException {
        // No value map is produced; callers must use executeAsResultset.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * nl.buildersenperformers.xam.engine.Operation#executeAsValueList()
     */
    public List<Map<String, Object>> executeAsValueList() throws OperationException {
        // The full generation runs, but its result is only logged and null is returned.
        ResultSet lResult = executeAsResultset();
        log4j.info("Resultset: " + lResult);
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.buildersenperformers.xam.engine.Operation#close()
     */
    public void close() {
    }

    public void setProperties(final Properties pProperties) {
        // createVpTask reads these properties, so they must be set before executeAsResultset runs.
        iProperties = pProperties;
    }

    public void setDataset(final Dataset pDataset) {
        iDataset = pDataset;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.buildersenperformers.xam.engine.Operation#getDescription()
     */
    public String getDescription() {
        return "Creates the yeraly account statements";
    }
}
