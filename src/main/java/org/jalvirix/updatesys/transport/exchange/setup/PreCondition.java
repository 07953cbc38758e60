/*
 * Pairs a condition query with an action to trigger and a localized message for the user, as a
 * storable bean with plain getters and setters. Validation rules on the fields report a missing
 * query, an empty query object and a missing action. The message has no rule and may stay null.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.moncompare.Condition;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableLink;
import org.jalvirix.storage.StorableValidateCondition;
import org.jalvirix.storage.StorableValidateCondition2;
import org.jalvirix.storage.StorableValidationLogic;
import org.jalvirix.txtresource.LocaleMap;

@StorableDoc("If the condition matches the matcher, action will get executed. ")
public class PreCondition implements Storable {

    @StorableDoc("The Condition Query")
    @StorableValidateCondition(value = "{§eq:null}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "The query property is mandatory. Add a valid Condition JSON")
    @StorableValidateCondition2(value = "{§size:0}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "An empty object is not a valid Condition")
    @StorableLink(//
    hrefs = "https://docs.vendor.example/projects/connect-system-documentation/wiki/Condition", //
    labels = "Further Documentation: Condition System"//
    )
    private Condition        query;

    @StorableDoc("The action to trigger if the query matches")
    @StorableValidateCondition(value = "{§eq:null}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "Define the action to trigger if the condition fails")
    private ExecuteResultAction failAction;
    

    @StorableDoc("A localized message to show the user in case of an error-action")
    private LocaleMap        failMessage;

    public Condition getQuery() {
        return query;
    }

    public void setQuery(Condition query) {
        this.query = query;
    }

    public ExecuteResultAction getFailAction() {
        return failAction;
    }

    public void setFailAction(ExecuteResultAction action) {
        this.failAction = action;
    }

    public LocaleMap getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(LocaleMap failMessage) {
        this.failMessage = failMessage;
    }

}
