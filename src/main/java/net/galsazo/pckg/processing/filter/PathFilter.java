/*
 * Turns a dot-prefixed expression such as ".a.b" into a filter that walks nested JSON fields.
 * parse splits the value on dots until a terminating character, advances the spec offset by what
 * it read, and builds the filter. apply then follows each element in order.
 */
package net.galsazo.pckg.processing.filter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.List;

/**
 * Filter, that extracts inner values of objects.
 */
public class PathFilter implements ItemFilter
{
    private final List<String> pathElements;

    public PathFilter(List<String> pathElements)
    {
        this.pathElements = pathElements;
        // Empty segments, as from ".a..b" or a trailing dot, are dropped; the list is changed in
        // place, so it must be mutable.
        this.pathElements.removeIf(String::isEmpty);
    }

    @Override
    public JsonNode apply(JsonNode item)
    {
        JsonNode retVal = item;
        for (String pathElement : pathElements)
        {
            // path() does not return null: an absent field gives a missing node, and every later
            // step stays missing.
            retVal = retVal.path(pathElement);
        }
        return retVal;
    }

    public static ItemFilter parse(FilterSpec spec)
    {
        final String value = spec.getValue();
        if (value.startsWith("."))
        {
            int startPos = 1;
            int pos = 1;
            final LinkedList<String> elements = new LinkedList<>();
            for (; pos < value.length(); pos++)
            {
                final char c = value.charAt(pos);
                if (c == '.')
                {
                    elements.add(value.substring(startPos, pos));
                    startPos = pos + 1;
                }
                else if (ItemFilter.terminatesExpression(c))
                {
                    elements.add(value.substring(startPos, pos));
                    startPos = pos + 1;
                    break;
                }
            }
            // For ".a.b" the loop ends with pos 4 and startPos 3, so "b" is added here. After a
            // terminator, startPos is pos + 1, so nothing is added.
            if (startPos < pos)
            {
                elements.add(value.substring(startPos, pos));
            }
            // pos is the terminator's index, so the terminator itself is left for whatever parses
            // next.
            spec.incrementOffset(pos);
            return new PathFilter(elements);
        }
        // null means the spec does not start with a path expression.
        return null;
    }
}
