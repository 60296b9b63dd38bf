/*
 * Imports a data mart collection in two REST calls. First it creates the collection with
 * datamart.newfc, then it sends the same item to datamart.updatefc, carrying the typedId and
 * version from the create response. Both calls first set the item's PARTITION table to the
 * service's partition. Validation messages in any response are raised as a ProcessingException
 * that names the item's uniqueName and type code.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;
import java.util.function.Function;

import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformDataCollectionBase;

public final class DataMartCollection {

    private DataMartCollection() {
        //prevent instantiation
    }

    public static void importCollection(PfxCommonService pfxService, String typeCode, ObjectNode item, Function<Exception, RuntimeException> exceptionMapper) {
        TransformDataCollectionBase.changeDbTable(item, "PARTITION", pfxService.getPartition());
        ObjectNode importedCollection = importCollection("datamart.newfc", pfxService, typeCode, item, exceptionMapper);
        // The create response is passed as the existing item so that the update can target the
        // record just created.
        updateCollection(pfxService, typeCode, item, importedCollection, exceptionMapper);

    }

    public static void updateCollection(PfxCommonService pfxService, String typeCode, ObjectNode item, ObjectNode existingItem, Function<Exception, RuntimeException> exceptionMapper) {
        TransformDataCollectionBase.changeDbTable(item, "PARTITION", pfxService.getPartition());
        // asText() gives an empty string when the existing item lacks typedId or version.
        item.put("typedId", existingItem.path("typedId").asText());
        item.put("version", existingItem.path("version").asText());
        importCollection("datamart.updatefc", pfxService, typeCode, item, exceptionMapper);
    }

    private static ObjectNode importCollection(String apiPath, PfxCommonService pfxService, String typeCode, ObjectNode item, Function<Exception, RuntimeException> exceptionMapper) {
        // A null response becomes an empty Optional. It yields no error text and then fails at
        // orElseThrow with a bare IllegalStateException.
        Optional<ObjectNode> response = Optional.ofNullable(pfxService.add(apiPath + "/" + typeCode, item, exceptionMapper));
        String errorMessage = getErrorMessages(response);
        if (!errorMessage.isEmpty()) {
            throw new ProcessingException(item, null, new IllegalStateException("Import of '" +
                    item.path("uniqueName").asText() + "' " + typeCode + " failed with validation errors: " + errorMessage, null));
        }
        return response.orElseThrow(IllegalStateException::new);
    }

    private static String getErrorMessages(Optional<ObjectNode> response) {
        // Only a non-empty JSON object under "messages" counts as errors, and its JSON text is
        // placed in the exception message.
        return response.map(x -> x.path("messages"))
                .filter(x -> x.isObject() && !x.isEmpty())
                .map(JsonNode::toString)
                .orElse("");
    }
}
