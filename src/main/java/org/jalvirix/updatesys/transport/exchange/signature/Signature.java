package org.jalvirix.updatesys.transport.exchange.signature;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;

/**
 * Signature of a signed JSON document (release info, dynamic repo setup): the Base64 signature
 * value and the algorithm that made it.
 */
@StorableDoc("Signature of a signed document")
public class Signature implements Storable {
    /**
     * New instances start with SHA256withRSA, the algorithm UpdateSignature also uses. Any
     * replacement must be a name that java.security.Signature accepts.
     */
    private String algorithm = "SHA256withRSA";
    private String value;

    public Signature() {
    }

    /**
     * Neither argument is checked here.
     */
    public Signature(final String algorithm, final String value) {
        this.algorithm = algorithm;
        this.value = value;
    }

    @StorableDoc("java.security.Signature algorithm name")
    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    @StorableDoc("The signature in Base64 format")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
