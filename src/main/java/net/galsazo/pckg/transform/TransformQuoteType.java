/*
 * Configures TransformTypeBase for quote types, keyed by uniqueName, and adds static helpers for
 * the default quote type. A uniqueName that is absent or empty marks the default.
 * setUniqueNameIfEmpty fills such a name in as _DEFAULT_QTT, and isDefaultQuoteType recognizes
 * both forms.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.utils.AttributeUtils;

import org.apache.commons.lang3.StringUtils;

public class TransformQuoteType extends TransformTypeBase {

	public static final String DEFAULT = "_DEFAULT_QTT";
	public static final String FIELD_uniqueName = "uniqueName";

	public static final String DIRNAME = "QuoteType";

	public static final List<String> FIELDS_QTT;

	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement(FIELD_uniqueName, true)
			.setCanIgnoreUserGroup(true)
			.build();

	static {
		// The retained fields are the ten quote-type names followed by the common attributes from
		// AttributeUtils. They are frozen into an immutable list so callers cannot alter them.
		List<String> val = new ArrayList<>(Arrays.asList(
				FIELD_uniqueName,
				"label",
				"formulaName",
				"headerFormulaName",
				"workflowFormulaName",
				"userGroupEdit",
				"userGroupViewDetails",
				"configuration",
				"lostReasonCollectionName",
				"creationWorkflowFormulaName"));
		val.addAll(AttributeUtils.getCommonAttributes());
		FIELDS_QTT = ImmutableList.copyOf(val);
	}

	public TransformQuoteType(BasicSupplier supplier, BasicConsumer consumer) {
		super(supplier, consumer);
	}

	@Override
	protected List<String> getRetainedFields() {
		return FIELDS_QTT;
	}

	@Override
	protected TypeDescriptor getTypeDescriptor() {
		return DESCRIPTOR;
	}

	private static boolean isUniqueNameEmpty(ObjectNode item) {
		// An absent field and an empty string both count as empty; a JSON null gives "null" from
		// asText and so counts as non-empty.
		return item.get(FIELD_uniqueName) == null || StringUtils.isEmpty(item.get(FIELD_uniqueName).asText());
	}

	public static void setUniqueNameIfEmpty(ObjectNode item) {
		if (isUniqueNameEmpty(item)) {
			// Mutates the item in place, and a non-empty uniqueName is left as it is.
			item.put(FIELD_uniqueName, DEFAULT);
		}
	}

	/**
	 * A QuoteType is the default one when its uniqueName is empty or equals {@link #DEFAULT}.
	 *
	 * @param item - item to check
	 * @return is item represents a default QuoteType
	 */
	public static boolean isDefaultQuoteType(ObjectNode item) {
		// The emptiness check runs first so get is never dereferenced on an absent field; the
		// comparison ignores case, so "_default_qtt" also counts.
		return isUniqueNameEmpty(item) || DEFAULT.equalsIgnoreCase(item.get(FIELD_uniqueName).asText());
	}
}
