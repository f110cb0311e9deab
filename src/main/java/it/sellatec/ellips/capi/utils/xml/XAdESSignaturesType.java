/*
 * Binds the signatures in a container's signature file, one SignatureType per Signature element,
 * kept in document order.
 */
package it.sellatec.ellips.capi.utils.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * asic:XAdESSignatures: the XAdES signatures of an ASiC container.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XAdESSignaturesType {

    @XmlElement(name = "Signature")
    private List<SignatureType> signature;

    public List<SignatureType> getSignature() {
        return signature;
    }
}
