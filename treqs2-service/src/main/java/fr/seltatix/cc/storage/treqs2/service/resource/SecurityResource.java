package fr.seltatix.cc.storage.treqs2.service.resource;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsUserJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.IllegalOrphanException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;
import fr.seltatix.cc.storage.treqs2.service.WSError;

import java.net.URISyntaxException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.server.JSONP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST service class to manage security.
 */
@Path("security")
public class SecurityResource {

    private final static Logger LOGGER = LoggerFactory.getLogger(SecurityResource.class);

    @Context
    private SecurityContext secContext;

    /**
     * Creates a new user.
     *
     * HTTP method: POST
     *
     * @param user to be created.
     * @param uri of the service.
     * @return response, either containing the created user entity or a HTTP error code with an
 associated error message.
     * @throws URISyntaxException is thrown when a URI is not correctly formatted.
     */
    @POST
    @JSONP
    @Path("authentication/user")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createUser(TreqsUser user, @Context UriInfo uri)
            throws URISyntaxException
    {
        TreqsUserJpaController ctrl = new TreqsUserJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        Response.ResponseBuilder rb = null;

        // verify the data model
        if (user.getUsername() == null || user.getUsername().length() == 0) {
            rb = Response.status(Response.Status.BAD_REQUEST).entity(user);
        }
        else if (user.getPassword() == null || user.getPassword().isEmpty()) {
            rb = Response.status(Response.Status.BAD_REQUEST).entity(user);
        }
        else {
            try {
                // create the user
                ctrl.create(user);

                // build the response
                rb = Response.created(uri.getAbsolutePathBuilder().path("{name}").build(user.getName())).entity(user);
            }
            catch (PreexistingEntityException pee) {
                rb = Response.status(Response.Status.CONFLICT).entity(new WSError(Response.Status.CONFLICT, "This user already exists: " + user.getUsername()));
            }
            catch (Exception e) {
                LOGGER.error("user create error", e);
                rb = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WSError(Response.Status.INTERNAL_SERVER_ERROR, "Could not create user - " + e.getMessage()));
            }
        }
        return rb.build();
    }

    /**
     * Retrieves an existing user.
     *
     * HTTP method: GET
     *
     * @param username of the user to be retrieved.
     * @return response, either containing the user entity or a HTTP error code with an associated
 error message.
     */
    @GET
    @JSONP
    @Path("authentication/user/{username}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUser(@PathParam("username") String username) {
        Response response = null;
        TreqsUserJpaController ctrl = new TreqsUserJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        TreqsUser user = ctrl.findTreqsUser(username);
        if (user == null) {
            response = Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "Could not find user " + username)).build();
        }
        else {
            response = Response.ok().entity(user).build();
        }
        return response;
    }

    /**
     * Retrieves all existing users.
     *
     * HTTP method: GET
     *
     * @return response containing the list of TreqsUser objects.
     */
    @GET
    @JSONP
    @Path("authentication/user")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllUsers() {
        Response response = null;
        TreqsUserJpaController ctrl = new TreqsUserJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        List<TreqsUser> users = ctrl.findTreqsUserEntities();
        response = Response.ok().entity(users).build();
        return response;
    }

    /**
     * Changes the password of a user.
     *
     * HTTP method: PUT
     *
     * @param username of the user to be altered.
     * @param password of the user, the body of the request (text/plain).
     * @return response, either containing the updated user entity or a HTTP error code with an
 associated error message.
     */
    @PUT
    @JSONP
    @Path("authentication/user/{username}/password")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response changePasswordUser(@PathParam("username") String username, final String password) {
        if (password == null || password.length() == 0) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new WSError(Response.Status.BAD_REQUEST, "Password cannot be empty")).build();
        }
        return updateUser(username, new UserModifier() {
            @Override
            public TreqsUser modify(TreqsUser user) throws Exception {
                user.setPassword(password);
                return user;
            }
        });
    }

    /**
     * Enables a user.
     *
     * HTTP method: PUT
     *
     * @param username of the user to be enabled.
     * @return response, either containing the updated user entity or a HTTP error code with an
 associated error message.
     */
    @PUT
    @JSONP
    @Path("authentication/user/{username}/grant")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response grantUser(@PathParam("username") String username) {
        return updateUser(username, new UserModifier() {
            @Override
            public TreqsUser modify(TreqsUser user) {
                user.setUserStatus(TreqsStatus.UserStatus.ENABLED);
                return user;
            }
        });
    }

    /**
     * Disables a user.
     *
     * HTTP method: DELETE
     *
     * @param username of the user to be disabled.
     * @return response, either containing the updated user entity or a HTTP error code with an
 associated error message.
     */
    @DELETE
    @JSONP
    @Path("authentication/user/{username}/grant")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response denyUser(@PathParam("username") String username) {
        if (secContext.getUserPrincipal() != null && username.equals(secContext.getUserPrincipal().getName())) {
            return Response.status(Response.Status.FORBIDDEN).entity(new WSError(Response.Status.FORBIDDEN, "You are not allowed to deny access to yourself")).build();
        }
        return updateUser(username, new UserModifier() {
            @Override
            public TreqsUser modify(TreqsUser user) {
                user.setUserStatus(TreqsStatus.UserStatus.DISABLED);
                return user;
            }
        });
    }

    /**
     * Deletes an existing user.
     *
     * HTTP method: DELETE
     *
     * @param username of the user to be deleted.
     * @return response, either containing an empty entity or a HTTP error code with an associated
 error message.
     */
    @DELETE
    @JSONP
    @Path("authentication/user/{username}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteUser(@PathParam("username") String username) {
        TreqsUserJpaController ctrl = new TreqsUserJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        if (secContext.getUserPrincipal() != null && username.equals(secContext.getUserPrincipal().getName())) {
            return Response.status(Response.Status.FORBIDDEN).entity(new WSError(Response.Status.FORBIDDEN, "You are not allowed to delete your own account")).build();
        }
        try {
            // delete the user
            ctrl.destroy(username);
        }
        catch (IllegalOrphanException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WSError(Response.Status.INTERNAL_SERVER_ERROR, "Could not delete user - " + e.getMessage())).build();
        }
        catch (NonexistentEntityException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "Could not find user " + username)).build();
        }
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    private Response updateUser(String username, UserModifier callback) {
        Response response;

        try {
            TreqsUserJpaController ctrl = new TreqsUserJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

            TreqsUser user = ctrl.findTreqsUser(username);
            if (user == null) {
                response = Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "Could not find user " + username)).build();
            }
            else {
                // changes
                user = callback.modify(user);
                ctrl.edit(user);

                // build response
                response = Response.ok().entity(user).build();
            }
        }
        catch (Exception e) {
            LOGGER.error("update user error", e);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WSError(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage())).build();
        }
        return response;
    }

    interface UserModifier {

        /**
         * Applies modifications to an user entity.
         *
         * @param user an user entity.
         * @return the modified user entity.
         * @throws Exception when issues occurs.
         */
        public TreqsUser modify(TreqsUser user) throws Exception;
    }
}
