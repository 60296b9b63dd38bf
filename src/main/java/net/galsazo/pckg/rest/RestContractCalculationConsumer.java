/*
 * Describes the contract calculation type CTC to the shared calculation consumer through its type
 * code, descriptor, field list and savecalc API path. Contract calculations have no record sets.
 */
package net.galsazo.pckg.rest;

import java.util.List;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.transform.TransformContractCalculation;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class RestContractCalculationConsumer extends RestCalculationBaseConsumer {
    public RestContractCalculationConsumer(PfxClient client) {
        super(client);
    }

    @Override
    public String getTypeCode() {
        return "CTC";
    }

    @Override
    protected boolean supportsRecordSet() {
        // Because this returns false, the three record set getters below throw
        // UnsupportedOperationException, so they must only be reached for types that support
        // record sets.
        return false;
    }

    @Override
    public String getRecordSetTypeCode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypeDescriptor getTypeDescriptor() {
        return TransformContractCalculation.DESCRIPTOR;
    }

    @Override
    public List<String> getTypeFields() {
        return TransformContractCalculation.FIELDS_CTC;
    }

    @Override
    public String getRecordSetLabelFieldName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getRecordSetIdFieldName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSaveCalcApiPath() {
        return "contract.savecalc";
    }
}
