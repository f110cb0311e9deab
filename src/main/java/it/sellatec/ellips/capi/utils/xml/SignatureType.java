/*
 * Binds a signature's Id and its SignedInfo through JAXB field access; other children of the
 * signature are not mapped.
 */
package it.sellatec.ellips.capi.utils.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * ds:Signature.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SignatureType {

    /**
     * Null when the element has no Id attribute.
     */
    @XmlAttribute(name = "Id")
    private String id;

    @XmlElement(name = "SignedInfo")
    private SignedInfoType signedInfo;

    public String getId() {
        return id;
    }

    public SignedInfoType getSignedInfo() {
        return signedInfo;
    }
}
