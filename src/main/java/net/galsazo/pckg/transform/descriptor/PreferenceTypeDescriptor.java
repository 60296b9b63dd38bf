/*
 * Describes preference items, whose business key is the pair preferenceType and preferenceName,
 * and works out which preference types belong to another transformed item. Two lookup tables map a
 * transformation type name to a list of functions, and each function derives one preference type
 * from the item. The REST table copies the first and swaps in id-based names for pricing
 * parameters and price grids. getPreferenceTypes and getRestPreferenceTypes pick a table, run
 * every function for the item's transformation type and drop null results. itemFilter uses the
 * first table to keep only preference nodes whose preferenceType matches one of those names.
 */
package net.galsazo.pckg.transform.descriptor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.filter.ItemFilter;
import net.galsazo.pckg.transform.TransformCompensationConditionType;
import net.galsazo.pckg.transform.TransformCompensationHeaderType;
import net.galsazo.pckg.transform.TransformCompensationRecordAttribute;
import net.galsazo.pckg.transform.TransformConfigurationWizard;
import net.galsazo.pckg.transform.TransformContractAttribute;
import net.galsazo.pckg.transform.TransformContractHeaderType;
import net.galsazo.pckg.transform.TransformContractHeaderTypeAttribute;
import net.galsazo.pckg.transform.TransformContractTermTypeAttribute;
import net.galsazo.pckg.transform.TransformCustomForm;
import net.galsazo.pckg.transform.TransformCustomFormType;
import net.galsazo.pckg.transform.TransformCustomerAttribute;
import net.galsazo.pckg.transform.TransformCustomerExtension;
import net.galsazo.pckg.transform.TransformDashboard;
import net.galsazo.pckg.transform.TransformDataMart;
import net.galsazo.pckg.transform.TransformDataSource;
import net.galsazo.pckg.transform.TransformDealPlanType;
import net.galsazo.pckg.transform.TransformManualPriceList;
import net.galsazo.pckg.transform.TransformModelClass;
import net.galsazo.pckg.transform.TransformModuleCategory;
import net.galsazo.pckg.transform.TransformPersistedPortlet;
import net.galsazo.pckg.transform.TransformPersistedQuery;
import net.galsazo.pckg.transform.TransformPriceGrid;
import net.galsazo.pckg.transform.TransformPriceListLivePriceGridType;
import net.galsazo.pckg.transform.TransformPriceOptimizerModel;
import net.galsazo.pckg.transform.TransformPriceRecordAttribute;
import net.galsazo.pckg.transform.TransformPricingParameter;
import net.galsazo.pckg.transform.TransformProductAttribute;
import net.galsazo.pckg.transform.TransformProductExtension;
import net.galsazo.pckg.transform.TransformQuoteAttribute;
import net.galsazo.pckg.transform.TransformQuoteTypeAttribute;
import net.galsazo.pckg.transform.TransformRebateAgreementTemplateAttribute;
import net.galsazo.pckg.transform.TransformRebateAgreementType;
import net.galsazo.pckg.transform.TransformRebateRecordAttribute;
import net.galsazo.pckg.transform.TransformRebateTypeAttribute;
import net.galsazo.pckg.transform.TransformSeller;
import net.galsazo.pckg.transform.TransformSellerExtension;

/**
 * Singleton: the constructor is private and INSTANCE holds the only object, and all preference
 * type lookups are static.
 */
public class PreferenceTypeDescriptor extends TypeDescriptor { 

	public static final String NAME = "Preference";
	public static final TypeDescriptor INSTANCE = new PreferenceTypeDescriptor();

	/**
	 * Field names of the two business-key parts; matches also reads PREFERENCE_TYPE from candidate
	 * preference nodes.
	 */
	public static final String PREFERENCE_TYPE = "preferenceType";
	public static final String PREFERENCE_NAME = "preferenceName";

	public static final String PRICING_MATRIX_VALUES = "PricingMatrixValues";
	public static final String PRICING_RANGE_VALUES = "PricingRangeValues";
	public static final String PRICING_SIMPLE_VALUES = "PricingSimpleValues";
	public static final String PRICING_JSON_VALUES = "PricingJsonValues";

	/**
	 * Preference type produced for model classes; matches requires a node's preferenceType to
	 * contain it rather than equal it.
	 */
	public static final String MODEL_CLASS_PREFERENCE_MARKER = ".MC_";

