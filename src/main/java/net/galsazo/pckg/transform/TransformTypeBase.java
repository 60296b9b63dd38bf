/*
 * Runs the common read, normalize and write cycle for item types. transform asks the subclass for
 * its descriptor and builds one normalization chain for the run. It then reads items from the
 * supplier, passes each normalized item to the consumer and reports it to the context through
 * itemProcessed. Subclasses must supply the descriptor and the retained fields. They may override
 * the removed fields, the chain itself and the reporting hook.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public abstract class TransformTypeBase implements Transformation
{
    private final BasicSupplier supplier;
    private final BasicConsumer consumer;
    
    /**
     * Static, so it is not overridden. Subclasses that key on another field declare their own
     * static method with the same signature, and callers get whichever one they name.
     */
    public static BusinessKey businessKey(final ObjectNode item)
    {
        return new BusinessKeyBuilder(1).add(item,"uniqueName").build();
    }

    TransformTypeBase(final BasicSupplier supplier, final BasicConsumer consumer)
    {
        this.supplier = supplier;
        this.consumer = consumer;
    }
    
    protected abstract net.galsazo.pckg.transform.descriptor.TypeDescriptor getTypeDescriptor();

    @Override
    public void transform(final ProcessingContext ctx, final FilterDto filter)
    {
        try
        {
            final net.galsazo.pckg.transform.descriptor.TypeDescriptor typeDescriptor = getTypeDescriptor();
            // The chain is built once, before any data is read, and reused for every item.
            final Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx);
            final Iterable<ObjectNode> data = supplier.getData(ctx, typeDescriptor);
            if (data != null)
            {
                for (ObjectNode item : data)
                {
                    item = fTransformation.apply(item);
                    consumer.acceptData(filter, typeDescriptor, ctx, item);
                    itemProcessed(ctx,item);
                }
            }
        }
        finally
        {
            // Both are closed even when no data arrives or a step throws, so after transform
            // returns the pair has been closed.
            supplier.close();
            consumer.close();
        }
    }
    /***
     * Provide combined Functions ({@link TransformTypeBase#getRetainedFields() Which targeted fields are retained}, {@link TransformTypeBase#getRemoveFields() Removing some fields} )
     * @param ctx processing context
     * @return function
     */
    protected Function<ObjectNode, ObjectNode> normalizeItemFunction(final ProcessingContext ctx)
    {
        // Order matters: system fields and nulls go first, then the subclass drop list.
        // RetainFields runs last, so it only sees what survived the earlier steps.
        return RemoveFields.COMMON_SYSTEM.andThen(IgnoreNullValues.INSTANCE)
                .andThen(new RemoveFields( getRemoveFields()))
                .andThen(new RetainFields(ctx, getRetainedFields()));
    }
    /***
     * List of targeted fields
     * @return list
     */
    protected abstract List<String> getRetainedFields();
    /***
     * Fields to be removed (in any case usually empty)
     * @return list
     */    
    protected List<String> getRemoveFields() {return Collections.emptyList();}

    /**
     * The default reporting key is uniqueName. An item without it is reported under an empty
     * string.
     */
    protected void itemProcessed(final ProcessingContext ctx, final ObjectNode item)
    {
        ctx.itemProcessed( item.path("uniqueName").asText(),item );
    }
}
