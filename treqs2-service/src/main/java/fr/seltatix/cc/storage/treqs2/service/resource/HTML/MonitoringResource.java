/*
 * Serves three HTML monitoring pages: all stored requests, all stored files, and the dispatcher
 * queues whose status is not final. Each endpoint gathers its data and wraps it in a small context
 * object whose fields the Mustache templates read. It then compiles the matching template through
 * getCompiledTemplate and renders it into a string that becomes the response body. Templates are
 * looked up first under the web directory on disk and otherwise loaded from the classpath. A new
 * factory compiles them on every call, so nothing is cached between requests.
 */
package fr.seltatix.cc.storage.treqs2.service.resource.HTML;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;

import fr.seltatix.cc.storage.treqs2.core.dispatcher.Dispatcher;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsDispatchedFiles;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsFileJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsRequestJpaController;
import fr.seltatix.cc.storage.treqs2.service.Main;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.JSONP;

/**
 * Monitoring pages rendered as HTML from Mustache templates.
 */
@Path("monitoring")
public class MonitoringResource {
    /**
     * Template paths are built as TEMPLATE_DIRNAME + prefix + TEMPLATE_FILENAME_SUFFIX; for
     * example, "requests" gives "templates/requests.mustache".
     */
    static final String REQUESTS_TEMPLATE_FILENAME_PREFIX = "requests";
    static final String FILES_TEMPLATE_FILENAME_PREFIX = "files";
    static final String QUEUES_TEMPLATE_FILENAME_PREFIX = "queues";
    static final String TEMPLATE_FILENAME_SUFFIX = ".mustache";
    static final String TEMPLATE_DIRNAME = "templates/";

    @GET
    @JSONP
    @Path("requests")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_HTML)
    public Response listRequests() throws Exception {
        // A new controller is built per call over the shared entity manager factory, and every
        // request entity is loaded with no paging.
        TreqsRequestJpaController ctrl = new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
        List<TreqsRequest> requests = ctrl.findTreqsRequestEntities();
        Mustache mustache = getCompiledTemplate(REQUESTS_TEMPLATE_FILENAME_PREFIX);
        StringWriter sw = new StringWriter();
        mustache.execute(sw, new ListContext(requests)).flush();
        return Response.ok().entity(sw.toString()).build();
    }

    @GET
    @JSONP
    @Path("files")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_HTML)
    public Response listFiles() throws Exception {
        TreqsFileJpaController ctrl = new TreqsFileJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
        List<TreqsFile> files = ctrl.findTreqsFileEntities();
        Mustache mustache = getCompiledTemplate(FILES_TEMPLATE_FILENAME_PREFIX);
        StringWriter sw = new StringWriter();
        mustache.execute(sw, new ListContext(files)).flush();
        return Response.ok().entity(sw.toString()).build();
    }

    @GET
    @JSONP
    @Path("queues")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_HTML)
    public Response listProcesses() throws Exception {
        // Only entries whose dispatched-files status is not final are copied into a new map, so
        // the dispatcher's own map is read but never modified here.
        Map<String, TreqsDispatchedFiles> processes = Dispatcher.getInstance().getDispatchedFilesMap();
        Map<String, TreqsDispatchedFiles> activeQueues = new HashMap<>();
        for (Map.Entry<String, TreqsDispatchedFiles> q : processes.entrySet()) {
            if (!q.getValue().getDispatchedFilesStatus().isFinal()) {
                activeQueues.put(q.getKey(), q.getValue());
            }
        }
        Mustache mustache = getCompiledTemplate(QUEUES_TEMPLATE_FILENAME_PREFIX);
        StringWriter sw = new StringWriter();
        // MapContext hands the template the entry set, so each item exposes both the queue key and
        // its dispatched files.
        mustache.execute(sw, new MapContext(activeQueues)).flush();
        return Response.ok().entity(sw.toString()).build();
    }

    private Mustache getCompiledTemplate(String template_filename_prefix) {
        DefaultMustacheFactory factory = new DefaultMustacheFactory();
        Reader templateReader;
        String templatePath = TEMPLATE_DIRNAME + template_filename_prefix + TEMPLATE_FILENAME_SUFFIX;
        try {
            // Main.WEB_DIRECTORY + templatePath is resolved against a "file:" base URL and its
            // path is taken. If that path is not an existing regular file, the bare exception
            // thrown below sends control to the classpath fallback.
            File templateFile = new File(new URL(new URL("file:"),Main.WEB_DIRECTORY + templatePath).getPath());
            if (!templateFile.isFile())
                throw new Exception();
            templateReader = new FileReader(templateFile);
        } catch (Exception e) {
            // if the template file is not reachable, get the default one
            templateReader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(templatePath));
        }
        // The prefix, such as "queues", is passed as the template name that the factory compiles
        // the reader under.
        return factory.compile(templateReader, template_filename_prefix);
    }

    /**
     * Mustache resolves template names against this object's fields, so a template reaches the
     * list only through the field name items.
     */
    private class ListContext {
        List<?> items;
        public ListContext(List<?> list) {
            items = list;
        }
    }

    private class MapContext {
        /**
         * Holds the entry set rather than the map, so each element gives a template both getKey
         * and getValue.
         */
        Set<Map.Entry<String, TreqsDispatchedFiles>> entries;
        public MapContext(Map<String, TreqsDispatchedFiles> map) {
            entries = map.entrySet();
        }
    }
}
