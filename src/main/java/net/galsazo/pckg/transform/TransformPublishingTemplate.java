/*
 * Copies publishing templates from a PublishingTemplateSupplier to a PublishingTemplateConsumer in
 * two passes. The first pass sends the metadata of every template that passes the filter. The
 * second pass, unless the context is shallow, fetches the document of each template whose metadata
 * has a templateInputType. Templates are keyed by their __TYPE code and name. transform closes
 * both supplier and consumer once the passes end or fail.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.FileDownloadHandler;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.PublishingTemplateConsumer;
import net.galsazo.pckg.processing.PublishingTemplateSupplier;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformPublishingTemplate implements Transformation {

	public static final String DIRNAME = "PublishingTemplate";

	/**
	 * __TYPE holds the template type code; it is part of the business key and is also the type
	 * passed to the supplier when fetching a document.
	 */
	public static final String FIELD_TYPE = "__TYPE";
	public static final String FIELD_INPUT_TYPE = "templateInputType";


	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement(FIELD_TYPE, true)
			.addBusinessKeyElement("name", true)
			.build();

	private final PublishingTemplateSupplier supplier;
	private final PublishingTemplateConsumer consumer;

	public TransformPublishingTemplate(PublishingTemplateSupplier supplier, PublishingTemplateConsumer consumer) {
		this.supplier = supplier;
		this.consumer = consumer;
	}

	public static BusinessKey businessKey(ObjectNode item) {
		return DESCRIPTOR.businessKey(item);
	}

	public static String templateType(ObjectNode item) {
		// path yields a missing node for an absent field, and asText(null) turns that, or a JSON
		// null, into a Java null instead of throwing.
		return item.path(FIELD_TYPE).asText(null);
	}

	public static String templateFileType(ObjectNode item) {
		return item.path(FIELD_INPUT_TYPE).asText(null);
	}

	@Override
	public void transform(ProcessingContext ctx, FilterDto filter) {
		// The finally block closes supplier and consumer whether transformTemplates finishes,
		// returns early on null metadata, or throws.
		try {
			transformTemplates(ctx, filter);
		} finally {
			supplier.close();
			consumer.close();
		}
	}

	/**
	 * Each constant carries a short type code, and getTypeCodes gathers all thirteen codes into a
	 * set such as one containing "Q", "RBA" and "CT".
	 */
	public enum PublishingTemplateType {
		QUOTE("Q"),
		REBATEAGREEMENT("RBA"),
		CONTRACT("CT"),
		PRICELISTITEM("PLI"),
		MATRIXPRICELISTITEM("XPLI"),
		PRICERECORD("PR"),
		REBATERECORD("RR"),
		PAYOUTRECORD("PYR"),
		COMPENSATIONPLAN("CO"),
		COMPENSATIONRECORD("COR"),
		ACCRUALRECORD("COAR"),
		PRICEGRIDITEM("PGI"),
		MATRIXPRICEGRIDITEM("XPGI");

		private final String typeCode;

		PublishingTemplateType(String typeCode) {
			this.typeCode = typeCode;
		}

		public String getTypeCode() {
			return typeCode;
		}

		public static Set<String> getTypeCodes() {
			return Arrays.stream(values())
					.map(PublishingTemplateType::getTypeCode)
					.collect(Collectors.toSet());
		}
	}

	private void transformTemplates(ProcessingContext ctx, FilterDto filter) {
		// A single-item filter stored in the context narrows the metadata request to that item's
		// __TYPE; if the entry is absent or not an ObjectNode, null is passed and no type is
		// given.
		Object singleItem = ctx.get("singleItemFilter");
		String itemType = singleItem instanceof ObjectNode ? templateType((ObjectNode) singleItem) : null;
		Iterable<ObjectNode> metadata = supplier.getTemplatesMetadata(ctx, itemType);
		// A null metadata source means there is nothing to export, so neither metadata nor
		// documents are handled.
		if (metadata == null) {
			return;
		}
		List<ObjectNode> templatesWithDoc = new ArrayList<>();
		// Metadata is accepted and recorded item by item, while templates that have an input type
		// are only collected here. Their documents are fetched afterwards.
		StreamSupport.stream(metadata.spliterator(), false)
				.filter(filter.generateTestFunction(DESCRIPTOR))
				.forEach(item -> {
					consumer.acceptTemplateMetadata(ctx, item);
					ctx.itemProcessed(businessKey(item), item);
					String inputType = templateFileType(item);
					if(inputType != null) {
						templatesWithDoc.add(item);
					}
				});
		// Shallow runs stop after metadata and never download template documents.
		if (!ctx.isShallow()) {
			transformDocuments(ctx, templatesWithDoc);
		}
	}


	private void transformDocuments(ProcessingContext ctx, List<ObjectNode> templatesWithDoc) {
		for (ObjectNode item : templatesWithDoc) {
			// The consumer supplies the handler that will receive the downloaded file, so it must
			// be obtained before the supplier fetch that writes into it.
			FileDownloadHandler fileDownloadHandler = consumer.acceptTemplateDocument(ctx, item);

			// These use get rather than path, so every collected template is expected to carry
			// both "name" and "__TYPE".
			String templateName = item.get("name").asText();
			String templateType = item.get("__TYPE").asText();

			supplier.getTemplateDocument(ctx, templateType, templateName, fileDownloadHandler);
			// The document is recorded separately from its metadata under the key's string form
			// plus the input type; for example, key K with input type "docx" gives "K - docx".
			ctx.itemProcessed(businessKey(item) + " - " + templateFileType(item), item);
		}
	}


}
