/*
 * Defines the contract header type transformation by handing two values to the inherited
 * TransformTypeBase behaviour: a type descriptor keyed on uniqueName with the preference and
 * user-group flags set, and the list of fields to keep. Both are built once during static
 * initialisation and shared by every instance, so the overrides return the same objects on each
 * call.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.utils.AttributeUtils;

public class TransformContractHeaderType extends TransformTypeBase {

  public static final String DIRNAME = "ContractHeaderType";

  public static final List<String> FIELDS_CTHT;

  static {
    List<String> fields = new ArrayList<>(Arrays.asList(
      "condTypeFilterFormulaName",
      "configuration",
      "headerFormulaName",
      "label",
      "uniqueName",
      "userGroupEdit",
      "userGroupViewDetails",
      "workflowFormulaName",
      "creationWorkflowFormulaName"));
    // The common attributes follow the nine names listed above. ImmutableList.copyOf fails on any
    // null entry, and it yields a list that callers cannot modify.
    fields.addAll(AttributeUtils.getCommonAttributes());
    FIELDS_CTHT = ImmutableList.copyOf(fields);
  }

  public static final TypeDescriptor DESCRIPTOR = TypeDescriptor
    .builder(DIRNAME)
    .addBusinessKeyElement("uniqueName", true)
    .setCanHavePreferences(true)
    .setCanIgnoreUserGroup(true)
    .build();

  public TransformContractHeaderType(BasicSupplier supplier, BasicConsumer consumer) {
    super(supplier, consumer);
  }

  @Override
  protected TypeDescriptor getTypeDescriptor(){
    return DESCRIPTOR;
  }

  @Override
  protected List<String> getRetainedFields() {
    return FIELDS_CTHT;
  }
}
