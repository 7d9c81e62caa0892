/*
 * Books monthly premium revenue as financial facts. executeAsResultset sets a default run date,
 * runs the Nota dataset's TruncateRenteLog operation, and then calls processLening. processLening
 * lists accrued premiums from the Lening dataset and runs CreateFinFact once for each row with a
 * nonzero amount. The method then returns the rows of ListRenteLog. Values passed to setParameter
 * and the properties passed to setProperties are the shared state read during processing, so both
 * must be supplied before execution. executeAsValueList wraps the same run and copies its result
 * set into a list of maps keyed by column name.
 */
package nl.talvanix.ventureplan.jobs.interest;

import com.ibm.icu.text.SimpleDateFormat;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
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
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

/**
 * Operation used to calculate premie revenue on the accrued premie.
 * 
 */
public class MonthylyPremieRevenueOperation implements Operation
{
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Central (optional) xamengine Process logger.
	 */
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(MonthylyPremieRevenueOperation.class);

	/***/
	private static final String cRunDate = "rundate";

	/***/
	private static final String cMedewerkerId = "medewerker_id";

	/***/
	private XamEngine iXE = null;

	/***/
	private Dataset iDsNota = null;

	/***/
	private Dataset iDsRc = null;

	/** */
	private Dataset iDsLening = null;

	/** */
	private Dataset iDataset;

	/***/
	private Map<String, Object> iParams;

	/***/
	private Properties iProperties;

	// ---------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------
	/**
	 * Constructor.
	 */
	public MonthylyPremieRevenueOperation() throws OperationException
	{
		// The datasets are resolved once per instance. A DatasetException from any lookup becomes
		// an OperationException, so construction fails as a whole.
		this.iXE = new XamEngine();
		try
		{
			this.iDsNota = this.iXE.getDataset("Nota");
			this.iDsLening = this.iXE.getDataset("Lening");
			this.iDsRc = this.iXE.getDataset("RC");
		}
		catch (DatasetException e)
		{
			throw new OperationException(e);
		}
		this.iParams = new HashMap<String, Object>();
	}

