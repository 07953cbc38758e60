// Stand-in for the maker's utility library: ProcessBuilder started in the application root.
package org.jalvirix.utils.processes;

import org.jalvirix.utils.Application;

public class ProcessBuilderFactory {
    public static ProcessBuilder create(final String... command) {
        final ProcessBuilder pb = new ProcessBuilder(command);
        // relative names like "FenreTo.jar" are meant against the application root
        pb.directory(Application.getRootFile());
        return pb;
    }
}
