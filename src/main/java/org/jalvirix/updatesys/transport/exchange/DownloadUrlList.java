package org.jalvirix.updatesys.transport.exchange;

import java.util.ArrayList;
import java.util.List;

/**
 * The download URLs sent by the server, in the order they should be tried.
 */
public class DownloadUrlList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    /**
     * Copies in the given order. A null list throws a NullPointerException.
     */
    public static DownloadUrlList create(List<String> urls) {
        final DownloadUrlList ret = new DownloadUrlList();
        ret.addAll(urls);
        return ret;
    }
}
