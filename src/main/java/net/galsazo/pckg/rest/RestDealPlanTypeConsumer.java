/*
 * Creates, updates and deletes deal plan types on the server. Existing types are fetched once, on
 * the first accept or delete, and cached by the business key from
 * TransformDealPlanType.DESCRIPTOR; the cache is not updated afterwards. An item without a cached
 * match is added. Otherwise user group fields may be set aside according to the context, and the
 * update runs through compareItems, which finds and copies the changed fields.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformDealPlanType;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestDealPlanTypeConsumer implements BasicConsumer, DeleteConsumer {

	private final PfxCommonService pfxService;
	/**
	 * Null until init. Collectors.toMap throws if two fetched types share a business key.
	 */
	private Map<BusinessKey, ObjectNode> existingItems = null;

	public RestDealPlanTypeConsumer(PfxClient client) {
		this.pfxService = client.getCommonService();
	}

	private void init() {

		if (this.existingItems == null) {
			this.existingItems = StreamSupport.stream(pfxService.fetch("fetch/DPT",
									e -> new ProcessingException(getClass().getSimpleName(),
											"Unable to fetch deal plan types.", e)).spliterator(), false)
					.collect(Collectors.toMap(TransformDealPlanType.DESCRIPTOR::businessKey, Function.identity()));
		}
	}

	@Override
	public void acceptData(ProcessingContext ctx, ObjectNode obj) {
		init();

		ObjectNode existing = existingItems.get(TransformDealPlanType.DESCRIPTOR.businessKey(obj));
		if (existing == null) {
			createItem(obj);
		} else {
			updateItem(ctx, existing, obj);
		}
	}

	private void createItem(ObjectNode item) {
		pfxService.add("add/DPT", item,
				e -> new ProcessingException(item, "Unable to create deal plan type.", e));
	}

	private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
		String typedId = existing.path("typedId").asText();

		DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);

		// The URL takes the part of the existing typedId before its first dot, so "ab.cd" gives
		// "update/DPT/ab". A typedId without a dot, missing ones included, makes substring throw
		// StringIndexOutOfBoundsException.
		pfxService.update("update/DPT/" + typedId.substring(0, typedId.indexOf('.')), existing, item, this::compareItems,
				e -> new ProcessingException(item, "Unable to update deal plan type.", e));
	}

	/**
	 * Returns null when nothing differs; otherwise copies every differing field into existingItem
	 * and returns it. Configuration is compared by its JSON text, so a different key order counts
	 * as a change. A missing "configuration" reads as a missing node, so either item may lack it.
	 */
	private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
		// A set, so adding "configuration" below never duplicates a name already returned by
		// differentFields.
		Set<String> diff = new HashSet<>(ObjectNodeEquivalence.INSTANCE.differentFields(existingItem, newItem, TransformDealPlanType.FIELDS_DPT));
		boolean configurationNodeChanged = !existingItem.path("configuration").toString().equals(newItem.path("configuration").toString());

		if (configurationNodeChanged) {
			diff.add("configuration");
		}

		if (diff.isEmpty()) {
			return null;
		} else {
			for (String field : diff) {
				// Only differing fields are copied, so every other field of existingItem keeps its
				// server value.
				ProcessingMarkers.copyField(newItem, existingItem, field);
			}
			return existingItem;
		}
	}

	@Override
	public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {

		this.init();

		BusinessKey businessKey = TransformDealPlanType.DESCRIPTOR.businessKey(obj);
		ObjectNode existing = existingItems.get(businessKey);
		if (existing != null) {
			// Deletes the cached server copy and leaves the cache entry in place, so a repeated
			// delete of the same key sends another request.
			pfxService.delete("delete/DPT", existing,
					new MapAuthorizationFailure(
							e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete deal plan type: " + businessKey, e)));
			return true;
		} else {
			return false;
		}
	}

}
