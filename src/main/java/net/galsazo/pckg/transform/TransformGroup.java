/*
 * Describes user groups, which come from a Security directory file, are keyed by uniqueName, and
 * are normalized by stripping system fields and null values before keeping only the group fields.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings({"unused", "squid:S1192"})
public class TransformGroup extends TransformTypeBase {

  private static final String PART_NAME = "Group";

  public static final String DIRNAME = "Security";
  public static final String FILENAME = "userGroups.csv";
  public static final String CSV_COLUMN_UNIQUE_NAME = "uniqueName";
  public static final String CSV_COLUMN_LABEL = "label";

  public static final List<String> FIELDS = ImmutableList.of(CSV_COLUMN_UNIQUE_NAME, CSV_COLUMN_LABEL,
          "additionalInfo1", "additionalInfo2", "additionalInfo3", "additionalInfo4");

  // The resolver pairs the directory name with a test on the second path element. For example,
  // "Security/UserGroups.csv" has two elements, and "UserGroups.csv" matches case-insensitively;
  // "Security/userGroups.csv.bak" also matches because only the leading characters are compared.
  public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(PART_NAME)
      .addBusinessKeyElement(CSV_COLUMN_UNIQUE_NAME, true)
      .setPathResolver(Pair.of(DIRNAME, (Predicate<Path>) path -> {
        // A path with a single element has no second name and is rejected.
        if (path.getNameCount() > 1) {
          String name = path.getName(1).toString();
          // The length check comes first so that substring never runs past the end of a shorter
          // name.
          return name.length() >= FILENAME.length() && FILENAME.equalsIgnoreCase(name.substring(0, FILENAME.length()));
        }
        return false;
      }))
      .build();

  // Computes the key from uniqueName through the shared descriptor.
  public static net.galsazo.pckg.BusinessKey businessKey(ObjectNode item) {
    return DESCRIPTOR.businessKey(item);
  }

  public TransformGroup(BasicSupplier supplier, BasicConsumer consumer) {
    super(supplier, consumer);
  }

  // System fields go first, then null values, then everything outside FIELDS.
  @Override
  protected Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx) {
    return RemoveFields.SYSTEM
        .andThen(IgnoreNullValues.INSTANCE)
        .andThen(new RetainFields(ctx, getRetainedFields()));
  }

  @Override
  protected List<String> getRetainedFields() {
    return FIELDS;
  }

  @Override
  protected TypeDescriptor getTypeDescriptor() {
    return DESCRIPTOR;
  }
}
