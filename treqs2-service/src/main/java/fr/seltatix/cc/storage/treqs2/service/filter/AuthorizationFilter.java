/*
 * Rejects requests whose authenticated user may not call the matched resource method. The filter
 * reads the principal from the request's security context. It lets requests with no principal
 * through unchanged. For an enabled user it compares the role against the roles listed on the
 * method's Secured annotation. Every rejection is thrown as a WebApplicationException carrying a
 * 403, which stops the request before the resource method runs.
 */
package fr.seltatix.cc.storage.treqs2.service.filter;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;
import fr.seltatix.cc.storage.treqs2.service.WSError;
import fr.seltatix.cc.storage.treqs2.service.rolemgt.Secured;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The authorization filter that runs after the authentication step.
 * Authenticated users whose status is not enabled are rejected with a 403, and so are users
 * whose role is not among the roles of the method's {@link Secured} annotation.
 */

@Priority(Priorities.AUTHORIZATION)
public class AuthorizationFilter implements ContainerRequestFilter {
    private final static Logger LOGGER = LoggerFactory.getLogger(AuthorizationFilter.class);

    /**
     * Injected by JAX-RS and gives the resource method matched for the current request, which is
     * where the Secured annotation is read from.
     */
    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext containerRequest) throws IOException {
        Principal principal = containerRequest.getSecurityContext().getUserPrincipal();
        // With no principal no role check is made at all, and the request continues to its
        // resource method.
        if (principal == null) {
            return;
        }
        LOGGER.debug("Authorizing " + principal.getName());
        // The cast requires the earlier authentication step to have installed a TreqsUser; any
        // other Principal type throws a ClassCastException here.
        TreqsUser authn = (TreqsUser) principal;
        if (TreqsStatus.UserStatus.ENABLED.equals(authn.getUserStatus())) {
            Secured secured = resourceInfo.getResourceMethod().getAnnotation(Secured.class);
            // A method without Secured accepts any enabled user. With Secured, the role must equal
            // one of the listed values: for example, value {ADMIN} with role USER falls through to
            // a 403 whose body names the role.
            if (secured == null || Arrays.asList(secured.value()).contains(authn.getUserRole())) {
                return;
            }
            LOGGER.info("Role " + authn.getUserRole() + " of " + authn.getName() + " not allowed");
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
                    .entity(new WSError(Response.Status.FORBIDDEN, "Role not allowed: " + authn.getUserRole())).build());
        }
        // Reached for any user whose status is not ENABLED. The user is placed in the logging MDC
        // only for this one line and removed straight after, so later log lines on the same thread
        // do not carry it. The 403 here has no body.
        MDC.put("id", authn.toString());
        LOGGER.info("Not authorized");
        MDC.remove("id");
        throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).build());
    }

}
