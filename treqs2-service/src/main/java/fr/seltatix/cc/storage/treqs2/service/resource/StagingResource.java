package fr.seltatix.cc.storage.treqs2.service.resource;

import fr.seltatix.cc.storage.treqs2.core.dispatcher.Dispatcher;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsDispatchedFiles;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsFileJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsRequestJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;
import fr.seltatix.cc.storage.treqs2.core.handler.TreqsInfrastructureHandler;
import fr.seltatix.cc.storage.treqs2.core.messaging.MessagingManager;
import fr.seltatix.cc.storage.treqs2.service.WSError;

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
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.server.JSONP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST service class to submit staging requests, manage staging requests, files and tapes and
 * request status.
 */
@Path("staging")
public class StagingResource {

    private final static Logger LOGGER = LoggerFactory.getLogger(StagingResource.class);

    @Context
    private SecurityContext secContext;

    /**
     * Submits a staging request.
     *
     * HTTP method: POST
     *
     * @param req staging request to be submitted.
     * @param uri of the service.
     * @return response, either containing the submitted request entity or an HTTP error code with
     * an associated error message.
     * @throws URISyntaxException thrown when a URI is not correctly formatted.
     */
    @POST
    @JSONP
    @Path("request")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(TreqsRequest req, @Context UriInfo uri)
            throws PreexistingEntityException, URISyntaxException 
    {
        Response.ResponseBuilder rb = null;

        // verify the data model
        if (req.getFile() != null && req.getFile().getFilename() != null && !req.getFile().getFilename().isEmpty()) {
            if (secContext.getUserPrincipal() != null) {
                req.setOwner((TreqsUser) secContext.getUserPrincipal());
            }
            req.setId(UUID.randomUUID().toString());
            req.setRequestStatus(TreqsStatus.RequestStatus.SUBMITTED);
            req.setSubmittedDate(new Date());
            try {
                ObjectMessage message = MessagingManager.getInstance().getSession().createObjectMessage(TreqsRequest.class);
                message.setObject(req);
                MessagingManager.getInstance().getProducer(MessagingManager.MSG_NEW_REQUEST).send(message);

                // build the response
                rb = Response.created(new URI(uri.getAbsolutePath() + "/" + req.getId())).entity(req);
            }
            catch (JMSException jmse) {
                LOGGER.error("JMS error", jmse);
                rb = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WSError(Response.Status.INTERNAL_SERVER_ERROR, jmse.getMessage()));
            }
        }
        else {
            rb = Response.status(Response.Status.BAD_REQUEST).entity(new WSError(Response.Status.BAD_REQUEST, "Missing filename"));
        }
        return rb.build();
    }

    /**
     * Retrieves an existing request.
     *
     * HTTP method: GET
     *
     * @param id of the request to be retrieved.
     * @return response, either containing the requested entity or an HTTP error code with an
     * associated error message.
     */
    @GET
    @JSONP
    @Path("request/{id}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRequest(@PathParam("id") String id) {
        Response response = null;
        TreqsRequestJpaController ctrl = new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        TreqsRequest req = ctrl.findTreqsRequest(id);
        if (req == null) {
            response = Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "Could not find request " + id)).build();
        }
        else {
            response = Response.ok().entity(req).build();
        }
        return response;
    }

    /**
     * Retrieves all existing requests or requests with a given status.
     *
     * HTTP method: GET
     *
     * @param status query parameter. Retrieves only requests with status matching this parameter.
     * @return response, either containing the list of requests or an HTTP error code with an
     * associated error message.
     * @throws Exception when issues occur.
     */
    @GET
    @JSONP
    @Path("request")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRequests(@QueryParam("status") String status) throws Exception {
        Response response = null;
        TreqsRequestJpaController ctrl = new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        List<TreqsRequest> requests;
        if (status == null) {
            requests = ctrl.findTreqsRequestEntities();
        }
        else {
            // determine if the parameter is a request or request_sub status
            Object o;
            try {
                o = TreqsStatus.RequestStatus.valueOf(status);
            }
            catch (IllegalArgumentException iae1) {
                try {
                    o = TreqsStatus.RequestSubStatus.valueOf(status);
                }
                catch (IllegalArgumentException iae2) {
                    // the status does not match any valid status (request or request_sub)
                    return Response.status(Response.Status.BAD_REQUEST).entity(new WSError(Response.Status.BAD_REQUEST, "Invalid status")).build();
                }
            }

            // look for the list of requests
            TypedQuery<TreqsRequest> query;
            if (o instanceof TreqsStatus.RequestSubStatus) {
                query = ctrl.getEntityManager().createNamedQuery("TreqsRequest.findByRequestSubStatus", TreqsRequest.class);
                query.setParameter("requestSubStatus", o);
            }
            else {
                query = ctrl.getEntityManager().createNamedQuery("TreqsRequest.findByRequestStatus", TreqsRequest.class);
                query.setParameter("requestStatus", o);
            }
            requests = query.getResultList();
        }
        response = Response.ok().entity(requests).build();
        return response;
    }

    /**
     * Cancels an existing request.
     *
     * HTTP method: DELETE
     *
     * @param id of the request to be cancelled.
     * @return response, either containing the cancelled request entity or an HTTP error code with
     * an associated error message.
     * @throws JMSException when issues occur.
     */
    @DELETE
    @JSONP
    @Path("request/{id}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response cancelStagingRequest(@PathParam("id") String id)
            throws JMSException 
    {
        TreqsRequestJpaController ctrl = new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        TreqsRequest req = ctrl.findTreqsRequest(id);
        if (req == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "Could not find request " + id)).build();
        }
        if (req.hasFinalState()) {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new WSError(Response.Status.METHOD_NOT_ALLOWED, "The request is already in final state")).build();
        }
        try {
            ObjectMessage message = MessagingManager.getInstance().getSession().createObjectMessage(TreqsRequest.class);
            message.setObject(req);
            MessagingManager.getInstance().getProducer(MessagingManager.MSG_CANCEL_REQUEST).send(message);
        }
        catch (JMSException jmse) {
            LOGGER.error("JMS error", jmse);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WSError(Response.Status.INTERNAL_SERVER_ERROR, jmse.getMessage())).build();
        }
        return Response.accepted().entity(req).build();
    }

    /**
     * Retrieves an existing file, along with the staging requests that are related to it.
     *
     * HTTP method: GET
     *
     * @param filename of the staged file.
     * @return response, either containing the file or an HTTP error code with an associated error
     * message.
     */
    @GET
    @JSONP
    @Path("file/{filename : .+}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFileWithRequests(@PathParam("filename") String filename) {
        Response response = null;
        TreqsFileJpaController f_ctrl = new TreqsFileJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        TreqsFile file = f_ctrl.findTreqsFile(filename);
        if (file == null) {
            response = Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "The file " + filename + " was not found in any requests")).build();
        }
        else {
            addRequestsToFile(file);
            response = Response.ok().entity(file).build();
        }
        return response;
    }

    /**
     * Retrieves all existing files or files with a given status.
     *
     * HTTP method: GET
     *
     * @param status query parameter. Retrieves only files with status matching this parameter.
     * @return response, either containing the list of files or an HTTP error code with an
     * associated error message.
     * @throws Exception when issues occur.
     */
    @GET
    @JSONP
    @Path("file")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFiles(@QueryParam("status") String status) throws Exception {
        Response response = null;
        TreqsFileJpaController ctrl = new TreqsFileJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        List<TreqsFile> files;
        if (status == null) {
            files = ctrl.findTreqsFileEntities();
        }
        else {
            // determine if the parameter is a file or file_sub status
            Object o;
            try {
                o = TreqsStatus.FileStatus.valueOf(status);
            }
            catch (IllegalArgumentException iae1) {
                try {
                    o = TreqsStatus.FileSubStatus.valueOf(status);
                }
                catch (IllegalArgumentException iae2) {
                    // the status does not match any valid status (file or file_sub)
                    return Response.status(Response.Status.BAD_REQUEST).entity(new WSError(Response.Status.BAD_REQUEST, "Invalid status")).build();
                }
            }

            // look for the list of files
            TypedQuery<TreqsFile> query;
            if (o instanceof TreqsStatus.FileSubStatus) {
                query = ctrl.getEntityManager().createNamedQuery("TreqsFile.findByFileSubStatus", TreqsFile.class);
                query.setParameter("fileSubStatus", o);
            }
            else {
                query = ctrl.getEntityManager().createNamedQuery("TreqsFile.findByFileStatus", TreqsFile.class);
                query.setParameter("fileStatus", o);
            }
            files = query.getResultList();
        }
        response = Response.ok().entity(files).build();
        return response;
    }

    /**
     * Cancels requests associated to an existing file.
     *
     * HTTP method: DELETE
     *
     * @param filename whose related requests are to be cancelled.
     * @return response, either containing the file entity or an HTTP error code with an associated
     * error message.
     */
    @DELETE
    @JSONP
    @Path("file/{filename : .+}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response cancelRequestsByFile(@PathParam("filename") String filename) {
        TreqsFileJpaController ctrl = new TreqsFileJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        TreqsFile file = ctrl.findTreqsFile(filename);
        if (file == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "The file " + filename + " was not found in any requests")).build();
        }
        if (file.hasFinalState() || TreqsStatus.FileStatus.STAGING.equals(file.getFileStatus())) {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new WSError(Response.Status.METHOD_NOT_ALLOWED, "The file is currently being staged or in final state")).build();
        }
        try {
            ObjectMessage message = MessagingManager.getInstance().getSession().createObjectMessage(TreqsFile.class);
            message.setObject(file);
            MessagingManager.getInstance().getProducer(MessagingManager.MSG_CANCEL_FILE).send(message);
        }
        catch (JMSException jmse) {
            LOGGER.error("JMS error", jmse);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WSError(Response.Status.INTERNAL_SERVER_ERROR, jmse.getMessage())).build();
        }
        return Response.accepted().entity(file).build();
    }

    /**
     * Retrieves all files staged from a given tape. Note that the files are returned without the
     * tape object.
     *
     * HTTP method: GET
     *
     * @param name of the tape.
     * @return response, either containing the list of files or an HTTP error code with an
     * associated error message.
     */
    @GET
    @JSONP
    @Path("tape/{tape}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFilesByTape(@PathParam("tape") String name) {
        Response response = null;
        List<TreqsFile> files = new ArrayList<TreqsFile>();
        TreqsTape tape;
        try {
            tape = TreqsInfrastructureHandler.getInstance().getTape(name);
        }
        catch (NonexistentEntityException nee) {
            return Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "The tape " + name + " was not found")).build();
        }
        TreqsFileJpaController f_ctrl = new TreqsFileJpaController(EMFSingleton.getInstance().getEntityManagerFactory());

        TypedQuery<TreqsFile> query = f_ctrl.getEntityManager().createNamedQuery("TreqsFile.findByTape", TreqsFile.class);
        query.setParameter("tape", tape);
        files = query.getResultList();
        for (TreqsFile file : files) {
            addRequestsToFile(file);
            file.setTape(null);
        }
        response = Response.ok().entity(files).build();
        return response;
    }

    /**
     * Cancels all requests made for files staged from a given tape.
     *
     * HTTP method: DELETE
     *
     * @param name of the tape whose related requests are to be cancelled.
     * @return response, either containing an empty entity or an HTTP error code with an associated
     * error message.
     */
    @DELETE
    @JSONP
    @Path("tape/{tape}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response cancelRequestsByTape(@PathParam("tape") String name) {
        Map<String, TreqsDispatchedFiles> processes = Dispatcher.getInstance().getDispatchedFilesMap();
        TreqsTape tape;
        try {
            tape = TreqsInfrastructureHandler.getInstance().getTape(name);
            if (!processes.containsKey(name)) {
                throw new NonexistentEntityException("");
            }
        }
        catch (NonexistentEntityException nee) {
            return Response.status(Response.Status.NOT_FOUND).entity(new WSError(Response.Status.NOT_FOUND, "The tape " + name + " was not found")).build();
        }
        if (processes.get(name).getDispatchedFilesStatus().isFinal()) {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new WSError(Response.Status.METHOD_NOT_ALLOWED, "The tape is already in final state")).build();
        }
        try {
            ObjectMessage message = MessagingManager.getInstance().getSession().createObjectMessage(TreqsFile.class);
            message.setObject(tape);
            MessagingManager.getInstance().getProducer(MessagingManager.MSG_CANCEL_TAPE).send(message);
        }
        catch (JMSException jmse) {
            LOGGER.error("JMS error", jmse);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WSError(Response.Status.INTERNAL_SERVER_ERROR, jmse.getMessage())).build();
        }
        return Response.accepted().build();
    }

    private void addRequestsToFile(TreqsFile file) {
        TreqsRequestJpaController r_ctrl = new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
        TypedQuery<TreqsRequest> query = r_ctrl.getEntityManager().createNamedQuery("TreqsRequest.findByFile", TreqsRequest.class);
        query.setParameter("file", file);
        List<TreqsRequest> result = query.getResultList();
        for (TreqsRequest tr : result) {
            tr.setFile(null);
        }
        if (!result.isEmpty()) {
            file.setRequests(result);
        }
    }
}
