/*
 * Serves the TReqS administration REST API under the "administration" path, covering user
 * accounts, tapes, tape models and a system status dump. Each endpoint turns the outcome of a
 * persistence controller or infrastructure handler call into an HTTP status, with WSError bodies
 * for failures, so callers see 400, 404, 409 or 500 rather than exceptions. The password and role
 * updates share one lookup-modify-save path through the UserModifier callback. Tapes and models
 * each have one status toggle behind their lock and unlock endpoints. The dump gathers runtime
 * facts into nested maps and masks listed secret keys before returning them.
 */
package fr.seltatix.cc.storage.treqs2.service.resource.API;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import fr.seltatix.cc.storage.treqs2.core.TreqsDBException;
import fr.seltatix.cc.storage.treqs2.core.TreqsProperties;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRoles.UserRole;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus.TapeModelStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus.TapeStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsUserJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.IllegalOrphanException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;
import fr.seltatix.cc.storage.treqs2.core.handler.TreqsInfrastructureHandler;
import fr.seltatix.cc.storage.treqs2.core.messaging.MessagingManager;
import fr.seltatix.cc.storage.treqs2.core.stager.Stager;
import fr.seltatix.cc.storage.treqs2.service.WSError;
import fr.seltatix.cc.storage.treqs2.service.rolemgt.Secured;
import fr.seltatix.cc.storage.treqs2.service.rolemgt.SpecificAuthorization;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.jms.ConnectionMetaData;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.glassfish.grizzly.Grizzly;
import org.glassfish.jersey.server.JSONP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for administration of TReqS:
 * <ul>
 * <li>user management</li>
 * <li>tape management</li>
 * <li>tape models management</li>
 * </ul>
 * 
 */
@Path("administration")
public class AdministrationResource {

	private final static Logger LOGGER = LoggerFactory
			.getLogger(AdministrationResource.class);

	/**
	 * Injected request security context; the SpecificAuthorization checks compare its principal
	 * with the username taken from the path.
	 */
	@Context
	private SecurityContext secContext;

	// /////////////////////////////////////////////////////////////////////////
	// SYSTEM USERS

	@POST
	@JSONP
	@Path("authentication/user")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(UserRole.ADMIN)
	public Response createUser(TreqsUser user, @Context UriInfo uri)
			throws URISyntaxException {
		// A new JPA controller is built on the shared entity manager factory for each call; every
		// user endpoint that touches stored data does the same.
		TreqsUserJpaController ctrl = new TreqsUserJpaController(
				EMFSingleton.getInstance().getEntityManagerFactory());
		ResponseBuilder rb;

		// Username and password must both be non-null and non-empty; otherwise 400 is returned
		// with the submitted user echoed back rather than a WSError.
		if (user.getUsername() == null || user.getUsername().length() == 0
				|| user.getPassword() == null
				|| user.getPassword().isEmpty()) {
			rb = Response.status(Status.BAD_REQUEST).entity(user);
		} else {
			try {
				ctrl.create(user);
				// Answers 201 with a Location made of the request's absolute path plus the value
				// of user.getName(), e.g. .../authentication/user/bob, and the stored user as
				// body.
				rb = Response.created(
						uri.getAbsolutePathBuilder().path("{name}").build(user.getName()))
						.entity(user);
			} catch (PreexistingEntityException pee) {
				// The controller reports an existing key with PreexistingEntityException, which
				// maps to 409; it is caught before the generic branch so it is not logged as an
				// error.
				rb = Response
						.status(Status.CONFLICT)
						.entity(new WSError(Status.CONFLICT,
								"This user already exists: "
										+ user.getUsername()));
			} catch (Exception e) {
				// Any other failure is logged with its stack trace and reported as 500 carrying
				// the exception message.
				LOGGER.error("user create error", e);
				rb = Response.status(Status.INTERNAL_SERVER_ERROR).entity(
						new WSError(Status.INTERNAL_SERVER_ERROR,
								"Could not create user - " + e.getMessage()));
			}
		}
		return rb.build();
	}

