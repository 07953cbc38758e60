/*
 * Carries a list of release-info entries together with a signature, as a storable bean filled
 * either through the list constructor or through the setters. Entries are typed with Object
 * content, so each one may hold a String or a LinkContent, depending on its entry type.
 */
package org.jalvirix.updatesys.transport.exchange.releaseInfo;

import java.util.ArrayList;

import org.jalvirix.remoteapi.annotations.AllowNonStorableObjects;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.signature.Signature;

public class ReleaseInfo implements Storable {
    public ReleaseInfo() {
    }

    public ReleaseInfo(ArrayList<ReleaseInfoEntry<Object>> list) {
        // The list is kept by reference, so later changes to the caller's list show up here.
        this.list = list;
    }

    public static final TypeRef<ReleaseInfo> TYPE = new TypeRef<ReleaseInfo>(ReleaseInfo.class) {
    };
    /**
     * Stays null until setSignature is called, because neither constructor sets it.
     */
    private Signature signature;
    private ArrayList<ReleaseInfoEntry<Object>> list;

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    @AllowNonStorableObjects
    public ArrayList<ReleaseInfoEntry<Object>> getList() {
        return list;
    }

    public void setList(ArrayList<ReleaseInfoEntry<Object>> list) {
        this.list = list;
    }
}
