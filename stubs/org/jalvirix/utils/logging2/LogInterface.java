// Stand-in for the maker's utility library: the logging facade.
package org.jalvirix.utils.logging2;

public interface LogInterface {
    void info(String msg);

    void warning(String msg);

    void log(Throwable e);

    void exception(String msg, Throwable e);
}
