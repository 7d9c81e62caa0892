/*
 * Pairs a context id with a workflow id as a plain mutable holder; the no-argument constructor
 * leaves both at 0.
 */
package nl.talvanix.ventureplan.jobs.onboarding.domain;

public class TypeContext {
  private long contextId;
  private long workflowId;

  public TypeContext() { }

  public TypeContext(long contextId, long workflowId) {
    this.contextId = contextId;
    this.workflowId = workflowId;
  }

  public long getContextId() { return this.contextId; }
  public void setContextId(long contextId) { this.contextId = contextId; }
  public long getWorkflowId() { return this.workflowId; }
  public void setWorkflowId(long workflowId) { this.workflowId = workflowId; }
}
