/*
 * Exposes one operation, processQueue, through the XAM Dataset interface. Each matching
 * getOperation call builds a new ProcessQueueOperation and hands it the Properties stored by
 * setProperties, so setProperties has to run first or the operation receives null. The create,
 * read, update, delete and list accessors and getDocumentation return null, and any other
 * operation name also yields null.
 */
package nl.talvanix.ventureplan.jobs.onboarding.dataset;

import java.util.ArrayList;
import java.util.List;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.knowledgeplaza.util.Properties;
import nl.talvanix.ventureplan.jobs.onboarding.operation.ProcessQueueOperation;

/**
 * Dataset die de operatie "processQueue" aanbiedt om queue-items
 * van het onboarding-proces te verwerken.
 */
public class OnboardingDataset implements Dataset {
  /**
   * The same reference is handed to every operation created after it is set; each setProperties
   * call replaces it.
   */
  private Properties properties;

  public Operation getCreate() throws OperationException {
    return null;
  }

  public Operation getDelete() throws OperationException {
    return null;
  }

  public String getDescription() {
    return "Onboarding queue processing";
  }

  public String getDocumentation() {
    return null;
  }

  public Operation getList() throws OperationException {
    return null;
  }

  @Override
  public Operation getOperation(String name) throws OperationException {
    // The name match is exact and case-sensitive, so "ProcessQueue" returns null.
    if ("processQueue".equals(name)) {
      ProcessQueueOperation op = new ProcessQueueOperation();
      op.setProperties(this.properties);
      return op;
    }
    return null;
  }

  @Override
  public Operation getRead() throws OperationException {
    return null;
  }

  public Operation getUpdate() throws OperationException {
    return null;
  }

  public List<String> listOperations() {
    // A new list is built on every call, so callers may change it; its names have to match the
    // name checked in getOperation.
    List<String> ops = new ArrayList<>();
    ops.add("processQueue");
    return ops;
  }

  /**
   * Properties injectie; worden doorgegeven aan de aangemaakte operaties.
   */
  public void setProperties(Properties pProperties) {
    this.properties = pProperties;
  }
}
