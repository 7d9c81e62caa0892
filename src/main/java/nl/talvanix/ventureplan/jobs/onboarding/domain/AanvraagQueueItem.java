/*
 * Holds one row of the request queue as mutable fields with no validation; the no-argument
 * constructor leaves the ids at 0 and the rest null. In the processing service, queueId identifies
 * the row for the dataset operations and the status updates. payloadJson is parsed as a JSON
 * object of answers, and the email and KvK values feed the intake data and the log lines.
 */
package nl.talvanix.ventureplan.jobs.onboarding.domain;

import java.time.OffsetDateTime;

/**
 * Domeinmodel voor een queue-regel.
 */
public class AanvraagQueueItem {
  private long queueId;
  private long aanvraagTypeId;
  private String requesterEmail;
  private String requesterKvk;
  private String payloadJson;
  private OffsetDateTime createdAt;

  public AanvraagQueueItem() {}

  public AanvraagQueueItem(long queueId, long aanvraagTypeId, String requesterEmail, String requesterKvk,
      String payloadJson, OffsetDateTime createdAt) {
    this.queueId = queueId;
    this.aanvraagTypeId = aanvraagTypeId;
    this.requesterEmail = requesterEmail;
    this.requesterKvk = requesterKvk;
    this.payloadJson = payloadJson;
    this.createdAt = createdAt;
  }

  public long getQueueId() { return this.queueId; }
  public void setQueueId(long queueId) { this.queueId = queueId; }
  public long getAanvraagTypeId() { return this.aanvraagTypeId; }
  public void setAanvraagTypeId(long aanvraagTypeId) { this.aanvraagTypeId = aanvraagTypeId; }
  public String getRequesterEmail() { return this.requesterEmail; }
  public void setRequesterEmail(String requesterEmail) { this.requesterEmail = requesterEmail; }
  public String getRequesterKvk() { return this.requesterKvk; }
  public void setRequesterKvk(String requesterKvk) { this.requesterKvk = requesterKvk; }
  public String getPayloadJson() { return this.payloadJson; }
  public void setPayloadJson(String payloadJson) { this.payloadJson = payloadJson; }
  public OffsetDateTime getCreatedAt() { return this.createdAt; }
  public void setCreatedAt(OffsetDateTime createdAt) { this.createdAt = createdAt; }

  @Override
  public String toString() {
    // The full payload JSON and the requester email are written out, so any log line that prints
    // the item grows with the payload; null fields print as null.
    return new StringBuilder("AanvraagQueueItem [queueId=").append(this.queueId)
      .append(", aanvraagTypeId=").append(this.aanvraagTypeId)
      .append(", requesterEmail=").append(this.requesterEmail)
      .append(", requesterKvk=").append(this.requesterKvk)
      .append(", payloadJson=").append(this.payloadJson)
      .append(", createdAt=").append(this.createdAt).append("]").toString();
  }
}
