/*
 * Moves price grid records from the supplier to the consumer, keyed by label rather than
 * uniqueName. transform reads all items, computes each key from the raw item and handles only the
 * first item per label. That item has system and FIELDS_Ignore fields removed, is cut down to
 * FIELDS_Accept, is sent to the consumer and is reported to the context. Repeated labels only log
 * a warning that carries the key. Supplier and consumer are closed in a finally block after the
 * loop ends or fails.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformPriceGrid implements Transformation {

    public static final String DIRNAME = "PriceGrid";

    /**
     * Business key is the label; the type may ignore user groups and may have preferences.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("label", true)
            .setCanIgnoreUserGroup(true).setCanHavePreferences(true).build();

    /**
     * Whitelist applied last; configuration, approval state and target date settings are kept.
     */
    public final static List<String> FIELDS_Accept = ImmutableList.of(
            "label",
            "priceGridType",
            "keepManualOverrides",
            "configuration",
            "userGroupEdit",
            "userGroupViewDetails",
            "writeOnlyChangedItems",
            "headerTypeUniqueName",
            "targetDate",
            "locale",
            "approvalState",
            "description",
            "relativeTargetDateDays",
            "integrationStatus"
    );

    /**
     * Calculation results and item counters are removed along with status and nodeId, so only
     * configuration fields remain for the whitelist.
     */
    public final static List<String> FIELDS_Ignore = ImmutableList.of(
        "calculationDate",
        "calculationMessages",
        "calculationStartDate",
        "numberOfApprovedItems",
        "numberOfAutoApprovedItems",
        "numberOfDeniedItems",
        "numberOfItems",
        "numberOfOpenItems",
        "numberOfSubmittedItems",
        "partialCalculationDate",
        "status",
        "nodeId"
    );

    private final BasicSupplier supplier;
    private final BasicConsumer consumer;

    public TransformPriceGrid(BasicSupplier supplier, BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    public static BusinessKey businessKey(ObjectNode item) {
        return DESCRIPTOR.businessKey(item);
    }

    @Override
    public void transform(ProcessingContext ctx, FilterDto filter) {
        try {
            final Iterable<ObjectNode> data = supplier.getData(ctx, DESCRIPTOR);
            // Created once per call and reused for every item.
            Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx);
            HashMap<BusinessKey, Object> processed = new HashMap<>();

            if (data != null) {
                for (ObjectNode item : data) {
                    BusinessKey bk = businessKey(item);
                    // A first-time key makes put return null; a repeated label falls through to
                    // the warning and is not reported as processed.
                    if (processed.put(bk, "") == null) {
                        item = fTransformation.apply(item);
                        consumer.acceptData(filter, DESCRIPTOR, ctx, item);
                        ctx.itemProcessed(bk, item);
                    } else
                        ctx.warn(item, bk, String.format("Ignoring price grid %s, one of the same label was already processed!", bk), null);
                }
            }
        } finally {
            supplier.close();
            consumer.close();
        }
    }

    /**
     * Removal runs before RetainFields, so ignored fields are gone before the whitelist is
     * applied; null values are not stripped in this chain.
     */
    public static Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx) {
        return RemoveFields.SYSTEM
                .andThen(new RemoveFields(FIELDS_Ignore))
                .andThen(new RetainFields(ctx, FIELDS_Accept));
    }
}