	@GET
	@JSONP
	@Path("authentication/user/{username}")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured({ UserRole.ADMIN, UserRole.USER })
	public Response getUser(@PathParam("username") String username) {

		try {
			// Passes for an admin or for the user named in the path; a refusal arrives as a
			// ForbiddenException whose response is already built.
			SpecificAuthorization.checkPrincipalIsAdminOrIsTargetUser(
					secContext, username);
		}
		catch (ForbiddenException fe) {
			// The cast relies on the forbidden response carrying a WSError entity; that prebuilt
			// response is then returned unchanged.
			LOGGER.error(((WSError)fe.getResponse().getEntity()).getMessage());
			return fe.getResponse();
		}

		TreqsUserJpaController ctrl = new TreqsUserJpaController(
				EMFSingleton.getInstance().getEntityManagerFactory());
		TreqsUser user = ctrl.findTreqsUser(username);
		// findTreqsUser yields null for an unknown name instead of throwing, so the 404 is built
		// here.
		if (user == null) {
			return Response.status(Status.NOT_FOUND)
					.entity(new WSError(Status.NOT_FOUND,
									"Could not find user " + username)).build();
		}

		return Response.ok().entity(user).build();
	}

	@GET
	@JSONP
	@Path("authentication/user")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(UserRole.ADMIN)
	public Response getAllUsers() {
		TreqsUserJpaController ctrl = new TreqsUserJpaController(
				EMFSingleton.getInstance().getEntityManagerFactory());
		// Returns every stored user in one list; an empty table gives 200 with an empty array.
		List<TreqsUser> users = ctrl.findTreqsUserEntities();
		return Response.ok().entity(users).build();
	}

	@PUT
	@JSONP
	@Path("authentication/user/{username}/password")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured({ UserRole.ADMIN, UserRole.USER })
	public Response changePasswordUser(
			@PathParam("username") final String username,
			final String password) {

		// The authorization check runs before the password check, so a caller targeting another
		// account gets the forbidden response even when the body is empty.
		try {
			SpecificAuthorization.checkPrincipalIsAdminOrIsTargetUser(
					secContext, username);
	
			// check password null or empty
			if (password == null || password.length() == 0) {
				// The new password is the raw text/plain request body; a missing or zero-length
				// body yields 400 and no lookup happens.
				return Response
						.status(Status.BAD_REQUEST)
						.entity(new WSError(Status.BAD_REQUEST,
								"Password cannot be empty")).build();
			}
		}
		catch (ForbiddenException fe) {
			LOGGER.error(((WSError)fe.getResponse().getEntity()).getMessage());
			return fe.getResponse();
		}

		// password is final so the anonymous UserModifier can capture it; updateUser then loads,
		// modifies, saves and returns the user.
		return updateUser(username, new UserModifier() {
			public TreqsUser modify(TreqsUser user) throws Exception {
				user.setPassword(password);
				return user;
			}
		});
	}

	@PUT
	@JSONP
	@Path("authentication/user/{username}/role/{role}")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(UserRole.ADMIN)
	public Response changeRoleUser(@PathParam("username") final String username,
			@PathParam("role") final String role) {

		UserRole userRole = null;
		try {
			// Rejects the request when the path names the logged-in user, the same check
			// deleteUser uses, so an admin cannot change their own role here.
			SpecificAuthorization.checkPrincipalIsNotTargetUser(
					secContext, username);
	
			// check role
			userRole = UserRole.valueOf(role);
		}
		catch (ForbiddenException fe) {
			LOGGER.error(((WSError)fe.getResponse().getEntity()).getMessage());
			return fe.getResponse();
		}
		catch (IllegalArgumentException ex) {
			return Response
					.status(Status.BAD_REQUEST)
					.entity(new WSError(Status.BAD_REQUEST, "Invalid role"))
					.build();
		}

		return updateUser(username, new UserModifier() {
			public TreqsUser modify(TreqsUser user) throws Exception {
				// The role string is parsed again inside the callback; it was already validated
				// above, so this parse cannot fail at this point.
				user.setUserRole(UserRole.valueOf(role));
				return user;
			}
		});
	}

