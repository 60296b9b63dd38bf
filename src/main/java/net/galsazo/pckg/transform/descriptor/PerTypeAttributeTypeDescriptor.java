/*
 * Type descriptors whose business key is one element named by the caller, and whose item filters
 * keep only nodes sharing one field's text value with a reference item. Each of the four nested
 * subclasses fixes that field, as customFormType, moduleCategory, rebateRecordSetId or
 * compensationRecordSetId, and passes it to the shared two-argument itemFilter; the rebate and
 * compensation record variants also answer true to canHavePreferences.
 */
package net.galsazo.pckg.transform.descriptor;

import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.List;

import net.galsazo.pckg.processing.filter.ItemFilter;

public class PerTypeAttributeTypeDescriptor extends TypeDescriptor {

    /**
     * Wraps the given name in an immutable single-element business key, with the flag set to true,
     * before handing it to TypeDescriptor.
     */
    protected PerTypeAttributeTypeDescriptor(final String typeName, final String artificialBusinessKeyElementName) {
        this(typeName, Collections.singletonList(new BusinessKeyElementDescriptor(artificialBusinessKeyElementName, true)));
    }

    private PerTypeAttributeTypeDescriptor(final String typeName, final List<BusinessKeyElementDescriptor> businessKey) {
        super(typeName, businessKey);
    }

    public static class CustomFormTypeAttributeTypeDescriptor extends PerTypeAttributeTypeDescriptor {

        public CustomFormTypeAttributeTypeDescriptor(final String typeName, final String artificialBusinessKeyElementName) {
            super(typeName, artificialBusinessKeyElementName);
        }

        @Override
        public ItemFilter itemFilter(final ObjectNode item) {
            return itemFilter(item, "customFormType");
        }
    }

    public static class CustomFormModuleCategoryAttributeTypeDescriptor extends PerTypeAttributeTypeDescriptor {

        public CustomFormModuleCategoryAttributeTypeDescriptor(final String typeName, final String artificialBusinessKeyElementName) {
            super(typeName, artificialBusinessKeyElementName);
        }

        @Override
        public ItemFilter itemFilter(final ObjectNode item) {
            return itemFilter(item, "moduleCategory");
        }
    }

    public static class RebateRecordAttributeTypeDescriptor extends PerTypeAttributeTypeDescriptor {
        public RebateRecordAttributeTypeDescriptor(final String typeName, final String artificialBusinessKeyElementName) {
            super(typeName, artificialBusinessKeyElementName);
        }

        @Override
        public ItemFilter itemFilter(final ObjectNode item) {
            return itemFilter(item, "rebateRecordSetId");
        }

        /**
         * Only the two record variants override this; the custom form variants keep
         * TypeDescriptor's answer.
         */
        @Override
        public boolean canHavePreferences() {
            return true;
        }
    }

    public static class CompensationRecordAttributeTypeDescriptor extends PerTypeAttributeTypeDescriptor {
        public CompensationRecordAttributeTypeDescriptor(final String typeName, final String artificialBusinessKeyElementName) {
            super(typeName, artificialBusinessKeyElementName);
        }

        @Override
        public ItemFilter itemFilter(final ObjectNode item) {
            return itemFilter(item, "compensationRecordSetId");
        }

        @Override
        public boolean canHavePreferences() {
            return true;
        }
    }

    /**
     * With an empty reference item the base filter from TypeDescriptor is used instead of a field
     * match.
     */
    public ItemFilter itemFilter(final ObjectNode item, final String businessKeyElementName) {
        if (item.isEmpty()) {
            return super.itemFilter(item);
        }

        return node -> {
            // Both sides are read through path() and asText(), so a field absent on both sides
            // compares equal, and a numeric 5 matches the text "5".
            if (item.path(businessKeyElementName).asText().equals(node.path(businessKeyElementName).asText())) {
                return node;
            }
            return MissingNode.getInstance();   // skip if does not match
        };
    }
}
