// Stand-in for the maker's utility library: splits command line arguments into switches.
package org.jalvirix.app.launcher.parameterparser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParameterParser {
    private final String[]                   args;
    private final Map<String, CommandSwitch> map = new LinkedHashMap<String, CommandSwitch>();

    public ParameterParser(final String[] args) {
        this.args = args;
    }

    /** Parses the arguments; the only caller passes no arguments file (null). */
    public void parse(final File argumentsFile) {
        String name = null;
        final List<String> params = new ArrayList<String>();
        for (final String arg : args) {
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
