/*
 * Supplies deal plan types from the server lazily. Each type gets its source id set from the
 * client's base URL and has its system fields removed. No partition is recorded and no permission
 * failure is caught here.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;

public class RestDealPlanTypeSupplier implements BasicSupplier {

	private final PfxCommonService pfxService;
	private final Function<ObjectNode, ObjectNode> transformObjectSetup;

	public RestDealPlanTypeSupplier(PfxClient client) {
		this.pfxService = client.getCommonService();
		transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
				.andThen(RemoveFields.SYSTEM);
	}

	@Override
	public Iterable<ObjectNode> getData(ProcessingContext ctx) {
		Iterable<ObjectNode> it = pfxService.fetch("fetch/DPT",
				e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch deal plan types.", e));

		// Every iterator() call wraps a fresh it.iterator() in a new TransformingIterator, unlike
		// the data mart supplier, which shares one iterator.
		return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
	}

}
