/*
 * Finds a node's business key by looking up its type descriptor from the transformation type
 * marker and letting that descriptor build the key. An unknown type yields a key from a
 * BusinessKeyBuilder created with 1 and given no values.
 */
package net.galsazo.pckg.utils;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.transform.descriptor.TypeDescriptors;

public final class BusinessKeyUtils {

    private BusinessKeyUtils() {
    }

    public static BusinessKey getBusinessKey(ObjectNode objectNode) {
        String type = ProcessingMarkers.getTransformationType(objectNode);
        return Optional.ofNullable(TypeDescriptors.get(type))
                .map(typeDescriptor -> typeDescriptor.businessKey(objectNode))
                .orElse(new BusinessKeyBuilder(1).build());
    }
}
