/*
 * Configures RestTypeWithAttributesConsumer for condition record sets "CRCS" and their attribute
 * metas "CRCIM". Metas link back through conditionRecordSetId and sit in the item's attributeMeta
 * field. Comparison uses FIELDS_CRCS.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.function.BiConsumer;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.transform.TransformConditionRecordSet;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class RestConditionRecordSetConsumer extends RestTypeWithAttributesConsumer {

	public RestConditionRecordSetConsumer(PfxClient client) {
		super(client);
	}

	@Override
	public String getTypeCode() {
		return "CRCS";
	}

	@Override
	public String getAttributesTypeCode() {
		return "CRCIM";
	}

	@Override
	public List<String> getFieldsToCompare() {
		return TransformConditionRecordSet.FIELDS_CRCS;
	}

	@Override
	public String getBaseItemIdField() {
		return "conditionRecordSetId";
	}

	@Override
	public String getAttributeMetaFieldName() {
		return "attributeMeta";
	}

	@Override
	public TypeDescriptor getTypeDescriptor() {
		return TransformConditionRecordSet.DESCRIPTOR;
	}

	@Override
	public BiConsumer<ProcessingContext, ObjectNode> getModifierFunction() {
		// A no-op modifier, so items reach the base class unchanged.
		return (ctx, item) -> {
		};
	}
}
