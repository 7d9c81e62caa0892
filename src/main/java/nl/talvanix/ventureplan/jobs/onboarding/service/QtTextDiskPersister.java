/*
 * Looks up the intake belonging to an aanvraag, lists that intake's text-answer rows through the
 * XAM "Aanvraag" dataset, and saves each answer whose question id maps to non-blank text in the
 * JSON payload as a text file through a CheyenneClient session. Login happens once, only after the
 * row list proves to have both id columns, while logout runs in the finally block on every path,
 * including the early returns before login. The private helpers read the first value of a
 * value-map column and coerce it to a long or string, turning any failure into a default.
 */
package nl.talvanix.ventureplan.jobs.onboarding.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.DatasetException;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

public class QtTextDiskPersister {

    /**
     * Shared by all instances; debug messages are built only when debug logging is enabled.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Passed to every XAM operation this class executes.
     */
    private final Properties properties;

    public QtTextDiskPersister(Properties properties) {
        this.properties = properties;
    }

    /**
     * Persists QT_TEXT answers to disk via Cheyenne mailforward.
     * If there are no eligible QT_TEXT rows, nothing is saved.
     */
    public void persist(long aanvraagId, JsonNode payload) throws OperationException, DatasetException {
        // Created before the try so the finally block can always call logout on it.
        CheyenneClient cheyenne = new CheyenneClient();

        try {

            long intakeId = fetchIntakeId(aanvraagId);
            // Zero means the lookup found nothing or its value could not be parsed, since getLong
            // and toLong both fall back to 0.
            if (intakeId <= 0) {
                return;
            }

            // Determine eligible rows (only when needed)
            XamEngine xe = new XamEngine();
            Dataset ds = xe.getDataset("Aanvraag");

            Operation listOp = ds.getOperation("ListQtTextAnswersByIntake");
            listOp.setProperties(properties);
            listOp.setParameter("intake_id", intakeId);

            Map<String, List<Object>> vm = listOp.executeAsValueMap();

            // Without both columns there is nothing to pair, so the method returns before logging
            // in and saves nothing.
            if (vm == null || vm.isEmpty() || !vm.containsKey("intake_answer_id") || !vm.containsKey("question_id")) {
                return;
            }

            List<Object> intakeAnswerIds = vm.get("intake_answer_id");
            List<Object> questionIds = vm.get("question_id");

            if (intakeAnswerIds == null || questionIds == null) {
                return;
            }

            // Now login once and save all eligible rows
            cheyenne.login();

            // The two lists are paired by index; with 3 answer ids and 2 question ids only indexes
            // 0 and 1 are processed.
            int n = Math.min(intakeAnswerIds.size(), questionIds.size());
            for (int i = 0; i < n; i++) {
                long intakeAnswerId = toLong(intakeAnswerIds.get(i));
                long questionId = toLong(questionIds.get(i));

                // Payload fields are keyed by the decimal question id, so question 42 is read from
                // field "42".
                String key = String.valueOf(questionId);
                String content = payload == null ? null : getPayloadValue(payload, key);
                // This check runs before createFilePointer, so no file pointer is created for
                // empty or whitespace-only answers.
                if (content == null || content.trim().isEmpty()) {
                    continue;
                }

                // One CreateFilePointer call per saved answer; a null or blank result skips the
                // row without failing the batch.
                String filePointer = createFilePointer(intakeAnswerId);
                if (filePointer == null || filePointer.trim().isEmpty()) {
                    continue;
                }

                // For a pointer "1234" the stored file is named "1234_xam_intake_answer".
                String filename = filePointer + "_xam_intake_answer";

                if (log4j.isDebugEnabled()) {
                    log4j.debug("Saving QT_TEXT to disk: aanvraag_id=" + aanvraagId + ", intake_id=" + intakeId + ", question_id=" + questionId + ", file=" + filename);
                }

                cheyenne.saveTextFileViaMailforwardStore(filename, content);
            }
        } finally {
            // Logout errors are swallowed so they cannot replace an exception thrown inside the
            // try block.
            try {
                cheyenne.logout();
            } catch (Exception e) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Logout failed", e);
                }
            }
        }
    }

    /**
     * Returns the first xam_intake_id value of GetIntakeIdByAanvraag, or 0 when the column is
     * absent, empty or unparseable.
     */
    private long fetchIntakeId(long aanvraagId) throws OperationException, DatasetException {
        XamEngine xe = new XamEngine();
        Dataset ds = xe.getDataset("Aanvraag");

        Operation op = ds.getOperation("GetIntakeIdByAanvraag");
        op.setProperties(properties);
        op.setParameter("aanvraag_id", aanvraagId);

        Map<String, List<Object>> vm = op.executeAsValueMap();
        return getLong(vm, "xam_intake_id", 0L);
    }

    /**
     * Returns the first file_pointer value as a string, or null when there is none.
     */
    private String createFilePointer(long intakeAnswerId) throws OperationException, DatasetException {
        XamEngine xe = new XamEngine();
        Dataset ds = xe.getDataset("Aanvraag");

        Operation op = ds.getOperation("CreateFilePointer");
        op.setProperties(properties);
        op.setParameter("intake_answer_id", intakeAnswerId);

        Map<String, List<Object>> vm = op.executeAsValueMap();
        return getString(vm, "file_pointer", null);
    }

    /**
     * Missing and JSON-null fields give null; Jackson's asText turns numbers into text and objects
     * or arrays into an empty string, which the caller skips as blank.
     */
    private String getPayloadValue(JsonNode payload, String key) {
        try {
            JsonNode v = payload.get(key);
            if (v == null || v.isNull()) {
                return null;
            }
            return v.asText();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the first value of the column is used; any exception during lookup or conversion yields
     * the default.
     */
    private long getLong(Map<String, List<Object>> vm, String key, long defaultValue) {
        try {
            if (vm == null || key == null) {
                return defaultValue;
            }
            if (!vm.containsKey(key) || vm.get(key) == null || vm.get(key).isEmpty()) {
                return defaultValue;
            }
            Object val = vm.get(key).get(0);
            return toLong(val);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A null first value yields the default; anything else is converted with String.valueOf.
     */
    private String getString(Map<String, List<Object>> vm, String key, String defaultValue) {
        try {
            if (vm == null || key == null) {
                return defaultValue;
            }
            if (!vm.containsKey(key) || vm.get(key) == null || vm.get(key).isEmpty()) {
                return defaultValue;
            }
            Object val = vm.get(key).get(0);
            if (val == null) {
                return defaultValue;
            }
            return String.valueOf(val);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Numbers are truncated by longValue, so 3.9 becomes 3; strings that Long.parseLong rejects,
     * such as " 12" with a leading space, become 0.
     */
    private long toLong(Object o) {
        if (o == null) {
            return 0L;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(o));
        } catch (Exception e) {
            return 0L;
        }
    }
}
