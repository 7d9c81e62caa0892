/*
 * Handles one queue item. It parses the JSON payload, runs the ProcessQueueItem operation of the
 * Klantportaal dataset for the item's queue_id and checks result_code and aanvraag_id in the
 * returned value map. When an aanvraag was created it writes the payload to disk through
 * QtTextDiskPersister, and finally it records the outcome with the QueueStatusUpdate operation of
 * the Aanvraag dataset. Each handled outcome maps to a ProcessingResult and a queue status of
 * rejected, error or completed. Failures of the status update itself are logged and swallowed, so
 * they never change the returned result, whose duration is always 0.
 */
package nl.talvanix.ventureplan.jobs.onboarding.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.DatasetException;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;
import nl.talvanix.ventureplan.jobs.onboarding.domain.AanvraagQueueItem;
import nl.talvanix.ventureplan.jobs.onboarding.domain.IntakeData;
import nl.talvanix.ventureplan.jobs.onboarding.domain.ProcessingResult;

import org.apache.log4j.Logger;

/**
 * Verwerkt een enkel queue-item via de Klantportaal-dataset en slaat bij
 * een aangemaakte aanvraag de payload op disk op.
 * Na afloop (succes, afwijzing of fout) wordt de queue-status bijgewerkt via de Aanvraag-dataset.
 */
public class ItemProcessor {
  private static Logger log4j = Log4jUtil.createLogger();
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private final Properties properties;

  public ItemProcessor(Properties properties) {
    this.properties = properties;
  }

  public ProcessingResult process(AanvraagQueueItem item) {
    if (log4j.isInfoEnabled() && item != null) {
      log4j.info("Start processing queue_id=" + item.getQueueId() + ", aanvraag_type_id="
        + item.getAanvraagTypeId() + ", email=" + item.getRequesterEmail());
    }

    JsonNode payload = parseJsonNode(item == null ? null : item.getPayloadJson());
    // Only a payload that is present but cannot be parsed is rejected; a null payload goes on with
    // an empty answer map. For example, payloadJson "{" gives a null tree, and the item is
    // rejected with INVALID_JSON.
    if (item != null && item.getPayloadJson() != null && payload == null) {
      log4j.warn("Invalid JSON payload for queue_id=" + (item == null ? null : item.getQueueId()));
      try {
        updateQueueStatus(item,
          "rejected",
          "INVALID_JSON",
          "Payload kon niet worden geparsed");
      } catch (Exception ex) {
        log4j.error("Status update failed", ex);
      }
      return new ProcessingResult(ProcessingResult.Status.REJECTED, "INVALID_JSON",
        "Payload kon niet worden geparsed", 0L);
    }

    IntakeData intake = buildIntakeData(item, payload);
    if (log4j.isDebugEnabled()) { log4j.debug("IntakeData: " + intake); }
    if (log4j.isInfoEnabled() && item != null) { log4j.info("Validations passed for queue_id=" + item.getQueueId()); }

    try {
      // Verwerk via de Klantportaal-dataset (operatie ProcessQueueItem).
      XamEngine xe = new XamEngine();
      Dataset ds = xe.getDataset("Klantportaal");
      Operation op = ds.getOperation("ProcessQueueItem");
      op.setProperties(this.properties);
      op.setParameter("queue_id", item.getQueueId());
      // Each key maps to a list of values; the helpers below read only the first element of that
      // list.
      Map<String, List<Object>> vm = op.executeAsValueMap();
      if (log4j.isInfoEnabled()) { log4j.info("Aanvraag verwerkt voor queue_id=" + item.getQueueId()
        + ", resultKeys=" + (vm == null ? null : vm.keySet())); }
      // A missing, empty or non-numeric result_code reads as 0 and counts as success. A value of
      // "2" gives 2, so the item is rejected with error_code and error_details from the map, or
      // with null where those are absent.
      long resultCode = getLong(vm, "result_code", 0);
      if (resultCode != 0) {
        String errCode = getString(vm, "error_code", null);
        String errDetails = getString(vm, "error_details", null);
        try { updateQueueStatus(item, "rejected", errCode, errDetails); } catch (Exception ex) { log4j.error("Status update failed", ex); }
        return new ProcessingResult(ProcessingResult.Status.REJECTED, errCode, errDetails, 0L);
      }

      // When aanvraag_id is missing or not above 0, the disk write is skipped and the item is
      // still marked completed.
      long aanvraagId = getLong(vm, "aanvraag_id", 0);
      if (aanvraagId > 0) {
        try {
          QtTextDiskPersister persister = new QtTextDiskPersister(this.properties);
          persister.persist(aanvraagId, payload);
        } catch (Exception ex) {
          // Falls back to the exception's string form, so error_details is never null here.
          String details = ex.getMessage() == null ? String.valueOf(ex) : ex.getMessage();
          log4j.error("QT_TEXT opslag naar disk mislukt voor queue_id=" + item.getQueueId()
            + ", aanvraag_id=" + aanvraagId, ex);
          try { updateQueueStatus(item, "error", "QT_TEXT_STORE_FAILED", details); } catch (Exception ex2) { log4j.error("Status update failed", ex2); }
          return new ProcessingResult(ProcessingResult.Status.ERROR, "QT_TEXT_STORE_FAILED", details, 0L);
        }
      }

      // Completed is recorded only after the disk write has succeeded or was not needed.
      try { updateQueueStatus(item, "completed", null, null); } catch (Exception ex) { log4j.error("Status update failed", ex); }
      return new ProcessingResult(ProcessingResult.Status.SUCCESS, null, null, 0L);
    } catch (OperationException e) {
      // A message such as "DUPLICATE_KVK already exists" yields the code DUPLICATE_KVK; "Timeout
      // occurred" yields null, which becomes PROCESS_FAILED.
      String code = extractErrorCode(e == null ? null : e.getMessage());
      log4j.error("Aanvraagverwerking fout (operation)", e);
      try { updateQueueStatus(item, "error", code == null ? "PROCESS_FAILED" : code, e.getMessage()); } catch (Exception ex) { log4j.error("Status update failed", ex); }
      return new ProcessingResult(ProcessingResult.Status.ERROR, code == null ? "PROCESS_FAILED" : code, e.getMessage(), 0L);
    } catch (DatasetException e) {
      String code = extractErrorCode(e == null ? null : e.getMessage());
      log4j.error("Aanvraagverwerking fout (dataset)", e);
      try { updateQueueStatus(item, "error", code == null ? "PROCESS_FAILED" : code, e.getMessage()); } catch (Exception ex) { log4j.error("Status update failed", ex); }
      return new ProcessingResult(ProcessingResult.Status.ERROR, code == null ? "PROCESS_FAILED" : code, e.getMessage(), 0L);
    }
  }

