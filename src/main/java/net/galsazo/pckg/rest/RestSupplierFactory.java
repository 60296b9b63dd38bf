/*
 * Builds the REST-backed supplier for each kind of configuration entity, and every supplier gets
 * the same PfxClient, so they share its connection settings, partition and credentials. The three
 * event orchestration suppliers use a PlatformManagerClient instead. By default that client is
 * built from the same PfxClient, and when it is absent their getters return null. Each getter
 * creates a new supplier on every call, so the factory keeps no state per supplier. A static
 * helper lets suppliers in this package read the source id of a single-item filter held in the
 * processing context.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PlatformManagerClient;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.DataSourceSupplier;
import net.galsazo.pckg.processing.PricingParameterSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.PublishingTemplateSupplier;
import net.galsazo.pckg.processing.SupplierFactory;

public class RestSupplierFactory implements SupplierFactory {
    /**
     * Shared by every supplier except the event orchestration ones; close() forwards to it.
     */
    private final PfxClient client;
    /**
     * Used only by the three event orchestration getters. It can be null when passed so through
     * the two-argument constructor, and then those getters return null.
     */
    private final PlatformManagerClient platformManagerClient;

    /**
     * Builds the platform manager client from this client's OkHttp client, partition, base URL and
     * platform token, so both clients use the same HTTP client and partition. client must be
     * non-null here, because its getters are called before anything is stored.
     */
    public RestSupplierFactory(PfxClient client) {
        this(client, new PlatformManagerClient(client.getOkHttpClient(),
                client.getPartition(), client.getBaseUrl(), client.getPlatformToken()));
    }

    /**
     * Stores both clients as given, with no checks. A null platformManagerClient is accepted and
     * turns off the event orchestration suppliers. A null client is not rejected here either, but
     * close() would then throw NullPointerException.
     */
    public RestSupplierFactory(PfxClient client, PlatformManagerClient platformManagerClient) {
        this.client = client;
        this.platformManagerClient = platformManagerClient;
    }

    @Override
    public PricingParameterSupplier getPricingParameterSupplier() {
        // This getter, getDataSourceSupplier and getPublishingTemplateSupplier return narrower
        // supplier types than BasicSupplier, to match the SupplierFactory signatures.
        return new RestPricingParameterSupplier(client);
    }

    @Override
    public BasicSupplier getCalculationLogicSupplier() {
        // Each call builds a new supplier, so two calls give independent instances that share only
        // the client.
        return new RestCalculationLogicSupplier(client);
    }

    @Override
    public BasicSupplier getWorkflowFormulaSupplier() {
        return new RestWorkflowFormulaSupplier(client);
    }

    @Override
    public BasicSupplier getProductAttributeSupplier() {
        return new RestProductAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getProductExtensionSupplier() {
        return new RestProductExtensionSupplier(client);
    }

    @Override
    public BasicSupplier getCalculatedFieldSetSupplier() {
        return new RestCalculatedFieldSetSupplier(client);
    }

    @Override
    public BasicSupplier getCalculationFlowSupplier() {
        return new RestCalculationFlowSupplier(client);
    }

    @Override
    public BasicSupplier getRebateRecordAttributeSupplier() {
        return new RestRebateRecordAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getRebateTypeSupplier() {
        return new RestRebateTypeSupplier(client);
    }

    @Override
    public BasicSupplier getRebateTypeAttributeSupplier() {
        return new RestRebateTypeAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getCustomerAttributeSupplier() {
        return new RestCustomerAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getCustomerExtensionSupplier() {
        return new RestCustomerExtensionSupplier(client);
    }

    @Override
    public BasicSupplier getDashboardSupplier() {
        return new RestDashboardSupplier(client);
    }

    @Override
    public BasicSupplier getDataFeedSupplier() {
        return new RestDataFeedSupplier(client);
    }

    @Override
    public DataSourceSupplier getDataSourceSupplier() {
        return new RestDataSourceSupplier(client);
    }

    @Override
    public BasicSupplier getDataMartSupplier() {
        return new RestDataMartSupplier(client);
    }

    @Override
    public BasicSupplier getPriceOptimizerModelSupplier() {
        return new RestPriceOptimizerModelSupplier(client);
    }

    @Override
    public BasicSupplier getDataLoadSupplier() {
        return new RestDataLoadSupplier(client);
    }

    @Override
    public BasicSupplier getSimulationPASupplier() {
        return new RestSimulationPASupplier(client);
    }

    @Override
    public BasicSupplier getContractAttributeSupplier() {
        return new RestContractAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getContractTermTypeAttributeSupplier() {
        return new RestContractTermTypeAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getContractTermTypeSupplier() {
        return new RestContractTermTypeSupplier(client);
    }

    @Override
    public BasicSupplier getGroupSupplier() {
        // The group supplier is backed by the user group REST supplier.
        return new RestUserGroupSupplier(client);
    }

    @Override
    public BasicSupplier getBusinessRoleSupplier() {
        return new RestBusinessRoleSupplier(client);
    }

    @Override
    public BasicSupplier getUserSupplier() {
        return new RestUserSupplier(client);
    }

    @Override
    public BasicSupplier getPreferenceSupplier() {
        return new RestPreferenceSupplier(client);
    }

    @Override
    public BasicSupplier getMessageTemplateSupplier() {
        return new RestMessageTemplateSupplier(client);
    }

    @Override
    public BasicSupplier getPayoutRecordAttributeSupplier() {
        return new RestPayoutRecordAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getPriceRecordAttributeSupplier() {
        return new RestPriceRecordAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getSavedChartSupplier() {
        return new RestSavedChartSupplier(client);
    }

    @Override
    public BasicSupplier getRebateAgreementTemplateSupplier() {
        return new RestRebateAgreementTemplateSupplier(client);
    }

    @Override
    public BasicSupplier getRebateAgreementTemplateAttributeSupplier() {
        return new RestRebateAgreementTemplateAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getAdvancedConfigurationSupplier() {
        return new RestAdvancedConfigurationSupplier(client);
    }

    @Override
    public PublishingTemplateSupplier getPublishingTemplateSupplier() {
        return new RestPublishingTemplateSupplier(client);
    }

    @Override
    public BasicSupplier getQuoteAttributeSupplier() {
        return new RestQuoteAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getQuoteTypeAttributeSupplier() {
        return new RestQuoteTypeAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getQuoteTypeSupplier() {
        return new RestQuoteTypeSupplier(client);
    }

    @Override
    public BasicSupplier getRollupSupplier() {
        return new RestRollupSupplier(client);
    }

    @Override
    public BasicSupplier getDataChangeRequestTypeSupplier() {
        return new RestDataChangeRequestTypeSupplier(client);
    }

    @Override
    public BasicSupplier getPriceGridSupplier() {
        return new RestPriceGridSupplier(client);
    }

    @Override
    public BasicSupplier getModelTypeSupplier() {
        return new RestModelTypeSupplier(client);
    }

    @Override
    public BasicSupplier getConfigurationWizardSupplier() {
        return new RestConfigurationWizardSupplier(client);
    }

    @Override
    public BasicSupplier getPriceListLivePriceGridTypeSupplier() {
        return new RestPriceListLivePriceGridTypeSupplier(client);
    }

    @Override
    public BasicSupplier getDealPlanTypeSupplier() {
        return new RestDealPlanTypeSupplier(client);
    }

    @Override
    public BasicSupplier getModelClassSupplier() {
        return new RestModelClassSupplier(client);
    }

    @Override
    public BasicSupplier getManualPriceListSupplier() {
        return new RestManualPriceListSupplier(client);
    }

    @Override
    public BasicSupplier getSellerSupplier() {
        return new RestSellerSupplier(client);
    }

    @Override
    public BasicSupplier getSellerAttributeSupplier() {
        return new RestSellerAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getRebateAgreementTypeSupplier() {
        return new RestRebateAgreementTypeSupplier(client);
    }

    @Override
    public BasicSupplier getRebateAgreementTypeAttributeSupplier() {
        return new RestRebateAgreementTypeAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getClaimTypeSupplier() {
        return new RestClaimTypeSupplier(client);
    }

    @Override
    public BasicSupplier getProductCompetitionConfigSupplier() {
        return new RestProductCompetitionConfigSupplier(client);
    }

    @Override
    public BasicSupplier getCustomFormTypeSupplier() {
        return new RestCustomFormTypeSupplier(client);
    }

    @Override
    public BasicSupplier getCustomFormSupplier() {
        return new RestCustomFormSupplier(client);
    }

    @Override
    public BasicSupplier getCompensationConditionTypeSupplier() {
        return new RestCompensationConditionTypeSupplier(client);
    }

    @Override
    public BasicSupplier getCompensationConditionTypeAttributeSupplier() {
        return new RestCompensationConditionTypeAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getSellerExtensionSupplier() {
        return new RestSellerExtensionSupplier(client);
    }

    @Override
    public BasicSupplier getCompensationRecordAttributeSupplier() {
        return new RestCompensationRecordAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getCompensationHeaderTypeSupplier() {
        return new RestCompensationHeaderTypeSupplier(client);
    }

    @Override
    public BasicSupplier getCompensationHeaderTypeAttributeSupplier() {
        return new RestCompensationHeaderTypeAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getCompensationAccrualRecordsAttributeSupplier() {
        return new RestCompensationAccrualRecordsAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getRebateCalculationSupplier() {
        return new RestRebateCalculationSupplier(client);
    }

    @Override
    public BasicSupplier getCompensationCalculationSupplier() {
        return new RestCompensationCalculationSupplier(client);
    }

    @Override
    public BasicSupplier getContractHeaderTypeSupplier() {
        return new RestContractHeaderTypeSupplier(client);
    }

    @Override
    public BasicSupplier getContractHeaderTypeAttributeSupplier() {
        return new RestContractHeaderTypeAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getCustomFormTypeAttributeSupplier() {
        return new RestCustomFormTypeAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getRebateAgreementAttributeSupplier() {
        return new RestRebateAgreementAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getCompensationAttributeSupplier() {
        return new RestCompensationAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getEventOrchestrationSupplier() {
        // Returns null instead of a supplier when no platform manager client was supplied, so
        // callers have to handle a null result. The scheduler and mass listener getters follow the
        // same rule.
        return platformManagerClient == null ? null : new RestEventOrchestrationSupplier(platformManagerClient);
    }

    @Override
    public BasicSupplier getModuleCategorySupplier() {
        return new RestModuleCategorySupplier(client);
    }

    @Override
    public BasicSupplier getActionItemTypeSupplier() {
        return new RestActionItemTypeSupplier(client);
    }

    @Override
    public BasicSupplier getActionItemAttributeSupplier() {
        return new RestActionItemAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getCustomFormModuleCategoryAttributeSupplier() {
        return new RestCustomFormModuleCategoryAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getContractCalculationSupplier() {
        return new RestContractCalculationSupplier(client);
    }

    @Override
    public BasicSupplier getRebateRecordGroupAttributeSupplier() {
        return new RestRebateRecordGroupAttributeSupplier(client);
    }

    @Override
    public BasicSupplier getInternationalizationSupplier() {
        return new RestInternationalizationSupplier(client);
    }

    @Override
    public BasicSupplier getConditionRecordSetSupplier() {
        return new RestConditionRecordSetSupplier(client);
    }

    @Override
    public BasicSupplier getEventOrchestrationSchedulerSupplier() {
        // Same null rule as getEventOrchestrationSupplier: no platform manager client means no
        // supplier.
        return platformManagerClient == null ? null : new RestEventOrchestrationSchedulerSupplier(platformManagerClient);
    }

    @Override
    public BasicSupplier getPriceListTypeSupplier() {
        return new RestPriceListTypeSupplier(client);
    }

    @Override
    public BasicSupplier getPriceGridTypeSupplier() {
        return new RestPriceGridTypeSupplier(client);
    }

    @Override
    public BasicSupplier getEventOrchestrationMassListenerSupplier() {
        // Same null rule as the other event orchestration getters.
        return platformManagerClient == null ? null : new RestEventOrchestrationMassListenerSupplier(platformManagerClient);
    }

    @Override
    public BasicSupplier getPersistedQuerySupplier() {
        return new RestPersistedQuerySupplier(client);
    }

    @Override
    public BasicSupplier getPersistedPortletSupplier() {
        return new RestPersistedPortletSupplier(client);
    }

    @Override
    public void close() {
        // Only the shared PfxClient is closed here. The platform manager client is not, even when
        // the one-argument constructor created it.
        client.close();
    }

    /**
     * Returns the single-item filter's source id only when that filter is aimed at the caller: its
     * transformation type must equal type and its supplier id text must equal baseUrl. Otherwise
     * it returns null. type and baseUrl must be non-null, since equals is called on them. For
     * example, a filter whose type matches, whose supplier id equals baseUrl and whose source id
     * is 42 returns "42", while the same filter checked against a different baseUrl returns null.
     */
    static String getRestIdFromSingleItemFilter(ProcessingContext ctx, String type, String baseUrl) {
        // The context value is untyped, so an absent key or a value that is not an ObjectNode
        // fails the instanceof test and gives null.
        Object item = ctx.get("singleItemFilter");
        // The pattern variable is bound only for an ObjectNode. The && chain stops at the first
        // mismatch, so the supplier id is read only for filters of the matching transformation
        // type.
        if (item instanceof ObjectNode singleItemFilter
                && type.equals(ProcessingMarkers.getTransformationType(singleItemFilter))
                && baseUrl.equals(ProcessingMarkers.getSupplierId(singleItemFilter).asText())) {
            // asText gives the textual form of the source id node, so a numeric id 42 becomes
            // "42".
            return ProcessingMarkers.getSourceId(singleItemFilter).asText();
        }
        // Reached for a missing filter, a value that is not an ObjectNode, or a filter for another
        // type or supplier.
        return null;
    }
}