	@DELETE
	@JSONP
	@Path("authentication/user/{username}")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(UserRole.ADMIN)
	public Response deleteUser(@PathParam("username") String username) {

		try {
			// check that target user <> logged user
			SpecificAuthorization.checkPrincipalIsNotTargetUser(
					secContext, username);

			TreqsUserJpaController ctrl = new TreqsUserJpaController(
					EMFSingleton.getInstance().getEntityManagerFactory());
			// destroy reports an unknown name with NonexistentEntityException, answered with 404,
			// and an orphan constraint with IllegalOrphanException, answered with 500.
			ctrl.destroy(username);
		}
		catch (ForbiddenException fe) {
			LOGGER.error(((WSError)fe.getResponse().getEntity()).getMessage());
			return fe.getResponse();
		} 
		catch (IllegalOrphanException e) {
			return Response
					.status(Status.INTERNAL_SERVER_ERROR)
					.entity(new WSError(Status.INTERNAL_SERVER_ERROR,
									"Could not delete user - " + e.getMessage()))
					.build();
		} 
		catch (NonexistentEntityException e) {
			return Response
					.status(Status.NOT_FOUND)
					.entity(new WSError(Status.NOT_FOUND, "Could not find user "
									+ username)).build();
		}

		// Success returns 204 with no body.
		return Response.status(Status.NO_CONTENT).build();
	}

