/*
 * Keeps processed JSON objects in memory, grouped by type name, and exposes them through
 * dynamically proxied consumer and supplier factories. Consumers from consumerFactory() append
 * ObjectNodes to the shared basicData map under a type name, and suppliers from supplierFactory()
 * read the same lists back, mostly as deep copies. The type name comes from the called factory
 * method's name, or from its TypeDescriptor argument when the name carries none. Basic consumers
 * pass each object through a per-type storage transformation first. Data must be consumed before
 * it can be supplied or listed.
 */
package net.galsazo.pckg.memory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.FileDownloadHandler;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ConsumerFactory;
import net.galsazo.pckg.processing.DataSourceConsumer;
import net.galsazo.pckg.processing.DataSourceSupplier;
import net.galsazo.pckg.processing.PricingParameterConsumer;
import net.galsazo.pckg.processing.PricingParameterSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.PublishingTemplateConsumer;
import net.galsazo.pckg.processing.PublishingTemplateSupplier;
import net.galsazo.pckg.processing.SupplierFactory;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.transform.TransformCalculationLogic;
import net.galsazo.pckg.transform.TransformWorkflowFormula;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.transform.descriptor.TypeDescriptors;

/**
 * Convenience class that can transform the processed data
 * and store it in memory and provide supplier factory interface that allows to read such
 * processed data from the memory.
 */
public class ReplyingSupplierFactory {
    /**
     * Type name to stored objects in arrival order. Every consumer kind appends here, and the
     * suppliers and list() read from here.
     */
    protected Map<String, List<ObjectNode>> basicData = new HashMap<>();
    /**
     * Type name to a factory that, given the processing context, yields the per-object
     * transformation basic consumers apply before storing; types without an entry are stored
     * unchanged.
     */
    protected Map<String, Function<ProcessingContext, Function<ObjectNode, ObjectNode>>> storageTransformations;

    public ReplyingSupplierFactory() {
        initStorageTransformations();
    }

    /**
     * Because the constructor calls this, an override runs before the overriding subclass's own
     * field initializers.
     */
    protected void initStorageTransformations() {
        storageTransformations = new HashMap<>();
        // Calculation logic and workflow formula objects share the same conversion, so both types
        // are stored in the converted form.
        storageTransformations.put(TransformCalculationLogic.DESCRIPTOR.getName(), TransformCalculationLogic::toPfxApiTransformation);
        storageTransformations.put(TransformWorkflowFormula.DESCRIPTOR.getName(), TransformCalculationLogic::toPfxApiTransformation);
    }

    public ConsumerFactory consumerFactory() {
        // Each interface method is dispatched on its return type alone; a method returning none of
        // the four consumer types yields null. The type name is extracted before anything else, so
        // a method not named get...Consumer throws IllegalStateException even when its return type
        // matches.
        return (ConsumerFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                        new Class[] { ConsumerFactory.class },
                                                        (proxy, method, args) -> {
                                                            if (method.getReturnType().equals(BasicConsumer.class)) {
                                                                String type = extractTypeName(method, "Consumer");
                                                                // A name such as getProductConsumer gives "Product";
                                                                // a bare getConsumer gives "", so the name of the
                                                                // TypeDescriptor passed as the first argument is
                                                                // used instead. Each call builds a new consumer.
                                                                return type.isEmpty() ? basicConsumer(((TypeDescriptor)args[0]).getName()) : basicConsumer(type);
                                                            } else if (method.getReturnType().equals(PricingParameterConsumer.class)) {
                                                                String type = extractTypeName(method, "Consumer");
                                                                return type.isEmpty() ? pricingParameterConsumer(((TypeDescriptor)args[0]).getName()) : pricingParameterConsumer(type);
                                                            } else if (method.getReturnType().equals(PublishingTemplateConsumer.class)) {
                                                                String type = extractTypeName(method, "Consumer");
                                                                return type.isEmpty() ? publishingTemplateConsumer(((TypeDescriptor)args[0]).getName()) : publishingTemplateConsumer(type);
                                                            } else if (method.getReturnType().equals(DataSourceConsumer.class)) {
                                                                String type = extractTypeName(method, "Consumer");
                                                                return type.isEmpty() ? dataSourceConsumer(((TypeDescriptor)args[0]).getName()) : dataSourceConsumer(type);
                                                            } else {
                                                                return null;
                                                            }
                                                        });
    }