	// ---------------------------------------------------------------------------
	// Operation interface implementations
	// ---------------------------------------------------------------------------
	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see nl.buildersenperformers.xam.engine.Operation#canExecute()
	 */
	public boolean canExecute()
	{
		return true;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see nl.buildersenperformers.xam.engine.Operation#close()
	 */
	public void close()
	{
		// nothing to do
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see nl.buildersenperformers.xam.engine.Operation#executeAsResultset()
	 */
	public ResultSet executeAsResultset() throws OperationException
	{
		List<Map<String, Object>> lResult = new ArrayList<Map<String, Object>>();

		// Log the properties from the dataset definition
		log4j.info("Properties from ds def: " + this.iProperties);

		// Initialize default property values
		if (!this.iParams.containsKey(cRunDate) || this.iParams.get(cRunDate) == null)
		{
			SimpleDateFormat lFmt = new SimpleDateFormat("yyyy-MM-dd");
			// The default is today's date as year-month-day text. It is stored in iParams, so
			// later runs on the same instance reuse this date instead of taking a new one.
			this.iParams.put(cRunDate, lFmt.format(new Date()));
			log4j.warn("parameter bookdate not set, defaulting to: " + this.iParams.get(cRunDate));
		}

		// Clear log table
		truncateLog();

		// Process Leningdelen
		processLening(lResult);

		// execute rente log list...
		Operation lORenteLog = this.iDsNota.getOperation("ListRenteLog");
		// This list runs only after the truncate step and after every fin fact has been created.
		// The caller receives its result set as is and must close it.
		return lORenteLog.executeAsResultset();
	}

	// ---------------------------------------------------------------------------
	// Public operation
	// ---------------------------------------------------------------------------
	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see nl.buildersenperformers.xam.engine.Operation#executeAsValueList()
	 */
	public List<Map<String, Object>> executeAsValueList() throws OperationException
	{
		List<Map<String, Object>> lResultList = new ArrayList<Map<String, Object>>();
		List<String> lColumnNames = new ArrayList<String>();

		// executeAsResultset performs the whole job, so each call here runs TruncateRenteLog and
		// creates the fin facts again before any rows are copied.
		try (ResultSet lResult = executeAsResultset())
		{
			ResultSetMetaData lMetaData = lResult.getMetaData();
			int lColumnCount = lMetaData.getColumnCount();
			for (int i = 1; i <= lColumnCount; i++)
			{
				// Metadata column indexes start at 1. The map keys are the values returned by
				// getColumnName, not the column labels.
				lColumnNames.add(lMetaData.getColumnName(i));
			}

			while (lResult.next())
			{
				Map<String, Object> lResultRow = new HashMap<String, Object>();
				for (String lColumnName : lColumnNames)
				{
					// Each row gets a new map. If two columns share a name, getObject returns the
					// first match and the map keeps only one entry for that name.
					lResultRow.put(lColumnName, lResult.getObject(lColumnName));
				}
				lResultList.add(lResultRow);
			}
		}
		catch (SQLException e)
		{
			// By this point the try-with-resources block has already closed the result set.
			throw new OperationException(e);
		}
		return lResultList;
	}

	/**
	 * {@inheritDoc} This operation returns nothing.
	 * 
	 * @see nl.buildersenperformers.xam.engine.Operation#executeAsValueMap()
	 */
	public Map<String, List<Object>> executeAsValueMap() throws OperationException
	{
		// Callers get null here, not an empty map.
		return null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see nl.buildersenperformers.xam.engine.Operation#getDescription()
	 */
	public String getDescription()
	{
		return "Creates monthly finfacts for interest revenue";
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see nl.buildersenperformers.xam.engine.Operator#getOperator(java.lang.String)
	 */
	public Operator getOperator(String pName)
	{
		return null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see nl.buildersenperformers.xam.engine.Operation#setDataset(nl.buildersenperformers.xam.engine.Dataset
	 *      )
	 */
	public void setDataset(Dataset pDS)
	{
		this.iDataset = pDS;
	}

	// ---------------------------------------------------------------------------
	// Operator interface implementations
	// ---------------------------------------------------------------------------
	/**
	 * The parameters used to configure this operation <br>
	 * 
	 * 
	 * {@inheritDoc}
	 * 
	 * @see nl.buildersenperformers.xam.engine.Operator#setParameter(java.lang.String, java.lang.Object)
	 */
	public void setParameter(String pKey, Object pValue) throws OperationException
	{
		this.iParams.put(pKey, pValue);
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see nl.buildersenperformers.xam.engine.Operator#setParameter(java.lang.String, java.util.List)
	 */
	public void setParameter(String pName, List<Object> pValue)
	{
		// parameter vallues are not compatible with this operation.
		// nothing to do
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see nl.buildersenperformers.xam.engine.Operation#setProperties(nl.knowledgeplaza.util.Properties)
	 */
	public void setProperties(Properties pProperties)
	{
		this.iProperties = pProperties;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see nl.buildersenperformers.xam.engine.Operation#supportsResultset()
	 */
	public boolean supportsResultset()
	{
		return true;
	}

	/***/
	private void truncateLog() throws OperationException
	{
		// The Nota dataset's TruncateRenteLog operation is run only for its effect; its return
		// value is ignored.
		Operation lOTruncLog = this.iDsNota.getOperation("TruncateRenteLog");
		lOTruncLog.executeAsValueMap();
	}

	/**
	 * Execute premie revenue 
	 * 
	 * @param pResult
	 * @throws OperationException
	 */
	public void processLening(List<Map<String, Object>> pResult) throws OperationException
	{
		// The loop is reported as one progress step named Leningen. The complete call at the end
		// uses the same name and number.
		PROCESS_LOGGER.start("Leningen", 1);

		Operation lLeningRegels = this.iDsLening.getOperation("ListOpgebouwdePremie");
		// The run date is passed to the listing under the parameter name bookdate.
		lLeningRegels.setParameter("bookdate", iParams.get(cRunDate));
		// medewerker_id must be set as a String of decimal digits. If it is absent, parseInt(null)
		// throws NumberFormatException; a non-String value throws ClassCastException. Either way
		// the listing never runs.
		Integer lMedewerker = Integer.parseInt((String) iParams.get(cMedewerkerId));

		try (ResultSet lRentes = lLeningRegels.executeAsResultset())
		{
			// Every row reads the LeningPremieCode property, so setProperties must have been
			// called whenever the listing returns rows.
			while (lRentes.next())
			{
				// getDouble yields 0.0 for an SQL NULL, so a NULL premium is skipped by the zero
				// test below, just like a real zero.
				Double lPremie = lRentes.getDouble("PREMIE");

				// getInt likewise reads a NULL FR_ID as 0.
				Integer lFrId = lRentes.getInt("FR_ID");

				// Loop through resultset and create fin. facts
				String lPremieCode = iProperties.getProperty("LeningPremieCode");

				// Example: PREMIE 125.50 with FR_ID 42 creates one fin fact with waarde 125.5 for
				// fr_id 42, while PREMIE 0 creates nothing. The test is exact equality, so a tiny
				// amount such as 0.001 is still booked.
				if (lPremie != null && lPremie.doubleValue() != 0.0)
				{
					Operation lFinFact = this.iDsNota.getOperation("CreateFinFact");
					lFinFact.setParameter("code", lPremieCode);
					lFinFact.setParameter("fr_id", lFrId);
					lFinFact.setParameter("waarde", lPremie);
					lFinFact.setParameter("bookdate", iParams.get(cRunDate));
					lFinFact.setParameter("medewerker_id", lMedewerker);
					// The operation is looked up again for each qualifying row and run only for
					// its effect; the returned map is ignored.
					lFinFact.executeAsValueMap();
				}
			}
		}
		catch (SQLException e)
		{
			String message = "Error processing lening premies";
			log4j.error(message, e);
			// The cause is logged and then rethrown wrapped in an OperationException, so the
			// complete call below is skipped.
			throw new OperationException(message, e);
		}
		// This line is reached only when every row was read without an exception.
		PROCESS_LOGGER.complete("Leningen", 1);
	}
}
