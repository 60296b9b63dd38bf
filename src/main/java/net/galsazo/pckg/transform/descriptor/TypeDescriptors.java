/*
 * Registers the known package-element descriptors in one fixed list that serves as import order,
 * with its reverse as delete order. A second static block, run after the first, groups the same
 * descriptors by lower-cased top-level directory name, so a file path inside a package can be
 * mapped back to its descriptor. Within one directory the candidates are tried in list order, so
 * list position decides both when a type is processed and which type claims a path in a shared
 * directory. Name lookups ignore case, and the ordered lists drop experimental descriptors unless
 * asked to keep them.
 */
package net.galsazo.pckg.transform.descriptor;

import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.galsazo.pckg.transform.TransformActionItemAttribute;
import net.galsazo.pckg.transform.TransformActionItemType;
import net.galsazo.pckg.transform.TransformAdvancedConfiguration;
import net.galsazo.pckg.transform.TransformBusinessRole;
import net.galsazo.pckg.transform.TransformCalculatedFieldSet;
import net.galsazo.pckg.transform.TransformCalculationFlow;
import net.galsazo.pckg.transform.TransformCalculationLogic;
import net.galsazo.pckg.transform.TransformClaimType;
import net.galsazo.pckg.transform.TransformCompensationAccrualRecordsAttribute;
import net.galsazo.pckg.transform.TransformCompensationAttribute;
import net.galsazo.pckg.transform.TransformCompensationCalculation;
import net.galsazo.pckg.transform.TransformCompensationConditionType;
import net.galsazo.pckg.transform.TransformCompensationConditionTypeAttribute;
import net.galsazo.pckg.transform.TransformCompensationHeaderType;
import net.galsazo.pckg.transform.TransformCompensationHeaderTypeAttribute;
import net.galsazo.pckg.transform.TransformCompensationRecordAttribute;
import net.galsazo.pckg.transform.TransformConditionRecordSet;
import net.galsazo.pckg.transform.TransformConfigurationWizard;
import net.galsazo.pckg.transform.TransformContractAttribute;
import net.galsazo.pckg.transform.TransformContractCalculation;
import net.galsazo.pckg.transform.TransformContractHeaderType;
import net.galsazo.pckg.transform.TransformContractHeaderTypeAttribute;
import net.galsazo.pckg.transform.TransformContractTermType;
import net.galsazo.pckg.transform.TransformContractTermTypeAttribute;
import net.galsazo.pckg.transform.TransformCustomForm;
import net.galsazo.pckg.transform.TransformCustomFormModuleCategoryAttribute;
import net.galsazo.pckg.transform.TransformCustomFormType;
import net.galsazo.pckg.transform.TransformCustomFormTypeAttribute;
import net.galsazo.pckg.transform.TransformCustomerAttribute;
import net.galsazo.pckg.transform.TransformCustomerExtension;
import net.galsazo.pckg.transform.TransformDashboard;
import net.galsazo.pckg.transform.TransformDataChangeRequestType;
import net.galsazo.pckg.transform.TransformDataFeed;
import net.galsazo.pckg.transform.TransformDataLoad;
import net.galsazo.pckg.transform.TransformDataMart;
import net.galsazo.pckg.transform.TransformDataSource;
import net.galsazo.pckg.transform.TransformDealPlanType;
import net.galsazo.pckg.transform.TransformEventOrchestration;
import net.galsazo.pckg.transform.TransformEventOrchestrationMassListener;
import net.galsazo.pckg.transform.TransformEventOrchestrationScheduler;
import net.galsazo.pckg.transform.TransformGroup;
import net.galsazo.pckg.transform.TransformInternationalization;
import net.galsazo.pckg.transform.TransformManualPriceList;
import net.galsazo.pckg.transform.TransformMessageTemplate;
import net.galsazo.pckg.transform.TransformModelClass;
import net.galsazo.pckg.transform.TransformModelType;
import net.galsazo.pckg.transform.TransformModuleCategory;
import net.galsazo.pckg.transform.TransformPayoutRecordAttribute;
import net.galsazo.pckg.transform.TransformPersistedPortlet;
import net.galsazo.pckg.transform.TransformPersistedQuery;
import net.galsazo.pckg.transform.TransformPreference;
import net.galsazo.pckg.transform.TransformPriceGrid;
import net.galsazo.pckg.transform.TransformPriceGridType;
import net.galsazo.pckg.transform.TransformPriceListLivePriceGridType;
import net.galsazo.pckg.transform.TransformPriceListType;
import net.galsazo.pckg.transform.TransformPriceOptimizerModel;
import net.galsazo.pckg.transform.TransformPriceRecordAttribute;
import net.galsazo.pckg.transform.TransformPricingParameter;
import net.galsazo.pckg.transform.TransformProductAttribute;
import net.galsazo.pckg.transform.TransformProductCompetitionConfig;
import net.galsazo.pckg.transform.TransformProductExtension;
import net.galsazo.pckg.transform.TransformPublishingTemplate;
import net.galsazo.pckg.transform.TransformQuoteAttribute;
import net.galsazo.pckg.transform.TransformQuoteType;
import net.galsazo.pckg.transform.TransformQuoteTypeAttribute;
import net.galsazo.pckg.transform.TransformRebateAgreementAttribute;
import net.galsazo.pckg.transform.TransformRebateAgreementTemplate;
import net.galsazo.pckg.transform.TransformRebateAgreementTemplateAttribute;
import net.galsazo.pckg.transform.TransformRebateAgreementType;
import net.galsazo.pckg.transform.TransformRebateAgreementTypeAttribute;
import net.galsazo.pckg.transform.TransformRebateCalculation;
import net.galsazo.pckg.transform.TransformRebateRecordAttribute;
import net.galsazo.pckg.transform.TransformRebateRecordGroupAttribute;
import net.galsazo.pckg.transform.TransformRebateType;
import net.galsazo.pckg.transform.TransformRebateTypeAttribute;
import net.galsazo.pckg.transform.TransformRollup;
import net.galsazo.pckg.transform.TransformSavedChart;
import net.galsazo.pckg.transform.TransformSeller;
import net.galsazo.pckg.transform.TransformSellerAttribute;
import net.galsazo.pckg.transform.TransformSellerExtension;
import net.galsazo.pckg.transform.TransformSimulationPA;
import net.galsazo.pckg.transform.TransformUser;
import net.galsazo.pckg.transform.TransformWorkflowFormula;

