/*
 * Defines the contract term type transformation by handing the inherited TransformTypeBase
 * behaviour a descriptor keyed on uniqueName and a list of fields to keep. Unlike the contract
 * header type descriptor, this one sets only the user-group flag and not the preference flag.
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

public class TransformContractTermType extends TransformTypeBase {

  public static final String DIRNAME = "ContractTermType";

  public static final List<String> FIELDS_CTT;

  static {
    List<String> fields = new ArrayList<>(Arrays.asList(
      "uniqueName",
      "label",
      "formulaName",
      "waterfallElement",
      "userGroupEdit",
      "userGroupViewDetails"));
    // The six listed names come first and the common attributes are appended after them. The
    // immutable copy rejects null entries and cannot be changed by callers.
    fields.addAll(AttributeUtils.getCommonAttributes());
    FIELDS_CTT = ImmutableList.copyOf(fields);
  }

  public static final TypeDescriptor DESCRIPTOR = TypeDescriptor
    .builder(DIRNAME)
    .addBusinessKeyElement("uniqueName", true)
    .setCanIgnoreUserGroup(true)
    .build();

  public TransformContractTermType(BasicSupplier supplier, BasicConsumer consumer) {
    super(supplier, consumer);
  }

  @Override
  protected List<String> getRetainedFields() {
    return FIELDS_CTT;
  }

  @Override
  protected TypeDescriptor getTypeDescriptor(){
    return DESCRIPTOR;
  }

}