    /**
     * Mirrors consumerFactory(): same name rule with the suffix "Supplier", null for unmatched
     * return types, and a new supplier per call.
     */
    public SupplierFactory supplierFactory() {
        return (SupplierFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                        new Class[] { SupplierFactory.class },
                                                        (proxy, method, args) -> {
                                                            if (method.getReturnType().equals(BasicSupplier.class)) {
                                                                String type = extractTypeName(method, "Supplier");
                                                                return type.isEmpty() ? basicSupplier(((TypeDescriptor)args[0]).getName()) : basicSupplier(type);
                                                            } else if (method.getReturnType().equals(PricingParameterSupplier.class)) {
                                                                String type = extractTypeName(method, "Supplier");
                                                                return type.isEmpty() ? pricingParameterSupplier(((TypeDescriptor)args[0]).getName()) : pricingParameterSupplier(type);
                                                            } else if (method.getReturnType().equals(PublishingTemplateSupplier.class)) {
                                                                String type = extractTypeName(method, "Supplier");
                                                                return type.isEmpty() ? publishingTemplateSupplier(((TypeDescriptor)args[0]).getName()) : publishingTemplateSupplier(type);
                                                            } else if (method.getReturnType().equals(DataSourceSupplier.class)) {
                                                                String type = extractTypeName(method, "Supplier");
                                                                return type.isEmpty() ? dataSourceSupplier(((TypeDescriptor)args[0]).getName()) : dataSourceSupplier(type);
                                                            } else {
                                                                return null;
                                                            }
                                                        });
    }

    /**
     * Returns a sorted copy of the list, so the stored order is untouched, but the elements are
     * the stored nodes themselves, not copies. TypeDescriptors is consulted only when data exists;
     * a type never consumed yields an empty immutable list.
     */
    public List<ObjectNode> list(String type) {
        List<ObjectNode> retVal = basicData.get(type);
        if (retVal == null) {
            return Collections.emptyList();
        }
        retVal = new ArrayList<>(retVal);
        retVal.sort(TypeDescriptors.get(type).comparator());
        return retVal;
    }

    /**
     * For "getProductConsumer" (length 18) and suffix "Consumer" (length 8) this takes
     * substring(3, 10), which is "Product"; "getConsumer" gives substring(3, 3), the empty string.
     */
    private String extractTypeName(Method method, String suffix) {
        String name = method.getName();
        if (name.startsWith("get") && name.endsWith(suffix)) {
            return name.substring(3, name.length() - suffix.length());
        } else {
            throw new IllegalStateException("Unable to extract type name out of method named " + name);
        }
    }

    private BasicConsumer basicConsumer(String type) {
        return new BasicConsumer() {
            // Resolved lazily because it needs a context, then cached for this consumer instance;
            // later calls reuse it even if they pass a different context.
            Function<ObjectNode, ObjectNode> storageTransformation = null;

            @Override
            public void acceptData(ProcessingContext ctx, ObjectNode obj) {
                if (storageTransformation == null) {
                    // The default factory ignores the context and yields identity, so unregistered
                    // types are stored as given.
                    storageTransformation = storageTransformations.getOrDefault(type, x -> Function.identity()).apply(ctx);
                }
                // The type's list is created on its first object; what is stored is the
                // transformation's result, which may or may not be the passed node.
                basicData.computeIfAbsent(type, key -> new ArrayList<>()).add(storageTransformation.apply(obj));
            }
        };
    }

    private PublishingTemplateConsumer publishingTemplateConsumer(String type) {
        return new PublishingTemplateConsumer() {
            @Override
            public void acceptTemplateMetadata(ProcessingContext ctx, ObjectNode metadata) {
                // Stored by reference, so files later attached to this same node by the download
                // handler are visible to getTemplateDocument.
                basicData.computeIfAbsent(type, key -> new ArrayList<>()).add(metadata);
            }

            @Override
            public FileDownloadHandler acceptTemplateDocument(ProcessingContext ctx, ObjectNode metadata) {
                // Each downloaded file is kept under its filename inside the metadata node's
                // "__files" object, which is where getTemplateDocument looks for it.
                return (filename, dataStream) -> {
                    ObjectNode files = ProcessingMarkers.objectNode(metadata, "__files");
                    try {
                        // The whole stream is read into memory; a byte array put into an
                        // ObjectNode becomes a binary node, read back later with binaryValue().
                        files.put(filename, ByteStreams.toByteArray(dataStream));
                    } catch (IOException e) {
                        throw new ProcessingException(dataStream, null, e);
                    }
                };
            }
        };
    }

