/*
 * Runs one pass over the onboarding queue: QueueDao fetches up to limit items, one ItemProcessor
 * handles them in turn, and a ProcessingSummary tallies the outcomes. executeAsValueMap is the one
 * method that does work; the result-set and value-list variants return null. QueueDao and
 * ItemProcessor are both built from the Properties passed to setProperties. Each key of the
 * returned map holds a one-element list, which matches the engine's shape of a map of value
 * columns.
 */
package nl.talvanix.ventureplan.jobs.onboarding.operation;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.Operator;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;
import nl.talvanix.ventureplan.jobs.onboarding.adapter.QueueDao;
import nl.talvanix.ventureplan.jobs.onboarding.domain.AanvraagQueueItem;
import nl.talvanix.ventureplan.jobs.onboarding.domain.ProcessingResult;
import nl.talvanix.ventureplan.jobs.onboarding.domain.ProcessingSummary;
import nl.talvanix.ventureplan.jobs.onboarding.service.ItemProcessor;

import org.apache.log4j.Logger;

/**
 * Operatie "processQueue": haalt een batch queue-items op (parameter limit, standaard 10) en
 * verwerkt elk item; het resultaat is de samenvatting als claimed, completed, rejected en
 * duration_ms.
 */
public class ProcessQueueOperation implements Operation {
  private static Logger log4j = Log4jUtil.createLogger();
  private static final int DEFAULT_LIMIT = 10;

  /**
   * Parameters by name; only limit is read, and setting a name again keeps the last value.
   */
  private Map<String, Object> iParams = new HashMap<String, Object>();
  private Properties properties;
  private Dataset dataset;

  public Operator getOperator(String pName) {
    return null;
  }

  public void setParameter(String pName, Object pValue) throws OperationException {
    iParams.put(pName, pValue);
  }

  public void setParameter(String pName, List<Object> pValue) {
  }

  public boolean canExecute() {
    return true;
  }

  public boolean supportsResultset() {
    return false;
  }

  public ResultSet executeAsResultset() throws OperationException {
    return null;
  }

  public Map<String, List<Object>> executeAsValueMap() throws OperationException {
    long start = System.currentTimeMillis();
    Object limitParam = iParams.get("limit");
    // String.valueOf lets limit arrive as a String or an Integer: "25" and 25 both give 25, an
    // absent limit gives 10, and non-numeric text throws NumberFormatException.
    int limit = limitParam == null ? DEFAULT_LIMIT : Integer.parseInt(String.valueOf(limitParam));

    ProcessingSummary summary = new ProcessingSummary();
    // One processor instance serves the whole batch.
    ItemProcessor processor = new ItemProcessor(this.properties);
    // The batch is fetched once, so claimed counts the items actually returned and stays below
    // limit when the queue holds fewer.
    for (AanvraagQueueItem item : new QueueDao(this.properties).fetchNextBatch(limit)) {
      // claimed equals completed plus rejected plus all other outcomes; for example 3 SUCCESS, 1
      // REJECTED and 1 ERROR give claimed 5, completed 3, rejected 1.
      summary.setClaimed(summary.getClaimed() + 1);
      ProcessingResult result = processor.process(item);
      if (result.getStatus() == ProcessingResult.Status.SUCCESS) {
        summary.setCompleted(summary.getCompleted() + 1);
      } else if (result.getStatus() == ProcessingResult.Status.REJECTED) {
        summary.setRejected(summary.getRejected() + 1);
      }
    }
    // The duration is wall-clock time covering the fetch and the processing of the whole batch.
    summary.setDurationMs(System.currentTimeMillis() - start);
    log4j.info("Queue processed: claimed=" + summary.getClaimed() + ", completed=" + summary.getCompleted()
      + ", rejected=" + summary.getRejected() + ", duration_ms=" + summary.getDurationMs());

    // A LinkedHashMap keeps the key order claimed, completed, rejected, duration_ms for callers
    // that read the columns in order.
    Map<String, List<Object>> out = new LinkedHashMap<String, List<Object>>();
    out.put("claimed", Collections.singletonList(summary.getClaimed()));
    out.put("completed", Collections.singletonList(summary.getCompleted()));
    out.put("rejected", Collections.singletonList(summary.getRejected()));
    out.put("duration_ms", Collections.singletonList(summary.getDurationMs()));
    return out;
  }

  public List<Map<String, Object>> executeAsValueList() throws OperationException {
    return null;
  }

  public void close() {
  }

  public void setProperties(Properties pProperties) {
    this.properties = pProperties;
  }

  public void setDataset(Dataset pDataset) {
    this.dataset = pDataset;
  }

  public String getDescription() {
    return "Verwerkt de onboarding queue";
  }
}
