/*
 * Maps an ASiC manifest through JAXB field access: one reference to the signature file, plus the
 * data files that signature covers.
 */
package it.sellatec.ellips.capi.utils.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * asic:ASiCManifest as read from a manifest file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ASiCManifestType {

    @XmlElement(name = "SigReference")
    private SigReferenceType sigReference;

    /**
     * Holds every DataObjectReference element, in document order.
     */
    @XmlElement(name = "DataObjectReference")
    private List<DataObjectReferenceType> dataObjectReference;

    public SigReferenceType getSigReference() {
        return sigReference;
    }

    public List<DataObjectReferenceType> getDataObjectReference() {
        return dataObjectReference;
    }
}
