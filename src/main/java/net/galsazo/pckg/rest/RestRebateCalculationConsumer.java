/*
 * Supplies the rebate-specific codes, field names and API path that RestCalculationBaseConsumer
 * needs to save rebate calculations. These are calculation type RRSC under record sets of type
 * RRS, linked through rebateRecordSetId and labelled by rebateRecordSetLabel. Each override
 * returns a constant, so the saving behaviour comes from the base class.
 */
package net.galsazo.pckg.rest;

import java.util.List;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.transform.TransformRebateCalculation;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

/**
 * RestRebateCalculationConsumer saves RebateCalculation data in the target system.
 *
 */
public class RestRebateCalculationConsumer extends RestCalculationBaseConsumer {

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateCalculationConsumer(PfxClient client) {
        super(client);
    }

    @Override
    public String getTypeCode() {
        return "RRSC";
    }

    @Override
    public String getRecordSetTypeCode() {
        return "RRS";
    }

    @Override
    public TypeDescriptor getTypeDescriptor() {
        return TransformRebateCalculation.DESCRIPTOR;
    }

    @Override
    public List<String> getTypeFields() {
        // The field list comes from TransformRebateCalculation, the same class that supplies the
        // descriptor above.
        return TransformRebateCalculation.FIELDS_RRSC;
    }

    @Override
    public String getRecordSetLabelFieldName() {
        return "rebateRecordSetLabel";
    }

    @Override
    public String getRecordSetIdFieldName() {
        return "rebateRecordSetId";
    }

    @Override
    public String getSaveCalcApiPath() {
        return "rebaterecord.savecalc";
    }
}