	/**
	 * Update a the definition of a user by using the hook UserModifier
	 */
	private Response updateUser(String username, UserModifier callback) {
		// Shared by the password and role endpoints: find the user, apply the callback, persist
		// with edit, and return 200 with the modified entity. A missing user gives 404, and any
		// exception, including one thrown by the callback or by edit, becomes 500 with its
		// message.
		try {
			TreqsUserJpaController ctrl = new TreqsUserJpaController(
					EMFSingleton.getInstance().getEntityManagerFactory());
			TreqsUser user = ctrl.findTreqsUser(username);
			if (user == null) {
				return Response
						.status(Status.NOT_FOUND)
						.entity(new WSError(Status.NOT_FOUND,
								"Could not find user " + username)).build();
			}
			user = callback.modify(user);
			ctrl.edit(user);
			return Response.ok().entity(user).build();
		} catch (Exception e) {
			LOGGER.error("update user error", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(
					new WSError(Status.INTERNAL_SERVER_ERROR, e.getMessage()))
					.build();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// TAPES

	@GET
	@JSONP
	@Path("tape/{name}")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured({ UserRole.ADMIN, UserRole.USER })
	public Response getTape(@PathParam("name") String name) {
		try {
			// The handler throws NonexistentEntityException for an unknown tape name, which maps
			// to 404; other failures are not caught here.
			TreqsTape tape = TreqsInfrastructureHandler.getInstance().getTape(
					name);
			return Response.ok().entity(tape).build();
		} catch (NonexistentEntityException nee) {
			return Response
					.status(Status.NOT_FOUND)
					.entity(new WSError(Status.NOT_FOUND, "The tape " + name
							+ " was not found")).build();
		}
	}

	@GET
	@JSONP
	@Path("tape/")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured({ UserRole.ADMIN, UserRole.USER })
	public Response getTape() {
		// Lists all tapes the infrastructure handler returns, without filtering.
		List<TreqsTape> treqsTapes = TreqsInfrastructureHandler.getInstance()
				.getTapes();
		return Response.ok().entity(treqsTapes).build();
	}

	@PUT
	@JSONP
	@Path("tape/{name}/lock")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(UserRole.ADMIN)
	public Response lockTape(@PathParam("name") String name) {
		// PUT on the lock sub-resource locks; DELETE on the same path unlocks.
		return setLocked(name, true);
	}

	@DELETE
	@JSONP
	@Path("tape/{name}/lock")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(UserRole.ADMIN)
	public Response unlockTape(@PathParam("name") String name) {
		return setLocked(name, false);
	}

	/**
	 * Lock / unlock a tape.
	 * 
	 * @param name Name of tape
	 * @param locked True=lock / False=unlock
	 */
	private Response setLocked(String name, boolean locked) {
		try {
			TreqsTape tape = TreqsInfrastructureHandler.getInstance().getTape(
					name);
			// Locking exists only as tape status: locked maps to DISABLED and unlocked to ENABLED,
			// so unlocking an already enabled tape just writes ENABLED again.
			tape.setTapeStatus(locked ? TapeStatus.DISABLED
					: TapeStatus.ENABLED);
			// The status change is saved through the handler before the 200 response echoes the
			// updated tape; a failure while saving is logged and returned as 500.
			TreqsInfrastructureHandler.getInstance().updateTape(tape);
			return Response.ok().entity(tape).build();
		} catch (NonexistentEntityException nee) {
			return Response
					.status(Status.NOT_FOUND)
					.entity(new WSError(Status.NOT_FOUND, "The tape " + name
							+ " was not found")).build();
		} catch (Exception e) {
			LOGGER.error("tape lock/unlock error", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(
					new WSError(Status.INTERNAL_SERVER_ERROR, e.getMessage()))
					.build();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// TAPE MODELS

	@GET
	@JSONP
	@Path("tapemodel/{name}")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured({ UserRole.ADMIN, UserRole.USER })
	public Response getTapeModel(@PathParam("name") String name) {
		try {
			// Same lookup as for tapes, applied to models: an unknown name gives 404.
			TreqsTapeModel t = TreqsInfrastructureHandler.getInstance()
					.getTapeModel(name);
			return Response.ok().entity(t).build();
		} catch (NonexistentEntityException nee) {
			return Response.status(Status.NOT_FOUND)
					.entity(new WSError(Status.NOT_FOUND, "The tape model "
									+ name + " was not found")).build();
		}
	}

	@GET
	@JSONP
	@Path("tapemodel")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured({ UserRole.ADMIN, UserRole.USER })
	public Response getTapeModels() throws Exception {
		// This method declares throws Exception, so any failure from the listing propagates to the
		// JAX-RS runtime instead of becoming a WSError.
		List<TreqsTapeModel> tapemodels = TreqsInfrastructureHandler
				.getInstance().getTapeModels();
		return Response.ok().entity(tapemodels).build();
	}

	@POST
	@JSONP
	@Path("tapemodel")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(UserRole.ADMIN)
	public Response createTapeModel(TreqsTapeModel model, @Context UriInfo uri)
			throws URISyntaxException {
		// check record
		if (model.getTapeModelName() == null
				|| model.getMaxParallelStaging() == null
				|| model.getReadingRate() == null) {
			// Only name, parallel staging count and reading rate are checked; other fields may be
			// absent, and a missing required one stops the request with 400 before the handler is
			// called.
			return Response
					.status(Status.BAD_REQUEST)
					.entity(new WSError(Status.BAD_REQUEST,
							"Either model name | nb of parallel staging | reading rate is missing"))
					.build();
		}
		// create
		try {
			// An existing model name gives 409; anything else is logged and returned as 500.
			// Success answers 201 with a Location ending in the model name.
			TreqsInfrastructureHandler.getInstance().createTapeModel(model);
		} catch (PreexistingEntityException e) {
			return Response
					.status(Status.CONFLICT)
					.entity(new WSError(Status.CONFLICT, "This model "
							+ model.getTapeModelName()
							+ " already exists in the system")).build();
		} catch (Exception e) {
			LOGGER.error("tape model create error", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(
					new WSError(Status.INTERNAL_SERVER_ERROR, e.getMessage()))
					.build();
		}
		// OK
		return Response
				.created(
						uri.getAbsolutePathBuilder().path("{name}")
								.build(model.getTapeModelName())).entity(model)
				.build();
	}

	@DELETE
	@JSONP
	@Path("tapemodel/{name}")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(UserRole.ADMIN)
	public Response deleteTapeModel(@PathParam("name") String name) {
		try {
			// An IllegalOrphanException from the handler maps to 405 rather than 500,
			// NonexistentEntityException to 404, and a successful delete to 204; the generic
			// failure branch returns 500 without logging.
			TreqsInfrastructureHandler.getInstance().deleteTapeModel(name);
		} catch (IllegalOrphanException e) {
			return Response.status(Status.METHOD_NOT_ALLOWED)
					.entity(new WSError(Status.METHOD_NOT_ALLOWED,
									"Could not delete model - " + e.getMessage()))
					.build();
		} catch (NonexistentEntityException e) {
			return Response.status(Status.NOT_FOUND)
					.entity(new WSError(Status.NOT_FOUND, "Could not find model "
									+ name)).build();
		} catch (Exception e) {
			return Response
					.status(Status.INTERNAL_SERVER_ERROR)
					.entity(new WSError(Status.INTERNAL_SERVER_ERROR,
									"Could not delete model - " + e.getMessage()))
					.build();
		}
		return Response.status(Status.NO_CONTENT).build();
	}

	@PUT
	@JSONP
	@Path("tapemodel/{name}/{attribute}/{value}")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(UserRole.ADMIN)
	public Response modifyTapeModel(@PathParam("name") String name,
			@PathParam("attribute") String attribute,
			@PathParam("value") Integer value, @Context UriInfo uri)
			throws URISyntaxException {
		// get current record
		TreqsTapeModel m;
		try {
			// The model is fetched first, so an unknown name answers 404 even when the attribute
			// is also unsupported.
			m = TreqsInfrastructureHandler.getInstance().getTapeModel(name);
		} catch (NonexistentEntityException nee) {
			return Response.status(Status.NOT_FOUND)
					.entity(new WSError(Status.NOT_FOUND, "The tape model "
									+ name + " was not found")).build();
		}
		// change attribute
		if ("max_parallel_staging".equals(attribute)) {
			// Attribute names are matched exactly in snake_case: .../max_parallel_staging/4 sets
			// the parallel staging limit to 4, .../reading_rate/120 sets the reading rate to 120,
			// and any other name returns 400 with nothing saved.
			m.setMaxParallelStaging(value);
		} else if ("reading_rate".equals(attribute)) {
			m.setReadingRate(value);
		} else {
			return Response
					.status(Status.BAD_REQUEST)
					.entity(new WSError(Status.BAD_REQUEST,
							"Attribute not supported: " + attribute)).build();
		}
		// perform the modification
		try {
			// A TreqsDBException from the update is answered as a rejected value with 400; it must
			// be caught before the generic Exception branch, which gives 500. Success returns 204
			// with no body, unlike the lock endpoints, which echo the model.
			TreqsInfrastructureHandler.getInstance().updateTapeModel(m);
		} catch (TreqsDBException e) {
			LOGGER.error("update tape model error", e);
			return Response
					.status(Status.BAD_REQUEST)
					.entity(new WSError(Status.BAD_REQUEST, e.getMessage()))
					.build();
		} catch (Exception e) {
			LOGGER.error("update tape model error", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(
					new WSError(Status.INTERNAL_SERVER_ERROR, e.getMessage()))
					.build();
		}
		// OK
		return Response.noContent().build();
	}

	@PUT
	@JSONP
	@Path("tapemodel/{name}/lock")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(UserRole.ADMIN)
	public Response lockTapeModel(@PathParam("name") String name) {
		// PUT on the lock sub-resource locks the model; DELETE on the same path unlocks it.
		return setModelLocked(name, true);
	}

	@DELETE
	@JSONP
	@Path("tapemodel/{name}/lock")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	@Secured(UserRole.ADMIN)
	public Response unlockTapeModel(@PathParam("name") String name) {
		return setModelLocked(name, false);
	}

	/**
	 * Lock / unlock a tapemodel.
	 * 
	 * @param name Name of tape model
	 * @param locked True=lock / False=unlock
	 */
	private Response setModelLocked(String name, boolean locked) {
		try {
			TreqsTapeModel tapeModel = TreqsInfrastructureHandler.getInstance()
					.getTapeModel(name);
			// Mirrors setLocked for tapes: locked sets the model status to DISABLED and unlocked
			// sets ENABLED, then the handler saves it and 200 returns the model.
			tapeModel.setTapeModelStatus(locked ? TapeModelStatus.DISABLED
					: TapeModelStatus.ENABLED);
			TreqsInfrastructureHandler.getInstance().updateTapeModel(tapeModel);
			return Response.ok().entity(tapeModel).build();
		} catch (NonexistentEntityException nee) {
			return Response
					.status(Status.NOT_FOUND)
					.entity(new WSError(Status.NOT_FOUND, "The tape model "
							+ name + " was not found")).build();
		} catch (Exception e) {
			LOGGER.error("lock/unlock tape model", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(
					new WSError(Status.INTERNAL_SERVER_ERROR, e.getMessage()))
					.build();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// SYSTEM

	/**
	 * Pings the webapp.<br>
	 * This returns "{"status": "ok"}". HTTP status is a classical "200 OK".
	 * 
	 * @return ping result
	 */
	@GET
	@Path("ping")
	@Produces(MediaType.APPLICATION_JSON)
	public String ping() {
		// The only endpoint in this resource without @Secured; the JSON body is a fixed literal
		// string, not built from a map.
		return "{\"status\": \"ok\"}";
	}

	/**
	 * Dumps system information, with private properties masked.
	 * 
	 * @param app
	 *            the WebService configuration
	 * @return the system data in json format, e.g.
	 *         <ul>
	 *         <li><code>jersey_properties</code> Jersey config data</li>
	 *         <li><code>grizzly_version</code> Grizzly version</li>
	 *         <li><code>system_properties</code> JVM properties</li>
	 *         </ul>
	 */
	@GET
	@Path("{a:system|dump}")
	@Produces(MediaType.APPLICATION_JSON)
	@JSONP
	@Secured(UserRole.ADMIN)
	public Response dump(@Context Configuration app) {
		// Each section goes under its own key, and the optional sections sit in separate try
		// blocks so one failing source leaves the others in the response. Uptime is the JVM
		// runtime in milliseconds divided by 1000 with integer truncation, so 90500 ms reports 90.
		Map<String, Object> treqsSystem = new HashMap<String, Object>();

		// place for vital infos

		// 1) build number
		try {
			// version.txt is resolved against the process working directory; if it cannot be read,
			// the IOException is swallowed and treqs2_build is simply absent.
			treqsSystem.put(
					"treqs2_build",
					Files.readFirstLine(new File("version.txt"),
							Charsets.UTF_8));
		} catch (IOException e) {
		}

		// 2) uptime
		treqsSystem.put("up_time", ManagementFactory.getRuntimeMXBean()
				.getUptime() / 1000L);

		// 3) treqs2 properties
		treqsSystem.put("treqs2_properties", TreqsProperties.getProperties()
				.clone());

		// 4) jersey properties
		treqsSystem.put("jersey_properties", app.getProperties());

		// 5) grizzly
		treqsSystem.put("grizzly_version", Grizzly.getDotedVersion());

		// 6) java system properties (copy, so masking does not alter the JVM)
		treqsSystem.put("system_properties",
				System.getProperties().clone());

		// 7) jms connection metadata
		try {
			// Reading metadata from a closed JMS connection throws
			// javax.jms.IllegalStateException, reported as jms_connection "closed"; any other
			// error is only logged and may leave "open" without metadata.
			ConnectionMetaData md = MessagingManager.getInstance()
					.getConnection().getMetaData();
			treqsSystem.put("jms_connection", "open");
			// Jackson first serializes the provider's metadata object through its getters, then
			// reads that JSON back into CMD so only its seven annotated fields remain. Turning off
			// the unknown-property failure drops the other getters' values, and turning off the
			// empty-bean failure avoids errors on types with no serializable properties.
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			mapper.configure(
					DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);
			String someJsonString = mapper.writeValueAsString(md);
			treqsSystem.put("jms_metadata",
					mapper.readValue(someJsonString, CMD.class));
		} catch (javax.jms.IllegalStateException ise) {
			treqsSystem.put("jms_connection", "closed");
		} catch (Exception e) {
			LOGGER.warn("administration/system error", e);
		}

		// 8) jpa properties
		try {
			// The factory's properties are copied into a fresh HashMap so the masking pass writes
			// into the copy, not into the map the factory returned.
			HashMap<String, Object> p = new HashMap<String, Object>();
			p.putAll(EMFSingleton.getInstance().getEntityManagerFactory()
					.getProperties());
			treqsSystem.put("persistence_properties", p);
		} catch (Exception e) {
			LOGGER.warn("administration/system error", e);
		}

		// 9) security: jaas
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			mapper.configure(
					DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);
			// The JAAS entry name comes from treqs2.jaas.configuration.entry.name, defaulting to
			// "treqs2"; only the first login module of that entry is reported.
			String confName = TreqsProperties.getProperties().getProperty(
					"treqs2.jaas.configuration.entry.name", "treqs2");
			// The same serialize-then-read round trip as for JMS reduces the entry to its login
			// module name and options.
			String someJsonString = mapper.writeValueAsString(javax.security.auth.login.Configuration
					.getConfiguration()
					.getAppConfigurationEntry(confName)[0]);
			treqsSystem.put("authentication",
					mapper.readValue(someJsonString, ACE.class));

		} catch (Exception e) {
			// When the entry is missing or unreadable, the exception message takes the place of
			// the authentication section, and the error is logged.
			treqsSystem.put("authentication", e.getMessage());
			LOGGER.warn("administration/system error", e);
		}

		// 10) trigger
		try {
			// A LinkedHashMap keeps the four trigger keys in insertion order in the output.
			LinkedHashMap<String, Object> trigger = new LinkedHashMap<String, Object>();
			trigger.put("trigger.rate.value", Stager.getInstance()
					.getEventSchedulerRate());
			// The unit is a constant string, not read from the stager.
			trigger.put("trigger.rate.unit", "s");
			trigger.put("trigger.status", Stager.getInstance()
					.isEventSchedulerEnabled() ? "enabled" : "disabled");
			// The last event time uses the pattern shown, with milliseconds and a numeric zone
			// offset, or "-" when the stager returns null.
			trigger.put(
					"trigger.last_event",
					Stager.getInstance().getLastEventSchedule() != null ? new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Stager.getInstance()
							.getLastEventSchedule()) : "-");
			treqsSystem.put("trigger", trigger);
		} catch (Exception e) {
			LOGGER.warn("administration/system error", e);
		}

		// secure private properties
		treqsSystem = secureMap(treqsSystem);

		// Masking runs only after every section is gathered, so all of them, including the cloned
		// property sets, are scanned before the 200 response is built.
		return Response.ok().entity(treqsSystem).build();
	}

	/**
	 * Secure the private informations.
	 */
	private Map<String, Object> secureMap(Map<String, Object> map) {
		// Replaces values in place through Entry.setValue, which changes no keys and is therefore
		// allowed while iterating. Nested Map values are masked recursively, and a key whose value
		// is a map is never masked itself. Example: system_properties holds
		// javax.net.ssl.trustStorePassword, so that nested value becomes "***" in the clone.
		for (Entry<String, Object> prop : map.entrySet()) {
			if (prop.getValue() instanceof Map) {
				prop.setValue(secureMap((Map<String, Object>) prop.getValue()));
				continue;
			} else if (isPrivateProp(prop.getKey())) {
				prop.setValue("***");
			}
		}
		return map;
	}

	/**
	 * Say if the property is private.
	 */
	private boolean isPrivateProp(String propName) {
		// The list is rebuilt on each call and matched by exact string equality, so
		// javax.net.ssl.keyStore is matched but a related key such as javax.net.ssl.keyStoreType
		// is not.
		List<String> patterns = new ArrayList<String>();

		patterns.add("javax.persistence.jdbc.password"); // JPA
		patterns.add("javax.net.ssl.keyStore"); // SSL
		patterns.add("javax.net.ssl.keyStorePassword"); // SSL
		patterns.add("javax.net.ssl.trustStorePassword"); // SSL
		patterns.add("treqs.hpss.auth.keytab"); // HPSS auth
		patterns.add("treqs.hpss.auth.user"); // HPSS auth
		patterns.add("treqs.db.admin.password"); // default administrator

		// Returns true at the first equal pattern and false when none matches.
		for (String p : patterns) {
			if (p.equals(propName))
				return true;
		}
		return false;
	}

	// /////////////////////////////////////////////////////////////////////////
	private static class CMD implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * These property names are what Jackson derives from the ConnectionMetaData getters, e.g.
		 * getJMSMajorVersion becomes jmsmajorVersion, so the round trip in dump fills them. The
		 * annotations also let Jackson write these private fields when the response is serialized.
		 */
		@JsonProperty("jmsmajorVersion")
		private int jmsmajorVersion;

		@JsonProperty("jmsminorVersion")
		private int jmsminorVersion;

		@JsonProperty("jmsproviderName")
		private String jmsproviderName;

		@JsonProperty("providerMajorVersion")
		private int providerMajorVersion;

		@JsonProperty("providerMinorVersion")
		private int providerMinorVersion;

		@JsonProperty("jmsversion")
		private String jmsversion;

		@JsonProperty("providerVersion")
		private String providerVersion;

		/**
		 * Jackson needs this no-argument constructor to create CMD during readValue.
		 */
		public CMD() {
		}
	}

	private static class ACE implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Holds the login module name and options map read back from the JAAS entry; other entry
		 * properties are dropped during the round trip.
		 */
		@JsonProperty("loginModuleName")
		private String loginModuleName;

		@JsonProperty("options")
		private Map<?, ?> options;

		/**
		 * Needed by Jackson for readValue, like the CMD constructor.
		 */
		public ACE() {
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// INNER INTERFACE

	/**
	 * Used to modify attribute of a user.
	 */
	static interface UserModifier {
		/**
		 * Implementations receive the loaded user and return the instance to save; anything they
		 * throw is turned into a 500 by updateUser.
		 */
		TreqsUser modify(TreqsUser user) throws Exception;
	}
}
