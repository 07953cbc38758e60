/*
 * Factory that each application implements; UpdateClient's constructor calls every method once,
 * passing the client while it is still being built, and asks for the logger first.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * The per-application factory handed to the client constructor.
 */
public interface ImplBuilder {

    public HttpClientInterface createHTTPClient(UpdateClient client);

    public LogInterface createLogger(UpdateClient client);

    public PathBuilder createPathbuilder(UpdateClient client);

    public UrlFactoryInterface createUrlBuilder(UpdateClient client);
}