	/**
	 * Keyed by a descriptor name as returned by getName. Each function gets the whole item and
	 * returns one preference type, so a type with two functions yields two names. The map is
	 * filled once by the static block below and is read by getPreferenceTypes, and through a copy
	 * by the REST table.
	 */
	public static final Map<String, List<Function<ObjectNode, String>>> PREFERENCE_TYPE_CREATORS;
	static {
		// Maps the item's type field to a prefix. An absent field reads as SIMPLE, and any value
		// other than MATRIX, RANGE or JSON also gives PricingSimpleValues.
		Function<ObjectNode, String> fnPricingParamPrefix = (item) -> {
			// Matrix parameters have preference type: PricingMatrixValues, Range parameters have preference type: PricingRangeValues,
			// and JSON parameters have preference type: PricingJsonValues.
			String type = item.path("type").asText("SIMPLE");
			String pref = PRICING_SIMPLE_VALUES;
			switch (type) {
				case "MATRIX":
					pref = PRICING_MATRIX_VALUES;
					break;
				case "RANGE":
					pref = PRICING_RANGE_VALUES;
					break;
				case "JSON":
					pref = PRICING_JSON_VALUES;
					break;
			}
			return pref;
		};
		PREFERENCE_TYPE_CREATORS = new HashMap<>();
		// Example: a parameter with type RANGE yields PricingRangeValues followed directly by the
		// string form of its business key, with no separator.
		PREFERENCE_TYPE_CREATORS.put(TransformPricingParameter.DESCRIPTOR.getName(), Collections.singletonList(
				(item) -> {
					String businessKey = TransformPricingParameter.DESCRIPTOR.businessKey(item).toString();
					return fnPricingParamPrefix.apply(item) + businessKey;
				}
		));
		PREFERENCE_TYPE_CREATORS.put(TransformProductExtension.DESCRIPTOR.getName(), Collections.singletonList(
				(item) -> {
					String businessKey = TransformProductExtension.DESCRIPTOR.businessKey(item).toString();
					return "PX_" + businessKey;
				}
		));
		PREFERENCE_TYPE_CREATORS.put(TransformCustomerExtension.DESCRIPTOR.getName(), Collections.singletonList(
				(item) -> {
					String businessKey = TransformCustomerExtension.DESCRIPTOR.businessKey(item).toString();
					return "CX_" + businessKey;
				}
		));
		PREFERENCE_TYPE_CREATORS.put(TransformSellerExtension.DESCRIPTOR.getName(), Collections.singletonList(
				(item) -> {
					String businessKey = TransformSellerExtension.DESCRIPTOR.businessKey(item).toString();
					return "SX_" + businessKey;
				}
		));
		// Dashboards produce two preference types from the same key, one with the Dashboard_
		// prefix and one with DashboardReact_, so stored preferences under either name are
		// matched.
		PREFERENCE_TYPE_CREATORS.put(TransformDashboard.DESCRIPTOR.getName(), Arrays.asList(
				(item) -> {
					String businessKey = TransformDashboard.DESCRIPTOR.businessKey(item).toString();
					return "Dashboard_" + businessKey;
				},
				(item) -> {
					String businessKey = TransformDashboard.DESCRIPTOR.businessKey(item).toString();
					return "DashboardReact_" + businessKey;
				}
		));
		PREFERENCE_TYPE_CREATORS.put(TransformDataSource.DESCRIPTOR.getName(), Collections.singletonList(
				(item) -> {
					String businessKey = TransformDataSource.DESCRIPTOR.businessKey(item).toString();
					return "DMDS." + businessKey;
				}
		));
		PREFERENCE_TYPE_CREATORS.put(TransformDataMart.DESCRIPTOR.getName(), Collections.singletonList(
				(item) -> {
					String businessKey = TransformDataMart.DESCRIPTOR.businessKey(item).toString();
					return "DM." + businessKey;
				}
		));
		PREFERENCE_TYPE_CREATORS.put(TransformPriceOptimizerModel.DESCRIPTOR.getName(), Collections.singletonList(
				(item) -> {
					String businessKey = TransformPriceOptimizerModel.DESCRIPTOR.businessKey(item).toString();
					return "DMM." + businessKey;
				}
		));
		PREFERENCE_TYPE_CREATORS.put(TransformPriceGrid.DESCRIPTOR.getName(), Collections.singletonList(
				(item) -> {
					String businessKey = TransformPriceGrid.DESCRIPTOR.businessKey(item).toString();
					return "PriceGridItems" + businessKey;
				}
		));
		// From here on most functions ignore the item and return a fixed name, so every item of
		// that type maps to the same preference type.
		PREFERENCE_TYPE_CREATORS.put(TransformProductAttribute.DESCRIPTOR.getName(), Collections.singletonList((item) -> "Products"));
		PREFERENCE_TYPE_CREATORS.put(TransformCustomerAttribute.DESCRIPTOR.getName(), Collections.singletonList((item) -> "Customers"));
		PREFERENCE_TYPE_CREATORS.put(TransformContractAttribute.DESCRIPTOR.getName(), Collections.singletonList((item) -> "Contracts"));
		PREFERENCE_TYPE_CREATORS.put(TransformPriceRecordAttribute.DESCRIPTOR.getName(), Collections.singletonList((item) -> "PriceRecords"));
		PREFERENCE_TYPE_CREATORS.put(TransformContractTermTypeAttribute.DESCRIPTOR.getName(), Collections.singletonList((item) -> "ContractTermTypes"));
		PREFERENCE_TYPE_CREATORS.put(TransformQuoteAttribute.DESCRIPTOR.getName(), Collections.singletonList((item) -> "QuotesList"));
		PREFERENCE_TYPE_CREATORS.put(TransformQuoteTypeAttribute.DESCRIPTOR.getName(), Collections.singletonList((item) -> "QuoteTypes"));
		PREFERENCE_TYPE_CREATORS.put(TransformRebateTypeAttribute.DESCRIPTOR.getName(), Collections.singletonList((item) -> "RebateTypes"));
		PREFERENCE_TYPE_CREATORS.put(TransformRebateAgreementTemplateAttribute.DESCRIPTOR.getName(), Collections.singletonList((item) -> "RebateAgreementTemplates"));
		PREFERENCE_TYPE_CREATORS.put(TransformRebateRecordAttribute.DESCRIPTOR.getName(), Collections.singletonList((item) -> "RebateRecords"));
		PREFERENCE_TYPE_CREATORS.put(TransformCompensationRecordAttribute.DESCRIPTOR.getName(), Collections.singletonList((item) -> "CompensationRecords"));
		PREFERENCE_TYPE_CREATORS.put(TransformCompensationConditionType.DESCRIPTOR.getName(), Collections.singletonList((item) -> "CompensationConditions"));
		PREFERENCE_TYPE_CREATORS.put(TransformCompensationHeaderType.DESCRIPTOR.getName(), Collections.singletonList((item) -> "CompensationHeaderTypes"));
		PREFERENCE_TYPE_CREATORS.put(TransformConfigurationWizard.DESCRIPTOR.getName(), Collections.singletonList((item) -> "ConfigurationWizards"));
		PREFERENCE_TYPE_CREATORS.put(TransformContractHeaderType.DESCRIPTOR.getName(), Collections.singletonList((item) -> "ContractHeaderTypes"));
		PREFERENCE_TYPE_CREATORS.put(TransformContractHeaderTypeAttribute.DESCRIPTOR.getName(), Collections.singletonList((item) -> "ContractHeaderTypeAttributes"));
		// Replaces the single-name list put earlier under the same key, so contract term type
		// attribute items yield both ContractTermTypes and ContractTermTypeAttributes.
		PREFERENCE_TYPE_CREATORS.put(TransformContractTermTypeAttribute.DESCRIPTOR.getName(), Arrays.asList((item) -> "ContractTermTypes", (item) -> "ContractTermTypeAttributes"));
		PREFERENCE_TYPE_CREATORS.put(TransformCustomForm.DESCRIPTOR.getName(), Collections.singletonList((item) -> "CustomForms"));
		PREFERENCE_TYPE_CREATORS.put(TransformCustomFormType.DESCRIPTOR.getName(), Collections.singletonList((item) -> "CustomFormTypes"));
		PREFERENCE_TYPE_CREATORS.put(TransformDealPlanType.DESCRIPTOR.getName(), Collections.singletonList((item) -> "DealPlanTypes"));
		PREFERENCE_TYPE_CREATORS.put(TransformManualPriceList.DESCRIPTOR.getName(), Collections.singletonList((item) -> "ManualPriceLists"));
		PREFERENCE_TYPE_CREATORS.put(TransformPriceListLivePriceGridType.DESCRIPTOR.getName(), Collections.singletonList((item) -> "PriceListLivePriceGridTypes"));
		PREFERENCE_TYPE_CREATORS.put(TransformRebateAgreementType.DESCRIPTOR.getName(), Collections.singletonList((item) -> "RebateAgreementTypes"));
		PREFERENCE_TYPE_CREATORS.put(TransformSeller.DESCRIPTOR.getName(), Collections.singletonList((item) -> "Sellers"));
		// The only creator in this table whose result depends on a field other than the business
		// key; see getModuleCategoryPreferenceTypeCreator.
		PREFERENCE_TYPE_CREATORS.put(TransformModuleCategory.DESCRIPTOR.getName(), getModuleCategoryPreferenceTypeCreator());
		// Model classes get the bare marker, and matches combines it with the item's uniqueName
		// instead of requiring equality.
		PREFERENCE_TYPE_CREATORS.put(TransformModelClass.DESCRIPTOR.getName(), Collections.singletonList((item) -> MODEL_CLASS_PREFERENCE_MARKER));
		PREFERENCE_TYPE_CREATORS.put(TransformPersistedQuery.DESCRIPTOR.getName(), Collections.singletonList((item) -> "Queries"));
		PREFERENCE_TYPE_CREATORS.put(TransformPersistedPortlet.DESCRIPTOR.getName(), Collections.singletonList((item) -> "SavedPortlets"));
	}

