package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.errors.MdsErrorHandler;

import java.util.stream.Collectors;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.ext.Provider;

/**
 * Drops the ErrorResponse body of a failed request whose caller accepts only text/html, so that
 * the servlet container's error handler answers it with an HTML page.
 */
@Provider
public class HtmlErrorResponseFilter implements ContainerResponseFilter {

  @Override
  public void filter(ContainerRequestContext requestContext,
                     ContainerResponseContext responseContext) {
    if (responseContext.getEntity() instanceof ErrorResponse
        && MdsErrorHandler.acceptsOnlyHtml(requestContext.getAcceptableMediaTypes().stream()
            .map(type -> type.getType() + "/" + type.getSubtype())
            .collect(Collectors.toList()))) {
      responseContext.setEntity(null);
      responseContext.getHeaders().remove(HttpHeaders.CONTENT_TYPE);
    }
  }
}
