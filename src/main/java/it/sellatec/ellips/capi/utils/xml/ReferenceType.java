/*
 * Binds one signature Reference by JAXB field access: target URI, optional Type, digest algorithm
 * and digest value.
 */
package it.sellatec.ellips.capi.utils.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * ds:Reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReferenceType {

    @XmlAttribute(name = "URI")
    private String uri;

    /**
     * Null on plain data references; XadesParser treats any Reference carrying a Type as not being
     * external signed content.
     */
    @XmlAttribute(name = "Type")
    private String type;

    @XmlElement(name = "DigestMethod")
    private DigestMethodType digestMethod;

    /**
     * JAXB decodes the Base64 text into raw bytes.
     */
    @XmlElement(name = "DigestValue")
    private byte[] digestValue;

    public String getURI() {
        return uri;
    }

    public String getType() {
        return type;
    }

    public DigestMethodType getDigestMethod() {
        return digestMethod;
    }

    public byte[] getDigestValue() {
        return digestValue;
    }
}
