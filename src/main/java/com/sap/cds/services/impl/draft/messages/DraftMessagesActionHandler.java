/*
 * Captures the messages of a draft activation and writes them to the draft once the activation's
 * change set closes without completing. For a prepare request that selects DraftMessages, it runs
 * saveDraft inside a change set that is always cancelled. That run passes through draftActivate,
 * so its messages are persisted while nothing is activated.
 */
package com.sap.cds.services.impl.draft.messages;

import com.sap.cds.ql.CQL;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.changeset.ChangeSetListener;
import com.sap.cds.services.draft.DraftPrepareEventContext;
import com.sap.cds.services.draft.DraftSaveEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.request.RequestContext;

import java.util.List;

@ServiceName(value = "*", type = DraftService.class)
class DraftMessagesActionHandler implements EventHandler {

  @On
  @HandlerOrder(10900)
  void draftActivate(DraftSaveEventContext context) {
    ServiceException exception = null;
    try {
      context.proceed();
    } catch (ServiceException e) {
      // Keeping the exception lets the finally block store it as a message before it propagates to
      // the caller.
      exception = e;
      throw e;
    } finally {
      // The conversion runs in finally, so it happens on success as well as failure. It runs now,
      // while the current context's messages are still available, because the listener only fires
      // later.
      List<DraftMessage> draftMessages =
          DraftMessageUtils.toDraftMessages(exception, context.getMessages());
      // messages are persisted to the draft if the activation's change set did not complete
      context
          .getChangeSetContext()
          .register(
              new ChangeSetListener() {

                @Override
                public void afterClose(boolean completed) {
                  if (!completed) {
                    // persist in a new request context without the current messages
                    context
                        .getCdsRuntime()
                        .requestContext()
                        .clearMessages()
                        .run(
                            (RequestContext requestContext) ->
                                DraftMessagesWriteHandler.persist(
                                    context.getCqn().ref(),
                                    context.getCqn().where().orElse(CQL.TRUE),
                                    draftMessages,
                                    context));
                  }
                }
              });
    }
  }

  @On
  @HandlerOrder(10900)
  void draftPrepare(DraftPrepareEventContext context) {
    String select = context.getParameterInfo().getQueryParameter("$select");
    // This is a plain substring check, so any $select text that contains DraftMessages triggers
    // the prepare run.
    if (select != null && select.contains(DraftMessageUtils.MESSAGES_ELEMENT)) {
      // prepare by running a dummy draft save that is reverted
      context
          .getCdsRuntime()
          .requestContext()
          .clearMessages()
          .run(
              (RequestContext requestContext) ->
                  context
                      .getCdsRuntime()
                      .changeSetContext()
                      .run(
                          changeSetContext -> {
                            try {
                              // Errors are expected here and are swallowed, because draftActivate
                              // has already captured them as draft messages.
                              context.getService().saveDraft(context.getCqn());
                            } catch (ServiceException e) {
                              // ignore
                            } finally {
                              // Cancelling even a successful save rolls the draft save back and
                              // makes afterClose see completed as false, so the messages are
                              // persisted.
                              changeSetContext.markForCancel();
                            }
                          }));
    }
  }
}
