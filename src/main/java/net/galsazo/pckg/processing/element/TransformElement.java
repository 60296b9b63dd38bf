/*
 * Base type for transforms that take a JSON object and return one.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.UnaryOperator;

public abstract class TransformElement implements UnaryOperator<ObjectNode> {
}
