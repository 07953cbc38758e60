// Stand-in for the maker's utility library: the logger factory the launcher names so the default logger is a
// LogSource; LoggerFactory's default logger always is one, so nothing here is called.
package org.jalvirix.utils.logging2;

public class LogSourceRedirector {
}
