/*
 * Binds the list of References in a SignedInfo, in document order; its other children are not
 * mapped.
 */
package it.sellatec.ellips.capi.utils.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * ds:SignedInfo.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SignedInfoType {

    @XmlElement(name = "Reference")
    private List<ReferenceType> reference;

    public List<ReferenceType> getReference() {
        return reference;
    }
}
