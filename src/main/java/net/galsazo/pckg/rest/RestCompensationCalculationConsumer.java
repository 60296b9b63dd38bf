/*
 * Plugs constants into RestCalculationBaseConsumer for calculations of type "CORSC", whose record
 * sets have type "CORS". Each override returns a fixed code, descriptor, field list, field name or
 * API path. Any logic that reads these values lives in the base class, so changing one here
 * changes only what that logic is given.
 */
package net.galsazo.pckg.rest;

import java.util.List;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.transform.TransformCompensationCalculation;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class RestCompensationCalculationConsumer extends RestCalculationBaseConsumer {

	public RestCompensationCalculationConsumer(PfxClient client) {
		super(client);
	}

	@Override
	public String getTypeCode() {
		return "CORSC";
	}

	@Override
	public String getRecordSetTypeCode() {
		return "CORS";
	}

	@Override
	public TypeDescriptor getTypeDescriptor() {
		return TransformCompensationCalculation.DESCRIPTOR;
	}

	@Override
	public List<String> getTypeFields() {
		return TransformCompensationCalculation.FIELDS_CORSC;
	}

	@Override
	public String getRecordSetLabelFieldName() {
		return "compensationRecordSetLabel";
	}

	@Override
	public String getRecordSetIdFieldName() {
		return "compensationRecordSetId";
	}

	@Override
	public String getSaveCalcApiPath() {
		// Save path for calculations, kept alongside the "CORSC" and "CORS" codes above.
		return "compensationrecord.savecalc";
	}
}
