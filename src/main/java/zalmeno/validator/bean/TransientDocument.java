/*
 * Base for any document met while validating; id and short name start null and can be set freely,
 * as the parsed subclass does from its input's name.
 */
package zalmeno.validator.bean;

/**
 * A document met while validating, known by its id and short name.
 */
public class TransientDocument {

    private String id;
    private String shortName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
}
