/*
 * Tracks open request contexts per thread on a stack: open builds a context with a fresh id and
 * pushes it, getCurrentInternal peeks the top, and close pops it. Contexts therefore nest, and
 * must be closed in reverse order of opening on the same thread, because close pops whatever is on
 * top rather than searching for itself. getCurrentOrDefault and getCurrentOrNull wrap
 * getCurrentInternal and fall back to a RequestContextHelper built from the runtime when nothing
 * is open. Apart from the closed flag, a context only hands back the values it was opened with.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.authentication.AuthenticationInfo;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestContextImpl implements RequestContextSPI {

  private static final Logger logger = LoggerFactory.getLogger(RequestContextImpl.class);

  /**
   * Static and shared by all threads; incrementAndGet gives each context a distinct id, the first
   * one being 1.
   */
  private static final AtomicInteger idProvider = new AtomicInteger();
  /**
   * withInitial gives each thread its own empty stack on first access, so a context opened on one
   * thread is never current on another.
   */
  private static final ThreadLocal<Stack<RequestContextImpl>> requestContexts =
      ThreadLocal.withInitial(() -> new Stack<>());

  private final int id = idProvider.incrementAndGet();
  private final CdsModel cdsModel;
  private final ServiceCatalog serviceCatalog;
  private final UserInfo userInfo;
  private final ParameterInfo parameterInfo;
  private final Messages messages;
  private final FeatureTogglesInfo featureTogglesInfo;
  private final AuthenticationInfo authenticationInfo;

  /**
   * Set once by close; it guards against popping the stack twice for the same context.
   */
  private boolean isClosed;

  private RequestContextImpl(
      CdsModel cdsModel,
      ServiceCatalog serviceCatalog,
      UserInfo userInfo,
      ParameterInfo parameterInfo,
      FeatureTogglesInfo featureTogglesInfo,
      Messages messages,
      AuthenticationInfo authenticationInfo) {
    this.cdsModel = cdsModel;
    this.serviceCatalog = serviceCatalog;
    this.userInfo = userInfo;
    this.parameterInfo = parameterInfo;
    this.messages = messages;
    this.featureTogglesInfo = featureTogglesInfo;
    this.authenticationInfo = authenticationInfo;
  }

  /**
   * The constructor is private, so this is the only way to create a context; the new context stays
   * current on this thread until it or a context opened after it is closed.
   */
  public static RequestContextSPI open(
      CdsModel cdsModel,
      ServiceCatalog serviceCatalog,
      UserInfo userInfo,
      ParameterInfo parameterInfo,
      FeatureTogglesInfo featureTogglesInfo,
      Messages messages,
      AuthenticationInfo authenticationInfo) {
    RequestContextImpl requestContext =
        new RequestContextImpl(
            cdsModel,
            serviceCatalog,
            userInfo,
            parameterInfo,
            featureTogglesInfo,
            messages,
            authenticationInfo);
    requestContexts.get().push(requestContext);
    logger.debug("Opened RequestContext {}", requestContext.getId());
    return requestContext;
  }

  public static RequestContext getCurrentOrDefault(CdsRuntime cdsRuntime) {
    // Never returns null: with no open context, a helper over the given runtime is returned
    // instead.
    RequestContext current = getCurrentInternal();
    if (current == null) {
      current = new RequestContextHelper(cdsRuntime);
    }

    return current;
  }

  public static RequestContext getCurrentOrNull(CdsRuntime cdsRuntime) {
    RequestContext current = getCurrentInternal();
    // Returns null only when no context is open and cdsRuntime is null as well.
    if (current == null && cdsRuntime != null) {
      current = new RequestContextHelper(cdsRuntime);
    }

    return current;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public CdsModel getModel() {
    return cdsModel;
  }

  @Override
  public ServiceCatalog getServiceCatalog() {
    return serviceCatalog;
  }

  @Override
  public UserInfo getUserInfo() {
    return userInfo;
  }

  @Override
  public AuthenticationInfo getAuthenticationInfo() {
    return authenticationInfo;
  }

  @Override
  public ParameterInfo getParameterInfo() {
    return parameterInfo;
  }

  public static RequestContextSPI getCurrentInternal() {
    Stack<RequestContextImpl> stack = requestContexts.get();
    // An empty stack gives null; peek leaves the stack unchanged.
    return stack.isEmpty() ? null : stack.peek();
  }

  @Override
  public Messages getMessages() {
    return messages;
  }

  @Override
  public FeatureTogglesInfo getFeatureTogglesInfo() {
    return featureTogglesInfo;
  }

  @Override
  public boolean isClosed() {
    return isClosed;
  }

  @Override
  public void close() {
    // A second close returns here, so it cannot pop a context that was opened later or earlier.
    if (isClosed) {
      return;
    }
    isClosed = true;
    // Removes the top entry, which is this context only when every context opened after it has
    // already been closed.
    requestContexts.get().pop();
    logger.debug("Closed RequestContext {}", getId());
  }
}
