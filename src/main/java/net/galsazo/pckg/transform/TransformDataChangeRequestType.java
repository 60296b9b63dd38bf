package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformDataChangeRequestType extends TransformTypeBase {

  public static final String DIRNAME = "DataChangeRequestType";

  /**
   * Neither userGroupEdit nor the AttributeUtils common attributes are retained;
   * userGroupViewDetails is the only user group field kept.
   */
  public static final List<String> FIELDS_DCRT = ImmutableList.of(
      "uniqueName",
      "label",
      "targetObjectTypeCode",
      "targetObjectName",
      "targetObjectTypedId",
      "targetObjectBusinessKey",
      "userGroupViewDetails");

  /**
   * Keyed by uniqueName. Unlike most types here, preferences are not enabled.
   */
  public static final TypeDescriptor DESCRIPTOR = TypeDescriptor
      .builder(DIRNAME)
      .addBusinessKeyElement("uniqueName", true)
      .setCanIgnoreUserGroup(true)
      .build();

  public TransformDataChangeRequestType(BasicSupplier supplier, BasicConsumer consumer) {
    super(supplier, consumer);
  }

  @Override
  protected List<String> getRetainedFields() {
    return FIELDS_DCRT;
  }

  @Override
  protected TypeDescriptor getTypeDescriptor(){
    return DESCRIPTOR;
  }

}
