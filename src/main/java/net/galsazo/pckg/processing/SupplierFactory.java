/*
 * Hands out one supplier for each kind of data, and has a close method for the factory as a whole.
 * Most getters return BasicSupplier, and a few return a narrower type so that direct callers can
 * reach extra methods. getSupplier picks the getter by name through reflection. To add a new kind,
 * declare a getter here that follows the get-name-Supplier pattern, and getSupplier can then reach
 * it.
 */
package net.galsazo.pckg.processing;

import java.lang.reflect.InvocationTargetException;

import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public interface SupplierFactory {
    /**
     * This getter is declared with its own supplier type instead of BasicSupplier, so direct
     * callers can use the methods specific to that type.
     */
    public PricingParameterSupplier getPricingParameterSupplier();

    public BasicSupplier getCalculationLogicSupplier();

    public BasicSupplier getWorkflowFormulaSupplier();

    public BasicSupplier getProductAttributeSupplier();

    public BasicSupplier getProductExtensionSupplier();

    public BasicSupplier getCalculatedFieldSetSupplier();

    public BasicSupplier getCalculationFlowSupplier();

    public BasicSupplier getRebateRecordAttributeSupplier();

    public BasicSupplier getRebateTypeSupplier();

    public BasicSupplier getRebateTypeAttributeSupplier();

    public BasicSupplier getCustomerAttributeSupplier();

    public BasicSupplier getCustomerExtensionSupplier();

    public BasicSupplier getDashboardSupplier();

    public BasicSupplier getDataFeedSupplier();

    /**
     * This getter also uses its own narrower type, so direct callers can reach the methods
     * specific to it.
     */
    public DataSourceSupplier getDataSourceSupplier();

    public BasicSupplier getDataMartSupplier();

    public BasicSupplier getDataLoadSupplier();

    public BasicSupplier getContractAttributeSupplier();

    public BasicSupplier getContractTermTypeAttributeSupplier();

    public BasicSupplier getContractTermTypeSupplier();

    public BasicSupplier getGroupSupplier();

    public BasicSupplier getBusinessRoleSupplier();

    public BasicSupplier getUserSupplier();

    public BasicSupplier getPreferenceSupplier();

    public BasicSupplier getMessageTemplateSupplier();

    public BasicSupplier getPriceRecordAttributeSupplier();

    public BasicSupplier getSavedChartSupplier();

    public BasicSupplier getRebateAgreementTemplateSupplier();

    public BasicSupplier getRebateAgreementTemplateAttributeSupplier();

    public BasicSupplier getAdvancedConfigurationSupplier();

    /**
     * Returns a PublishingTemplateSupplier, so callers can fetch template documents as well as
     * template metadata.
     */
    public PublishingTemplateSupplier getPublishingTemplateSupplier();

    public BasicSupplier getPayoutRecordAttributeSupplier();

    public BasicSupplier getQuoteAttributeSupplier();

    public BasicSupplier getQuoteTypeAttributeSupplier();

    public BasicSupplier getQuoteTypeSupplier();

    public BasicSupplier getRollupSupplier();

    public BasicSupplier getDataChangeRequestTypeSupplier();

    public BasicSupplier getPriceGridSupplier();

    /**
     * For getSupplier, the descriptor name must match the middle part of the getter name exactly
     * and with the same case, here SimulationPA.
     */
    public BasicSupplier getSimulationPASupplier();

    public BasicSupplier getPriceOptimizerModelSupplier();

    public BasicSupplier getModelTypeSupplier();

    public BasicSupplier getConfigurationWizardSupplier();

    public BasicSupplier getPriceListLivePriceGridTypeSupplier();

    public BasicSupplier getDealPlanTypeSupplier();

    public BasicSupplier getModelClassSupplier();

    public BasicSupplier getManualPriceListSupplier();

    public BasicSupplier getSellerSupplier();

    public BasicSupplier getSellerAttributeSupplier();

    public BasicSupplier getRebateAgreementTypeSupplier();

    public BasicSupplier getRebateAgreementTypeAttributeSupplier();

    public BasicSupplier getClaimTypeSupplier();

    public BasicSupplier getProductCompetitionConfigSupplier();

    public BasicSupplier getCustomFormTypeSupplier();

    public BasicSupplier getCustomFormSupplier();

    public BasicSupplier getCompensationConditionTypeSupplier();

    public BasicSupplier getCompensationConditionTypeAttributeSupplier();

    public BasicSupplier getSellerExtensionSupplier();

    public BasicSupplier getCompensationRecordAttributeSupplier();

    public BasicSupplier getCompensationHeaderTypeSupplier();

    public BasicSupplier getCompensationHeaderTypeAttributeSupplier();

    public BasicSupplier getCompensationAccrualRecordsAttributeSupplier();

    public BasicSupplier getRebateCalculationSupplier();

    public BasicSupplier getCompensationCalculationSupplier();

    public BasicSupplier getContractHeaderTypeSupplier();

    public BasicSupplier getContractHeaderTypeAttributeSupplier();

    /**
     * close sits among the getters, but getSupplier never reaches it, because that lookup always
     * asks for a name ending in Supplier.
     */
    public void close();

    public BasicSupplier getCustomFormTypeAttributeSupplier();

    public BasicSupplier getRebateAgreementAttributeSupplier();

    public BasicSupplier getCompensationAttributeSupplier();

    public BasicSupplier getEventOrchestrationSupplier();

    public BasicSupplier getModuleCategorySupplier();

    public BasicSupplier getActionItemTypeSupplier();

    public BasicSupplier getActionItemAttributeSupplier();

    public BasicSupplier getCustomFormModuleCategoryAttributeSupplier();

    public BasicSupplier getContractCalculationSupplier();

    public BasicSupplier getRebateRecordGroupAttributeSupplier();

    public BasicSupplier getInternationalizationSupplier();

    public BasicSupplier getConditionRecordSetSupplier();

    public BasicSupplier getEventOrchestrationSchedulerSupplier();

    public BasicSupplier getPriceListTypeSupplier();

    public BasicSupplier getPriceGridTypeSupplier();

    public BasicSupplier getEventOrchestrationMassListenerSupplier();

    public BasicSupplier getPersistedQuerySupplier();

    public BasicSupplier getPersistedPortletSupplier();

    /**
     * Builds the getter name from the descriptor and calls that getter on this factory. For
     * example, the name Dashboard gives getDashboardSupplier, and the implementing class's version
     * of that method is the one that runs.
     */
    default BasicSupplier getSupplier(TypeDescriptor descriptor) {
        try {
            // getMethod on the interface finds only public no-argument methods declared on
            // SupplierFactory. A getter that exists only in an implementing class is not found,
            // and a missing name raises NoSuchMethodException.
            return (BasicSupplier) SupplierFactory.class.getMethod("get" + descriptor.getName() + "Supplier")
                    .invoke(this);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Unknown names, access errors and exceptions thrown inside the getter all surface as
            // this RuntimeException, with the reflective exception as its cause.
            throw new RuntimeException("Cannot create supplier!", e);
        }
    }

}
