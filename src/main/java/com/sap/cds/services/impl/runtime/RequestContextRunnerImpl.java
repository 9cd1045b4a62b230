/*
 * Builds a request context around a handler and runs the handler inside it. When the runner is
 * constructed, it inherits the user, parameters, feature toggles and authentication from the
 * request context that is current at that moment. If there is none, it takes the values the
 * runtime provides. Builder methods replace, or copy and modify, the pending values and return the
 * runner so calls can be chained; a later call overrides an earlier one. run resolves feature
 * toggles, the model and messages, opens the context inside an OpenTelemetry span and sets
 * correlation and tenant ids in the logging MDC. It then applies the handler and restores the MDC
 * afterwards.
 */
package com.sap.cds.services.impl.runtime;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.authentication.AuthenticationInfo;
import com.sap.cds.services.impl.messages.MessagesImpl;
import com.sap.cds.services.impl.request.ParameterInfoFactory;
import com.sap.cds.services.impl.request.RequestContextImpl;
import com.sap.cds.services.impl.request.RequestContextSPI;
import com.sap.cds.services.impl.request.UserInfoFactory;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ModifiableParameterInfo;
import com.sap.cds.services.request.ModifiableUserInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.RequestContextRunner;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.CorrelationIdUtils;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OpenTelemetryUtils;
import com.sap.cds.services.utils.TenantIdUtils;
import com.sap.cds.services.utils.runtime.RequestContextRunnerSPI;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class RequestContextRunnerImpl implements RequestContextRunnerSPI {

	private final CdsRuntime cdsRuntime;
	/**
	 * Captured once, at construction rather than in run, so a runner created inside one request
	 * context inherits from it even if it is run elsewhere; null when no context was current.
	 */
	private final RequestContextSPI parentRequestContext;
	/**
	 * Compared in run with the final user's tenant to decide whether the parent's model can be
	 * reused.
	 */
	private final String parentTenant;

	private UserInfo userInfo;
	private ParameterInfo parameterInfo;
	private FeatureTogglesInfo featureTogglesInfo;
	private AuthenticationInfo authenticationInfo;

	/**
	 * When true, run creates a fresh Messages instance instead of sharing the parent's.
	 */
	private boolean clearMessages = false;
	private Context traceContext;
	/**
	 * Set only by traceContext(Context) and passed to OpenTelemetryUtils.ensureContext together
	 * with traceContext.
	 */
	private boolean forceTraceContext = false;

	public RequestContextRunnerImpl(CdsRuntime cdsRuntime) {

		this.cdsRuntime = Objects.requireNonNull(cdsRuntime, "cdsRuntime must not be null");
		this.parentRequestContext = RequestContextImpl.getCurrentInternal();
		this.traceContext = Context.current();
		if (parentRequestContext != null) {
			this.parentTenant = parentRequestContext.getUserInfo().getTenant();
			this.userInfo = parentRequestContext.getUserInfo();
			this.parameterInfo = parentRequestContext.getParameterInfo();
			this.featureTogglesInfo = parentRequestContext.getFeatureTogglesInfo();
			this.authenticationInfo = parentRequestContext.getAuthenticationInfo();

		} else {
			this.parentTenant = null;
			this.userInfo = providedUserInfo();
			this.parameterInfo = providedParameterInfo();
			// Left null so that run computes the toggles from the final user and parameters.
			this.featureTogglesInfo = null;
			this.authenticationInfo = cdsRuntime.getProvidedAuthenticationInfo();
		}
		// providedUserInfo and providedParameterInfo fall back to anonymous and empty values, so
		// without a parent these hold.
		assert this.userInfo != null;
		assert this.parameterInfo != null;

	}

	@Override
	public RequestContextRunner user(UserInfo userInfo) {
		this.userInfo = Objects.requireNonNull(userInfo, "userInfo must not be null");
		return this;
	}

	@Override
	public RequestContextRunner anonymousUser() {
		this.userInfo = UserInfoFactory.anonymousUserInfo();
		return this;
	}

	@Override
	public RequestContextRunner providedUser() {
		this.userInfo = providedUserInfo();
		return this;
	}

	@Override
	public RequestContextRunner systemUserProvider() {
		return systemUser(null);
	}

	@Override
	public RequestContextRunner systemUser(String tenantId) {
		this.userInfo = UserInfoFactory.systemUserInfo();
		// For system users, only the tenant id is meaningful, otherwise there should be no user information
		modifyUser(user -> {
			if(tenantId == null) {
				user.setName("system-internal");
				user.setIsInternalUser(true);
			}
			user.setTenant(tenantId);
		});
		// The authorization header and the authentication info are dropped, so the system-user
		// context carries neither of the caller's credentials.
		modifyParameters(params -> params.getHeaders().remove("authorization"));
		this.authenticationInfo = null;
		return this;
	}

	@Override
	public RequestContextRunner systemUser() {
		// For the most common cases we want to keep iss and subDomain
		Object iss = userInfo.getAdditionalAttribute("iss");
		Object subDomain = userInfo.getAdditionalAttribute("subDomain");
		// Keeps the current user's tenant; iss and subDomain were read above because this call
		// replaces userInfo and they would otherwise be lost.
		systemUser(userInfo.getTenant());
		modifyUser(user -> {
			if (iss != null) {
				user.setAdditionalAttribute("iss", iss);
			}
			if (subDomain != null) {
				user.setAdditionalAttribute("subDomain", subDomain);
			}
		});
		return this;
	}

	@Override
	public RequestContextRunner privilegedUser() {
		// Unlike systemUser, the privileged user keeps the tenant and every additional attribute
		// of the current user, and the parameters and authentication are left untouched.
		String tenant = userInfo.getTenant();
		Map<String, Object> additionalAttributes = userInfo.getAdditionalAttributes();
		this.userInfo = UserInfoFactory.privilegedUserInfo();
		modifyUser(u -> u.setTenant(tenant).setAdditionalAttributes(additionalAttributes));
		return this;
	}

	@Override
	public RequestContextRunner modifyUser(Consumer<ModifiableUserInfo> contextUser) {
		// Always replaces userInfo with a copy, even when the consumer is null, so changes never
		// reach the previous UserInfo object.
		UserInfo prevUserInfo = userInfo;
		ModifiableUserInfo modifiedUser = prevUserInfo.copy();
		if (contextUser != null) {
			contextUser.accept(modifiedUser);
		}
		userInfo = modifiedUser;
		return this;
	}

	@Override
	public RequestContextRunner parameters(ParameterInfo parameterInfo) {
		this.parameterInfo = Objects.requireNonNull(parameterInfo, "parameterInfo must not be null");
		return this;
	}

	@Override
	public RequestContextRunner traceContext(Context context) {
		this.traceContext = Objects.requireNonNull(context, "context must not be null");
		this.forceTraceContext = true;
		return this;
	}

	@Override
	public RequestContextRunner featureToggles(FeatureTogglesInfo featureTogglesInfo) {
		Objects.requireNonNull(featureTogglesInfo, "featureTogglesInfo must not be null");
		// Toggles may only be set for a top-level context; under a parent the override is rejected
		// with FEATURETOGGLESINFO_OVERRIDE.
		if(parentRequestContext == null) {
			this.featureTogglesInfo = featureTogglesInfo;
		} else {
			throw new ErrorStatusException(CdsErrorStatuses.FEATURETOGGLESINFO_OVERRIDE);
		}
		return this;
	}

	@Override
	public RequestContextRunner clearParameters() {
		this.parameterInfo = ParameterInfoFactory.emptyParameterInfo();
		return this;
	}

	@Override
	public RequestContextRunner providedParameters() {
		this.parameterInfo = providedParameterInfo();
		return this;
	}

	@Override
	public RequestContextRunner modifyParameters(Consumer<ModifiableParameterInfo> contextParameters) {
		ParameterInfo prevParameterInfo = parameterInfo;
		ModifiableParameterInfo modifiedParameter = prevParameterInfo.copy();
		if (contextParameters != null) {
			contextParameters.accept(modifiedParameter);
		}
		parameterInfo = modifiedParameter;
		return this;
	}

	@Override
	public RequestContextRunner clearMessages() {
		this.clearMessages = true;
		return this;
	}

	@Override
	public void run(Consumer<RequestContext> requestHandler) {
		// Adapts the consumer to the function variant, returning void.class as a placeholder
		// result that is discarded.
		this.run(requestContext -> {
			requestHandler.accept(requestContext);
			return void.class;
		});
	}

	@Override
	public <T> T run(Function<RequestContext, T> requestHandler) {
		ServiceCatalog serviceCatalog = cdsRuntime.getServiceCatalog();
		// Computed lazily from the user and parameters as they stand at run time and stored in the
		// field, so a second run on the same runner reuses this value.
		if (this.featureTogglesInfo == null) {
			this.featureTogglesInfo = calculateFeatureTogglesInfo();
		}
		CdsModel cdsModel = null;
		// Objects.equals also treats two null tenants as equal; a parent with tenant "t1" followed
		// by systemUser("t2") differs, so the model is fetched from the runtime for "t2".
		if (parentRequestContext != null && Objects.equals(parentTenant, userInfo.getTenant())) {
			// get model from the parentRequestContext if the tenant has not changed
			cdsModel = parentRequestContext.getModel();
		} else {
			cdsModel = cdsRuntime.getCdsModel(userInfo, featureTogglesInfo);
		}

		Messages messages;
		// A shared Messages instance makes messages added in the nested context visible to the
		// parent; a fresh one uses the locale of the final parameters.
		if (clearMessages || parentRequestContext == null) {
			messages = new MessagesImpl(cdsRuntime, parameterInfo.getLocale());
		} else {
			messages = parentRequestContext.getMessages();
		}
		// Recorded before anything is put, so the finally block knows whether to clear the entry
		// it created or restore a value it replaced.
		boolean putTenantInMDC = !(TenantIdUtils.mdcHasEntry());
		boolean putInMDC = !(CorrelationIdUtils.mdcHasEntry());
		String prevTenant = null;
		String prevCorrelationId = null;
		// Taken before the trace context may be switched, so the new span can be linked to it.
		Span enclosingSpan = Span.current();
		try (Scope contextScope = OpenTelemetryUtils.ensureContext(traceContext, forceTraceContext)
				.map(Context::makeCurrent).orElse(null)) {
			// in case we already have a context, we need a nested span
			Optional<Span> span = OpenTelemetryUtils.createSpan(OpenTelemetryUtils.CdsSpanType.REQUEST_CONTEXT, SpanKind.INTERNAL,
					contextScope != null);
			if (contextScope != null) {
				OpenTelemetryUtils.linkSpans(span, enclosingSpan);
			}
			// Try-with-resources closes the request context before the span scope, and both are
			// closed before the catch and finally blocks run, so the span is ended last.
			try (Scope scope = span.map(Span::makeCurrent).orElse(null);
					RequestContextSPI requestContext = RequestContextImpl.open(cdsModel, serviceCatalog, userInfo,
							parameterInfo, featureTogglesInfo, messages, authenticationInfo)) {
				OpenTelemetryUtils.updateSpan(span, String.valueOf(requestContext.getId()), requestContext);


				String correlationId = parameterInfo.getCorrelationId();

				if (putInMDC) {
					CorrelationIdUtils.putInMDC(correlationId);
				} else if (!StringUtils.isEmpty(correlationId) && !CorrelationIdUtils.getFromMDC().equals(correlationId)) {
					prevCorrelationId = CorrelationIdUtils.getFromMDC();
					CorrelationIdUtils.putInMDC(correlationId);
				}

				String tenantId = userInfo.getTenant();
				if (putTenantInMDC) {
					TenantIdUtils.putInMDC(tenantId);
				} else if (!TenantIdUtils.getFromMDC().equals(tenantId)) {
					prevTenant = TenantIdUtils.getFromMDC();
					TenantIdUtils.putInMDC(tenantId);
				}
				return requestHandler.apply(requestContext);
			} catch (Exception e) {
				OpenTelemetryUtils.recordException(span, e);
				throw e;
			} finally {
				// Clears only entries this call created and puts back only values it replaced,
				// leaving an untouched outer MDC as it was.
				if (putInMDC) {
					CorrelationIdUtils.clearMDC();
				} else if (prevCorrelationId != null) {
					CorrelationIdUtils.putInMDC(prevCorrelationId);
				}
				if (putTenantInMDC) {
					TenantIdUtils.clearMDC();
				} else if (prevTenant != null) {
					TenantIdUtils.putInMDC(prevTenant);
				}
				OpenTelemetryUtils.endSpan(span);
			}
		}
	}

	/**
	 * Falls back to the anonymous user when the runtime provides none.
	 */
	private UserInfo providedUserInfo() {
		UserInfo result = cdsRuntime.getProvidedUserInfo();
		if (result != null) {
			return result;
		}
		return UserInfoFactory.anonymousUserInfo();
	}

	private ParameterInfo providedParameterInfo() {
		ParameterInfo result = cdsRuntime.getProvidedParameterInfo();
		if (result != null) {
			return result;
		}
		return ParameterInfoFactory.emptyParameterInfo();
	}

	/**
	 * Falls back to FeatureTogglesInfo.create() when the runtime returns null.
	 */
	private FeatureTogglesInfo calculateFeatureTogglesInfo() {
		FeatureTogglesInfo result = cdsRuntime.getFeatureTogglesInfo(userInfo, parameterInfo);
		if(result != null) {
			return result;
		}
		return FeatureTogglesInfo.create();
	}

}
