/*
 * Loads every entity of one type (roles, business roles, user groups, users) into a map keyed by
 * business key. The map is stored in the ProcessingContext under "EntityMap_" plus the type code,
 * so each type is fetched once per context. Each factory pairs a type code with its key mapper and
 * a fetch error message. Lookups by plain string build a one-field key from fieldName. That field
 * must match the one the mapper uses: uniqueName by default, loginName for users.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformBusinessRole;
import net.galsazo.pckg.transform.TransformGroup;

public class EntityMap {

    private static final String CTX_KEY_PREFIX = "EntityMap_";

    private final PfxCommonService pfxService;
    private final String typeCode;
    private final String ctxKey;
    private final Function<ObjectNode, BusinessKey> businessKeyMapper;
    private final Function<Exception, RuntimeException> fetchExceptionMapper;

    public static EntityMap ofRoles(PfxCommonService pfxService){
        // The key is built from the uniqueName field alone.
        return new EntityMap(pfxService, "R",  item -> new BusinessKeyBuilder(1).add(item, "uniqueName").build(), e -> new ProcessingException(EntityMap.class.getSimpleName(), "Unable to fetch roles!", e));
    }

    public static EntityMap ofBusinessRoles(PfxCommonService pfxService){
        return new EntityMap(pfxService, "BR", TransformBusinessRole::businessKey, e -> new ProcessingException(EntityMap.class.getSimpleName(), "Unable to fetch business roles!", e));
    }

    public static EntityMap ofUserGroups(PfxCommonService pfxService){
        return new EntityMap(pfxService, "UG", TransformGroup::businessKey, e -> new ProcessingException(EntityMap.class.getSimpleName(), "Unable to fetch user groups!", e));
    }

    public static EntityMap ofUsers(PfxCommonService pfxService) {
        // Keeps string lookups on the same loginName field that the key mapper uses.
        return new EntityMap(pfxService, "U", item -> new BusinessKeyBuilder(1).add(item, "loginName").build(), e -> new ProcessingException(EntityMap.class.getSimpleName(), "Unable to fetch users!", e))
                .withBusinessKeyField("loginName");
    }

    /**
     * Used only by getCachedItem(String, ...).
     */
    private String fieldName = "uniqueName";

    public EntityMap(PfxCommonService pfxService, String typeCode, Function<ObjectNode, BusinessKey> businessKeyMapper, Function<Exception, RuntimeException> fetchExceptionMapper){
        this.pfxService = pfxService;
        this.typeCode = typeCode;
        this.businessKeyMapper = businessKeyMapper;
        this.fetchExceptionMapper = fetchExceptionMapper;
        // Two maps with the same type code share one context entry.
        this.ctxKey = CTX_KEY_PREFIX + typeCode;
    }

    /**
     * Changes this instance and returns it so calls can be chained.
     */
    public EntityMap withBusinessKeyField(String fieldName){
        this.fieldName = fieldName;
        return this;
    }

    public Map<BusinessKey, ObjectNode> fetch(Function<ObjectNode, ObjectNode> normalizeFunction){
        Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
        Iterable<ObjectNode> it = pfxService.fetch("fetch/" + typeCode, fetchExceptionMapper);
        for (ObjectNode item : it) {
            // The key comes from the raw item and the value from the normalized item; when keys
            // repeat, the later item overwrites the earlier one.
            existingItems.put(businessKeyMapper.apply(item), normalizeFunction.apply(item));
        }
        return existingItems;
    }

    public Map<BusinessKey, ObjectNode> fetch(){
        return fetch(Function.identity());
    }

    @SuppressWarnings("unchecked")
    public Map<BusinessKey, ObjectNode> cachedFetch(ProcessingContext ctx){
        // The map stored by the first call is reused; it is built with the identity function, so
        // no normalization is applied.
        Map<BusinessKey, ObjectNode> retVal = (Map<BusinessKey, ObjectNode>) ctx.processingMap().get(ctxKey);
        if (retVal == null) {
            retVal = fetch();
            ctx.processingMap().put(ctxKey, retVal);
        }
        return retVal;
    }

    public ObjectNode getCachedItem(BusinessKey businessKey, ProcessingContext ctx){
        return cachedFetch(ctx).get(businessKey);
    }

    public ObjectNode getCachedItem(String businessKey, ProcessingContext ctx){
        // For ofUsers, "admin" gives the key {loginName: "admin"}; an unknown name returns null.
        return cachedFetch(ctx).get(new BusinessKeyBuilder(1).add(fieldName, businessKey).build());
    }

    public void resolveList(List<String> nameCollection, ProcessingContext ctx, BiConsumer<String, JsonNode> assigner) {
        if (!nameCollection.isEmpty()) {
            List<BusinessKey> bks = new ArrayList<>(nameCollection.size());
            // The assigner is called once per name and gets null for any name not found.
            nameCollection.forEach(key -> assigner.accept(key, getCachedItem(key, ctx)));
        }
    }
}
