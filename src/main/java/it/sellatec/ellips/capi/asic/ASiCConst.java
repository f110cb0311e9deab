package it.sellatec.ellips.capi.asic;

/**
 * Constants used by the ASiC container generator and parser.
 * 
 */
public class ASiCConst {

    /**
     * META-INF folder name
     */
    public static final String META_INF_NAME = "META-INF";
    
    /**
     * ASiC Container zipfile's first entry
     */
    public static final String MIMETYPE_FILENAME = "mimetype";
    
    /**
     * Filename of the zipped data directory for ASiC-S
     */
    public static String ASIC_S_ZIPPED_DIR_FILENAME = "data.zip";
    
    /**
     * Mimetype prefix comment in ASiC Container zipfile
     */
    public static final String ASIC_MYMETYPE_COMMENT_KEY = "mimetype=";
    
    /**
     * Mimetype TEXT content for ASiC-S files
     */
    public static final String ASIC_S_MIMETYPE = "application/vnd.etsi.asic-s+zip";
    
    /**
     * Mimetype TEXT content for ASiC-E files
     */
    public static final String ASIC_E_MIMETYPE = "application/vnd.etsi.asic-e+zip";
    
    /**
     * ASiC-S File extension
     */
    public static final String ASIC_S_FILE_EXT = ".asics";
    
    /**
     * ASiC-E File extension
     */
    public static final String ASIC_E_FILE_EXT = ".asice";
    
    /**
     * Short ASiC-S File extension
     */
    public static final String ASIC_S_FILE_EXT_SHORT = ".scs";
    
    /**
     * Short ASiC-E File extension
     */
    public static final String ASIC_E_FILE_EXT_SHORT = ".sce";
    
    /**
     * Generator: CAdES Signature path/filename for ASiC-S package 
     */
    public static final String GENERATOR_ASIC_S_CADES_SIGNATURE_FILENAME = "META-INF/signature.p7s";
    
    /**
     * Generator: XAdES Signature path/filename for ASiC-S package 
     */
    public static final String GENERATOR_ASIC_S_XADES_SIGNATURE_FILENAME = "META-INF/signatures.xml";
    
    /**
     * Generator: Timestamp Signature path/filename for ASiC-S package 
     */
    public static final String GENERATOR_ASIC_S_TIMESTAMP_SIGNATURE_FILENAME = "META-INF/timestamp.tst";
    
    /**
     * Generator: CAdES Signature path/filename pattern for ASiC-E package 
     */
    public static final String GENERATOR_ASIC_E_CADES_SIGNATURE_FILENAME_PATTERN = "META-INF/signature{0,number,#}.p7s";
    
    /**
     * Generator: XAdES Signature path/filename pattern for ASiC-E package 
     */
    public static final String GENERATOR_ASIC_E_XADES_SIGNATURE_FILENAME_PATTERN = "META-INF/signatures{0,number,#}.xml";
    
    /**
     * Generator: Timestamp Signature path/filename pattern for ASiC-E package 
     */
    public static final String GENERATOR_ASIC_E_TIMESTAMP_SIGNATURE_FILENAME_PATTERN = "META-INF/timestamp{0,number,#}.tst";
    
    /**
     * Generator: Path/Filename pattern for multiple Manifest file, one for each signature, for ASiC-E package 
     */
    public static final String GENERATOR_ASIC_E_MANIFEST_MULTIPLE_FILENAME_PATTERN = "META-INF/ASiCManifest{0,number,#}.xml";
    
    /**
     * ASiC-S: CAdES Signature Path/Filename as it can be found inside an archive
     */
    public static final String PARSER_ASIC_S_CADES_SIGNATURE_FILENAME = "META-INF/signature.p7s";
    
    /**
     * ASiC-S: XAdES Signature Path/Filename as it can be found inside an archive
     */
    public static final String PARSER_ASIC_S_XADES_SIGNATURE_FILENAME = "META-INF/signatures.xml";
    
    /**
     * ASiC-S: Timestamps Signature Path/Filename as it can be found inside an archive
     */
    public static final String PARSER_ASIC_S_TIMESTAMP_SIGNATURE_FILENAME = "META-INF/timestamp.tst";
    
    /**
     * ASiC-E: CAdES Manifest Path/Filename Regex (there can be many Manifest files) as it can be found inside an archive
     */
    public static final String PARSER_ASIC_E_CADES_MANIFEST_FILENAME_REGEX = "META-INF/ASiCManifest.*[.]xml";

    /**
     * ASiC-E: XAdES Manifest Path/Filename as it can be found inside an archive
     */
    public static final String PARSER_ASIC_E_XADES_MANIFEST_FILENAME = "META-INF/manifest.xml";

    /**
     * ASiC-E: CAdES Signature Path/Filename Regex (there can be many signature files) as it can be found inside an archive
     */
    public static final String PARSER_ASIC_E_CADES_SIGNATURE_FILENAME_REGEX = "META-INF/.*signature.*[.]p7s";
    
    /**
     * ASiC-E: XAdES Signature Path/Filename Regex (there can be many signature files) as it can be found inside an archive
     */
    public static final String PARSER_ASIC_E_XADES_SIGNATURE_FILENAME_REGEX = "META-INF/.*signatures.*[.]xml";

    /**
     * ASiC-E: Timestamps Signature Path/Filename Regex (there can be many signature files) as it can be found inside an archive
     */
    public static final String PARSER_ASIC_E_TIMESTAMP_SIGNATURE_FILENAME_REGEX = "META-INF/.*timestamp.*[.]tst";

    /**
     * ASiC Namespace for XML ManifestFile & XAdES specifications
     */
    public static final String XML_ASIC_NS = "http://uri.etsi.org/02918/v1.2.1#";
    
    /**
     * Common Prefix used for ASiC implementation (not strictly needed)
     */
    public static final String XML_ASIC_PREFIX = "asic";
    
    /**
     * ASiC Manifest element for XML ManifestFile
     */
    public static final String XML_ASIC_MANIFEST_ELEM = "ASiCManifest";
    
    /**
     * Signature Reference element for XML ManifestFile
     */
    public static final String XML_ASIC_SIGREFERENCE_ELEM = "SigReference";
    
    /**
     * XML Block that Contains XAdES Signatures used in this ASiC package
     */
    public static final String XML_ASIC_XADES_SIGNATURES_ELEM = "XAdESSignatures";

    /**
     * Mimetype of the XAdES Signature linked to the data files
     */
    public static final String XML_ASIC_SIGREFERENCE_MIMETYPE_ATTR = "MimeType";
    
    /**
     * URI of the XAdES Signature Files linked to data files stored inside the package
     */
    public static final String XML_ASIC_URI_ATTR = "URI";
    
    /**
     * ASiC Manifest: DataObjectReferenceElement
     */
    public static final String XML_ASIC_DATAOBJREFERENCE_ELEM = "DataObjectReference";
    
    /**
     * Construct Schemas Path
     */
    public static final String ASIC_MANIFEST_SCHEMA_PATH = "/it/sellatec/ellips/capi/asic/ts_102918v010301.xsd";

    /**
     * Construct Schemas Path
     */
    public static final String SIG_MANIFEST_SCHEMA_PATH = "/it/sellatec/ellips/capi/asic/xmldsig-core-schema.xsd_";
    
    /**
     * Dependency Schemas Path
     */
    public static final String SIG_XMLDTD_SCHEMA_PATH = "/it/sellatec/ellips/capi/asic/XMLSchema.dtd";
    
}
