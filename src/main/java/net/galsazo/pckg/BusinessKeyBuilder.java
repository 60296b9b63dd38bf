/*
 * Collects key segments in order, required ones first and optional ones after, and renders them as
 * one string joined by '+'. Required values must be non-null and, for text, non-empty; optional
 * values may be null. toString escapes each segment and caches the result until more segments are
 * added. build wraps the segments and that string in a BusinessKey.
 */
package net.galsazo.pckg;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Builds the natural key of an object used for unique identification. Applies rules for final string
 * representation.
 */
public class BusinessKeyBuilder {
    public static final char SEPARATOR = '+';
    public static final String STRING_SEPARATOR = "+";
    private static final FastDateFormat DATE_FORMAT = DateFormatUtils.ISO_DATE_FORMAT;

    private static final int NO_OPTIONAL_INDEX = Integer.MAX_VALUE;

    private final List<Object> segments;

    /**
     * Segment count at the last render; toString rebuilds only when the count has changed, and an
     * empty builder renders "".
     */
    private int lastSize = 0;

    /**
     * Position of the first optional segment, or NO_OPTIONAL_INDEX while none has been added; once
     * it is set, add rejects required fields.
     */
    private int optionalIndex = NO_OPTIONAL_INDEX;

    public BusinessKeyBuilder(int initialCapacity) {
        this.segments = new ArrayList<>(initialCapacity);
    }

    public BusinessKeyBuilder add(JsonNode node, String fieldName) {
        // A missing field or JSON null becomes null and so fails the required check. Other values
        // go through asText, so numbers and booleans count as text.
        JsonNode jsonNode = node.get(fieldName);
        String text = jsonNode != null && !jsonNode.isMissingNode() && !jsonNode.isNull() ?
                jsonNode.asText() :
                null;
        add(fieldName, text);
        return this;
    }

    public BusinessKeyBuilder add(JsonNode node, String fieldName, boolean required) {
        return required ? add(node, fieldName) : addOptional(node, fieldName);
    }

    public BusinessKeyBuilder addOptional(JsonNode node, String fieldName) {
        // textValue gives null for anything but a JSON string, so a number here is stored as an
        // absent optional segment.
        JsonNode jsonNode = node.path(fieldName);
        return addOptional(fieldName, jsonNode.textValue());
    }

    public BusinessKeyBuilder add(String fieldName, Object val) {
        if (optionalIndex != NO_OPTIONAL_INDEX) {
            throw new IllegalArgumentException("Required field '%s' cannot be added after optional fields!".formatted(fieldName));
        }
        if (val == null) {
            throw new IllegalArgumentException("Field '%s' is not specified!".formatted(fieldName));
        }
        if (val instanceof CharSequence cs && cs.isEmpty()) {
            throw new IllegalArgumentException("Field '%s' is empty!".formatted(fieldName));
        }
        segments.add(val);

        return this;
    }

    public BusinessKeyBuilder addOptional(String fieldName, Object val) {
        if (optionalIndex == NO_OPTIONAL_INDEX) {
            optionalIndex = segments.size();
        }
        segments.add(val);

        return this;
    }

    private String strValue = "";

    @Override
    public String toString() {
        if (lastSize != segments.size()) {
            StringBuilder val = new StringBuilder();
            int size = segments.size();
            int lastPrintedPos = 0;
            // Null or empty segments print nothing, but missing separators are caught up before
            // the next printed segment. So ["a", null, "c"] gives "a++c" and [null, "b"] gives
            // "+b", while trailing gaps add no separator: ["a", null] gives "a".
            for (int i = 0; i < size; i++) {
                String text = convertValue(segments.get(i));
                if (text != null && !text.isEmpty()) {
                    while (lastPrintedPos != i) {
                        lastPrintedPos++;
                        val.append(STRING_SEPARATOR);
                    }

                    val.append(text);
                }
            }

            this.strValue = val.toString();
            this.lastSize = segments.size();
        }

        return strValue;
    }

    protected String convertValue(Object segment) {
        if (segment == null) {
            return null;
        }
        if (segment instanceof Date date) {
            // Dates use the ISO date pattern yyyy-MM-dd, so the time of day is dropped.
            return DATE_FORMAT.format(date);
        }

        // Backslashes are doubled before '+' is escaped, so "a+b\" becomes "a\+b\\"; the other
        // order would also double the backslash added for '+'.
        return String.valueOf(segment).replace("\\", "\\\\").replace(STRING_SEPARATOR, "\\" + STRING_SEPARATOR);
    }

    public BusinessKey build() {
        // The key receives a read-only view of this builder's list rather than a copy.
        return new BusinessKey(Collections.unmodifiableList(segments), toString());
    }
}
