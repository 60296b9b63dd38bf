/*
 * Reads all compensation condition types from "fetch/COCT" and yields them one at a time. Each
 * item passes through a setup function built once in the constructor.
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

public class RestCompensationConditionTypeSupplier implements BasicSupplier {

	private final PfxCommonService pfxService;
	private final Function<ObjectNode, ObjectNode> transformObjectSetup;

	public RestCompensationConditionTypeSupplier(PfxClient client) {
		this.pfxService = client.getCommonService();
		// SetupSourceId, built from the client's base URL, runs first. RemoveFields.SYSTEM then
		// runs on its result.
		this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);

	}

	@Override
	public Iterable<ObjectNode> getData(ProcessingContext ctx) {
		var it = pfxService.fetch("fetch/COCT",
				e -> new ProcessingException(this.getClass().getSimpleName(),
						"Unable to fetch compensation condition types.", e));

		// Returned as a lambda, so each iteration creates a new TransformingIterator over the same
		// fetched Iterable. Items are transformed lazily, as they are read.
		return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
	}

}
