/*
 * Defines the custom form transformation for the inherited TransformTypeBase behaviour: a
 * descriptor keyed on uniqueName with the preference and user-group flags set, and the list of
 * fields to keep. The public field-name constants are also used inside that list, so changing a
 * constant changes which key is kept.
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

public class TransformCustomForm extends TransformTypeBase {

  public static final String DIRNAME = "CustomForm";

  public static final String PARENT_TYPED_ID_FIELD_NAME = "parentTypedId";

  public static final String PARENT_FIELD_NAME = "parent";

  public static final String TYPE_ID_FIELD_NAME = "typeId";

  public static final String CUSTOM_FORM_TYPE = "customFormType";

  public static final List<String> FIELDS_CFO;

  static {
    // The list mixes literal names with the constants above. CUSTOM_FORM_TYPE + "Object" yields
    // customFormTypeObject, so both customFormType and customFormTypeObject are retained. The
    // common attributes are appended after these twenty-two names.
    List<String> fields = new ArrayList<>(Arrays.asList(
      "approvalRequiredEmailAttachments",
      "approvedByName",
      "calculationStatus",
      CUSTOM_FORM_TYPE + "Object",
      "deniedByName",
      "formStatus",
      "inputs",
      "label",
      "module",
      "outputs",
      PARENT_FIELD_NAME,
      PARENT_TYPED_ID_FIELD_NAME,
      "results",
      "serverMessagesExtended",
      "submitDate",
      "submittedByName",
      "uniqueName",
      "userGroupEdit",
      "userGroupViewDetails",
      "workflowStatus",
      TYPE_ID_FIELD_NAME,
      CUSTOM_FORM_TYPE));
    fields.addAll(AttributeUtils.getCommonAttributes());
    // ImmutableList.copyOf throws on a null entry, so every common attribute must be non-null.
    FIELDS_CFO = ImmutableList.copyOf(fields);
  }

  public static final TypeDescriptor DESCRIPTOR = TypeDescriptor
    .builder(DIRNAME)
    .addBusinessKeyElement("uniqueName", true)
    .setCanHavePreferences(true)
    .setCanIgnoreUserGroup(true)
    .build();

  public TransformCustomForm(BasicSupplier supplier, BasicConsumer consumer) {
    super(supplier, consumer);
  }

  @Override
  protected TypeDescriptor getTypeDescriptor() {
    return DESCRIPTOR;
  }

  @Override
  protected List<String> getRetainedFields() {
    return FIELDS_CFO;
  }

}
