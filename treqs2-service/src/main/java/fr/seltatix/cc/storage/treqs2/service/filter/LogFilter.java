/*
 * Logs the method and raw path of every request at info level. As a pre-matching filter at
 * priority 100, it runs before the 200 and 300 filters here, so requests they reject, and paths
 * before trailing-slash removal, are logged too.
 */
package fr.seltatix.cc.storage.treqs2.service.filter;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs one line per request, with its method and path.
 */
@PreMatching
@Priority(100)
public class LogFilter implements ContainerRequestFilter {
    private final static Logger LOGGER = LoggerFactory.getLogger(LogFilter.class);

    @Override
    public void filter(ContainerRequestContext containerRequest) throws IOException {
        LOGGER.info(containerRequest.getMethod() + " " + containerRequest.getUriInfo().getRequestUri().getRawPath());
    }
}
