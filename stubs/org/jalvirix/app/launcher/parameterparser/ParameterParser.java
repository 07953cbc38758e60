// Stand-in for the maker's utility library: splits command line arguments into switches.
package org.jalvirix.app.launcher.parameterparser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jalvirix.utils.IO;

public class ParameterParser {
    private final String[]                   args;
    private final Map<String, CommandSwitch> map = new LinkedHashMap<String, CommandSwitch>();

    public ParameterParser(final String[] args) {
        this.args = args == null ? new String[0] : args;
    }

    public String[] getRawArguments() {
        return args;
    }

    /**
     * Parses the arguments. When a file is given, its non-empty lines are read as further
     * arguments after the command line ones.
     */
    public ParameterParser parse(final File argumentsFile) {
        final List<String> all = new ArrayList<String>(Arrays.asList(args));
        if (argumentsFile != null && argumentsFile.isFile()) {
            try {
                for (final String line : IO.readFileToString(argumentsFile).split("[\r\n]+")) {
                    if (line.trim().length() > 0) {
                        all.add(line.trim());
                    }
                }
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        }
        map.clear();
        String name = null;
        final List<String> params = new ArrayList<String>();
        for (final String arg : all) {
            if (arg.startsWith("-") && arg.length() > 1) {
                if (name != null) {
                    map.put(name, new CommandSwitch(name, params.toArray(new String[0])));
                }
                // "-x" and "--x" both name the switch "x"
                int i = 0;
                while (i < arg.length() && arg.charAt(i) == '-') {
                    i++;
                }
                name = arg.substring(i);
                params.clear();
            } else if (name != null) {
                params.add(arg);
            }
        }
        if (name != null) {
            map.put(name, new CommandSwitch(name, params.toArray(new String[0])));
        }
        return this;
    }

    public boolean hasCommandSwitch(final String name) {
        return map.containsKey(name);
    }

    public CommandSwitch getCommandSwitch(final String name) {
        return map.get(name);
    }

    /** The live map: changes are seen by hasCommandSwitch/getCommandSwitch. */
    public Map<String, CommandSwitch> getMap() {
        return map;
    }
}
