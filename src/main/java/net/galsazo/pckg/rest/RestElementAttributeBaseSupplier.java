/*
 * Base for suppliers that export attribute metadata grouped by record set. It loads record set
 * names by id once, then fetches all attributes of the subclass's meta type. It builds one object
 * per record set name, holding an "attributes" object keyed by field name. Each attribute's value
 * options are normalized, with an entity lookup only when the context is not shallow.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.rest.transform.NormalizeFieldValueOptions;
import net.galsazo.pckg.utils.RecordSetHelper;

public abstract class RestElementAttributeBaseSupplier implements BasicSupplier {

	protected final PfxCommonService pfxService;
	/**
	 * Record set id to name. Null until the first getData call and never reloaded.
	 */
	private Map<Long, String> recordSetMap;


	protected RestElementAttributeBaseSupplier(PfxClient client) {
		this.pfxService = client.getCommonService();
	}

	private void init() {
		if (this.recordSetMap == null) {
			Map<Long, String> recordSetMap = new HashMap<>();
			RecordSetHelper.fillRecordSetsByType(pfxService, recordSetMap::put, getRecordSetTypeCode());
			this.recordSetMap = recordSetMap;

		}
	}

	@Override
	public Iterable<ObjectNode> getData(ProcessingContext ctx) {
		this.init();

		NormalizeFieldValueOptions normalizeFieldValueOptions = new NormalizeFieldValueOptions(ctx,
				ctx.isShallow() ? null : EntityLookup.forSupplier(ctx, pfxService));

		Iterable<ObjectNode> fetch = pfxService.fetch("fetch/" + getAttributeMetaTypeCode(),
				e -> new ProcessingException(getClass().getSimpleName(), "Failed to get " + getAttributeMetaTypeCode() + " attributes!", e));

		Map<String, ObjectNode> attributesPerRecordSet = new HashMap<>();

		for (ObjectNode attribute : fetch) {
			// Removing the field keeps it out of the exported value. An attribute without it, or
			// with an id not in recordSetMap, is grouped under "Default".
			JsonNode rrsNode = attribute.remove(getRecordSetIdName());
			String recordSetName = Optional.ofNullable(rrsNode)
					.map(x -> recordSetMap.get(x.asLong())).orElse("Default");
			// The map holds the inner "attributes" object returned by putObject, not its wrapper.
			// Example: attributes with fieldName a and b in record set X end up as X → {a, b}. A
			// repeated fieldName in one set replaces the earlier value. A missing fieldName throws
			// NullPointerException.
			attributesPerRecordSet.computeIfAbsent(recordSetName, k -> ctx.objectMapper().createObjectNode().putObject("attributes"))
					.set(attribute.remove("fieldName").asText(), normalizeFieldValueOptions.apply(attribute));
		}

		// One result per record set name, in HashMap order, which is unspecified.
		return attributesPerRecordSet.entrySet().stream()
				.map(e -> (ObjectNode) ctx.objectMapper().createObjectNode().put(getRecordSetIdName(), e.getKey())
						.set("attributes", e.getValue())).collect(Collectors.toList());
	}


	public abstract String getAttributeMetaTypeCode();

	public abstract String getRecordSetTypeCode();

	public abstract String getRecordSetIdName();


}
