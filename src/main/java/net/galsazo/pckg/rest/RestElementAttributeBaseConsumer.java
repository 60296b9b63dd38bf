/*
 * Base for consumers that import or delete attribute metadata grouped by record set. Subclasses
 * give the record set type code, the attribute meta type code and the name of the item field that
 * holds the record set. On first use it loads record set ids by name and all existing attributes
 * of the meta type, once. Each incoming item is then passed to a new RestRecordSetConsumer for its
 * record set, which shares that attribute list. Unknown record set names are created on demand,
 * and a negative id produces a warning instead of an import or delete.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.utils.RecordSetHelper;

public abstract class RestElementAttributeBaseConsumer implements BasicConsumer, DeleteConsumer {

	private final PfxCommonService pfxService;
	/**
	 * Record set name to id. Null until init, then grows as missing record sets are created.
	 */
	private Map<String, Long> recordSetMap = null;
	private Iterable<ObjectNode> allItems = null;

	protected RestElementAttributeBaseConsumer(PfxClient client) {
		this.pfxService = client.getCommonService();
	}

	private void init() {

		if (this.recordSetMap == null) {
			Map<String, Long> recordSetMap = new HashMap<>();
			// The callback gets id then name, so the pair is swapped to key the map by name.
			RecordSetHelper.fillRecordSetsByType(pfxService, (x, y) -> recordSetMap.put(y, x), getRecordSetTypeCode());
			this.recordSetMap = recordSetMap;

			Iterable<ObjectNode> fetch = pfxService.fetch("fetch/" + getAttributeMetaTypeCode(),
					e -> new ProcessingException(getClass().getSimpleName(), "Failed to get %s!".formatted(getAttributeMetaTypeCode()), e));
			// Loaded into a list once, so every RestRecordSetConsumer created later works on the
			// same in-memory attributes.
			List<ObjectNode> allItems = new LinkedList<>();
			fetch.forEach(allItems::add);
			this.allItems = allItems;
		}
	}

	private long getRecordSetIdName(ProcessingContext ctx, String recordSetName) {
		this.init();

		// Whatever id createRecordSet returns, a negative one included, is cached. A name is
		// therefore tried only once, and later items with it get the same id.
		return recordSetMap.computeIfAbsent(recordSetName,
						k -> RecordSetHelper.createRecordSet(pfxService, ctx, recordSetName, getRecordSetTypeCode()))
				.longValue();
	}


	@Override
	public void acceptData(ProcessingContext ctx, ObjectNode obj) {
		String recordSetName = obj.path(getRecordSetIdName()).asText();

		long recordSetId = getRecordSetIdName(ctx, recordSetName);
		if (recordSetId >= 0) {
			// A new record set consumer is built for each item.
			this.createRecordSetConsumer(recordSetId, recordSetName).acceptData(ctx, obj);
		} else {
			ctx.warn(getClass().getSimpleName(), "Unable to import attributes of '%s' %s, no such %s exist!".formatted(recordSetName, getRecordSetTypeCode(), getRecordSetTypeCode()), null);
		}
	}

	@Override
	public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
		boolean someDeleted = false;
		String recordSetName = obj.path(getRecordSetIdName()).asText();

		long recordSetId = getRecordSetIdName(ctx, recordSetName);
		if (recordSetId >= 0) {
			someDeleted = this.createRecordSetConsumer(recordSetId, recordSetName).deleteData(ctx, obj);
			JsonNode deleted = ProcessingMarkers.processField(obj).path("DELETED");
			if (deleted.isObject()) {
				ObjectNode process = ProcessingMarkers.processField(obj);
				JsonNode totalDeleted = process.path("DELETED");
				if (totalDeleted.isMissingNode()) {
					totalDeleted = process.putObject("DELETED");
				}
				if (totalDeleted.isObject()) {
					((ObjectNode) totalDeleted).setAll((ObjectNode) deleted);
				}
			}
		} else {
			ctx.warn(getClass().getSimpleName(), "Unable to delete attributes of '%s' %s, no such %s exist!".formatted(recordSetName, getRecordSetTypeCode(), getRecordSetTypeCode()), null);
		}
		// True only when the record set consumer reported a delete. An unknown record set gives
		// false after the warning.
		return someDeleted;
	}

	private RestRecordSetConsumer createRecordSetConsumer(long recordSetId, String name) {
		return new RestRecordSetConsumer(pfxService, recordSetId, name, allItems, getAttributeMetaTypeCode(),
				getRecordSetIdName());
	}

	/**
	 * Type code of the record sets. Also used when creating missing ones and in warnings.
	 */
	public abstract String getRecordSetTypeCode();

	public abstract String getAttributeMetaTypeCode();

	/**
	 * Name of the item field holding the record set name. It is also passed to
	 * RestRecordSetConsumer.
	 */
	public abstract String getRecordSetIdName();

}
