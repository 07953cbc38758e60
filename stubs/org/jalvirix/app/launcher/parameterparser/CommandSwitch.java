// Stand-in for the maker's utility library: one command line switch and the arguments after it.
package org.jalvirix.app.launcher.parameterparser;

public class CommandSwitch {
    private final String   switchCommand;
    private final String[] parameters;

    public CommandSwitch(final String switchCommand, final String[] parameters) {
        this.switchCommand = switchCommand;
        this.parameters = parameters;
    }

    public String[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "-" + switchCommand + " " + java.util.Arrays.toString(parameters);
    }
}
