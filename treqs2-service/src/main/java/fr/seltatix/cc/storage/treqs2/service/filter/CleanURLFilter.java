package fr.seltatix.cc.storage.treqs2.service.filter;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.UriInfo;

/**
 * Drops the trailing slash of the request path before matching: staging/request/ is
 * staging/request. Other slashes, such as the leading one of a file name, stay.
 */
@PreMatching
@Priority(300)
public class CleanURLFilter implements ContainerRequestFilter {

    @Override
    public void filter(ContainerRequestContext containerRequest) throws IOException {
        UriInfo uriInfo = containerRequest.getUriInfo();
        String path = uriInfo.getRequestUri().getRawPath();
        if (path.endsWith("/") && !path.equals(uriInfo.getBaseUri().getRawPath())) {
            containerRequest.setRequestUri(
                    uriInfo.getRequestUriBuilder().replacePath(path.substring(0, path.length() - 1)).build());
        }
    }
}