	/**
	 * Appends the item's numeric source id to the prefix, or returns null when there is none. A
	 * number node is read with asLong, so a fractional id loses its fraction. A text node must
	 * parse as a long: "42" with prefix PriceGridItems gives PriceGridItems42, while "abc" gives
	 * null. Null results are removed in getPreferenceTypesByCreator.
	 */
	private static String returnWithId(ObjectNode item, String prefix) {
		JsonNode jsonNode = ProcessingMarkers.getSourceId(item);
		Number id = null;
		if (jsonNode.isNumber()) {
			id = jsonNode.asLong();
		} else if (jsonNode.isTextual()) {
			try {
				id = Long.parseLong(jsonNode.asText());
			} catch (NumberFormatException e) {
				// Ignored
			}
		}
		if (id != null) {
			return  prefix + id;
		} else {
			return null;
		}
	}

	/**
	 * Same keys as PREFERENCE_TYPE_CREATORS, but pricing parameters and price grids are named by
	 * source id instead of business key; used only by getRestPreferenceTypes.
	 */
	private static final Map<String, List<Function<ObjectNode, String>>> REST_PREFERENCE_TYPE_CREATORS;

	static {
		Function<ObjectNode, String> fnPricingParamPrefix = (item) -> {
			// Matrix parameters have preference type: PricingMatrixValues, Range parameters have preference type: PricingRangeValues,
			// and JSON parameters have preference type: PricingJsonValues.
			String type = item.path("type").asText("SIMPLE");
			String pref = PRICING_SIMPLE_VALUES;
			switch (type) {
				case "MATRIX":
					pref = PRICING_MATRIX_VALUES;
					break;
				case "RANGE":
					pref = PRICING_RANGE_VALUES;
					break;
				case "JSON":
					pref = PRICING_JSON_VALUES;
					break;
			}
			return pref;
		};

		REST_PREFERENCE_TYPE_CREATORS = new HashMap<>();
		// This static block runs after the one above, so the first table is already complete when
		// it is copied here; the two puts below then overwrite two of the copied entries.
		REST_PREFERENCE_TYPE_CREATORS.putAll(PREFERENCE_TYPE_CREATORS);
		// Example: a MATRIX parameter with source id 7 yields PricingMatrixValues7; without a
		// parsable id it yields no preference type at all.
		REST_PREFERENCE_TYPE_CREATORS.put(TransformPricingParameter.DESCRIPTOR.getName(), Collections.singletonList(
			(item) -> returnWithId(item, fnPricingParamPrefix.apply(item))
		));
		REST_PREFERENCE_TYPE_CREATORS.put(TransformPriceGrid.DESCRIPTOR.getName(), Collections.singletonList(
			item -> returnWithId(item, "PriceGridItems")
		));
	}

