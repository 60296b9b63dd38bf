package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

/**
 * Points RestElementAttributeBaseSupplier at compensation record attribute metas "CORAM" and
 * record sets of type "CORS", linked by the compensationRecordSetId field.
 */
public class RestCompensationRecordAttributeSupplier extends RestElementAttributeBaseSupplier {

	public RestCompensationRecordAttributeSupplier(PfxClient client) {
		super(client);
	}

	@Override
	public String getAttributeMetaTypeCode() {
		return "CORAM";
	}

	@Override
	public String getRecordSetTypeCode() {
		return "CORS";
	}

	@Override
	public String getRecordSetIdName() {
		return "compensationRecordSetId";
	}

}
