/*
 * Orders items by the text of each listed field in turn, moving to the next field on a tie. A
 * missing field sorts as empty text, so it comes before any non-empty value.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Comparator;

public class ObjectNodeTextComparator implements Comparator<ObjectNode> {
    private final Collection<String> comparedFields;

    public ObjectNodeTextComparator(Collection<String> comparedFields) {
        this.comparedFields = comparedFields;
    }

    @Override
    public int compare(ObjectNode o1, ObjectNode o2) {
        for(String s: comparedFields) {
            int val = o1.path(s).asText("").compareTo(o2.path(s).asText(""));
            if(val != 0) {
                return val;
            }
        }
        return 0;
    }
}
