/*
 * Writes compensation header types ("COHT") to the server. Each incoming item is created when no
 * existing one shares its business key and updated when one does, and deleteData removes a
 * matching item. The existing set is fetched once, on the first acceptData or deleteData call, and
 * kept as a map keyed by business key. Items created later by this instance are not added to that
 * map.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformCompensationHeaderType;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestCompensationHeaderTypeConsumer implements BasicConsumer, DeleteConsumer {
	private final PfxCommonService pfxService;
	/**
	 * Stays null until init. A duplicate business key among fetched items makes Collectors.toMap
	 * throw IllegalStateException.
	 */
	private Map<BusinessKey, ObjectNode> existingItems;

	public RestCompensationHeaderTypeConsumer(PfxClient client) {
		this.pfxService = client.getCommonService();
	}

	private void init() {
		if (existingItems == null) {
			existingItems = StreamSupport.stream(pfxService
					.fetch("fetch/COHT",
							e -> new ProcessingException(this.getClass().getSimpleName(),
									"Unable to fetch compensation header types.", e))
					.spliterator(), false)
					.collect(Collectors.toMap(TransformCompensationHeaderType.DESCRIPTOR::businessKey,
							Function.identity()));
		}
	}

	@Override
	public void acceptData(ProcessingContext ctx, ObjectNode obj) {
		init();
		var existing = existingItems.get(TransformCompensationHeaderType.DESCRIPTOR.businessKey(obj));

		if (existing == null) {
			createItem(obj);
		} else {
			updateItem(ctx, existing, obj);
		}
	}

	private void createItem(ObjectNode item) {
		pfxService.add("add/COHT", item,
				e -> new ProcessingException(item, "Unable to create compensation header types.", e));
	}

	private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
		var typedId = existing.path("typedId").asText();
		// Removing uniqueName from both nodes keeps it out of the comparison and out of the
		// update. The cached existing node loses the field too.
		existing.remove("uniqueName");
		item.remove("uniqueName");
		DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
		// Takes the typedId prefix up to the first dot, so "42.COHT" becomes "update/COHT/42". A
		// typedId with no dot makes substring throw.
		pfxService.update("update/COHT/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
				this::compareItems,
				e -> new ProcessingException(item, "Unable to update compensation header type.", e));
	}

	/**
	 * Differences count only within the FIELDS_COHT fields.
	 */
	private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
		return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem,
				TransformCompensationHeaderType.FIELDS_COHT);
	}

	@Override
	public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
		init();

		final var businessKey = TransformCompensationHeaderType.DESCRIPTOR.businessKey(obj);
		final var existing = existingItems.get(businessKey);

		if (existing != null) {
			pfxService.delete("delete/COHT", existing,
					new MapAuthorizationFailure(e -> new ProcessingException(this.getClass().getSimpleName(),
							"Unable to delete compensation header type: " + businessKey, e)));
			return true;
		} else {
			return false;
		}
	}
}
