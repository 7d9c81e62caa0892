/*
 * Reads queue items and writes their outcome back through operations of the Aanvraag XAM dataset.
 * fetchNextBatch runs QueueList with a limit and turns its column-per-field value map into
 * AanvraagQueueItem objects. The mark methods run QueueStatusUpdate with the status completed,
 * rejected or error, plus optional error fields. Each call creates its own XamEngine and operation
 * and passes on the Properties given to the constructor. Dataset and operation exceptions come out
 * as unchecked RuntimeExceptions.
 */
package nl.talvanix.ventureplan.jobs.onboarding.adapter;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.DatasetException;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.knowledgeplaza.util.Properties;
import nl.talvanix.ventureplan.jobs.onboarding.domain.AanvraagQueueItem;

public class QueueDao {

	private final Properties properties;

	public QueueDao(Properties properties) {
		this.properties = properties;
	}

	public List<AanvraagQueueItem> fetchNextBatch(int limit) {
		List<AanvraagQueueItem> items = new ArrayList<>();
		try {
			XamEngine xe = new XamEngine();
			Dataset ds = xe.getDataset("Aanvraag");
			Operation op = ds.getOperation("QueueList");
			op.setProperties(properties);
			op.setParameter("limit", limit);
			Map<String, List<Object>> vm = op.executeAsValueMap();
			// A null or empty value map yields an empty list rather than an error.
			if (vm == null || vm.isEmpty()) {
				return items;
			}

			// assume all columns arrays of equal length
			int rowCount = 0;
			// The row count comes from queue_id alone, so a missing queue_id column gives zero
			// rows. The other columns, except requester_kvk, are read at the same index and must
			// be present and at least as long, or the loop throws.
			List<Object> qids = vm.get("queue_id");
			if (qids != null) {
				rowCount = qids.size();
			}
			for (int i = 0; i < rowCount; i++) {
				long queueId = toLong(vm.get("queue_id").get(i));
				long aanvraagTypeId = toLong(vm.get("aanvraag_type_id").get(i));
				String requesterEmail = toString(vm.get("requester_email").get(i));
				// requester_kvk may be absent or shorter than queue_id; the item then gets null
				// for that row.
				String requesterKvk = vm.containsKey("requester_kvk") && vm.get("requester_kvk").size() > i
						? toString(vm.get("requester_kvk").get(i))
						: null;
				String payloadJson = toString(vm.get("payload_json").get(i));
				OffsetDateTime createdAt = toOffsetDateTime(vm.get("created_at").get(i));
				items.add(new AanvraagQueueItem(queueId, aanvraagTypeId, requesterEmail, requesterKvk, payloadJson, createdAt));
			}
			return items;
		} catch (DatasetException e) {
			throw new RuntimeException(e);
		} catch (OperationException e) {
			throw new RuntimeException(e);
		}
	}

	public void markCompleted(long queueId) {
		updateStatus(queueId, "completed");
	}

	public void markRejected(long queueId, String errorCode, String errorDetails) {
		updateStatus(queueId, "rejected", errorCode, errorDetails);
	}

	public void markError(long queueId, String errorCode, String errorDetails) {
		updateStatus(queueId, "error", errorCode, errorDetails);
	}

	private void updateStatus(long queueId, String status) {
		try {
			XamEngine xe = new XamEngine();
			Dataset ds = xe.getDataset("Aanvraag");
			Operation op = ds.getOperation("QueueStatusUpdate");
			op.setProperties(properties);
			op.setParameter("queue_id", queueId);
			op.setParameter("status", status);
			op.executeAsValueMap();
		} catch (DatasetException e) {
			throw new RuntimeException(e);
		} catch (OperationException e) {
			throw new RuntimeException(e);
		}
	}

	private void updateStatus(long queueId, String status, String errorCode, String errorDetails) {
		try {
			XamEngine xe = new XamEngine();
			Dataset ds = xe.getDataset("Aanvraag");
			Operation op = ds.getOperation("QueueStatusUpdate");
			op.setProperties(properties);
			op.setParameter("queue_id", queueId);
			op.setParameter("status", status);
			// Each error field is passed only when non-null, so a null leaves that parameter unset
			// for QueueStatusUpdate.
			if (errorCode != null) {
				op.setParameter("error_code", errorCode);
			}
			if (errorDetails != null) {
				op.setParameter("error_details", errorDetails);
			}
			op.executeAsValueMap();
		} catch (DatasetException e) {
			throw new RuntimeException(e);
		} catch (OperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Numbers are narrowed with longValue, and other values are parsed from their text: "42" gives
	 * 42, while null or text such as "abc" gives 0.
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

	private String toString(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	/**
	 * A Timestamp keeps its instant and is expressed at offset UTC. Other values must parse as ISO
	 * date-time text with an offset; null or unparsable input gives null.
	 */
	private OffsetDateTime toOffsetDateTime(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof Timestamp) {
			Timestamp ts = (Timestamp) o;
			return OffsetDateTime.ofInstant(ts.toInstant(), ZoneOffset.UTC);
		}
		try {
			return OffsetDateTime.parse(String.valueOf(o));
		} catch (Exception e) {
			return null;
		}
	}
}
