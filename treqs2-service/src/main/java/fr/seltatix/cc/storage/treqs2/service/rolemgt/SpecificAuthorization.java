package fr.seltatix.cc.storage.treqs2.service.rolemgt;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRoles.UserRole;
import fr.seltatix.cc.storage.treqs2.service.WSError;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Checks that depend on the target of a request, not only on the role of the user. Each refusal
 * is a ForbiddenException whose response is a 403 carrying a WSError.
 */
public class SpecificAuthorization {

    private SpecificAuthorization() {
    }

    /**
     * The user must be an administrator or the target user himself.
     */
    public static void checkPrincipalIsAdminOrIsTargetUser(SecurityContext secContext, String username) {
        if (!secContext.isUserInRole(UserRole.ADMIN.name()) && !isPrincipal(secContext, username)) {
            throw forbidden("Only an administrator or the user " + username + " may do this");
        }
    }

    /**
     * The user must not be the target user.
     */
    public static void checkPrincipalIsNotTargetUser(SecurityContext secContext, String username) {
        if (isPrincipal(secContext, username)) {
            throw forbidden("The user " + username + " may not do this on himself");
        }
    }

    /**
     * The user must be an administrator or the owner of the request.
     */
    public static void checkPrincipalIsAdminOrIsRequestOwner(SecurityContext secContext, String owner) {
        checkPrincipalIsAdminOrIsTargetUser(secContext, owner);
    }

    private static boolean isPrincipal(SecurityContext secContext, String username) {
        return secContext.getUserPrincipal() != null && secContext.getUserPrincipal().getName().equals(username);
    }

    private static ForbiddenException forbidden(String message) {
        return new ForbiddenException(Response.status(Response.Status.FORBIDDEN)
                .entity(new WSError(Response.Status.FORBIDDEN, message)).build());
    }
}
