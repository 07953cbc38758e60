/*
 * Holds one process-wide, replaceable provider of update error messages, starting with English
 * defaults.
 */
package org.jalvirix.updatesys.client.locale;

public class UpdTrans {
    private static UpdTransInterface INSTANCE = new UpdTransDefaultEnglishImpl();

    public static void setInstance(UpdTransInterface instance) {
        INSTANCE = instance;
    }

    public static UpdTransInterface I() {
        return INSTANCE;
    }

}
