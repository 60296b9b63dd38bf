/*
 * Saves the attribute metas of one record set. RestAttributeConsumer drives the compare-and-write,
 * while this class limits it to the record set given in the constructor. fetchAttributes reads the
 * supplied attributeMetas and keeps only those whose recordSetIdName field equals recordSetId,
 * removing that field. Each write puts the id back, so the target links the meta to the record
 * set. Endpoints are built from typeCode, e.g. "X" gives add/X, update/X and delete/X.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.transform.TransformEntityAttribute;

/**
 * RestRecordSetConsumer class saves attribute meta fields for calculation or records source
 * into the target system
 *
 */
public class RestRecordSetConsumer extends RestAttributeConsumer {
    private final long recordSetId;
    private final String name;
    /**
     * Metas that may belong to several record sets; fetchAttributes filters them down to this one.
     */
    private final Iterable<ObjectNode> attributeMetas;
    private final String typeCode;
    private final String recordSetIdName;

    /**
     * Constructor
     *
     * @param pfxService common services
     * @param recordSetId id of the record
     * @param name name of the record
     * @param attributeMetas attribute field values
     * @param typeCode record type name
     * @param recordSetIdName record id name
     */
    public RestRecordSetConsumer(PfxCommonService pfxService, long recordSetId, String name,
                                 Iterable<ObjectNode> attributeMetas, String typeCode, String recordSetIdName) {
        super(pfxService);
        this.recordSetId = recordSetId;
        this.name = name;
        this.attributeMetas = attributeMetas;
        this.typeCode = typeCode;
        this.recordSetIdName = recordSetIdName;
    }

    @Override
    protected String businessKey(String fieldName) {
        // Keys combine the record set name and the field name, so the same field name in two
        // record sets gives two distinct keys.
        BusinessKey bk = new BusinessKeyBuilder(2)
                .add("recordSet", name)
                .add("fieldName", fieldName)
                .build();
        return bk.toString();
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        return () -> new TransformingIterator<>(attributeMetas.iterator(), x -> {
            JsonNode n = x.path(recordSetIdName);
            // Only numeric ids match: with recordSetId 7, a node holding the number 7 is kept,
            // while the text "7" or a missing field maps to null.
            if (n.isNumber() && n.asLong() == recordSetId) {
                // keep only metas of this record set, without the record set id
                x.remove(recordSetIdName);
                // x is changed in place, so the removal shows on the node that was read from
                // attributeMetas.
                return x;
            } else {
                return null;
            }
        });
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        // The id was stripped on fetch, so it is added back before sending; this writes into
        // restValue itself.
        restValue.put(recordSetIdName, recordSetId);
        return pfxService.add("add/" + typeCode, restValue,
                e -> new ProcessingException(entry.getValue(), "Unable to create %s meta for %s".formatted(typeCode, entry.getKey()), e));
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        return pfxService.update("update/" + typeCode, oldVal, newVal, (o,n) -> {
            ObjectNode diff = transformToRestValue.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n));
            // The id is added only to a non-empty diff, so an unchanged meta still yields a null
            // or empty result instead of a node holding just the id.
            if (diff != null && !diff.isEmpty()) {
                diff.put(recordSetIdName, recordSetId);
            }
            return diff;
        },
                e -> new ProcessingException(entry.getValue(), "Unable to create %s meta for %s".formatted(typeCode, entry.getKey()), e));
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        // As in create, the stripped id is put back on value in place before the delete call.
        value.put(recordSetIdName, recordSetId);
        return pfxService.delete("delete/" + typeCode, value,
                e -> new ProcessingException(entry.getValue(), "Unable to delete %s meta for: %s".formatted(typeCode, entry.getKey()), e));
    }
}