import org.apache.commons.lang3.tuple.Pair;

public class TypeDescriptors {

	/**
	 * Public and not final; the static block below reads it once during class initialisation, so
	 * assigning another descriptor later changes this field but neither the processing list nor
	 * path lookup.
	 */
	public static TypeDescriptor PRICING_PARAMETER = TransformPricingParameter.DESCRIPTOR;
	
	/**
	 * Resolves a path within one top-level directory to the first descriptor whose path predicate matches.
	 */
	private static class DirectoryFunction implements Function<Path, TypeDescriptor> {
		/**
		 * Holds no matchers, so it returns null for any path whose top-level directory no
		 * descriptor claims.
		 */
		static DirectoryFunction NONE = new DirectoryFunction();

		/**
		 * Tried in insertion order, which follows processingOrder because the second static block
		 * registers descriptors while walking that list.
		 */
		List<Pair<Predicate<Path>, TypeDescriptor>> matchers = new ArrayList<>();

		void add(TypeDescriptor descriptor) {
			// Only the predicate is stored; the directory half of the pair is already the map key
			// this function sits under.
			this.matchers.add(Pair.of(descriptor.getPathResolver().getRight(), descriptor));
		}

		@Override
		public TypeDescriptor apply(Path path) {
			// A descriptor that keeps the accept-all default predicate claims every path in its
			// directory, so any descriptor registered after it under the same directory name is
			// never reached.
			for (Pair<Predicate<Path>, TypeDescriptor> matcher : matchers) {
				if (matcher.getLeft().test(path)) {
					return matcher.getRight();
				}
			}
			// Null means no candidate in this directory accepted the path; fromPath passes this on
			// to its caller unchanged.
			return null;
		}

	}

