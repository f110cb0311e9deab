/*
 * Binds the Algorithm attribute of a digest method; child content is not mapped.
 */
package it.sellatec.ellips.capi.utils.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * ds:DigestMethod.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DigestMethodType {

    /**
     * Null when the attribute is absent.
     */
    @XmlAttribute(name = "Algorithm")
    private String algorithm;

    public String getAlgorithm() {
        return algorithm;
    }
}
