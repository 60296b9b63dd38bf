/*
 * Builds a new REST consumer for each kind of configuration item the processing layer asks for.
 * Almost every getter wraps the single PfxClient given at construction. The three event
 * orchestration getters use the PlatformManagerClient instead and yield null when none is held.
 * Nothing is cached, so every call returns a fresh consumer with its own state, and all
 * client-based consumers from one factory use the client that close shuts down.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PlatformManagerClient;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ConsumerFactory;
import net.galsazo.pckg.processing.DataSourceConsumer;
import net.galsazo.pckg.processing.PricingParameterConsumer;
import net.galsazo.pckg.processing.PublishingTemplateConsumer;

/** Creates the REST based consumers. */
public class RestConsumerFactory implements ConsumerFactory {

    /**
     * Handed to every client-based consumer this factory creates; closing the factory closes this
     * client for all of them, including consumers already returned.
     */
    private final PfxClient client;
    /**
     * Used only by the three event orchestration getters; it can be null only when set through the
     * two-argument constructor.
     */
    private final PlatformManagerClient platformManagerClient;

    /**
     * Derives the platform manager client from this PfxClient's OkHttp client, partition, base URL
     * and platform token, so both clients address the same partition and server. This path never
     * leaves the platform manager field null.
     */
    public RestConsumerFactory(PfxClient client) {
        this(client, new PlatformManagerClient(client.getOkHttpClient(), client.getPartition(), client.getBaseUrl(), client.getPlatformToken()));
    }

    /**
     * Lets callers supply their own PlatformManagerClient, or null, in which case the event
     * orchestration getters return null instead of building a consumer.
     */
    public RestConsumerFactory(PfxClient client, PlatformManagerClient platformManagerClient) {
        this.client = client;
        this.platformManagerClient = platformManagerClient;
    }

    @Override
    public PricingParameterConsumer getPricingParameterConsumer() {
        // Declared with the narrower PricingParameterConsumer type the interface requires for this
        // getter, rather than BasicConsumer.
        return new RestPricingParameterConsumer(client);
    }

    @Override
    public BasicConsumer getCalculationLogicConsumer() {
        return new RestCalculationLogicConsumer(client);
    }

    @Override
    public BasicConsumer getWorkflowFormulaConsumer() {
        return new RestWorkflowFormulaConsumer(client);
    }