	/**
	 * get, fromPath, listParts and both ordered lists all draw from this one list, so a descriptor
	 * not added here cannot be found by name or path and never appears in any order.
	 */
	final private static ArrayList<TypeDescriptor> processingOrder = new ArrayList<>();
	static {
		/*
		 * DO NOT CHANGE ORDER!
		 */

		processingOrder.add(TransformGroup.DESCRIPTOR);// must be before BusinessRole
		processingOrder.add(TransformBusinessRole.DESCRIPTOR);// must be before User
		processingOrder.add(TransformUser.DESCRIPTOR);// must be before CustomForms
		processingOrder.add(TransformInternationalization.DESCRIPTOR);

		processingOrder.add(PRICING_PARAMETER);

		processingOrder.add(TransformProductAttribute.DESCRIPTOR);// must be above PriceRecords,
																	// RebateAgreementTemplate and QuoteTypes
		processingOrder.add(TransformProductExtension.DESCRIPTOR);// depends on productAttribute
		processingOrder.add(TransformProductCompetitionConfig.DESCRIPTOR);
		
		processingOrder.add(TransformCustomerAttribute.DESCRIPTOR);// must be ahead of
																	// RebateAgreementTemplate and QuoteTypes
		processingOrder.add(TransformCustomerExtension.DESCRIPTOR);// requires customerattribute
		
		processingOrder.add(TransformSeller.DESCRIPTOR);// this must come before:
														// SellerAttribute/RebateRecords/RebateRecordGroup/PayoutRecordAttribute
		processingOrder.add(TransformSellerAttribute.DESCRIPTOR);
		processingOrder.add(TransformSellerExtension.DESCRIPTOR);// requires sellerattribute
		processingOrder.add(TransformConditionRecordSet.DESCRIPTOR);// must be above PriceRecords

		processingOrder.add(TransformPriceRecordAttribute.DESCRIPTOR);// must be above RebateRecords,
																		// RebateRecordGroup,
																		// PayoutRecordAttributes,
																		// CompensationRecordAttributes and
																		// CompensationAccrualRecordAttributes
		processingOrder.add(TransformRebateRecordAttribute.DESCRIPTOR);
		processingOrder.add(TransformRebateRecordGroupAttribute.DESCRIPTOR);
		processingOrder.add(TransformPayoutRecordAttribute.DESCRIPTOR);
		processingOrder.add(TransformCompensationRecordAttribute.DESCRIPTOR);
		processingOrder.add(TransformCompensationAccrualRecordsAttribute.DESCRIPTOR);

		processingOrder.add(TransformDataFeed.DESCRIPTOR);
		processingOrder.add(TransformDataSource.DESCRIPTOR);
		processingOrder.add(TransformDataMart.DESCRIPTOR);// must be ahead of CalculationLogic
		processingOrder.add(TransformRollup.DESCRIPTOR);// must be ahead of CalculationLogic
		processingOrder.add(TransformCalculationLogic.DESCRIPTOR);

		processingOrder.add(TransformWorkflowFormula.DESCRIPTOR);// must be ahead of CustomForms

		processingOrder.add(TransformModuleCategory.DESCRIPTOR);// must be ahead of CustomFormTypes

		processingOrder.add(TransformQuoteType.DESCRIPTOR);// must be ahead of CustomForms
		processingOrder.add(TransformQuoteTypeAttribute.DESCRIPTOR);// requires quoteType
		processingOrder.add(TransformQuoteAttribute.DESCRIPTOR);// depents on quoteTypeAttribute

		processingOrder.add(TransformCustomFormType.DESCRIPTOR);// must be ahead of CustomForms
		processingOrder.add(TransformCustomFormTypeAttribute.DESCRIPTOR);// requires customformtype
		processingOrder.add(TransformCustomForm.DESCRIPTOR);// requires customformtypes
		processingOrder.add(TransformCustomFormModuleCategoryAttribute.DESCRIPTOR);// requires modulecategory & customformtype

		processingOrder.add(TransformContractAttribute.DESCRIPTOR);
		processingOrder.add(TransformContractTermType.DESCRIPTOR);
		processingOrder.add(TransformContractTermTypeAttribute.DESCRIPTOR);// Various attributes depend on ContractAttribute (value set)
		processingOrder.add(TransformContractHeaderType.DESCRIPTOR);
		processingOrder.add(TransformContractHeaderTypeAttribute.DESCRIPTOR);


		processingOrder.add(TransformRebateType.DESCRIPTOR);
		processingOrder.add(TransformRebateTypeAttribute.DESCRIPTOR);
		
		processingOrder.add(TransformRebateAgreementTemplate.DESCRIPTOR); // depends on ProductAttribute and Products. Must always be imported before TransformRebateAgreement[Type]

		processingOrder.add(TransformRebateAgreementTemplateAttribute.DESCRIPTOR);//depends on RebateAgreementTemplate
		
		
		processingOrder.add(TransformPriceListLivePriceGridType.DESCRIPTOR);// TransformPriceListLivePriceGridType must
																			// come before TransformPricetListType
		processingOrder.add(TransformPriceGridType.DESCRIPTOR);
		processingOrder.add(TransformPriceListType.DESCRIPTOR);
		processingOrder.add(TransformPriceGrid.DESCRIPTOR);

		// ClmEventModelClass, ClmEventModelType must come before
		// ClmPriceOptimizerModel
		processingOrder.add(TransformModelClass.DESCRIPTOR);
		processingOrder.add(TransformModelType.DESCRIPTOR);// depends on ModelClass
		processingOrder.add(TransformPriceOptimizerModel.DESCRIPTOR); // depends on ModelType

		processingOrder.add(TransformDealPlanType.DESCRIPTOR);
		processingOrder.add(TransformManualPriceList.DESCRIPTOR); // requires Product and Customer AttributeMapping, 
																	//pricegridTypes and DealPlanTypes

		// start of CLM Agreement processing
		processingOrder.add(TransformRebateAgreementAttribute.DESCRIPTOR);// Various attributes depend on
																			// CLMContractAttribute (value set)
		processingOrder.add(TransformRebateAgreementType.DESCRIPTOR);
		processingOrder.add(TransformRebateAgreementTypeAttribute.DESCRIPTOR);
		processingOrder.add(TransformClaimType.DESCRIPTOR); // depends on CLM validation formula and
																// rebateagreementAttributes
		processingOrder.add(TransformCompensationAttribute.DESCRIPTOR);
		processingOrder.add(TransformCompensationConditionType.DESCRIPTOR);// must be above
																			// TransformCompensationConditionTypeAttribute
		processingOrder.add(TransformCompensationConditionTypeAttribute.DESCRIPTOR);// requires
																								// CompensationConditionType
		processingOrder.add(TransformCompensationHeaderType.DESCRIPTOR);// must be above
																		// TransformCompensationHeaderTypeAttribute
		processingOrder.add(TransformCompensationHeaderTypeAttribute.DESCRIPTOR);// required
																									// CompensationHeaderType
		// end of CLM Agreement stuff
		processingOrder.add(TransformDataChangeRequestType.DESCRIPTOR);// must go after Forms and Agreement Attributes
		processingOrder.add(TransformMessageTemplate.DESCRIPTOR);
		processingOrder.add(TransformPublishingTemplate.DESCRIPTOR);

		processingOrder.add(TransformSavedChart.DESCRIPTOR);// Must go ahead of PersistedQuery
		processingOrder.add(TransformDashboard.DESCRIPTOR); // Needs to be after RebateAgreementAttribute
		processingOrder.add(TransformPersistedQuery.DESCRIPTOR);// Must go ahead of PersistedPortlet
		processingOrder.add(TransformPersistedPortlet.DESCRIPTOR);// Should be ahead of Wizard

		processingOrder.add(TransformConfigurationWizard.DESCRIPTOR);
		processingOrder.add(TransformAdvancedConfiguration.DESCRIPTOR);//depends on Wizards
		
		processingOrder.add(TransformActionItemType.DESCRIPTOR);// requires wizard
		processingOrder.add(TransformActionItemAttribute.DESCRIPTOR);// requires actionItemTypes
		processingOrder.add(TransformDataLoad.DESCRIPTOR);
		processingOrder.add(TransformCalculatedFieldSet.DESCRIPTOR);

		processingOrder.add(TransformEventOrchestration.DESCRIPTOR);// Needs to be ahead of Scheduler and MassListener
		processingOrder.add(TransformEventOrchestrationScheduler.DESCRIPTOR);
		processingOrder.add(TransformEventOrchestrationMassListener.DESCRIPTOR);

		processingOrder.add(TransformRebateCalculation.DESCRIPTOR);					//Needs to be after EventOrchestration
		processingOrder.add(TransformCompensationCalculation.DESCRIPTOR);			//Dito
		processingOrder.add(TransformContractCalculation.DESCRIPTOR);				//Dito, Contract *must* be imported after Compensation!
		processingOrder.add(TransformSimulationPA.DESCRIPTOR);
		processingOrder.add(TransformCalculationFlow.DESCRIPTOR);

		//Preferences should always be imported last.
		processingOrder.add(TransformPreference.DESCRIPTOR);

	}

