/*
 * Binds one manifest entry by JAXB field access: the file URI, its digest algorithm and its
 * digest.
 */
package it.sellatec.ellips.capi.utils.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * asic:DataObjectReference: a data file of the container and its digest.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataObjectReferenceType {

    @XmlAttribute(name = "URI")
    private String uri;

    @XmlElement(name = "DigestMethod")
    private DigestMethodType digestMethod;

    /**
     * JAXB maps byte[] to base64Binary, so this field holds the decoded digest bytes, not the
     * Base64 text.
     */
    @XmlElement(name = "DigestValue")
    private byte[] digestValue;

    public String getURI() {
        return uri;
    }

    public DigestMethodType getDigestMethod() {
        return digestMethod;
    }

    public byte[] getDigestValue() {
        return digestValue;
    }
}
