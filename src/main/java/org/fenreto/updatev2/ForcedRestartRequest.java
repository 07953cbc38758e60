/*
 * Carries the argument list for a restart; a null array becomes an empty one, so getArguments
 * never returns null.
 */
package org.fenreto.updatev2;

/**
 * Restart the application with these arguments (RestartController.directRestart).
 */
public class ForcedRestartRequest {

    private final String[] arguments;

    public ForcedRestartRequest(String... arguments) {
        this.arguments = arguments == null ? new String[0] : arguments;
    }

    public String[] getArguments() {
        return arguments;
    }
}