	private static List<Function<ObjectNode, String>> getModuleCategoryPreferenceTypeCreator() {
		// Custom form categories ("CFO") get a per-category preference type; all other categories map to the model list.
		return Collections.singletonList((item) -> {
			// asText on a missing field returns an empty string, so items without objectsTypeCode
			// fall through to POModelList.
			String objectType = item.path("objectsTypeCode").asText();
			if (objectType.equals("CFO")) {
				String businessKey = TransformModuleCategory.DESCRIPTOR.businessKey(item).toString();
				return "CustomForms-" + businessKey;
			}
			return "POModelList";
		});
	}

	/**
	 * The business key has two parts, taken from the preferenceType and preferenceName fields of a
	 * preference node.
	 */
	private PreferenceTypeDescriptor() {
		super(NAME,
				Arrays.asList(
					new BusinessKeyElementDescriptor(PREFERENCE_TYPE, true),
					new BusinessKeyElementDescriptor(PREFERENCE_NAME, true)
				)
		);
	}

	/**
	 * Uses the business-key based table; itemFilter relies on this variant.
	 */
	public static List<String> getPreferenceTypes(ObjectNode target) {
		return getPreferenceTypesByCreator(target, PREFERENCE_TYPE_CREATORS);
	}

	/**
	 * Same lookup against the REST table, where pricing parameters and price grids need a numeric
	 * source id.
	 */
	public static List<String> getRestPreferenceTypes(ObjectNode target) {
		return getPreferenceTypesByCreator(target, REST_PREFERENCE_TYPE_CREATORS);
	}

