/*
 * Serves the staging REST API for requests, files, tapes, the dispatch queue and the scheduler.
 * Reads query the database directly through JPA controllers built on the shared
 * EntityManagerFactory. Creation and cancellation are not applied here: each is sent as a JMS
 * ObjectMessage on a MessagingManager producer, so a 201 or 202 means the message was sent, not
 * that the work is done. Each endpoint carries Secured roles that AuthFilter and
 * AuthorizationFilter enforce before the method runs. Cancelling one request also needs ownership
 * or the admin role, and the scheduler endpoints act directly on the Stager singleton.
 */
package fr.seltatix.cc.storage.treqs2.service.resource.API;

import fr.seltatix.cc.storage.treqs2.core.dispatcher.Dispatcher;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsDispatchedFiles;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRoles.UserRole;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus.DispatchedFilesStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus.FileStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus.FileSubStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus.RequestStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus.RequestSubStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsFileJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsRequestJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;
import fr.seltatix.cc.storage.treqs2.core.handler.TreqsInfrastructureHandler;
import fr.seltatix.cc.storage.treqs2.core.messaging.MessagingManager;
import fr.seltatix.cc.storage.treqs2.core.stager.Stager;
import fr.seltatix.cc.storage.treqs2.service.WSError;
import fr.seltatix.cc.storage.treqs2.service.resource.TreqsQueueExaminer;
import fr.seltatix.cc.storage.treqs2.service.rolemgt.Secured;
import fr.seltatix.cc.storage.treqs2.service.rolemgt.SpecificAuthorization;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.persistence.TypedQuery;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.glassfish.grizzly.http.server.Request;
import org.glassfish.jersey.server.JSONP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface between the Stager and the user interface for staging requests,
 * files, tapes and submitted queue
 */
