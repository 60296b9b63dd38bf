/*
 * Defines the custom form type transformation for the inherited TransformTypeBase behaviour, using
 * a business key made of uniqueName and label and a fixed list of fields to keep.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformCustomFormType extends TransformTypeBase {

  public static final String DIRNAME = "CustomFormType";

  public TransformCustomFormType(BasicSupplier supplier, BasicConsumer consumer) {
    super(supplier, consumer);
  }

  /**
   * Unlike the contract and custom form lists, no common attributes are appended here, so only
   * these twelve names are retained. The static field is declared after the constructor, but it is
   * still initialised before any instance exists.
   */
  public static final List<String> FIELDS_CFOT = ImmutableList.of(
    "configuration",
    "embedded",
    "headerFormulaName",
    "label",
    "module",
    "supportedParentTypeCodes",
    "uniqueName",
    "userGroupEdit",
    "userGroupViewDetails",
    "workflowFormulaName",
    "moduleCategoryUN",
    "translations");

  public static final TypeDescriptor DESCRIPTOR = TypeDescriptor
    .builder(DIRNAME)
    .addBusinessKeyElement("uniqueName", true)
    .addBusinessKeyElement("label", false)
    .setCanHavePreferences(true)
    .setCanIgnoreUserGroup(true)
    .build();

  @Override
  protected TypeDescriptor getTypeDescriptor(){
    return DESCRIPTOR;
  }

  @Override
  protected List<String> getRetainedFields() {
    return FIELDS_CFOT;
  }

}
