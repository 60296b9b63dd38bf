/*
 * Shared helpers for data collection transformations: a single-element uniqueName business key, a
 * builder for the item normalization function, and the dbTable rewrite that swaps a partition
 * prefix for the PARTITION placeholder. The normalization removes system fields and nulls, drops
 * ignored fields and keeps accepted ones. It then sorts the fields array by rank and passes each
 * field object to the caller's normalizer before rewriting that field's dbTable.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;

public abstract class TransformDataCollectionBase implements Transformation {

  public static final String CTX_SOURCE_PARTITION = "SOURCE_partition";

  public static final String PARTITION_PLACEHOLDER = "PARTITION";

  public static BusinessKey businessKey(ObjectNode item) {
    return new BusinessKeyBuilder(1).add(item, "uniqueName").build();
  }

  static Function<ObjectNode, ObjectNode> normalizeItemFunction(
    ProcessingContext ctx, List<String> acceptedFields, List<String> ignoredFields,
    Function<ObjectNode, ObjectNode> normalizeField,
    String sourcePartition
    ) {
    // An explicit sourcePartition wins over the context entry. When both are null, dbTable values
    // are left untouched.
    final String partition = (sourcePartition != null) ? sourcePartition : (String) ctx.get(CTX_SOURCE_PARTITION);
    return (
    RemoveFields.SYSTEM.andThen(IgnoreNullValues.INSTANCE))

      .andThen(new RemoveFields(ignoredFields))

      .andThen(new RetainFields(ctx, acceptedFields))

      .andThen(x -> {
        // The array reference is read before sorting. The sort empties and refills that same
        // array, so the loop below sees the sorted order, and a missing fields node gives an empty
        // loop.
        final JsonNode fields = x.path("fields");

        sortFieldsByRank(x);

        for (JsonNode field : fields) {
          if (field.isObject()) {
            // The return value is ignored, so normalizeField must change the field in place.
            normalizeField.apply((ObjectNode) field);
            if (partition != null) {
              changeDbTable((ObjectNode) field, partition, PARTITION_PLACEHOLDER);
            }
          }
        }
        return x;
      });
  }

  private static void sortFieldsByRank(ObjectNode item) {
    // A missing rank counts as 0, and the stream sort is stable, so fields with equal rank keep
    // their original order. For example, ranks 3, missing, 1 become missing, 1, 3.
    List<JsonNode> fields = StreamSupport.stream(item.path("fields").spliterator(), false)
        .sorted(
            Comparator.comparing(o -> o.path("rank").asInt()))
        .collect(Collectors.toList());
    // removeAll and addAll refill the existing array node instead of replacing it, which keeps the
    // reference captured by the caller valid.
    item.withArray("fields").removeAll();
    item.withArray("fields").addAll(fields);
  }

  /**
   * Replaces the partition part (the prefix before the first underscore) of the dbTable value
   * with the target partition.
   */
  public static void changeDbTable(ObjectNode node, String sourcePartition, String targetPartition) {
    // Example with source partition src: src_PX_Items and src take the first branch and become
    // PARTITION_PX_Items and PARTITION. Other values are rewritten only when they hold two
    // underscores and the first is past index 0, so other_PX_Items becomes PARTITION_PX_Items,
    // while other_Items, _PX_Items and a non-text dbTable stay unchanged.
    final JsonNode dbTable = node.path("dbTable");
    if (dbTable.isTextual()) {
      String value = dbTable.textValue();
      if (value.startsWith(sourcePartition) && (value.length() == sourcePartition.length()
          || value.charAt(sourcePartition.length()) == '_')) {
        node.put("dbTable", targetPartition + value.substring(sourcePartition.length()));
      } else {
        int firstUnderscore = value.indexOf('_');
        if (firstUnderscore > 0) {
          int secondUnderscore = value.indexOf('_', firstUnderscore + 1);
          if (secondUnderscore > 0) {
            node.put("dbTable", targetPartition + value.substring(firstUnderscore));
          }
        }
      }
    }
  }

  /**
   * One shared instance strips these four properties from a field, and
   * removeIgnoredPropertiesFromField returns this same object on each call.
   */
  private final static Function<ObjectNode, ObjectNode> REMOVE_IGNORED_PROPS =
    RemoveFields.of("dbTable", "dbColumn", "calendarField", "defaultConversion");

  public static Function<ObjectNode, ObjectNode> removeIgnoredPropertiesFromField() {
    return REMOVE_IGNORED_PROPS;
  }
}
