/*
 * Reads every condition record set and every attribute meta in two fetch calls, both made when
 * getData runs. The metas are grouped by conditionRecordSetId. Each record set is then yielded
 * after source-id setup and system-field removal, with the metas of its own group attached under
 * attributeMeta. That matches the field names RestConditionRecordSetConsumer expects.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.utils.AttributeUtils;

public class RestConditionRecordSetSupplier implements BasicSupplier {

	private final PfxCommonService pfxService;
	private final Function<ObjectNode, ObjectNode> transformObjectSetup;

	public RestConditionRecordSetSupplier(PfxClient client) {
		this.pfxService = client.getCommonService();
		this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);
	}

	@Override
	public Iterable<ObjectNode> getData(ProcessingContext ctx) {
		var it = pfxService.fetch("fetch/CRCS",
				e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch condition record sets.", e));

		Iterable<ObjectNode> attributeMetas = pfxService.fetch("fetch/CRCIM", e -> new ProcessingException(
				this.getClass().getSimpleName(), "Unable to fetch condition record sets attribute meta", e));

		// Groups metas by the text of their conditionRecordSetId: three metas with ids 7, 7 and 9
		// give key "7" with two entries and key "9" with one. The grouping consumes the metas
		// Iterable here, inside getData.
		Map<String, List<ObjectNode>> attributeMetasMap = StreamSupport.stream(attributeMetas.spliterator(), false)
				.collect(Collectors.groupingBy(i -> i.path("conditionRecordSetId").asText()));
		// The grouped map is built once per getData call and shared by every iterator the returned
		// Iterable creates. AttributeUtils is given both the target field and the link field
		// names.
		return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup.andThen(
				item -> AttributeUtils.addAttributeMetaToItem(ctx, attributeMetasMap, item, "attributeMeta", "conditionRecordSetId")));
	}

}
