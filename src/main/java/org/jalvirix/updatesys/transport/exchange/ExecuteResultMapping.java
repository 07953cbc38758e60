package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.moncompare.Condition;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.updatesys.transport.exchange.setup.ExecuteResultAction;

/**
 * One rule of an Exec: if the query matches the process result, the action is taken. An empty
 * query matches every result.
 */
@StorableDoc("Maps the result of an executed process to an action")
public class ExecuteResultMapping implements Storable {
    /**
     * Per the class doc an empty query matches every process result, so a rule with one acts as a
     * catch-all.
     */
    private Condition           query;
    private ExecuteResultAction action;

    /**
     * Both fields stay null until their setters are called.
     */
    public ExecuteResultMapping() {
    }

    @StorableDoc("Condition matched against the process result, e.g. {\"exitCode\":0}")
    public Condition getQuery() {
        return query;
    }

    public void setQuery(Condition query) {
        this.query = query;
    }

    @StorableDoc("The action to trigger if the query matches")
    public ExecuteResultAction getAction() {
        return action;
    }

    public void setAction(ExecuteResultAction action) {
        this.action = action;
    }
}
