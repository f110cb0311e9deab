/*
 * Binds the URI of the signature file named in a manifest, read by JAXB from the URI attribute.
 */
package it.sellatec.ellips.capi.utils.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * asic:SigReference: the signature file that signs the manifest.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SigReferenceType {

    @XmlAttribute(name = "URI")
    private String uri;

    public String getURI() {
        return uri;
    }
}
