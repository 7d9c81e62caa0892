/*
 * Immutable outcome of processing one queue item: a Status, an error code and details for the
 * non-success cases, and the time taken in milliseconds.
 */
package nl.talvanix.ventureplan.jobs.onboarding.domain;

/**
 * Uitkomst van de verwerking van een enkel queue-item.
 */
public class ProcessingResult {
  /**
   * ProcessQueueOperation counts SUCCESS as completed and REJECTED as rejected, while ERROR adds
   * only to claimed.
   */
  public enum Status { SUCCESS, REJECTED, ERROR }

  private final Status status;
  private final String errorCode;
  private final String errorDetails;
  private final long durationMs;

  public ProcessingResult(Status status, String errorCode, String errorDetails, long durationMs) {
    this.status = status;
    this.errorCode = errorCode;
    this.errorDetails = errorDetails;
    this.durationMs = durationMs;
  }

  public Status getStatus() { return this.status; }
  public String getErrorCode() { return this.errorCode; }
  public String getErrorDetails() { return this.errorDetails; }
  public long getDurationMs() { return this.durationMs; }
}