	private static final Map<String, DirectoryFunction> pathResolvers;
	static {
		// Requesting 1.5 times the descriptor count plus one keeps the map below the default 0.75
		// load factor, since there are never more directories than descriptors; for example, 80
		// descriptors request 121 slots, which HashMap rounds to 128 with room for 96 entries
		// before resizing.
		pathResolvers = new HashMap<>(processingOrder.size() * 3 / 2 + 1);
		processingOrder.forEach(descriptor -> {
			Pair<String, Predicate<Path>> pathResolver = descriptor.getPathResolver();
			// Keys are lower-cased to match fromPath, which lower-cases the directory it reads;
			// resolvers ("PriceGrids", p1) and ("pricegrids", p2) therefore share one
			// DirectoryFunction, tried p1 first if that descriptor comes first in the list.
			pathResolvers.computeIfAbsent(pathResolver.getLeft().toLowerCase(), x -> new DirectoryFunction()).add(descriptor);
		});
	}

	public static List<TypeDescriptor> processingOrder(boolean includeExperimental) {
		// Builds a new list, keeping relative order; for a list [A, B, C] where only B is
		// experimental, false gives [A, C] and true gives [A, B, C].
		return processingOrder.stream().filter(x -> includeExperimental || !x.isExperimental()).collect(Collectors.toList());
	}