@Path("staging")
public class StagingResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(StagingResource.class);

    /**
     * Injected per request. For these Secured methods it is the context AuthFilter installed, so
     * its principal is a TreqsUser.
     */
    @Context
    private SecurityContext secContext;
    /**
     * Grizzly request, read only for the client's remote address.
     */
    @Context
    Request request;

    /**
     * Creates a new staging request
     *
     * @param req the staging request
     * @param uri the root uri
     * @return the request
     * @throws PreexistingEntityException if there is already a request with the
     * specified id
     * @throws java.net.URISyntaxException if a request id can't be transformed
     * into an URI
     */
    @POST
    @JSONP
    @Path("request")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Secured({UserRole.ADMIN, UserRole.USER})
    public Response create(TreqsRequest req, @Context UriInfo uri)
            throws PreexistingEntityException, URISyntaxException {
        Response.ResponseBuilder rb;
        // The filename must be present and non-empty, or the answer is 400. A filename of only
        // spaces passes this check.
        if (req.getFile() != null && req.getFile().getFilename() != null && !req.getFile().getFilename().isEmpty()) {

            // The cast holds because AuthFilter installs a TreqsUser principal.
            if (secContext.getUserPrincipal() != null) { // authenticated user
                req.setOwner((TreqsUser) secContext.getUserPrincipal());
            }

            // Server-side values overwrite any id, status, date or address the client sent, so
            // clients cannot choose their request id.
            req.setId(UUID.randomUUID().toString());
            req.setRequestStatus(RequestStatus.SUBMITTED);
            req.setSubmittedDate(new Date());
            req.setRemoteAddress(this.request.getRemoteAddr());

            try {
                // The Class argument is only the message's initial payload; setObject replaces it
                // with the request. The request is not persisted here, only sent on the
                // new-request producer.
                ObjectMessage message = MessagingManager.getInstance().getSession().createObjectMessage(TreqsRequest.class);
                message.setObject(req);
                MessagingManager.getInstance().getProducer(MessagingManager.MSG_NEW_REQUEST).send(message);
                // A POST to staging/request/ is matched as staging/request after CleanURLFilter,
                // so the Location is .../staging/request/ followed by the new UUID, with a single
                // slash.
                rb = Response
                        .created(new URI(uri.getAbsolutePath() + "/" + req.getId()))
                        .entity(req);
            } catch (JMSException jmse) {
                LOGGER.error("JMS error", jmse);
                // When sending fails the client gets a 500 with the JMS message and no Location to
                // look up.
                rb = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WSError(Response.Status.INTERNAL_SERVER_ERROR, jmse.getMessage()));
            }

        } else {
            rb = Response.status(Response.Status.BAD_REQUEST).entity(new WSError(Response.Status.BAD_REQUEST, "Missing filename"));
        }
        return rb.build();
    }

    /**
     * Returns the staging request for the given id
     *
     * @param id the id of the wanted staging request
     * @return the request
     */
    @GET
    @JSONP
    @Path("request/{id}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Secured({UserRole.ADMIN, UserRole.USER})
    public Response getRequest(@PathParam("id") String id) {

        // A new controller is built on each call; the lookup returns null for an unknown id, which
        // becomes a 404.
        TreqsRequestJpaController ctrl = new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
        TreqsRequest req = ctrl.findTreqsRequest(id);
        if (req == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "Could not find request " + id)).build();
        }
        return Response.ok().entity(req).build();
    }

    /**
     * Return a list of all requests
     *
     * @param status a status or substatus to filter the request, null means
     * "all requests"
     * @return the list of requests
     * @throws Exception if an error occurs
     */
    @GET
    @JSONP
    @Path("request")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Secured({UserRole.ADMIN, UserRole.USER})
    public Response getRequests(@QueryParam("status") String status) throws Exception {

        TreqsRequestJpaController ctrl = new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        List<TreqsRequest> requests;
        // With no status parameter every stored request is returned, unfiltered.
        if (status == null) { // return all requests
            requests = ctrl.findTreqsRequestEntities();

        } else { // return requests matching status (if status is valid: it may be a status or substatus)
            Object statusValue;
            TypedQuery<TreqsRequest> query;
            try {
                // RequestStatus is tried before RequestSubStatus, so a name defined in both
                // resolves as a status. valueOf is case-sensitive, so "submitted" gets a 400
                // unless it is spelled exactly like a constant.
                statusValue = RequestStatus.valueOf(status);
            } catch (IllegalArgumentException iae1) {
                try {
                    statusValue = RequestSubStatus.valueOf(status);
                } catch (IllegalArgumentException iae2) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new WSError(Response.Status.BAD_REQUEST, "Invalid status")).build();
                }
            }
            // The type of the parsed value chooses the named query and its parameter name.
            if (statusValue instanceof RequestSubStatus) {
                query = ctrl.getEntityManager().createNamedQuery("TreqsRequest.findByRequestSubStatus", TreqsRequest.class);
                query.setParameter("requestSubStatus", statusValue);
            } else {
                query = ctrl.getEntityManager().createNamedQuery("TreqsRequest.findByRequestStatus", TreqsRequest.class);
                query.setParameter("requestStatus", statusValue);
            }
            requests = query.getResultList();
        }
        return Response.ok().entity(requests).build();
    }

    /**
     * Cancels a request with the given id
     *
     * @param id the id of the request to cancel
     * @return a reponse with the canceled request, or a error code
     */
    @DELETE
    @JSONP
    @Path("request/{id}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Secured({UserRole.ADMIN, UserRole.USER})
    public Response cancelStagingRequest(@PathParam("id") String id) throws JMSException {

        TreqsRequestJpaController ctrl = new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
        TreqsRequest req = ctrl.findTreqsRequest(id);
        if (req == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "Could not find request " + id)).build();
        }

        try {
            // Ownership is checked before the final-state test, so a non-owner gets a 403 even for
            // a finished request. The catch below casts the exception's entity to WSError and
            // returns that response unchanged.
            SpecificAuthorization.checkPrincipalIsAdminOrIsRequestOwner(secContext, req.getOwner().getUsername());
            // A request already in a final state cannot be cancelled and gets a 405.
            if (req.hasFinalState()) {
                return Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new WSError(Response.Status.METHOD_NOT_ALLOWED, "The request is already in final state")).build();
            }

            ObjectMessage message = MessagingManager.getInstance().getSession().createObjectMessage(TreqsRequest.class);
            message.setObject(req);
            // Cancellation is carried out by whoever consumes the cancel-request queue, not here.
            MessagingManager.getInstance().getProducer(MessagingManager.MSG_CANCEL_REQUEST).send(message);

        } catch (ForbiddenException fe) {
            LOGGER.error(((WSError) fe.getResponse().getEntity()).getMessage());
            return fe.getResponse();
        } catch (JMSException jmse) {
            LOGGER.error("JMS error", jmse);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WSError(Response.Status.INTERNAL_SERVER_ERROR, jmse.getMessage())).build();
        }
        // The 202 body is the request as read before the cancellation is processed.
        return Response.accepted().entity(req).build();
    }

    /**
     * Returns the details of a given file
     *
     * @param filename the file name
     * @return the file with its requests
     */
    @GET
    @JSONP
    @Path("file/{filename : .+}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Secured({UserRole.ADMIN, UserRole.USER})
    public Response getFileWithRequests(@PathParam("filename") String filename) {

        // The path pattern .+ lets the filename contain slashes, for example
        // staging/file/data/run1/f.dat.
        TreqsFileJpaController f_ctrl = new TreqsFileJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
        TreqsFile file = f_ctrl.findTreqsFile(filename);

        if (file == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "The file " + filename + " was not found in any requests")).build();
        }

        // Attaches the file's requests, each with its back-reference to the file cleared.
        addRequestsToFile(file);

        return Response.ok().entity(file).build();
    }

    /**
     * Returns all files with the given status
     *
     * @param status the status or substatus
     * @return the files filtered by the status parameter
     * @throws Exception if an error occurs
     */
    @GET
    @JSONP
    @Path("file")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Secured({UserRole.ADMIN, UserRole.USER})
    public Response getFiles(@QueryParam("status") String status) throws Exception {


        TreqsFileJpaController ctrl = new TreqsFileJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        List<TreqsFile> files;
        if (status == null) { // return all files
            // With no status, every stored file is returned.
            files = ctrl.findTreqsFileEntities();

        } else { // return files matching status (if status is valid: it may be a status or substatus)
            Object statusValue;
            TypedQuery<TreqsFile> query;
            try {
                // FileStatus is tried before FileSubStatus; a name matching neither gets a 400.
                statusValue = FileStatus.valueOf(status);
            } catch (IllegalArgumentException iae1) {
                try {
                    statusValue = FileSubStatus.valueOf(status);
                } catch (IllegalArgumentException iae2) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new WSError(Response.Status.BAD_REQUEST, "Invalid status")).build();
                }
            }
            // The type of the parsed value chooses the named query and its parameter name.
            if (statusValue instanceof FileSubStatus) {
                query = ctrl.getEntityManager().createNamedQuery("TreqsFile.findByFileSubStatus", TreqsFile.class);
                query.setParameter("fileSubStatus", statusValue);
            } else {
                query = ctrl.getEntityManager().createNamedQuery("TreqsFile.findByFileStatus", TreqsFile.class);
                query.setParameter("fileStatus", statusValue);
            }
            files = query.getResultList();
        }
        return Response.ok().entity(files).build();
    }

    /**
     * Cancel all requests of a given file
     *
     * @param filename the file name
     * @return a response with the file, or an error code
     */
    @DELETE
    @JSONP
    @Path("file/{filename : .+}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Secured({UserRole.ADMIN})
    public Response cancelRequestsByFile(@PathParam("filename") String filename) {

        TreqsFile file = null;

        try {
            TreqsFileJpaController ctrl = new TreqsFileJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
            file = ctrl.findTreqsFile(filename);

            if (file == null) {
                return Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "The file " + filename + " was not found in any requests")).build();
            }
            // A file that is staging or in a final state gets a 405; a file in any other state is
            // queued for cancellation.
            if (file.hasFinalState() || FileStatus.STAGING.equals(file.getFileStatus())) {
                return Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new WSError(Response.Status.METHOD_NOT_ALLOWED, "The file is currently being staged or in final state")).build();
            }

            ObjectMessage message = MessagingManager.getInstance().getSession().createObjectMessage(TreqsFile.class);
            message.setObject(file);
            // Only a message is sent; the 202 below returns the file as it was read.
            MessagingManager.getInstance().getProducer(MessagingManager.MSG_CANCEL_FILE).send(message);

        } catch (JMSException jmse) {
            LOGGER.error("JMS error", jmse);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WSError(Response.Status.INTERNAL_SERVER_ERROR, jmse.getMessage())).build();
        }

        return Response.accepted().entity(file).build();
    }

    /**
     * Returns all files on a given tape
     *
     * @param name the tape name
     * @return a List of files
     */
    @GET
    @JSONP
    @Path("tape/{tape}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Secured({UserRole.ADMIN, UserRole.USER})
    public Response getFilesByTape(@PathParam("tape") String name) {

        // This empty list is replaced by the query result below.
        List<TreqsFile> files = new ArrayList<>();
        TreqsTape tape;
        try {
            // An unknown tape name raises NonexistentEntityException and gets a 404.
            tape = TreqsInfrastructureHandler.getInstance().getTape(name);
        } catch (NonexistentEntityException nee) {
            return Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "The tape " + name + " was not found")).build();
        }

        TreqsFileJpaController f_ctrl = new TreqsFileJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
        TypedQuery<TreqsFile> query = f_ctrl.getEntityManager().createNamedQuery("TreqsFile.findByTape", TreqsFile.class);
        query.setParameter("tape", tape);
        files = query.getResultList();

        // add requests
        for (TreqsFile file : files) {
            addRequestsToFile(file);
            // The tape is cleared from each returned file, so the response does not repeat the
            // tape object for every file.
            file.setTape(null);
        }
        return Response.ok().entity(files).build();
    }

    /**
     * Cancels the given tape
     *
     * @param name the name of the tape
     * @return an accepted response, or an error code
     */
    @DELETE
    @JSONP
    @Path("tape/{tape}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Secured({UserRole.ADMIN})
    public Response cancelRequestsByTape(@PathParam("tape") String name) {

        // Cancelling needs the tape to exist in the infrastructure and to have an entry in the
        // dispatcher map; either miss gives the same 404.
        Map<String, TreqsDispatchedFiles> processes;
        TreqsTape tape;
        try {
            processes = Dispatcher.getInstance().getDispatchedFilesMap();
            tape = TreqsInfrastructureHandler.getInstance().getTape(name);
            if (!processes.containsKey(name)) {
                // Thrown only to reach the shared 404 branch below; its empty message is never
                // used.
                throw new NonexistentEntityException("");
            }
        } catch (NonexistentEntityException nee) {
            return Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "The tape " + name + " was not found")).build();
        }

        // If the tape's dispatched-files entry is already final, the answer is 405.
        if (processes.get(name).getDispatchedFilesStatus().isFinal()) {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new WSError(Response.Status.METHOD_NOT_ALLOWED, "The tape is already in final state")).build();
        }
        try {
            ObjectMessage message = MessagingManager.getInstance().getSession().createObjectMessage(TreqsFile.class);
            // The payload is the tape itself, whatever Class was given at creation.
            message.setObject(tape);
            MessagingManager.getInstance().getProducer(MessagingManager.MSG_CANCEL_TAPE).send(message);

        } catch (JMSException jmse) {
            LOGGER.error("JMS error", jmse);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WSError(Response.Status.INTERNAL_SERVER_ERROR, jmse.getMessage())).build();
        }
        // The 202 carries no body.
        return Response.accepted().build();
    }

    /**
     * Loads the requests of the given file and sets them on it. Each request's file is set to
     * null, so the file's JSON does not repeat the file inside each of its requests.
     */
    private void addRequestsToFile(TreqsFile file) {
        TreqsRequestJpaController r_ctrl = new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
        TypedQuery<TreqsRequest> query = r_ctrl.getEntityManager().createNamedQuery("TreqsRequest.findByFile", TreqsRequest.class);
        query.setParameter("file", file);
        List<TreqsRequest> result = query.getResultList();
        for (TreqsRequest tr : result) { // remove ref to file
            tr.setFile(null);
        }
        // When no request matches, the file's requests are left as they were, not replaced by an
        // empty list.
        if (!result.isEmpty()) {
            file.setRequests(result);
        }
    }

    /**
     * Returns a list of files waiting to be staged for the given status
     *
     * @param status the status
     * @return a response with the queue list
     */
    @GET
    @JSONP
    @Path("queue")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Secured({UserRole.ADMIN, UserRole.USER})
    public Response getTreqsQueueList(@QueryParam("status") String status) {
        // if null, returns all statuses

        List<DispatchedFilesStatus> statusesList = null;

        if (status != null) {
            try {
                // The first valueOf only validates, and any unknown name gets a 400. The second
                // call, below, builds the one-element filter list.
                DispatchedFilesStatus.valueOf(status);
            } catch (IllegalArgumentException iae1) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new WSError(Response.Status.BAD_REQUEST, "Invalid status")).build();
            }
            statusesList = new ArrayList<>();
            statusesList.add(DispatchedFilesStatus.valueOf(status));
        }
        // When status is null, the filter list stays null.
        return Response.ok().entity(new TreqsQueueExaminer().getTreqsQueueList(statusesList)).build();
    }

    /**
     * Starts the scheduler
     *
     * @return an OK response, or an error code
     */
    @PUT
    @JSONP
    @Path("scheduler/enabled")
    @Produces(MediaType.APPLICATION_JSON)
    @Secured({UserRole.ADMIN})
    public Response startScheduler() {
        // A PUT on scheduler/enabled enables the scheduler; a DELETE on the same path disables it.
        return enableScheduler(true);
    }

    /**
     * Stops the scheduler
     *
     * @return an OK response, or an error code
     */
    @DELETE
    @JSONP
    @Path("scheduler/enabled")
    @Produces(MediaType.APPLICATION_JSON)
    @Secured({UserRole.ADMIN})
    public Response stopScheduler() {
        return enableScheduler(false);
    }

    private Response enableScheduler(boolean enable) {
        try {
            Stager stager = Stager.getInstance();
            if (enable) {
                // Enabling is followed by doNotify on the stager; disabling sends no notification.
                stager.enableEventScheduler();
                stager.doNotify();
            } else {
                stager.disableEventScheduler();
            }
            return Response.ok().build();
        } catch (Exception ex) {
            // Any exception from the stager becomes a 500 carrying its message.
            LOGGER.error("scheduler start/stop error", ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WSError(Response.Status.INTERNAL_SERVER_ERROR, ex.getMessage())).build();
        }
    }
}