    private PricingParameterConsumer pricingParameterConsumer(String type) {
        return new PricingParameterConsumer() {
            @Override
            public Function<ObjectNode, ObjectNode> prepareLookupTable(ProcessingContext ctx) {
                return Function.identity();
            }

            @Override
            public void acceptLookupTable(ProcessingContext ctx, ObjectNode lt) {
                // Stored by reference, so metadata and data attached later through processField
                // end up inside the stored node.
                basicData.computeIfAbsent(type, key -> new ArrayList<>()).add(lt);
            }

            @Override
            public void acceptMetadata(ProcessingContext ctx, ObjectNode lt, List<ObjectNode> metadata) {
                if (metadata != null) {
                    // This local shadows the consumer's type name; it holds the lookup table's own
                    // "type" field.
                    String type = lt.path("type").asText(null);
                    ObjectNode processField = ProcessingMarkers.processField(lt);
                    // A "MATRIX" table keeps metadata under "matrixMeta", any other type under
                    // "jsonMeta"; getMetadata uses the same rule. putArray replaces an existing
                    // array, so only the latest list survives repeated calls.
                    processField.putArray(type.equals("MATRIX") ? "matrixMeta" : "jsonMeta").addAll(metadata);
                }
            }

            @Override
            public void acceptData(ProcessingContext ctx, ObjectNode lt, List<ObjectNode> data) {
                if (data != null) {
                    ObjectNode processField = ProcessingMarkers.processField(lt);
                    // As with metadata, a repeated call replaces the earlier data array instead of
                    // appending to it.
                    processField.putArray("data").addAll(data);
                }
            }
        };
    }

    private DataSourceConsumer dataSourceConsumer(String type) {
        return new DataSourceConsumer() {
            @Override
            public void processDataEntitlements(ProcessingContext ctx, ObjectNode item, Iterable<ObjectNode> dataEntitlements) {
                for (ObjectNode dataEntitlement : dataEntitlements) {
                    // RemoveFields.SYSTEM is applied before the entitlement is attached to the
                    // item.
                    dataEntitlement = RemoveFields.SYSTEM.apply(dataEntitlement);
                    // withArray reuses an existing "dataEntitlements" array, so repeated calls for
                    // one item accumulate entries.
                    item.withArray("dataEntitlements").add(dataEntitlement);
                }
            }

            @Override
            public void acceptData(ProcessingContext ctx, ObjectNode obj) {
                // The item is stored by reference, including entitlements already attached to it.
                basicData.computeIfAbsent(type, key -> new ArrayList<>()).add(obj);
            }
        };
    }

    private BasicSupplier basicSupplier(String type) {
        // null means the type was never consumed, which differs from an empty result. Otherwise
        // each iteration walks the stored list and hands out deep copies, so callers may change
        // the results without touching the store.
        return ctx -> {
            List<ObjectNode> data = basicData.get(type);
            if (data == null) {
                return null;
            } else {
                return () -> new TransformingIterator<>(data.iterator(), x -> x == null ? null : x.deepCopy());
            }
        };
    }

