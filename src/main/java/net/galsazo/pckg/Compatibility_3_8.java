/*
 * Carries the existing object's isPlasma property over to the new item when only the item lacks
 * it; a value the item already has is kept.
 */
package net.galsazo.pckg;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.BiConsumer;

public class Compatibility_3_8 {
    public static BiConsumer<ObjectNode, ObjectNode> PLASMA = (existing, item) -> {
        if (!existing.path("isPlasma").isMissingNode() && item.path("isPlasma").isMissingNode()) {
            item.set("isPlasma", existing.path("isPlasma"));
        }
    };
}
