/*
 * Books start-of-year premium facts from yearly accrued loan premiums. executeAsResultset defaults
 * the run date and runs the Nota dataset's TruncateRenteLog operation. It then calls processRC,
 * which reads ListYearlyOpgebouwdePremie from the Lening dataset and runs CreateFinFactStartOfYear
 * for each row with a nonzero RENTE_DEBET. The rows of ListRenteLog are returned at the end.
 * Parameters from setParameter and properties from setProperties are the state read during
 * processing, so both must be set first. executeAsValueList repeats the whole run and turns the
 * returned rows into maps keyed by column name.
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

public class YearlyPremieOperation implements Operation
{
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Central (optional) xamengine Process logger.
	 */
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(YearlyPremieOperation.class);

	/***/
	private static final String cRunDate = "rundate";

	/***/
	private static final String cMedewerkerId = "medewerker_id";

	/***/
	private XamEngine iXE = null;

	/***/
	private Dataset iDsNota = null;

	/** */
	private Dataset iDsLening = null;

	/** */
	private Dataset iDataset;

	/***/
	private Map<String, Object> iParams;

	/***/
	private Properties iProperties;

	// ---------------------------------------------------------------------------
	// Operator interface implementation
	// ---------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public Operator getOperator(String pName)
	{
		// not implemented
		return null;
	}

	/**
	 * Constructor.
	 */
	public YearlyPremieOperation() throws OperationException
	{
		// Only the Nota and Lening datasets are resolved. A failed lookup turns into an
		// OperationException, so no instance is created.
		this.iXE = new XamEngine();

		try
		{
			this.iDsNota = this.iXE.getDataset("Nota");
			this.iDsLening = this.iXE.getDataset("Lening");
		}
		catch (DatasetException e)
		{
			throw new OperationException(e);
		}
		this.iParams = new HashMap<String, Object>();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setParameter(String pKey, Object pValue) throws OperationException
	{
		this.iParams.put(pKey, pValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setParameter(String pName, List<Object> pValue)
	{
		// no parameters involved
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean canExecute()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean supportsResultset()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public ResultSet executeAsResultset() throws OperationException
	{
		List<Map<String, Object>> lResult = new ArrayList<Map<String, Object>>();

		// log the properties from the dataset definition
		log4j.info("Properties from ds def: " + this.iProperties);

		// Initialize default property values
		if (!this.iParams.containsKey(cRunDate) || this.iParams.get(cRunDate) == null)
		{
			SimpleDateFormat lFmt = new SimpleDateFormat("yyyy-MM-dd");
			// The default is today's date as year-month-day text. It is kept in iParams, so later
			// runs on the same instance reuse it.
			this.iParams.put(cRunDate, lFmt.format(new Date()));
			log4j.warn("parameter bookdate not set, defaulting to: " + this.iParams.get(cRunDate));
		}

		// clear the log table
		truncateLog();

		// Process yearly lening premies
		processRC(lResult);

		// execute start of year log list...
		Operation lORenteLog = this.iDsNota.getOperation("ListRenteLog");
		// This list runs after the truncate step and after all start-of-year facts have been
		// created. The caller must close the returned result set.
		return lORenteLog.executeAsResultset();
	}

	/**
	 * Process the yearly accrued lening premies and create start of year finfacts.
	 * 
	 * @param pResult
	 * @throws OperationException
	 */
	private void processRC(List<Map<String, Object>> pResult) throws OperationException
	{
		PROCESS_LOGGER.start("Lening", 1);
		Operation lRCRegels = this.iDsLening.getOperation("ListYearlyOpgebouwdePremie");

		// The run date becomes the bookdate parameter of the listing and of every fact created
		// below.
		lRCRegels.setParameter("bookdate", iParams.get(cRunDate));
		// medewerker_id must be a String of decimal digits. A missing value throws
		// NumberFormatException and a non-String value throws ClassCastException, both before the
		// listing runs.
		Integer lMedewerker = Integer.parseInt((String) iParams.get(cMedewerkerId));

		try (ResultSet lRCRentes = lRCRegels.executeAsResultset())

		{
			while (lRCRentes.next())
			{

				Double lRente = null;

				// getInt returns 0 for a NULL FR_ID.
				Integer lFrId = lRCRentes.getInt("FR_ID");

				// Loop through resultset and create fin. facts
				String lRenteCode = null;
				// The property is read for every row, so setProperties must have been called
				// whenever the listing returns rows.
				lRenteCode = iProperties.getProperty("LeningYearPremieCode");
				// getDouble returns 0.0 for an SQL NULL, so NULL and zero amounts are both skipped
				// by the test below.
				lRente = lRCRentes.getDouble("RENTE_DEBET");

				// Example: RENTE_DEBET 80.00 with FR_ID 7 creates one start-of-year fact with
				// waarde 80.0 for fr_id 7, while 0.00 creates none.
				if (lRente != null && lRente.doubleValue() != 0.0)
				{
					Operation lFinFact = this.iDsNota.getOperation("CreateFinFactStartOfYear");
					lFinFact.setParameter("code", lRenteCode);
					lFinFact.setParameter("fr_id", lFrId);
					lFinFact.setParameter("waarde", lRente);
					lFinFact.setParameter("bookdate", iParams.get(cRunDate));
					lFinFact.setParameter("medewerker_id", lMedewerker);
					// The operation is run only for its effect; its returned map is ignored.
					lFinFact.executeAsValueMap();
				}

			}
		}
		catch (SQLException e)
		{
			String message = "Error processing premies";
			log4j.error(message, e);
			// The cause is logged and rethrown wrapped, which skips the complete call below.
			throw new OperationException(message, e);
		}
		// This line is reached only after every row was read without an exception. It uses the
		// same name and number as the start call.
		PROCESS_LOGGER.complete("Lening", 1);
	}

	/***/
	private void truncateLog() throws OperationException
	{
		Operation lOTruncLog = this.iDsNota.getOperation("TruncateRenteLog");
		lOTruncLog.executeAsValueMap();
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, List<Object>> executeAsValueMap() throws OperationException
	{
		// Callers receive null, not an empty map.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Map<String, Object>> executeAsValueList() throws OperationException
	{
		List<Map<String, Object>> lResultList = new ArrayList<Map<String, Object>>();
		List<String> lColumnNames = new ArrayList<String>();

		// This call repeats the truncate step and the fact creation before the rows are copied.
		try (ResultSet lResult = executeAsResultset())
		{
			ResultSetMetaData lMetaData = lResult.getMetaData();
			int lColumnCount = lMetaData.getColumnCount();
			for (int i = 1; i <= lColumnCount; i++)
			{
				lColumnNames.add(lMetaData.getColumnName(i));
			}

			while (lResult.next())
			{
				Map<String, Object> lResultRow = new HashMap<String, Object>();
				for (String lColumnName : lColumnNames)
				{
					// Each row gets a new map keyed by getColumnName. If two columns share a name,
					// getObject returns the first match and only one entry is kept.
					lResultRow.put(lColumnName, lResult.getObject(lColumnName));
				}
				lResultList.add(lResultRow);
			}
		}
		catch (SQLException e)
		{
			// The result set has already been closed by the try-with-resources block.
			throw new OperationException(e);
		}
		return lResultList;
	}

	/**
	 * {@inheritDoc}
	 */
	public void close()
	{
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	public void setProperties(Properties pProperties)
	{
		this.iProperties = pProperties;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataset(Dataset pDS)
	{
		this.iDataset = pDS;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription()
	{
		return "Creates the yearly interest fin.facts";
	}
}