    private PublishingTemplateSupplier publishingTemplateSupplier(String type) {
        return new PublishingTemplateSupplier() {
            @Override
            public Iterable<ObjectNode> getTemplatesMetadata(ProcessingContext ctx, String singleItemTemplateTypeCode) {
                // An unknown type falls back to an empty list and so yields an empty iterable
                // rather than null.
                List<ObjectNode> data = basicData.getOrDefault(type, Collections.emptyList());
                if (data != null) {
                    // A null code keeps every node; otherwise only nodes whose "__TYPE" text
                    // equals the code are kept. The filtering runs once, at call time, so metadata
                    // stored afterwards is not included.
                    List<ObjectNode> templateTypeData = data.stream()
                            .filter(node -> Optional.ofNullable(singleItemTemplateTypeCode)
                                    .map(t -> node.get("__TYPE").asText().equals(t))
                                    .orElse(true))
                            .collect(Collectors.toList());
                    return () -> new TransformingIterator<>(templateTypeData.iterator(), x -> x == null ? null : x.deepCopy());
                }
                return null;
            }

            @Override
            public void getTemplateDocument(ProcessingContext ctx, String templateTypeCode, String templateName, FileDownloadHandler downloadHandler) {
                List<ObjectNode> data = basicData.getOrDefault(type, Collections.emptyList());
                if (data != null) {
                    // Every stored node matching both the template type and the name is replayed.
                    // Nodes without "__files" are skipped, and each file goes to the handler as a
                    // fresh in-memory stream that is closed once handle returns.
                    data.stream()
                            .filter(node -> node.get("__TYPE").asText().equals(templateTypeCode))
                            .filter(node -> node.get("name").asText().equals(templateName))
                            .map(node -> node.get("__files"))
                            .filter(Objects::nonNull)
                            .forEach(node -> {
                                node.fields().forEachRemaining(file -> {
                                    try {
                                        try (InputStream is = new ByteArrayInputStream(file.getValue().binaryValue())) {
                                            downloadHandler.handle(file.getKey(), is);
                                        }
                                    } catch (IOException e) {
                                        // Unlike the consumer side, which passes the stream, the
                                        // read failure is wrapped with the context.
                                        throw new ProcessingException(ctx, null, e);
                                    }
                                });
                            });
                }
            }
        };
    }

    private PricingParameterSupplier pricingParameterSupplier(String type) {
        return new PricingParameterSupplier() {
            @Override
            public Iterable<ObjectNode> getLookupTables(ProcessingContext ctx) {
                // Same deep-copy iteration as basic suppliers; the copies still carry the metadata
                // and data placed in the process field.
                List<ObjectNode> data = basicData.getOrDefault(type, Collections.emptyList());
                if (data == null) {
                    return null;
                } else {
                    return () -> new TransformingIterator<>(data.iterator(), x -> x == null ? null : x.deepCopy());
                }
            }

            @Override
            public List<ObjectNode> getMetadata(ProcessingContext ctx, ObjectNode metaNode) {
                String type = metaNode.path("type").asText(null);
                // Uses the same "MATRIX" rule as acceptMetadata to choose which array to read.
                return createList(ProcessingMarkers.processField(metaNode).path(type.equals("MATRIX") ? "matrixMeta" : "jsonMeta"));
            }

            @Override
            public List<ObjectNode> getData(ProcessingContext ctx, ObjectNode lt) {
                return createList(ProcessingMarkers.processField(lt).path("data"));
            }

            // A missing field arrives as a missing node, which counts as empty, so unprocessed
            // tables give an empty list. Otherwise every element is cast to ObjectNode, and the
            // stored nodes are returned, not copies.
            private List<ObjectNode> createList(JsonNode node) {
                if (node.isEmpty()) {
                    return Collections.emptyList();
                }
                ArrayList<ObjectNode> retVal = new ArrayList<>();
                for (JsonNode jsonNode : node) {
                    retVal.add((ObjectNode) jsonNode);
                }
                return retVal;
            }
        };
    }

    private DataSourceSupplier dataSourceSupplier(String type) {
        return new DataSourceSupplier() {
            @Override
            public Iterable<ObjectNode> getDataEntitlements(ProcessingContext ctx, ObjectNode item) {
                // withArray adds an empty "dataEntitlements" array to an item that lacks one, so
                // reading can change the item; the result is a new list of the stored entitlement
                // nodes.
                return StreamSupport.stream(item.withArray("dataEntitlements").spliterator(), false)
                        .map(ObjectNode.class::cast)
                        .collect(Collectors.toList());
            }

            @Override
            public Iterable<ObjectNode> getData(ProcessingContext ctx) {
                // Unlike the other suppliers, this returns the stored list itself, without copies;
                // an unknown type gives an empty list.
                return basicData.getOrDefault(type, Collections.emptyList());
            }
        };
    }
}
