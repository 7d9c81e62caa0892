/*
 * Carries the totals of one queue processing run: how many items were claimed, completed and
 * rejected, and how long the run took in milliseconds. The class is a plain holder and does not
 * check that the counts add up.
 */
package nl.talvanix.ventureplan.jobs.onboarding.domain;

public class ProcessingSummary {
  private long claimed;
  private long completed;
  private long rejected;
  private long durationMs;

  public ProcessingSummary() { }

  public ProcessingSummary(long claimed, long completed, long rejected, long durationMs) {
    this.claimed = claimed;
    this.completed = completed;
    this.rejected = rejected;
    this.durationMs = durationMs;
  }

  public long getClaimed() { return this.claimed; }
  public void setClaimed(long claimed) { this.claimed = claimed; }
  public long getCompleted() { return this.completed; }
  public void setCompleted(long completed) { this.completed = completed; }
  public long getRejected() { return this.rejected; }
  public void setRejected(long rejected) { this.rejected = rejected; }
  public long getDurationMs() { return this.durationMs; }
  public void setDurationMs(long durationMs) { this.durationMs = durationMs; }
}
