/*
 * Serves draft reads of DraftMessages by redirecting them to the element stored under
 * DraftAdministrativeData. After the read, each row's messages are narrowed to those that target
 * the request target or something below it. Their targets are made relative to the request target
 * and their text is localized. Both steps apply only to draft-enabled targets.
 */
package com.sap.cds.services.impl.draft.messages;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.draft.DraftReadEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.messages.MessageLookup;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.utils.DraftUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@ServiceName(value = "*", type = DraftService.class)
class DraftMessagesReadHandler implements EventHandler {
  
  @Before
  @HandlerOrder(11300)
  void selectMessages(DraftReadEventContext context) {
    if (!DraftUtils.isDraftEnabled(context.getTarget())) {
      return;
    }
    // Every element ref named exactly DraftMessages, anywhere in the statement, is replaced by the
    // DraftAdministrativeData path; every other ref is kept as is.
    context.setCqn(
            CQL.copy(
                context.getCqn(),
                new Modifier() {
                  public CqnValue ref(CqnElementRef ref) {
                    if (ref.path().equals(DraftMessageUtils.MESSAGES_ELEMENT)) {
                      return CQL.get(DraftMessageUtils.MESSAGES_PATH);
                    }
                    return ref;
                  }
                }));
  }
  
  @After
  @HandlerOrder(-11000)
  void postProcessMessages(DraftReadEventContext context, List<CdsData> dataList) {
    if (!DraftUtils.isDraftEnabled(context.getTarget())) {
      return;
    }
    // message targets are reported relative to the request target
    String requestTarget = DraftMessageUtils.toODataTarget(context.getCqn().ref());
    for (CdsData data : dataList) {
      @SuppressWarnings("unchecked")
      Collection<Map<String, Object>> draftMessages =
          (Collection<Map<String, Object>>) data.get(DraftMessageUtils.MESSAGES_ELEMENT);
      // Rows that were read without DraftMessages are left untouched.
      if (draftMessages != null) {
        Iterator<Map<String, Object>> iterator = draftMessages.iterator();
        while (iterator.hasNext()) {
          // Setters on the typed view write into the row's map; that is how the localized text and
          // the rewritten targets reach the result.
          DraftMessage draftMessage = Struct.access(iterator.next()).as(DraftMessage.class);
          Targets targets = relevantTargets(requestTarget, draftMessage, context);
          if (requestTarget != null && targets.target == null) {
            // remove irrelevant message with no relevant target
            iterator.remove();
          } else {
            // localize
            MessageLookup lookup = DraftMessageUtils.parseMessageLookup(draftMessage.getMessage());
            String localized =
                context
                    .getCdsRuntime()
                    .getLocalizedMessage(
                        lookup.getMessageOrKey(),
                        lookup.getArgs(),
                        context.getParameterInfo().getLocale());
            draftMessage.setMessage(localized);
            // set effective targets
            if (targets.target != null) {
              draftMessage.setTarget(targets.target);
            }
            if (draftMessage.getAdditionalTargets() != null) {
              // Additional targets are replaced only when the message already had some, and the
              // filtered list can be empty.
              draftMessage.setAdditionalTargets(targets.additionalTargets);
            }
          }
        }
      }
    }
  }

  private record Targets(String target, List<String> additionalTargets) {}
  
  /**
   * Filters the main target and each additional target against the request target. If the main
   * target is not relevant, the first relevant additional target is promoted. For example, an
   * unrelated target with relevant additional targets [a, b] becomes target a with additional
   * targets [b].
   */
  private Targets relevantTargets(
      String requestTarget, DraftMessage draftMessage, EventContext context) {
    String target = getEffectiveTarget(requestTarget, draftMessage.getTarget());
    // This immutable empty list is only returned as is; remove(0) is guarded by the isEmpty check.
    List<String> additionalTargets = List.of();
    if (draftMessage.getAdditionalTargets() != null) {
      additionalTargets = new ArrayList<>(draftMessage.getAdditionalTargets().size());
      for (String additionalTarget : draftMessage.getAdditionalTargets()) {
        String effectiveAdditionalTarget = getEffectiveTarget(requestTarget, additionalTarget);
        if (effectiveAdditionalTarget != null) {
          additionalTargets.add(effectiveAdditionalTarget);
        }
      }
    }
    if (target != null) {
      return new Targets(target, additionalTargets);
    }
    // promote relevant additional target to target
    return new Targets(!additionalTargets.isEmpty() ? additionalTargets.remove(0) : null, additionalTargets);
  }

  /**
   * Returns the target relative to requestTarget, or null when the target is missing or not
   * relevant. For a request target R, the target R/title gives "title", the target R gives "", and
   * RX is rejected because a "/" must follow R. With a null requestTarget, the full target is
   * returned.
   */
  private String getEffectiveTarget(String requestTarget, String rawTarget) {
    MessageTarget target = DraftMessageUtils.parseMessageTarget(rawTarget);
    if (target != null) {
      String odataTarget = DraftMessageUtils.toODataTarget(target);
      if (requestTarget == null
          || odataTarget != null && (odataTarget.equals(requestTarget) || odataTarget.startsWith(requestTarget + "/"))) {
        // make the target relative to the request target
        if (requestTarget != null) {
          odataTarget =
              odataTarget.substring(requestTarget.length() + (odataTarget.equals(requestTarget) ? 0 : 1));
        }
        return odataTarget;
      }
    }
    return null;
  }
}
