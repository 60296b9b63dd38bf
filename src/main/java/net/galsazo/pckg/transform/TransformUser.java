/*
 * Describes user items under the Security directory and runs them through the base pipeline with
 * its own normalization. System fields are dropped, and the role, group and business-role
 * collections are put into a canonical form. Nulls and the fields in FIELDS_IGNORE are then
 * removed, and the remainder is cut down to FIELDS. Users are keyed and reported by loginName. The
 * whole transform is skipped unless the context asks for included data or a shallow run.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.ArrayList;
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
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

import org.apache.commons.lang3.tuple.Pair;

public class TransformUser extends TransformTypeBase
{
	public static final String DIRNAME = "Security";
    public static final String SUB_DIRNAME =  "User";

    public static final String FILE_USERS_CSV = "users.csv";

    public static final String ADDITIONAL_INFO_1 = "additionalInfo1";
    public static final String ADDITIONAL_INFO_2 = "additionalInfo2";
    public static final String ADDITIONAL_INFO_3 = "additionalInfo3";
    public static final String ADDITIONAL_INFO_4 = "additionalInfo4";
    public static final String PASSWORD = "password";



	public static final List<String> FIELDS_SIMPLE = ImmutableList.of(
			"loginName",
			"firstName",
			"lastName",
			"email",
			"activated",        // boolean
			"workflowEmailingActivated",    // boolean
			"noSession",        // boolean
			"requireTFA",        // boolean
			"firstLogin",        // boolean
			"receiveAdminEmail",    // boolean
			ADDITIONAL_INFO_1,
			ADDITIONAL_INFO_2,
			ADDITIONAL_INFO_3,
			ADDITIONAL_INFO_4,
			"emailLocale",
			"defaultUserGroupEdit",
			"defaultUserGroupViewDetails",
			"wizardDashboardName",
			"passwordExpiry",
			PASSWORD,
            "productFilterCriteria",
            "customerFilterCriteria",
            "ssoOnly"
	);
	public static final List<String> FIELDS = ImmutableList.of(
			"loginName",
			"firstName",
			"lastName",
			"email",
			"groups",
			"businessRoles",
			"roles",
			"activated",        // boolean
			"workflowEmailingActivated",    // boolean
			"noSession",        // boolean
			"requireTFA",        // boolean
			"firstLogin",        // boolean
			"receiveAdminEmail",    // boolean
			ADDITIONAL_INFO_1,
			ADDITIONAL_INFO_2,
			ADDITIONAL_INFO_3,
			ADDITIONAL_INFO_4,
			"emailLocale",
			"defaultUserGroupEdit",
			"defaultUserGroupViewDetails",
			"wizardDashboardName",
			"passwordExpiry",
			PASSWORD,
            "productFilterCriteria",
            "customerFilterCriteria",
            "platformManaged",
            "ssoOnly"
	);
	public static final List<String> FIELDS_IGNORE =ImmutableList.of(
			"lastLogin",
            "allGroups",
            "allRoles",
            "permissions",
            "lastTermsOfUseVersionAgreed",
            "lastTermsOfUseAgreedDate"
	);
	public static final List<String> FIELDS_arrays = ImmutableList.of("groups", "businessRoles", "roles");

    public static final List<String> FIELDS_boolean = ImmutableList.of("activated", "workflowEmailingActivated", "noSession", "requireTFA", "firstLogin", "receiveAdminEmail");
    public static final List<String> FIELDS_decimal = ImmutableList.of(ADDITIONAL_INFO_1, ADDITIONAL_INFO_2);

    public static final String FIELD_GROUPS = "groups";
    public static final String FIELD_ROLES = "roles";
    public static final String FIELD_BUSINESS_ROLES = "businessRoles";


	/**
	 * Keyed by loginName and flagged as requiring included data. The path resolver pairs the
	 * Security directory name with a test on a path's second element.
	 */
	public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(SUB_DIRNAME)
            .addBusinessKeyElement("loginName", true)
			.setIncludeDataRequired(true)
            .setCanIgnoreUserGroup(true)
            .setPathResolver( Pair.of(DIRNAME,(Predicate<Path>) pathName -> {
                // Paths with fewer than two elements are rejected. For Security/User/x.json the
                // count is 3 and element 1 is "User", so it matches; Security/users.csv matches on
                // "users.csv".
                if ( pathName.getNameCount() > 1 ){
                    String name = pathName.getName(1).toString();
                    return FILE_USERS_CSV.equals(name)|| SUB_DIRNAME.equals(name) || (SUB_DIRNAME+'/').equals(name);
                }
                return false;
            } ))
			.build();

	public static BusinessKey businessKey(final ObjectNode item)
	{
		return DESCRIPTOR.businessKey(item);
	}

	public TransformUser(BasicSupplier supplier, BasicConsumer consumer)
	{
		super(supplier, consumer);
	}

	@Override public void transform(final ProcessingContext ctx, final FilterDto filter)
	{
		// Without either flag the method returns at once, and the supplier is never read.
		if ( ctx.isIncludeData()  || ctx.isShallow())
		{
			super.transform(ctx, filter);
		}
	}

	@Override protected void itemProcessed(final ProcessingContext ctx, final ObjectNode item)
	{
		ctx.itemProcessed(item.path("loginName").asText(), item);
	}

	/**
	 * Unlike the base chain, this starts from RemoveFields.SYSTEM rather than COMMON_SYSTEM. It
	 * canonicalizes collections before nulls are dropped, and it uses FIELDS_IGNORE directly
	 * instead of getRemoveFields. RetainFields still runs last.
	 */
	@Override protected Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx)
	{
		return RemoveFields.SYSTEM
				.andThen(x -> canonicalizeCollections(ctx, x))
				.andThen(IgnoreNullValues.INSTANCE)
				.andThen(new RemoveFields(FIELDS_IGNORE))
				.andThen(new RetainFields(ctx, getRetainedFields()));
	}
	@Override protected List<String> getRetainedFields()
	{
		return FIELDS;
	}

     /**
      * Mutates and returns the same item. Role names come from roles, or from roleNames only when
      * roles is absent. Only text entries are kept, sorted in natural order, so ["b","a",3]
      * becomes ["a","b"].
      */
     public static ObjectNode canonicalizeCollections( final ProcessingContext ctx, final ObjectNode item )
     {
         final ArrayList<String> roles = new ArrayList<>();
         JsonNode arr;
         arr = item.path(FIELD_ROLES);
         // A present but null roles value is not missing, so roleNames is not consulted. Iterating
         // a null or missing node yields nothing.
         if (arr.isMissingNode() )
         {
             arr = item.path("roleNames");
         }
         arr.forEach( c-> {
             if ( c.isTextual())
             {
                 roles.add(c.asText());
             }
         });
         roles.sort(null);
         // When no text role is found, roles is left untouched, so an existing empty array or
         // non-text entries stay as they were.
         if ( !roles.isEmpty() )
         {
             // The new array is attached before it is filled. The item holds that same node, so
             // the adds that follow appear in the item.
             final ArrayNode newRoles = item.arrayNode(roles.size());
             item.set(FIELD_ROLES, newRoles);
             roles.forEach(newRoles::add);
         }
			// Both alternate role lists are removed whether or not they were used, leaving roles
			// as the single source.
			item.remove("allRoleNames");
			item.remove("roleNames");
         // Groups and business roles are reshaped by the helper on TransformBusinessRole, which
         // also works in place on the item.
         TransformBusinessRole.fieldToArrayOfStrings(item, FIELD_GROUPS);
			TransformBusinessRole.fieldToArrayOfStrings(item, FIELD_BUSINESS_ROLES);
			return item;
    }

	@Override protected TypeDescriptor getTypeDescriptor()
	{
		return DESCRIPTOR;
	}
}
