/*
 * Stores a rule that protects paths from being modified. It holds a regular expression matched
 * against a relative path and the name of the action to apply on a match, which defaults to ERROR.
 * The pattern text is compiled lazily and cached by _getPattern.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import java.util.regex.Pattern;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;

@StorableDoc("A rule to ensure that files or folders to not get modified, even if the server requests a modification")
public class DoNotTouchPathEntry implements Storable {

    private String pattern;

    @StorableDoc("A regular expression that must match the relativ path of a file or folder")
    @StorableExample("\".%CONNECT[/\\\\\\\\].*\\\\.exe$\"")
    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    @StorableDoc("The action that should be performed on case of a match. ERROR (The installation stops and changes will get reverted) or SKIP(The installation will continue without the affected path)")
    @StorableExample("\"ERROR\"")
    public String getOnMatchAction() {
        return onMatchAction;
    }

    public void setOnMatchAction(String onMatchAction) {
        this.onMatchAction = onMatchAction;
    }

    /**
     * Kept as a String rather than as the enum, so any text can be stored. The default is the name
     * of OnMatchAction.ERROR.
     */
    private String onMatchAction = OnMatchAction.ERROR.name();
    private Pattern _pattern;

    /**
     * Compiles the pattern on the first call and returns the cached Pattern after that, even if
     * setPattern is called later. The result therefore reflects the text present at the first
     * call. A null pattern makes Pattern.compile throw NullPointerException, and invalid syntax
     * throws PatternSyntaxException.
     */
    public Pattern _getPattern() {
        if (this._pattern != null) {
            return this._pattern;
        }
        this._pattern = Pattern.compile(getPattern());
        return this._pattern;
    }

}
