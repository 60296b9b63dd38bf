/*
 * Writes product competition config records through the common REST service, creating, updating or
 * deleting them by business key. The first acceptData or deleteData call fetches every existing
 * record once into existingItems, and later calls look items up there. Records to create or update
 * are folded with the context's fold field before they are sent.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformProductCompetitionConfig;

public class RestProductCompetitionConfigConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;

    /**
     * Keyed by business key. It is null until init runs, then filled once and not reloaded.
     */
    private Map<BusinessKey, ObjectNode> existingItems;

    public RestProductCompetitionConfigConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    /**
     * Collectors.toMap throws IllegalStateException if two fetched records share a business key.
     */
    private void init() {
        if (this.existingItems == null) {
            this.existingItems = StreamSupport
                    .stream(this.pfxService.fetch("fetch/PCOMPCO",
                            e -> new ProcessingException(this.getClass().getSimpleName(),
                                    "Unable to fetch product competition config.", e)).spliterator(), false)
                    .collect(Collectors.toMap(TransformProductCompetitionConfig.DESCRIPTOR::businessKey,
                            Function.identity()));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        this.init();

        // The lookup uses the business key of the unfolded input; folding is applied only to the
        // body that is sent.
        var existing = this.existingItems.get(TransformProductCompetitionConfig.DESCRIPTOR.businessKey(obj));
        FoldField foldField = TransformProductCompetitionConfig.getFoldField(ctx);
        if (existing == null) {
            // Create
            createItem(foldField.apply(obj));
        } else {
            // Update
            updateItem(existing, foldField.apply(obj));
        }
    }

    private void createItem(ObjectNode item) {
        this.pfxService.add("add/PCOMPCO", item,
                e -> new ProcessingException(item, "Unable to create product competition config.", e));
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        // The path segment is the typedId up to its first dot, so "42.X" gives update/PCOMPCO/42.
        // A typedId without a dot, or a missing one (read as an empty string), makes substring
        // throw StringIndexOutOfBoundsException.
        var typedId = existing.path("typedId").asText();
        this.pfxService.update("update/PCOMPCO/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                this::compareItems,
                e -> new ProcessingException(item, "Unable to update product competition config.", e));
    }

    /**
     * Used as the update function for pfxService.update, comparing only the FIELDS_PCOMPCO fields
     * of the existing and new record.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem,
                TransformProductCompetitionConfig.FIELDS_PCOMPCO);
    }

    /**
     * Returns true once a delete request was issued for a matching existing record, and false when
     * no record has the input's business key.
     */
    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        this.init();

        var businessKey = TransformProductCompetitionConfig.DESCRIPTOR.businessKey(obj);
        var existing = existingItems.get(businessKey);
        if (existing != null) {
            this.pfxService.delete("delete/PCOMPCO", existing, new MapAuthorizationFailure(e ->
                    new ProcessingException(this.getClass().getSimpleName(),
                            "Unable to delete product competition config: " + businessKey, e)));
            return true;
        }
        return false;
    }
}
