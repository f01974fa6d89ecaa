package fr.seltatix.cc.storage.treqs2.service.filter;

import fr.seltatix.cc.storage.treqs2.service.WSError;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The HTTP server starts before messaging, dispatcher and stager: until Main has started them all,
 * requests get a 503.
 */
@PreMatching
@Priority(200)
public class ServiceStatusFilter implements ContainerRequestFilter {

    private static volatile boolean started = false;

    /**
     * @param isStarted true once every part of the service runs
     */
    public static void setStarted(boolean isStarted) {
        started = isStarted;
    }

    @Override
    public void filter(ContainerRequestContext containerRequest) throws IOException {
        if (!started) {
            containerRequest.abortWith(Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .type(MediaType.APPLICATION_JSON)
                    .entity(new WSError(Response.Status.SERVICE_UNAVAILABLE, "The service is starting")).build());
        }
    }
}