  /**
   * A null input returns null without logging. Malformed JSON is logged and also returns null, and
   * process tells the two apart by checking whether the raw string was null.
   */
  private JsonNode parseJsonNode(String json) {
    if (json == null) return null;
    try { return MAPPER.readTree(json); } catch (Exception e) { log4j.error("Payload kon niet worden geparsed", e); return null; }
  }

  private IntakeData buildIntakeData(AanvraagQueueItem item, JsonNode payload) {
    String email = item == null ? null : item.getRequesterEmail();
    String kvk = item == null ? null : item.getRequesterKvk();
    Map<String, String> answers = payloadToMap(payload);
    return new IntakeData(email, Optional.ofNullable(kvk), answers);
  }

  /**
   * A payload that is not a JSON object gives an empty map. Each top-level field becomes text
   * through asText, so 5 becomes "5" and true becomes "true". A JSON null becomes a null value,
   * and nested objects or arrays become an empty string.
   */
  private Map<String, String> payloadToMap(JsonNode node) {
    Map<String, String> out = new HashMap<String, String>();
    if (node == null || !node.isObject()) return out;
    Iterator<Map.Entry<String, JsonNode>> it = node.fields();
    while (it.hasNext()) {
      Map.Entry<String, JsonNode> e = it.next();
      JsonNode v = e.getValue();
      String val = v == null || v.isNull() ? null : v.asText();
      out.put(e.getKey(), val);
    }
    return out;
  }

  /**
   * Converts the first value through its string form, so an Integer 42 and the string "42" both
   * give 42. A missing key, an empty list, a null value or an unparseable string such as "abc"
   * returns the default.
   */
  private long getLong(Map<String, List<Object>> vm, String key, long defaultValue) {
    try {
      if (vm == null || key == null) return defaultValue;
      if (!vm.containsKey(key) || vm.get(key) == null || vm.get(key).isEmpty()) return defaultValue;
      Object val = vm.get(key).get(0);
      if (val == null) return defaultValue;
      return Long.parseLong(String.valueOf(val));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * Does the same lookup as getLong but returns the first value's string form, so only an absent
   * or null value falls back to the default.
   */
  private String getString(Map<String, List<Object>> vm, String key, String defaultValue) {
    try {
      if (vm == null || key == null) return defaultValue;
      if (!vm.containsKey(key) || vm.get(key) == null || vm.get(key).isEmpty()) return defaultValue;
      Object val = vm.get(key).get(0);
      if (val == null) return defaultValue;
      return String.valueOf(val);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * A null item makes this a no-op. error_code and error_details are set only when given, so a
   * completed update sends just queue_id and status. Engine exceptions propagate, and every caller
   * in process catches them and only logs them.
   */
  private void updateQueueStatus(AanvraagQueueItem item, String status, String errorCode, String errorDetails)
      throws OperationException, DatasetException {
    if (item == null) { return; }
    XamEngine xe = new XamEngine();
    Dataset ds = xe.getDataset("Aanvraag");
    Operation op = ds.getOperation("QueueStatusUpdate");
    op.setProperties(this.properties);
    op.setParameter("queue_id", item.getQueueId());
    op.setParameter("status", status);
    if (errorCode != null) { op.setParameter("error_code", errorCode); }
    if (errorDetails != null) { op.setParameter("error_details", errorDetails); }
    op.executeAsValueMap();
  }

  /**
   * Probeer een eenvoudige error_code uit het bericht te halen met formaat
   * "ERROR_CODE details...". Als geen code wordt herkend, wordt null teruggegeven.
   */
  private String extractErrorCode(String message) {
    // Worked cases: "  TIMEOUT" trims to TIMEOUT, which is returned. "E42: bad input" has the head
    // "E42:", whose colon fails the pattern, so the result is null. A blank message leaves an
    // empty head and also gives null.
    if (message == null) return null;
    String m = message.trim();
    int sp = m.indexOf(' ');
    String head = sp > 0 ? m.substring(0, sp) : m;
    // Alleen hoofdletters/cijfers/underscore toestaan als error_code
    if (head.matches("[A-Z0-9_]+")) {
      return head;
    }
    return null;
  }
}
