/*
 * Exposes REST endpoints under info for a health ping, a system report, and administration of
 * tapes and tape models. The report gathers build, uptime, configuration, messaging, persistence
 * and login settings into one map. Before returning it, it removes or masks the SSL store
 * passwords and the database password. Tape and tape model endpoints delegate lookups and updates
 * to the infrastructure handler singleton and turn its exceptions into HTTP statuses with a
 * WSError body: missing entities give 404, duplicates 409, IllegalOrphanException 405, and most
 * other failures 500. CMD and ACE are holders that Jackson fills to reshape JMS metadata and the
 * login configuration entry for the report.
 */
package fr.seltatix.cc.storage.treqs2.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import fr.seltatix.cc.storage.treqs2.core.TreqsDBException;
import fr.seltatix.cc.storage.treqs2.core.TreqsProperties;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.IllegalOrphanException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;
import fr.seltatix.cc.storage.treqs2.core.handler.TreqsInfrastructureHandler;
import fr.seltatix.cc.storage.treqs2.core.messaging.MessagingManager;
import fr.seltatix.cc.storage.treqs2.service.WSError;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.ConnectionMetaData;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
import javax.ws.rs.core.UriInfo;

import org.glassfish.grizzly.Grizzly;
import org.glassfish.jersey.server.JSONP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("info")
public class InfoResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(InfoResource.class);

    @GET
    @Path("ping")
    @Produces(MediaType.APPLICATION_JSON)
    public String ping() {
       // Returns a fixed body without touching the database or the broker, so a reply only shows
       // that the HTTP layer is answering.
       return "{\"status\": \"ok\"}";
    }

    /**
     * Collects build, runtime, messaging, persistence and authentication information.
     * @param app Jersey application
     * @return a response containing the list of system properties
     */
    @GET
    @Path("system")
    @Produces(MediaType.APPLICATION_JSON)
    @JSONP
    public Response system(@Context Configuration app) {
        // Each section fills its own keys independently. A section that fails is logged and its
        // keys left out, except authentication, which records the error message instead. The
        // report is still returned with 200.
        Map<String, Object> treqsSystem = new HashMap<>();
        try {
            // The file is read relative to the process working directory; when it is missing, the
            // treqs2_build key is simply absent.
            treqsSystem.put("treqs2_build", Files.readFirstLine(new File("version.txt"), Charsets.UTF_8));
        } catch (IOException e) {
            //no version file available
        }
        // Runtime uptime is in milliseconds, and integer division gives whole seconds; for
        // example, 90500 ms is reported as 90.
        treqsSystem.put("up_time", ManagementFactory.getRuntimeMXBean().getUptime() / 1000);

        // Cloning first means the password keys are removed only from the copy in the report, not
        // from the properties the rest of the service reads.
        Properties treqsProperties = (Properties) TreqsProperties.getProperties().clone();
        treqsProperties.remove("javax.net.ssl.keyStorePassword");
        treqsProperties.remove("javax.net.ssl.trustStorePassword");
        treqsSystem.put("treqs2_properties", treqsProperties);

        treqsSystem.put("jersey_properties", app.getProperties());
        treqsSystem.put("grizzly_version", Grizzly.getDotedVersion());
        // The same clone-then-remove is done on the JVM system properties so the running JVM keeps
        // its SSL password settings.
        Properties systemProperties = (Properties) System.getProperties().clone();
        systemProperties.remove("javax.net.ssl.keyStorePassword");
        systemProperties.remove("javax.net.ssl.trustStorePassword");
        treqsSystem.put("system_properties", systemProperties);

        // JMS broker status
        try {
            // Fetching metadata from a closed connection throws javax.jms.IllegalStateException,
            // which is reported as "closed". If a later step fails instead, jms_connection stays
            // "open" and jms_metadata is missing.
            ConnectionMetaData md = MessagingManager.getInstance().getConnection().getMetaData();
            treqsSystem.put("jms_connection", "open");
            // The metadata is serialized through its getters and then read back into CMD. This
            // keeps only the fields CMD declares. The disabled failure flags let empty beans and
            // unknown or ignored properties pass without an error.
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            mapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            String someJsonString = mapper.writeValueAsString(md);
            treqsSystem.put("jms_metadata", mapper.readValue(someJsonString, CMD.class));
        } catch (javax.jms.IllegalStateException ise) {
            treqsSystem.put("jms_connection", "closed");
        } catch (Exception e) {
            LOGGER.warn("info/system error", e);
        }

        // DATABASE STATUS
        try {
            Map<String, Object> p = new HashMap<>(); // copy so the password can be masked
            p.putAll(EMFSingleton.getInstance().getEntityManagerFactory().getProperties());
            // The mask is written unconditionally, so the report shows *** even when the factory
            // had no password property.
            p.put("javax.persistence.jdbc.password", "***");
            treqsSystem.put("persistence_properties", p);
        } catch (Exception e) {
            LOGGER.warn("info/system error", e);
        }

        // AUTHENTICATION SYSTEM
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            mapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The JAAS entry name comes from the service properties and defaults to "treqs2".
            String confName = TreqsProperties.getProperties().getProperty(
                    "treqs2.jaas.configuration.entry.name",
                    "treqs2");
            // Only the first configuration entry is reported. When no entry exists for the name,
            // the lookup or the index fails and the catch below stores that exception's message
            // under authentication.
            String someJsonString = mapper.writeValueAsString(javax.security.auth.login.Configuration.getConfiguration().getAppConfigurationEntry(confName)[0]);
            treqsSystem.put("authentication", mapper.readValue(someJsonString, ACE.class));
        } catch (Exception e) {
            treqsSystem.put("authentication", e.getMessage());
            LOGGER.warn("info/system error", e);
        }

        return Response.ok().entity(treqsSystem).build();
    }

    /*****************************************************************
     *
     * Tapes management
     *
     ****************************************************************/

    /**
     * Returns information on a tape.
     * @param name tape name
     * @return the tape details
     */
    @GET
    @JSONP
    @Path("tape/{name}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTape(@PathParam("name") String name) {
        try {
            // An unknown name makes the handler throw NonexistentEntityException, mapped to 404.
            // Other exceptions are not caught here and go to JAX-RS.
            TreqsTape tape = TreqsInfrastructureHandler.getInstance().getTape(name);
            return Response.ok().entity(tape).build();
        } catch (NonexistentEntityException nee) {
            return Response.status(Response.Status.NOT_FOUND).entity(
                    new WSError(Response.Status.NOT_FOUND, "The tape " + name + " was not found")
            ).build();
        }
    }

    /**
     * Returns all known tapes.
     * @return the list of tapes
     */
    @GET
    @JSONP
    @Path("tape/")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTape() {
        // Returns the handler's whole tape list with 200, including when it is empty.
        List<TreqsTape> treqsTapes = TreqsInfrastructureHandler.getInstance().getTapes();
        return Response.ok().entity(treqsTapes).build();
    }

    /**
     * Locking uses PUT and unlocking uses DELETE on the same lock sub-resource; both go through
     * setLocked.
     */
    @PUT
    @JSONP
    @Path("tape/{name}/lock")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response lockTape(@PathParam("name") String name) {
        return setLocked(name, true);
    }

    @DELETE
    @JSONP
    @Path("tape/{name}/lock")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response unlockTape(@PathParam("name") String name) {
        return setLocked(name, false);
    }

    /**
     * Locks or unlocks a tape.
     * @param name Tape name
     * @param locked true to lock, false to unlock
     * @return the updated tape
     */
    private Response setLocked(String name, boolean locked) {
        try {
            TreqsTape tape = TreqsInfrastructureHandler.getInstance().getTape(name);
            // The lock is stored as the tape status: locked sets DISABLED and unlocked sets
            // ENABLED, overwriting whatever status the tape had.
            tape.setTapeStatus(locked ? TreqsStatus.TapeStatus.DISABLED : TreqsStatus.TapeStatus.ENABLED);
            // The change is persisted through the handler. Any failure other than a missing tape
            // is logged and returned as 500 with the exception message; on success the modified
            // tape is the body.
            TreqsInfrastructureHandler.getInstance().updateTape(tape);
            return Response.ok().entity(tape).build();
        } catch (NonexistentEntityException nee) {
            return Response.status(Response.Status.NOT_FOUND).entity(
                    new WSError(Response.Status.NOT_FOUND, "The tape " + name + " was not found")
            ).build();
        } catch (Exception e) {
            LOGGER.error("tape lock/unlock error", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
                    new WSError(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage())
            ).build();
        }
    }


    /*****************************************************************
     *
     * TapeModels management
     *
     ****************************************************************/

    @GET
    @JSONP
    @Path("tapemodel/{name}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTapeModel(@PathParam("name") String name) {
        try {
            // Same lookup-and-404 pattern as getTape, using the tape model lookup.
            TreqsTapeModel t = TreqsInfrastructureHandler.getInstance().getTapeModel(name);
            return Response.ok().entity(t).build();
        } catch (NonexistentEntityException nee) {
            return Response.status(Response.Status.NOT_FOUND).entity(
                    new WSError(Response.Status.NOT_FOUND, "The tape model " + name + " was not found")
            ).build();
        }
    }

    @GET
    @JSONP
    @Path("tapemodel")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTapeModels() throws Exception {
        // Nothing is caught here, so any handler failure goes to JAX-RS rather than becoming a
        // WSError.
        List<TreqsTapeModel> tapemodels = TreqsInfrastructureHandler.getInstance().getTapeModels();
        return Response.ok().entity(tapemodels).build();
    }

    @POST
    @JSONP
    @Path("tapemodel")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTapeModel(TreqsTapeModel model, @Context UriInfo uri) throws URISyntaxException {
        // All three fields are required. If any is null, the request gets 400 and the handler is
        // never called.
        if (model.getTapeModelName() == null || model.getMaxParallelStaging() == null || model.getReadingRate() == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    new WSError(Response.Status.BAD_REQUEST, "Either model name | nb of parallel staging | reading rate is missing")
            ).build();
        }
        try {
            // A model whose name already exists makes the handler throw
            // PreexistingEntityException, mapped to 409. Other failures are logged and become 500.
            TreqsInfrastructureHandler.getInstance().createTapeModel(model);
        } catch (PreexistingEntityException e) {
            return Response.status(Response.Status.CONFLICT).entity(
                    new WSError(Response.Status.CONFLICT, "This model " + model.getTapeModelName() + " already exists in the system")
            ).build();
        } catch (Exception e) {
            LOGGER.error("tape model create error", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
                    new WSError(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage())
            ).build();
        }
        // Location is the request path plus "/" plus the encoded name, e.g. ".../info/tapemodel" with
        // name "M 1" gives ".../info/tapemodel/M%201".
        return Response.created(uri.getAbsolutePathBuilder().path("{name}").build(model.getTapeModelName())).entity(model).build();
    }

    @DELETE
    @JSONP
    @Path("tapemodel/{name}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTapeModel(@PathParam("name") String name) {
        try {
            // Each handler exception maps to its own status, IllegalOrphanException to 405 and a
            // missing model to 404. Unlike the other catch-all blocks in this class, the last one
            // returns 500 without logging.
            TreqsInfrastructureHandler.getInstance().deleteTapeModel(name);
        } catch (IllegalOrphanException e) {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(
                    new WSError(Response.Status.METHOD_NOT_ALLOWED, "Could not delete model - " + e.getMessage())
            ).build();
        } catch (NonexistentEntityException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(
                    new WSError(Response.Status.NOT_FOUND, "Could not find model " + name)
            ).build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
                    new WSError(Response.Status.INTERNAL_SERVER_ERROR, "Could not delete model - " + e.getMessage())
            ).build();
        }
        // A successful delete returns 204 with no body.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * A path such as tapemodel/M1/reading_rate/120 sets one integer attribute. JAX-RS converts the
     * value segment, so a non-integer segment fails before this method runs.
     */
    @PUT
    @JSONP
    @Path("tapemodel/{name}/{attribute}/{value}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response modifyTapeModel(
            @PathParam("name") String name,
            @PathParam("attribute") String attribute,
            @PathParam("value") Integer value, @Context UriInfo uri
    ) throws URISyntaxException {
        TreqsTapeModel m;
        try {
            m = TreqsInfrastructureHandler.getInstance().getTapeModel(name);
        } catch (NonexistentEntityException nee) {
            return Response.status(Response.Status.NOT_FOUND).entity(
                    new WSError(Response.Status.NOT_FOUND, "The tape model " + name + " was not found")
            ).build();
        }
        // Only these two attribute names are accepted. The model is looked up first, so an unknown
        // model with an unknown attribute gives 404, not 400.
        if ("max_parallel_staging".equals(attribute)) {
            m.setMaxParallelStaging(value);
        } else if ("reading_rate".equals(attribute)) {
            m.setReadingRate(value);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    new WSError(Response.Status.BAD_REQUEST, "Attribute not supported: " + attribute)
            ).build();
        }
        try {
            // A TreqsDBException from the update is treated as a rejected value and returns 400;
            // any other failure returns 500. Both are logged.
            TreqsInfrastructureHandler.getInstance().updateTapeModel(m);
        } catch (TreqsDBException e) {
            LOGGER.error("update tape model error", e);
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    new WSError(Response.Status.BAD_REQUEST, e.getMessage())
            ).build();
        } catch (Exception e) {
            LOGGER.error("update tape model error", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
                    new WSError(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage())
            ).build();
        }
        // Success returns 204 with no body, unlike the lock endpoints, which return the updated
        // entity.
        return Response.noContent().build();
    }

    @PUT
    @JSONP
    @Path("tapemodel/{name}/lock")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response lockTapeModel(@PathParam("name") String name) {
        return setModelLocked(name, true);
    }

    @DELETE
    @JSONP
    @Path("tapemodel/{name}/lock")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response unlockTapeModel(@PathParam("name") String name) {
        return setModelLocked(name, false);
    }

    /**
     * Locks or unlocks a tape model.
     * @param name Tape model name
     * @param locked true to lock, false to unlock
     * @return the updated tape model
     */
    private Response setModelLocked(String name, boolean locked) {
        try {
            TreqsTapeModel tapeModel = TreqsInfrastructureHandler.getInstance().getTapeModel(name);
            // As with tapes, locking sets the model status to DISABLED and unlocking to ENABLED.
            tapeModel.setTapeModelStatus(locked ?
                    TreqsStatus.TapeModelStatus.DISABLED : TreqsStatus.TapeModelStatus.ENABLED);
            TreqsInfrastructureHandler.getInstance().updateTapeModel(tapeModel);
            return Response.ok().entity(tapeModel).build();
        } catch (NonexistentEntityException nee) {
            return Response.status(Response.Status.NOT_FOUND).entity(
                    new WSError(Response.Status.NOT_FOUND, "The tape model " + name + " was not found")
            ).build();
        } catch (Exception e) {
            LOGGER.error("lock/unlock tape model", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
                    new WSError(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage())
            ).build();
        }
    }

    /**
     * The JSON names follow how Jackson derives property names from the JMS metadata getters; for
     * example, getJMSMajorVersion becomes jmsmajorVersion. A name here that does not match is
     * silently left at its default.
     */
    public static class CMD implements Serializable {
        private static final long serialVersionUID = 1L;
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
    }

    /**
     * Jackson maps getLoginModuleName and getOptions onto these fields. Any other getter of the
     * configuration entry, such as the control flag, is dropped on the read-back because no field
     * matches it.
     */
    public static class ACE implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonProperty("loginModuleName")
        private String loginModuleName;
        @JsonProperty("options")
        private Map<?, ?> options;
    }
}