	public static List<TypeDescriptor> deleteOrder(boolean includeExperimental) {
		// Lists.reverse gives a reversed view of the freshly built list, so [A, B, C] deletes as
		// [C, B, A]: each type is removed before the types listed ahead of it, and Preference goes
		// first.
		List<TypeDescriptor> typeDescriptors = processingOrder(includeExperimental);
		return Lists.reverse(typeDescriptors);
	}

	public static List<String> listParts() {
		// Experimental types are left out by default.
		return listParts(false);
	}

	public static List<String> listParts(boolean includeExperimental) {
		// Returns names only, sorted by plain String order, in which upper case comes before lower
		// case, rather than in processing order.
		return processingOrder.stream().filter(x -> includeExperimental || !x.isExperimental()).map(TypeDescriptor::getName).sorted().collect(Collectors.toList());
	}

	/**
	 * Scans in processing order, comparing names without regard to case, so "group" and "GROUP"
	 * both find a descriptor named Group; experimental descriptors are included. String.valueOf
	 * turns a null name into the text "null", which is compared like any other name; no match
	 * returns null.
	 */
	public static TypeDescriptor get(String name) {
		for (TypeDescriptor typesDescriptor : processingOrder) {
			if (typesDescriptor.getName().equalsIgnoreCase(String.valueOf(name))) {
				return typesDescriptor;
			}
		}
		return null;
	}

	/**
	 * relativize may throw IllegalArgumentException when the two paths cannot be related, for
	 * example one absolute and one relative; packagePath should lie under packageRoot so that its
	 * first element is the type directory.
	 */
	public static TypeDescriptor fromPath(Path packageRoot, Path packagePath) {
		return fromPath(packageRoot.relativize(packagePath));
	}

	public static TypeDescriptor fromPath(Path relativePath) {
		// The first name element is the top-level directory, e.g. "Group" for "Group/a.json"; a
		// path with no name elements, such as a bare root, gives "", which no directory claims.
		String name = relativePath.getNameCount() > 0 ? relativePath.getName(0).toString() : "";
		// Drops one trailing slash or backslash so that "Group/" and "Group" look up the same
		// directory.
		if (name.endsWith("/") || name.endsWith("\\")) {
			name = name.substring(0, name.length() - 1);
		}
		// Unknown directories fall back to NONE and yield null rather than throwing; known ones
		// pass the whole relative path, directory included, to each candidate predicate in turn.
		return pathResolvers.getOrDefault(name.toLowerCase(), DirectoryFunction.NONE).apply(relativePath);
	}

}
