/*
 * Lists the three extension kinds: product, customer and seller. Each constant bundles a
 * configuration name, the "set" path used to store its configuration, the fetch path for its
 * attribute metadata, an attribute type code, a short type code and the transform descriptor used
 * for that kind. The getters only return these fixed values, so code elsewhere can act on any kind
 * without switching on it.
 */
package net.galsazo.pckg.utils;

import net.galsazo.pckg.transform.TransformCustomerExtension;
import net.galsazo.pckg.transform.TransformProductExtension;
import net.galsazo.pckg.transform.TransformSellerExtension;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public enum ExtensionType {
    /**
     * Argument order matches the constructor: config name, set path, fetch path, attribute type
     * code, type code, descriptor.
     */
    PX("PXCONFIG", "configurationmanager.set/productextension", "productmanager.fetchpxam", "PXAM", "PX", TransformProductExtension.DESCRIPTOR),
    CX("CXCONFIG", "configurationmanager.set/customerextension", "customermanager.fetchcxam", "CXAM", "CX", TransformCustomerExtension.DESCRIPTOR),
    SX("SXCONFIG", "configurationmanager.set/sellerextension", "sellermanager.fetchsxam", "SXAM", "SX", TransformSellerExtension.DESCRIPTOR);

    private final String configName;
    private final String setUrl;
    private final String fetchUrl;
    private final String attributeTypeCode;
    private final String typeCode;
    private final TypeDescriptor descriptor;

    ExtensionType(String configName, String setUrl, String fetchUrl, String attributeTypeCode, String typeCode, TypeDescriptor descriptor) {
        this.configName = configName;
        this.setUrl = setUrl;
        this.fetchUrl = fetchUrl;
        this.attributeTypeCode = attributeTypeCode;
        this.typeCode = typeCode;
        this.descriptor = descriptor;
    }

    public String getConfigName() {
        return configName;
    }

    public String getSetUrl() {
        return setUrl;
    }

    public String getFetchUrl() {
        return fetchUrl;
    }

    public String getAttributeTypeCode() {
        return attributeTypeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public TypeDescriptor getDescriptor() {
        return descriptor;
    }
}
