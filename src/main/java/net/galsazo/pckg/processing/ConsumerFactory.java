/*
 * Hands out one consumer per entity type, each writing that type's entity JSON to the destination.
 * getConsumer picks the getter at run time by building its name from a TypeDescriptor name, so
 * each descriptor name needs a matching getter here. PricingParameterConsumer and
 * DataSourceConsumer extend BasicConsumer with lookup-table and entitlement methods, and callers
 * that need those reach them through the typed getters. close lets an implementation release
 * whatever it opened around its consumers.
 */
package net.galsazo.pckg.processing;

import java.lang.reflect.InvocationTargetException;

import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

/**
 * Consumer can prepare wrapping resources for operations, such as transactions or connections for particular platform.
 * Depending on implementation, wraps all {@link BasicConsumer}, each specialized type can provide more specialized
 * consumer.
 */
public interface ConsumerFactory {
	/**
	 * Typed so callers can reach prepareLookupTable, acceptMetadata and the type-level acceptData;
	 * reached through getConsumer it is only a BasicConsumer, whose two-argument acceptData goes
	 * to acceptLookupTable.
	 */
	PricingParameterConsumer getPricingParameterConsumer();

	BasicConsumer getCalculationLogicConsumer();

	BasicConsumer getWorkflowFormulaConsumer();

	BasicConsumer getProductAttributeConsumer();

	BasicConsumer getProductExtensionConsumer();

	BasicConsumer getCalculatedFieldSetConsumer();

	BasicConsumer getCalculationFlowConsumer();

	BasicConsumer getRebateRecordAttributeConsumer();

	BasicConsumer getRebateTypeConsumer();

	BasicConsumer getRebateTypeAttributeConsumer();

	BasicConsumer getCustomerAttributeConsumer();

	BasicConsumer getCustomerExtensionConsumer();

	BasicConsumer getDashboardConsumer();

	BasicConsumer getDataFeedConsumer();

	/**
	 * Typed so callers can reach processDataEntitlements, which the BasicConsumer result of
	 * getConsumer does not expose.
	 */
	DataSourceConsumer getDataSourceConsumer();

	BasicConsumer getDataMartConsumer();

	BasicConsumer getDataLoadConsumer();

	BasicConsumer getContractAttributeConsumer();

	BasicConsumer getContractTermTypeAttributeConsumer();

	BasicConsumer getContractTermTypeConsumer();

	BasicConsumer getGroupConsumer();

	BasicConsumer getBusinessRoleConsumer();

	BasicConsumer getUserConsumer();

	BasicConsumer getPreferenceConsumer();

	BasicConsumer getMessageTemplateConsumer();

	BasicConsumer getPriceRecordAttributeConsumer();

	BasicConsumer getSavedChartConsumer();

	BasicConsumer getRebateAgreementTemplateConsumer();

	BasicConsumer getRebateAgreementTemplateAttributeConsumer();

	BasicConsumer getAdvancedConfigurationConsumer();

	PublishingTemplateConsumer getPublishingTemplateConsumer();

	BasicConsumer getPayoutRecordAttributeConsumer();

	BasicConsumer getQuoteAttributeConsumer();

	BasicConsumer getQuoteTypeAttributeConsumer();

	BasicConsumer getQuoteTypeConsumer();

	BasicConsumer getRollupConsumer();

	BasicConsumer getDataChangeRequestTypeConsumer();

	BasicConsumer getPriceGridConsumer();

	BasicConsumer getSimulationPAConsumer();

	BasicConsumer getPriceOptimizerModelConsumer();

	BasicConsumer getModelTypeConsumer();

	BasicConsumer getConfigurationWizardConsumer();

	BasicConsumer getPriceListLivePriceGridTypeConsumer();

	BasicConsumer getDealPlanTypeConsumer();

	BasicConsumer getModelClassConsumer();

	BasicConsumer getManualPriceListConsumer();

	BasicConsumer getSellerConsumer();

	BasicConsumer getSellerAttributeConsumer();

	BasicConsumer getRebateAgreementTypeConsumer();

	BasicConsumer getRebateAgreementTypeAttributeConsumer();

	BasicConsumer getClaimTypeConsumer();

	BasicConsumer getProductCompetitionConfigConsumer();

	BasicConsumer getCustomFormTypeConsumer();

	BasicConsumer getCustomFormConsumer();

	BasicConsumer getCompensationConditionTypeConsumer();

	BasicConsumer getCompensationConditionTypeAttributeConsumer();

	BasicConsumer getSellerExtensionConsumer();

	BasicConsumer getCompensationRecordAttributeConsumer();

	BasicConsumer getCompensationHeaderTypeConsumer();

	BasicConsumer getCompensationHeaderTypeAttributeConsumer();

	BasicConsumer getCompensationAccrualRecordsAttributeConsumer();

	BasicConsumer getRebateCalculationConsumer();

	BasicConsumer getCompensationCalculationConsumer();

	BasicConsumer getContractHeaderTypeConsumer();

	BasicConsumer getContractHeaderTypeAttributeConsumer();

	BasicConsumer getCustomFormTypeAttributeConsumer();

	BasicConsumer getRebateAgreementAttributeConsumer();

	BasicConsumer getCompensationAttributeConsumer();

	BasicConsumer getEventOrchestrationConsumer();

	BasicConsumer getModuleCategoryConsumer();

	BasicConsumer getActionItemTypeConsumer();

	BasicConsumer getActionItemAttributeConsumer();

	BasicConsumer getCustomFormModuleCategoryAttributeConsumer();

	BasicConsumer getContractCalculationConsumer();

	BasicConsumer getRebateRecordGroupAttributeConsumer();

	BasicConsumer getInternationalizationConsumer();

	BasicConsumer getConditionRecordSetConsumer();

	BasicConsumer getEventOrchestrationSchedulerConsumer();

	BasicConsumer getPriceListTypeConsumer();

	BasicConsumer getPriceGridTypeConsumer();

	BasicConsumer getEventOrchestrationMassListenerConsumer();

	BasicConsumer getPersistedQueryConsumer();

	BasicConsumer getPersistedPortletConsumer();


	/**
	 * Abstract here, unlike the empty default close on BasicConsumer, so every factory must decide
	 * how to release its wrapping resources.
	 */
	void close();

	/**
	 * Resolves by reflection: a descriptor named PriceGrid calls getPriceGridConsumer on this
	 * instance, so the name must match the getter's middle part exactly, case included. getMethod
	 * on ConsumerFactory.class finds only public methods of this interface and its supertypes, and
	 * a null descriptor throws NullPointerException before the lookup.
	 */
	default BasicConsumer getConsumer(TypeDescriptor descriptor) {
		try {
			// The result is cast, so the matched getter's value must be a BasicConsumer or a
			// ClassCastException escapes uncaught; an exception thrown inside the getter arrives
			// wrapped in InvocationTargetException.
			return (BasicConsumer) ConsumerFactory.class.getMethod("get" + descriptor.getName() + "Consumer").invoke(this);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			// An unknown descriptor name (NoSuchMethodException), an access failure and a failing
			// getter all become one unchecked RuntimeException with the original as cause.
			throw new RuntimeException("Cannot create supplier!", e);
		}

	}
}
