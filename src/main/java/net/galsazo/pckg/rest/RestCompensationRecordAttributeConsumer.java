/*
 * Points RestElementAttributeBaseConsumer at compensation record attribute metas "CORAM" and
 * record sets of type "CORS", linked by the compensationRecordSetId field.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestCompensationRecordAttributeConsumer extends RestElementAttributeBaseConsumer {

	public RestCompensationRecordAttributeConsumer(PfxClient  client) {
		super(client);
	}

	@Override
	public String getRecordSetTypeCode() {
		return "CORS";
	}

	@Override
	public String getAttributeMetaTypeCode() {
		return "CORAM";
	}

	@Override
	public String getRecordSetIdName() {
		return "compensationRecordSetId";
	}


}
