/*
 * Writes compensation condition types ("COCT") to the server. Each incoming item is matched by
 * business key against those already present: it is created when there is no match and updated
 * when there is one, and deleteData removes a match. Existing items are fetched once, on the first
 * acceptData or deleteData call, and cached in a map. Later calls reuse that snapshot, so items
 * created through this instance never enter it.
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
import net.galsazo.pckg.transform.TransformCompensationConditionType;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestCompensationConditionTypeConsumer implements BasicConsumer, DeleteConsumer {

	private final PfxCommonService pfxService;
	/**
	 * Null until init runs. Collectors.toMap throws IllegalStateException if two fetched items
	 * share a business key.
	 */
	private Map<BusinessKey, ObjectNode> existingItems;

	public RestCompensationConditionTypeConsumer(PfxClient client) {
		this.pfxService = client.getCommonService();
	}

	private void init() {
		if (existingItems == null) {
			existingItems = StreamSupport.stream(pfxService
					.fetch("fetch/COCT",
							e -> new ProcessingException(this.getClass().getSimpleName(),
									"Unable to fetch compensation condition types.", e))
					.spliterator(), false)
					.collect(Collectors.toMap(TransformCompensationConditionType.DESCRIPTOR::businessKey,
							Function.identity()));
		}
	}

	@Override
	public void acceptData(ProcessingContext ctx, ObjectNode obj) {
		init();
		var existing = existingItems.get(TransformCompensationConditionType.DESCRIPTOR.businessKey(obj));

		if (existing == null) {
			createItem(obj);
		} else {
			updateItem(ctx, existing, obj);
		}
	}

	private void createItem(ObjectNode item) {
		pfxService.add("add/COCT", item,
				e -> new ProcessingException(item, "Unable to create compensation condition type.", e));
	}

	private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
		var typedId = existing.path("typedId").asText();
		// DeploymentUtils may adjust both nodes here, before compareItems sees them.
		DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
		// The path uses the typedId text before its first dot, so a typedId of "42.COCT" yields
		// "update/COCT/42". If the typedId has no dot, indexOf returns -1 and substring throws.
		pfxService.update("update/COCT/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
				this::compareItems,
				e -> new ProcessingException(item, "Unable to update compensation condition type.", e));
	}

	/**
	 * Only the FIELDS_COCT fields take part in the comparison.
	 */
	private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
		return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem,
				TransformCompensationConditionType.FIELDS_COCT);
	}

	@Override
	public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
		init();

		final var businessKey = TransformCompensationConditionType.DESCRIPTOR.businessKey(obj);
		final var existing = existingItems.get(businessKey);

		if (existing != null) {
			pfxService.delete("delete/COCT", existing,
					new MapAuthorizationFailure(e -> new ProcessingException(this.getClass().getSimpleName(),
							"Unable to delete compensation condition type: " + businessKey, e)));
			return true;
		} else {
			return false;
		}
	}
}
