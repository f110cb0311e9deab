/*
 * Immutable pair of a signed document's id and the result of comparing its digest, both fixed when
 * the signature is read.
 */
package zalmeno.validator.bean;

/**
 * A document that a signature signs, and whether its digest matched.
 */
public class ReferenceDoc {

    private final String id;
    private final boolean hashValid;

    public ReferenceDoc(String id, boolean hashValid) {
        this.id = id;
        this.hashValid = hashValid;
    }

    public String getId() {
        return id;
    }

    public boolean isHashValid() {
        return hashValid;
    }
}