    @Override
    public BasicConsumer getProductAttributeConsumer() {
        return new RestProductAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getProductExtensionConsumer() {
        return new RestProductExtensionConsumer(client);
    }

    @Override
    public BasicConsumer getCalculatedFieldSetConsumer() {
        return new RestCalculatedFieldSetConsumer(client);
    }

    @Override
    public BasicConsumer getCalculationFlowConsumer() {
        return new RestCalculationFlowConsumer(client);
    }

    @Override
    public BasicConsumer getRebateRecordAttributeConsumer() {
        return new RestRebateRecordAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getRebateTypeConsumer() {
        return new RestRebateTypeConsumer(client);
    }

    @Override
    public BasicConsumer getRebateTypeAttributeConsumer() {
        return new RestRebateTypeAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getCustomerAttributeConsumer() {
        return new RestCustomerAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getCustomerExtensionConsumer() {
        return new RestCustomerExtensionConsumer(client);
    }

    @Override
    public BasicConsumer getDashboardConsumer() {
        return new RestDashboardConsumer(client);
    }

    @Override
    public BasicConsumer getDataFeedConsumer() {
        return new RestDataFeedConsumer(client);
    }

    @Override
    public DataSourceConsumer getDataSourceConsumer() {
        // Declared as DataSourceConsumer rather than BasicConsumer, matching the interface's
        // return type for this getter.
        return new RestDataSourceConsumer(client);
    }

    @Override
    public BasicConsumer getDataLoadConsumer() {
        return new RestDataLoadConsumer(client);
    }

    @Override
    public BasicConsumer getPriceOptimizerModelConsumer() {
        return new RestPriceOptimizerModelConsumer(client);
    }

    @Override
    public BasicConsumer getDataMartConsumer() {
        return new RestDataMartConsumer(client);
    }

    @Override
    public BasicConsumer getSimulationPAConsumer() {
        return new RestSimulationPAConsumer(client);
    }

    @Override
    public BasicConsumer getContractAttributeConsumer() {
        return new RestContractAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getContractTermTypeAttributeConsumer() {
        return new RestContractTermTypeAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getContractTermTypeConsumer() {
        return new RestContractTermTypeConsumer(client);
    }

    @Override
    public BasicConsumer getGroupConsumer() {
        // The group getter returns the user group consumer; the getter and class names differ, but
        // each call still maps to exactly one new consumer.
        return new RestUserGroupConsumer(client);
    }

    @Override
    public BasicConsumer getBusinessRoleConsumer() {
        return new RestBusinessRoleConsumer(client);
    }

    @Override
    public BasicConsumer getUserConsumer() {
        return new RestUserConsumer(client);
    }

    @Override
    public BasicConsumer getPreferenceConsumer() {
        return new RestPreferenceConsumer(client);
    }

    @Override
    public BasicConsumer getMessageTemplateConsumer() {
        return new RestMessageTemplateConsumer(client);
    }

    @Override
    public BasicConsumer getPriceRecordAttributeConsumer() {
        return new RestPriceRecordAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getSavedChartConsumer() {
        return new RestSavedChartConsumer(client);
    }

    @Override
    public BasicConsumer getRebateAgreementTemplateConsumer() {
        return new RestRebateAgreementTemplateConsumer(client);
    }

    @Override
    public BasicConsumer getRebateAgreementTemplateAttributeConsumer() {
        return new RestRebateAgreementTemplateAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getAdvancedConfigurationConsumer() {
        return new RestAdvancedConfigurationConsumer(client);
    }

    @Override
    public PublishingTemplateConsumer getPublishingTemplateConsumer() {
        // Like the pricing parameter and data source getters, this returns a narrower consumer
        // type than BasicConsumer.
        return new RestPublishingTemplateConsumer(client);
    }

    @Override
    public BasicConsumer getPayoutRecordAttributeConsumer() {
        return new RestPayoutRecordAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getQuoteAttributeConsumer() {
        return new RestQuoteAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getQuoteTypeAttributeConsumer() {
        return new RestQuoteTypeAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getQuoteTypeConsumer() {
        return new RestQuoteTypeConsumer(client);
    }

    @Override
    public BasicConsumer getRollupConsumer() {
        return new RestRollupConsumer(client);
    }

    @Override
    public BasicConsumer getDataChangeRequestTypeConsumer() {
        return new RestDataChangeRequestTypeConsumer(client);
    }

    @Override
    public BasicConsumer getPriceGridConsumer() {
        return new RestPriceGridConsumer(client);
    }

    @Override
    public BasicConsumer getModelTypeConsumer() {
        return new RestModelTypeConsumer(client);
    }

    @Override
    public BasicConsumer getConfigurationWizardConsumer() {
        // Each call creates a consumer whose wizard index starts empty and is fetched on its first
        // use. Reusing one returned instance therefore avoids refetching, while a new instance
        // sees the server's current wizards.
        return new RestConfigurationWizardConsumer(client);
    }

    @Override
    public BasicConsumer getPriceListLivePriceGridTypeConsumer() {
        return new RestPriceListLivePriceGridTypeConsumer(client);
    }

    @Override
    public BasicConsumer getDealPlanTypeConsumer() {
        return new RestDealPlanTypeConsumer(client);
    }

    @Override
    public BasicConsumer getModelClassConsumer() {
        return new RestModelClassConsumer(client);
    }

    @Override
    public BasicConsumer getManualPriceListConsumer() {
        return new RestManualPriceListConsumer(client);
    }

    @Override
    public BasicConsumer getSellerConsumer() {
        return new RestSellerConsumer(client);
    }

    @Override
    public BasicConsumer getSellerAttributeConsumer() {
        return new RestSellerAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getRebateAgreementTypeConsumer() {
        return new RestRebateAgreementTypeConsumer(client);
    }

    @Override
    public BasicConsumer getRebateAgreementTypeAttributeConsumer() {
        return new RestRebateAgreementTypeAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getClaimTypeConsumer() {
        return new RestClaimTypeConsumer(client);
    }

    @Override
    public BasicConsumer getProductCompetitionConfigConsumer() {
        return new RestProductCompetitionConfigConsumer(client);
    }

    @Override
    public BasicConsumer getCustomFormTypeConsumer() {
        return new RestCustomFormTypeConsumer(client);
    }

    @Override
    public BasicConsumer getCustomFormConsumer() {
        return new RestCustomFormConsumer(client);
    }

    @Override
    public BasicConsumer getCompensationConditionTypeConsumer() {
        return new RestCompensationConditionTypeConsumer(client);
    }

    @Override
    public BasicConsumer getCompensationConditionTypeAttributeConsumer() {
        return new RestCompensationConditionTypeAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getSellerExtensionConsumer() {
        return new RestSellerExtensionConsumer(client);
    }

    @Override
    public BasicConsumer getCompensationRecordAttributeConsumer() {
        return new RestCompensationRecordAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getCompensationHeaderTypeConsumer() {
        return new RestCompensationHeaderTypeConsumer(client);
    }

    @Override
    public BasicConsumer getCompensationHeaderTypeAttributeConsumer() {
        return new RestCompensationHeaderTypeAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getCompensationAccrualRecordsAttributeConsumer() {
        return new RestCompensationAccrualRecordsAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getRebateCalculationConsumer() {
        return new RestRebateCalculationConsumer(client);
    }

    @Override
    public BasicConsumer getCompensationCalculationConsumer() {
        return new RestCompensationCalculationConsumer(client);
    }

    @Override
    public BasicConsumer getContractHeaderTypeConsumer() {
        return new RestContractHeaderTypeConsumer(client);
    }

    @Override
    public BasicConsumer getContractHeaderTypeAttributeConsumer() {
        return new RestContractHeaderTypeAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getCustomFormTypeAttributeConsumer() {
        return new RestCustomFormTypeAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getRebateAgreementAttributeConsumer() {
        return new RestRebateAgreementAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getCompensationAttributeConsumer() {
        return new RestCompensationAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getEventOrchestrationConsumer() {
        // Returns null instead of throwing when no PlatformManagerClient is held. The one-argument
        // constructor always builds one, so null arises only from passing null to the two-argument
        // constructor, and callers must check for it.
        return platformManagerClient == null ? null : new RestEventOrchestrationConsumer(platformManagerClient);
    }

    @Override
    public BasicConsumer getModuleCategoryConsumer() {
        return new RestModuleCategoryConsumer(client);
    }

    @Override
    public BasicConsumer getActionItemTypeConsumer() {
        return new RestActionItemTypeConsumer(client);
    }

    @Override
    public BasicConsumer getActionItemAttributeConsumer() {
        return new RestActionItemAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getCustomFormModuleCategoryAttributeConsumer() {
        return new RestCustomFormModuleCategoryAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getContractCalculationConsumer() {
        return new RestContractCalculationConsumer(client);
    }

    @Override
    public BasicConsumer getRebateRecordGroupAttributeConsumer() {
        return new RestRebateRecordGroupAttributeConsumer(client);
    }

    @Override
    public BasicConsumer getInternationalizationConsumer() {
        return new RestInternationalizationConsumer(client);
    }

    @Override
    public BasicConsumer getConditionRecordSetConsumer() {
        return new RestConditionRecordSetConsumer(client);
    }

    @Override
    public BasicConsumer getEventOrchestrationSchedulerConsumer() {
        // Follows the same null rule as the event orchestration consumer, because it depends on
        // the same platform manager client.
        return platformManagerClient == null ? null : new RestEventOrchestrationSchedulerConsumer(platformManagerClient);
    }

    @Override
    public BasicConsumer getPriceListTypeConsumer() {
        return new RestPriceListTypeConsumer(client);
    }

    @Override
    public BasicConsumer getPriceGridTypeConsumer() {
        return new RestPriceGridTypeConsumer(client);
    }

    @Override
    public BasicConsumer getEventOrchestrationMassListenerConsumer() {
        // This is the third getter tied to the platform manager client, and it returns null under
        // the same condition.
        return platformManagerClient == null ? null : new RestEventOrchestrationMassListenerConsumer(platformManagerClient);
    }

    @Override
    public BasicConsumer getPersistedQueryConsumer() {
        return new RestPersistedQueryConsumer(client);
    }

    @Override
    public BasicConsumer getPersistedPortletConsumer() {
        return new RestPersistedPortletConsumer(client);
    }

    @Override
    public void close() {
        // Closes only the PfxClient. The PlatformManagerClient held by this factory is not closed
        // here, and consumers already handed out keep their reference to the closed client.
        client.close();
    }
}
