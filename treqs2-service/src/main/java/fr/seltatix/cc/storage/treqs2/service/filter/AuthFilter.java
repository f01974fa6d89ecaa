/*
 * Authenticates requests to resource methods annotated with Secured and replaces the request's
 * SecurityContext with one built on the logged-in TreqsUser. The Authorization header selects a
 * JAAS callback handler, and a LoginContext on the configured entry performs the login. Any
 * exception along the way ends the request with a 401 carrying a Basic challenge. It runs at
 * AUTHENTICATION priority, before AuthorizationFilter, which reads the principal set here.
 */
package fr.seltatix.cc.storage.treqs2.service.filter;

import fr.seltatix.cc.storage.treqs2.core.TreqsProperties;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;
import fr.seltatix.cc.storage.treqs2.service.JAAS.HTTPBasicCallbackHandler;
import fr.seltatix.cc.storage.treqs2.service.JAAS.HTTPNegotiateKrb5CallbackHandler;
import fr.seltatix.cc.storage.treqs2.service.WSError;
import fr.seltatix.cc.storage.treqs2.service.rolemgt.Secured;

import java.io.IOException;
import java.security.Principal;

import javax.annotation.Priority;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The authentication filter. A {@link Secured} method needs an Authorization header, "Basic" or
 * "Negotiate", checked by the JAAS entry that treqs2.jaas.configuration.entry.name names. The user
 * found becomes the principal of the request; without one, the request gets a 401.
 */
@Priority(Priorities.AUTHENTICATION)
public class AuthFilter implements ContainerRequestFilter {
    private final static Logger LOGGER = LoggerFactory.getLogger(AuthFilter.class);

    /**
     * Property that names the JAAS configuration entry; when it is unset, the entry name is
     * JAAS_ENTRY_DEFAULT.
     */
    private static final String JAAS_ENTRY_PROPERTY = "treqs2.jaas.configuration.entry.name";
    private static final String JAAS_ENTRY_DEFAULT = "treqs2";

    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext containerRequest) throws IOException {
        // An unmatched request or an unannotated method passes through and keeps the container's
        // own security context.
        if (resourceInfo.getResourceMethod() == null || !resourceInfo.getResourceMethod().isAnnotationPresent(Secured.class)) {
            return;
        }
        String authorization = containerRequest.getHeaderString(HttpHeaders.AUTHORIZATION);
        try {
            final String scheme;
            CallbackHandler handler;
            // The whole header must match, and (?s) lets the token span line breaks. Only the
            // first letter ignores case, so "NEGOTIATE x", a missing header and every other scheme
            // all go to the Basic handler.
            if (authorization != null && authorization.matches("(?s)[Nn]egotiate .*")) {
                scheme = "Negotiate";
                handler = new HTTPNegotiateKrb5CallbackHandler(authorization);
            } else {
                scheme = SecurityContext.BASIC_AUTH;
                handler = new HTTPBasicCallbackHandler(authorization);
            }
            LoginContext loginContext = new LoginContext(
                    TreqsProperties.getProperties().getProperty(JAAS_ENTRY_PROPERTY, JAAS_ENTRY_DEFAULT), handler);
            loginContext.login();
            // next() throws when the Subject holds no TreqsUser; the catch below turns that into a
            // 401.
            final TreqsUser user = loginContext.getSubject().getPrincipals(TreqsUser.class).iterator().next();
            // Read before the context is replaced, so the new context reports the same transport
            // security as the old one.
            final boolean secure = containerRequest.getSecurityContext().isSecure();
            containerRequest.setSecurityContext(new SecurityContext() {
                @Override
                public Principal getUserPrincipal() {
                    return user;
                }

                @Override
                public boolean isUserInRole(String role) {
                    // The role is compared by enum name; a user with no role is in no role.
                    return user.getUserRole() != null && user.getUserRole().name().equals(role);
                }

                @Override
                public boolean isSecure() {
                    return secure;
                }

                @Override
                public String getAuthenticationScheme() {
                    return scheme;
                }
            });
        } catch (Exception e) {
            LOGGER.info("Authentication failed: " + e.getMessage());
            // The challenge always advertises Basic, with the default entry name as realm,
            // whatever entry or scheme was used.
            containerRequest.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"" + JAAS_ENTRY_DEFAULT + "\"")
                    .type(MediaType.APPLICATION_JSON)
                    .entity(new WSError(Response.Status.UNAUTHORIZED, "Authentication required")).build());
        }
    }
}
