/*
 * Checks that exchange beans survive a JSON round trip through JSonStorage. Each bean is
 * serialised, restored with its TypeRef, and serialised again, and both texts must be identical.
 * Afterwards, chosen fields deep inside the restored object graph are read back. The cases are a
 * setup repo with hooks, preconditions and a signature; install tracking data and hardware info;
 * and release info that mixes text and link entries.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.jalvirix.moncompare.ConditionBuilder;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.releaseInfo.LinkContent;
import org.jalvirix.updatesys.transport.exchange.releaseInfo.ReleaseInfo;
import org.jalvirix.updatesys.transport.exchange.releaseInfo.ReleaseInfoEntry;
import org.jalvirix.updatesys.transport.exchange.releaseInfo.ReleaseInfoEntryType;
import org.jalvirix.updatesys.transport.exchange.setup.CmdHook;
import org.jalvirix.updatesys.transport.exchange.setup.ExecuteResultAction;
import org.jalvirix.updatesys.transport.exchange.setup.PreCondition;
import org.jalvirix.updatesys.transport.exchange.setup.RepoStorable;
import org.jalvirix.updatesys.transport.exchange.signature.Signature;
import org.jalvirix.updatesys.transport.exchange.track.Entity;
import org.jalvirix.updatesys.transport.exchange.track.HardwareInfoStorable;
import org.jalvirix.updatesys.transport.exchange.track.Property;
import org.jalvirix.updatesys.transport.exchange.track.RunInstallationTrackData;
import org.junit.jupiter.api.Test;

class ExchangeJsonRoundTripTest {

    /** Restores the JSON and checks that the copy serialises to the same text. */
    private static <T> T roundTrip(final T bean, final TypeRef<T> type) {
        final String json = JSonStorage.serializeToJson(bean);
        final T copy = JSonStorage.restoreFromString(json, type);
        // Comparing the two serialisations rather than calling equals lets beans without an equals
        // method be compared by content. A field dropped or renamed on restore makes the second
        // text differ.
        assertEquals(json, JSonStorage.serializeToJson(copy));
        return copy;
    }

    @Test
    void setupRoundTrip() {
        final PreCondition condition = new PreCondition();
        // The query comes from ConditionBuilder, so the round trip also has to carry the condition
        // structure that the builder produces.
        condition.setQuery(new ConditionBuilder("selftest").is("true").build());
        condition.setFailAction(ExecuteResultAction.CONTINUE);
        final Exec exec = new Exec();
        exec.setCmd(new String[] { "restart.sh" });
        exec.setConditions(new PreCondition[] { condition });
        // A single default ExecuteResultMapping checks that a mapping holding only default values
        // restores as a list element.
        exec.setResultMapping(new ArrayList<ExecuteResultMapping>(Arrays.asList(new ExecuteResultMapping())));
        final CmdHook hook = new CmdHook();
        hook.setExecute(exec);
        final RepoStorable repo = new RepoStorable();
        repo.setHooks(new ArrayList<CmdHook>(Arrays.asList(hook)));
        repo.set_id("repo@localhost");
        repo.setSignature(new Signature("SHA256withRSA", "c2ln"));

        final RepoStorable copy = roundTrip(repo, RepoStorable.TYPE);
        assertEquals("repo@localhost", copy.get_id());
        // Reads through hook, exec and the condition array down to the enum. This only compiles
        // and passes if every nested level restores as its declared type.
        assertEquals(ExecuteResultAction.CONTINUE, copy.getHooks().get(0).getExecute().getConditions()[0].getFailAction());
        assertEquals("c2ln", copy.getSignature().getValue());
    }

    @Test
    void trackRoundTrip() {
        final RunInstallationTrackData install = new RunInstallationTrackData().destRevision(12);
        // The SyncedTime is built from 123456789 ns, and getNs on the copy must return that same
        // value.
        install.setStartDate(new SyncedTime(123456789L));
        install.setRequiredDiskspace(new HashMap<String, DiskSpaceChanges>());
        // A map keyed by "/" with a default DiskSpaceChanges checks that map values restore as
        // typed beans.
        install.getRequiredDiskspace().put("/", new DiskSpaceChanges());
        final RunInstallationTrackData copy = roundTrip(install, RunInstallationTrackData.TYPE);
        // A restored copy keeps the same id and type as the original.
        assertEquals(install.getId(), copy.getId());
        assertEquals(install.getType(), copy.getType());
        assertEquals(123456789L, copy.getStartDate().getNs());

        final HardwareInfoStorable info = new HardwareInfoStorable();
        // The second _getCategory("Disk") call finds the entity that was added through the first
        // call, so a category that already exists is returned rather than created anew.
        info._getCategory("Disk").getEntities().add(new Entity());
        // The null middle argument checks that a null property field survives the round trip.
        info._getCategory("Disk").getEntities().get(0).getProperties().add(new Property("Serial", null, "WD-1"));
        assertEquals(info.toString(), roundTrip(info, HardwareInfoStorable.TYPE).toString());
    }

    @Test
    void releaseInfoRoundTrip() {
        final LinkContent link = new LinkContent();
        link.setHref("http://localhost/changelog");
        final ArrayList<ReleaseInfoEntry<Object>> list = new ArrayList<ReleaseInfoEntry<Object>>();
        list.add(new ReleaseInfoEntry<Object>(ReleaseInfoEntryType.TEXT, "Fixes"));
        // Each ReleaseInfoEntry<Object> holds a String or a LinkContent depending on its type.
        // After restore, the TEXT entry's content must equal "Fixes" and the LINK entry must keep
        // its type.
        list.add(new ReleaseInfoEntry<Object>(ReleaseInfoEntryType.LINK, link));
        final ReleaseInfo copy = roundTrip(new ReleaseInfo(list), ReleaseInfo.TYPE);
        assertEquals("Fixes", copy.getList().get(0).getContent());
        assertEquals(ReleaseInfoEntryType.LINK, copy.getList().get(1).getType());
    }
}
