/*
 * A URI handler: matches claims a URI, and handler serves the Request.
 */
package com.selrorel.micro_server;

public interface ResUriHandler {

    public abstract void handler(final Request request);

    public abstract boolean matches(final String uri);

    public abstract void destroy();
}