	/**
	 * Looks up the functions by the item's transformation type marker and applies them in list
	 * order. An unknown type gives an empty list rather than null. Functions that return null,
	 * which only the id-based REST ones can, are dropped, so the result may be shorter than the
	 * function list.
	 */
	private static List<String> getPreferenceTypesByCreator(ObjectNode target, Map<String, List<Function<ObjectNode, String>>> preferenceTypeCreators) {
		String type = ProcessingMarkers.getTransformationType(target);
		List<Function<ObjectNode, String>> factories = preferenceTypeCreators.get(type);
		return Optional.ofNullable(factories).
				map(f -> f.stream().map(i -> i.apply(target)).filter(Objects::nonNull).collect(Collectors.toList())).orElse(Collections.emptyList());
	}

	@Override
	public ItemFilter itemFilter(ObjectNode item) {
		// The preference types are computed once here and captured by the returned filter, so
		// later changes to the item do not affect it. An item whose transformation type has no
		// entry in the table falls back to the parent class filter.
		List<String> preferenceTypes = getPreferenceTypes(item);
		if (preferenceTypes.isEmpty()) {
			return super.itemFilter(item);
		}
		return node -> {
			// keep the node only if its preferenceType matches one of the item's preference types
			if (preferenceTypes.stream().anyMatch(p -> matches(item, node, p))) {
				return node;
			}
			// Non-matching nodes are replaced by Jackson's shared MissingNode instance rather than
			// null.
			return MissingNode.getInstance();
		};
	}

	/**
	 * An item with type code MC needs a node preferenceType that begins with the item's uniqueName
	 * and contains the given type. For example, uniqueName Margin and node type Margin.MC_x match
	 * with .MC_, and a missing uniqueName reads as empty, so only the contains check applies.
	 * Other items need an exact match, except for the prefix cases: RebateRecords matches a node
	 * type RebateRecordsX, but Products does not match ProductsX. A node without preferenceType
	 * reads as empty and matches no non-empty type.
	 */
	private static boolean matches(ObjectNode item, JsonNode node, String preferenceType) {
		String nodePreferenceType = node.path(PREFERENCE_TYPE).asText("");
		String type = ProcessingMarkers.getTypeCode(item).asText("");
		if ("MC".equals(type)) {
			return nodePreferenceType.startsWith(item.path("uniqueName").asText()) && nodePreferenceType.contains(preferenceType);
		} else {
			// Exact match, except for rebate and compensation records, where a prefix match is enough.
			return nodePreferenceType.startsWith(preferenceType) && (nodePreferenceType.length() == preferenceType.length()
					|| "RebateRecords".equals(preferenceType) || "CompensationRecords".equals(preferenceType));
		}
	}
}
