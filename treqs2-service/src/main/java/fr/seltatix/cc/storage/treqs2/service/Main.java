package fr.seltatix.cc.storage.treqs2.service;

import fr.seltatix.cc.storage.treqs2.core.TreqsProperties;
import fr.seltatix.cc.storage.treqs2.core.dispatcher.Dispatcher;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.handler.TreqsInfrastructureHandler;
import fr.seltatix.cc.storage.treqs2.core.handler.TreqsRequestHandler;
import fr.seltatix.cc.storage.treqs2.core.messaging.MessagingManager;
import fr.seltatix.cc.storage.treqs2.core.stager.Stager;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.AbstractHPSS;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.HPSSFactory;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.TapemodelsProperties;
import fr.seltatix.cc.storage.treqs2.service.filter.AuthFilter;
import fr.seltatix.cc.storage.treqs2.service.filter.AuthorizationFilter;
import fr.seltatix.cc.storage.treqs2.service.filter.CleanURLFilter;
import fr.seltatix.cc.storage.treqs2.service.filter.LogFilter;
import fr.seltatix.cc.storage.treqs2.service.filter.ServiceStatusFilter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.ws.rs.container.ContainerRequestFilter;

import org.glassfish.grizzly.http.server.CLStaticHttpHandler;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.StaticHttpHandler;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main
{
	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

	/**
	 * Path of web resources directory. Mandatory to respect the "/" at the end
	 */
	public static final String WEB_DIRECTORY = "web/";

	private Main()
	{
		// nothing to initialize
	}

	/**
	 * Start Grizzly server
	 *
	 * @param rootpath Root path of this web application
	 * @param port     HTTP or HTTPS port to listen to
	 * @param secure   Enable SSL
	 * @return HTTP server
	 * @throws IOException Unable to load SSL file or invalid config
	 */
	public static HttpServer startServer(String rootpath, int port, Boolean secure) throws IOException
	{
		return startServer(rootpath, port, secure, new ArrayList<Class<? extends ContainerRequestFilter>>());
	}

	/**
	 * Start Grizzly server
	 *
	 * @param rootpath        Root path of this web application
	 * @param port            HTTP or HTTPS port to listen to
	 * @param secure          Enable SSL
	 * @param excludedFilters Filter list that should be excluded
	 * @return HTTP server
	 * @throws IOException Unable to load SSL file or invalid config
	 */
	public static HttpServer startServer(String rootpath, int port, Boolean secure, List<Class<? extends ContainerRequestFilter>> excludedFilters) throws IOException
	{
		String treqsURL;

		String[] resourcePackages = {"fr.seltatix.cc.storage.treqs2.service.resource.API","fr.seltatix.cc.storage.treqs2.service.resource.HTML"};
		ResourceConfig rc = new ResourceConfig()
				.packages(resourcePackages)
				.property("jersey.config.server.reduceContextPathSlashes.enabled", true);

		// Registering global filters unless excluded
		if (!excludedFilters.contains(CleanURLFilter.class))
		{
			rc.register(CleanURLFilter.class);
		}

		if (!excludedFilters.contains(LogFilter.class))
		{
			rc.register(LogFilter.class);
		}

		if (!excludedFilters.contains(ServiceStatusFilter.class))
		{
			rc.register(ServiceStatusFilter.class);
		}

		if (!excludedFilters.contains(AuthFilter.class))
		{
			rc.register(AuthFilter.class);
		}

		if (!excludedFilters.contains(AuthorizationFilter.class))
		{
			rc.register(AuthorizationFilter.class);
		}

		final HttpServer grizzlyServer;

		// create a new instance of grizzly http server
		// exposing the Jersey application at treqsURL
		treqsURL = "0.0.0.0:" + port + "/" + rootpath + "/";

		if (secure)
		{
			treqsURL = "https://" + treqsURL;
			SSLContextConfigurator sslCon = new SSLContextConfigurator(false);

			sslCon.retrieve(TreqsProperties.getProperties());

			if (!sslCon.validateConfiguration(true))
			{
				throw new IOException("invalid SSL configuration");
			}

			SSLEngineConfigurator sslEngine = new SSLEngineConfigurator(sslCon);
			sslEngine.setClientMode(false);
			sslEngine.setNeedClientAuth(false);
			sslEngine.setWantClientAuth(true);
			grizzlyServer = GrizzlyHttpServerFactory.createHttpServer(URI.create(treqsURL), rc, true, sslEngine, false);
		}
		else
		{
			treqsURL = "http://" + treqsURL;
			grizzlyServer = GrizzlyHttpServerFactory.createHttpServer(URI.create(treqsURL), rc);
		}

		LOGGER.info("Creating Grizzly server at " + treqsURL);

		// Serve static resources from the web directory, or from the classpath as fallback
		for (String dir : new String[]{"images", "css", "scripts"})
		{
			HttpHandler handler;
			try
			{
				File resDir = new File(new URL(new URL("file:"), WEB_DIRECTORY + dir).getPath());
				if (resDir.isDirectory())
				{
					LOGGER.debug("Found dir " + dir + " in " + WEB_DIRECTORY);
					handler = new StaticHttpHandler(WEB_DIRECTORY + dir + "/");
				}
				else
				{
					throw new Exception();
				}
			}
			catch (Exception e)
			{
				handler = new CLStaticHttpHandler(Main.class.getClassLoader(), dir + "/");
			}

			grizzlyServer.getServerConfiguration().addHttpHandler(handler, "/" + dir);
		}

		return grizzlyServer;
	}

	public static void main(String[] args) throws Exception
	{
		/*
		 * Startup
		 */
		/* openDatabase */
		EMFSingleton.getInstance().initDatabase();

		if (EMFSingleton.cleanDBRequired())
		{
			EMFSingleton.getInstance().cleanDatabase();
		}

		String rootpath = TreqsProperties.getProperties().getProperty("treqs.server.rootpath", "treqs2");
		Boolean secure = TreqsProperties.getProperties().getProperty("treqs.server.ssl", "false").equalsIgnoreCase("true");
		int port = Integer.parseInt(TreqsProperties.getProperties().getProperty("treqs.server.port", (secure ? "8443" : "8080")));

		final HttpServer server = startServer(rootpath, port, secure);

		/* MessagingManager */
		MessagingManager.getInstance();

		/* Init authentication mechanism */
		final AbstractHPSS hpss = HPSSFactory.getHPSS();

		/* Initialise Dispatcher & open connection */
		Dispatcher.getInstance();
		Stager.getInstance().init(Dispatcher.getInstance().getDispatchedFilesMap());
		Stager.getInstance().startup();

		/* Open connection */
		TreqsRequestHandler.getInstance();
		TreqsInfrastructureHandler.getInstance();

		/* Call singleton to load properties from file */
		TreqsProperties.getInstance().addObserver(Stager.getInstance());
		TreqsProperties.getInstance().addObserver(TreqsRequestHandler.getInstance());

		/* Load Tapemodel from conf file */
		TapemodelsProperties.getInstance();
		TapemodelsProperties.createDefaultTapemodel();

		/* Every part runs: requests may pass */
		ServiceStatusFilter.setStarted(true);

		/* shutdown handler */
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					/* Stop serving requests */
					server.shutdown();

					/* Cleanly shutdown the different managers & connections */
					TapemodelsProperties.getInstance().shutdown();
					TreqsProperties.getInstance().deleteObservers();
					TreqsProperties.getInstance().shutdown();
					Stager.getInstance().shutdown();
					Dispatcher.getInstance().shutdown();
					TreqsRequestHandler.getInstance().shutdown();

					/*
					 * Close the messaging manager
					 */
					MessagingManager.getInstance().close();

					EMFSingleton.getInstance().releaseEntityManagerFactory();

					hpss.purgeLoginCred();

				}
				catch (JMSException e)
				{
					throw new RuntimeException(e);
				}
			}
		}, "shutdownHook"));

		try
		{
			// Start the server
			server.start();

			LOGGER.info("Jersey app started \n"
					+ "Hit CTRL-C to stop it...");

			Thread.currentThread().join();
		}
		catch (Exception e)
		{
			LOGGER.error("There was an error while starting Grizzly HTTP server", e);

			try
			{
				/* Cleanly shutdown the different managers & connections */
				TapemodelsProperties.getInstance().shutdown();
				TreqsProperties.getInstance().deleteObservers();
				TreqsProperties.getInstance().shutdown();
				Stager.getInstance().shutdown();
				Dispatcher.getInstance().shutdown();
				TreqsRequestHandler.getInstance().shutdown();

				/*
				 * Close the messaging manager
				 */
				MessagingManager.getInstance().close();

				EMFSingleton.getInstance().releaseEntityManagerFactory();

				hpss.purgeLoginCred();
			}
			catch (JMSException ee)
			{
				throw new IOException(ee);
			}
		}
	}
}
