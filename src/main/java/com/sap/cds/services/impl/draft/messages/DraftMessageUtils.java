/*
 * Converts service exceptions and request messages into DraftMessage records and reads those
 * records back. Message text is stored as a JSON object holding the message key and its arguments,
 * so it can be localized later when it is read. Each target is stored as a JSON object with a
 * parameter and a ref, and the ref is itself a nested JSON string. The prefix and OData helpers
 * drop the first segment of a request ref, so stored targets and the request target can be
 * compared on the same relative path.
 */
package com.sap.cds.services.impl.draft.messages;

import com.sap.cds.impl.parser.JsonParser;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.messages.Message;
import com.sap.cds.services.messages.MessageLookup;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.utils.ODataUtils;
import com.sap.cds.services.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DraftMessageUtils {

  public static final String MESSAGES_ELEMENT = "DraftMessages";
  public static final String MESSAGES_PATH = "DraftAdministrativeData.DraftMessages";

  /**
   * True only when the DRAFT.DraftAdministrativeData entity exists and declares a DraftMessages
   * element.
   */
  public static boolean isDraftMessagesEnabled(CdsModel model) {
    return model.findEntity("DRAFT.DraftAdministrativeData")
        .flatMap(e -> e.findElement(MESSAGES_ELEMENT))
        .isPresent();
  }

  public static boolean isDraftMessagesStored(EventContext context) {
    // Boolean.TRUE.equals treats a missing or non-Boolean context value as false.
    return Boolean.TRUE.equals(context.get("cds.internal.draftMessages.storeMessages"));
  }

  /**
   * A non-transition exception becomes the first entry, with ERROR severity and its error status
   * code. After it come the non-transition request messages in stream order, stored without a
   * target prefix. A null exception yields only the messages.
   */
  public static List<DraftMessage> toDraftMessages(
      ServiceException exception, Messages messages) {
    List<DraftMessage> draftMessages = new ArrayList<>();
    if (exception != null && !exception.isTransition()) {
      DraftMessage draftMessage = DraftMessage.create();
      draftMessage.setMessage(stringifyMessageLookup(exception.getMessageLookup()));
      draftMessage.setNumericSeverity((short) Message.Severity.ERROR.getNumericSeverity());
      draftMessage.setCode(exception.getErrorStatus().getCodeString());
      if (exception.getLongTextUrl() != null) {
        draftMessage.setLongtextUrl(exception.getLongTextUrl());
      }
      if (exception.getMessageTarget() != null) {
        draftMessage.setTarget(stringifyMessageTarget(exception.getMessageTarget()));
      }
      if (!exception.getAdditionalTargets().isEmpty()) {
        draftMessage.setAdditionalTargets(
            exception.getAdditionalTargets().stream()
                .map(DraftMessageUtils::stringifyMessageTarget)
                .toList());
      }
      draftMessage.setTransition(exception.isTransition());
      draftMessages.add(draftMessage);
    }
    // persist all instance messages except transition messages
    messages.stream()
        .filter(m -> !m.isTransition())
        .forEach(m -> draftMessages.add(toDraftMessage(m, null)));

    return draftMessages;
  }

  /**
   * With a null targetPrefix, prefixMessageTarget leaves targets unchanged. Code and long text URL
   * are set only when present, so unset fields stay absent in the record.
   */
  public static DraftMessage toDraftMessage(Message message, CqnStructuredTypeRef targetPrefix) {
    DraftMessage draftMessage = DraftMessage.create();
    draftMessage.setMessage(stringifyMessageLookup(message.getMessageLookup()));
    draftMessage.setNumericSeverity((short) message.getSeverity().getNumericSeverity());
    if (message.getCode() != null) {
      draftMessage.setCode(message.getCode());
    }
    if (message.getLongTextUrl() != null) {
      draftMessage.setLongtextUrl(message.getLongTextUrl());
    }
    if (message.getTarget() != null) {
      draftMessage.setTarget(
          stringifyMessageTarget(prefixMessageTarget(targetPrefix, message.getTarget())));
    }
    if (!message.getAdditionalTargets().isEmpty()) {
      draftMessage.setAdditionalTargets(
          message.getAdditionalTargets().stream()
              .map(t -> stringifyMessageTarget(prefixMessageTarget(targetPrefix, t)))
              .toList());
    }
    draftMessage.setTransition(message.isTransition());
    return draftMessage;
  }

  /**
   * Map.of rejects null values, so the key must be non-null. The args array is wrapped as a list
   * so that it serializes as a JSON array.
   */
  public static String stringifyMessageLookup(MessageLookup lookup) {
    return Jsonizer.json(
        Map.of(
            "key", lookup.getMessageOrKey(),
            "args", Arrays.asList(lookup.getArgs())));
  }

  public static MessageLookup parseMessageLookup(String message) {
    // localized at runtime
    Map<String, Object> parsed = JsonParser.map(JsonParser.parseJson(message));
    // Both "key" and "args" are expected, in the shape stringifyMessageLookup writes; a missing
    // "args" fails when toArray is called.
    String key = (String) parsed.get("key");
    List<?> args = (List<?>) parsed.get("args");
    return MessageLookup.create(key, args.toArray());
  }

  public static String stringifyMessageTarget(MessageTarget target) {
    if (target == null) {
      return null;
    }
    // A TreeMap allows the null values that Map.of would reject. It also keeps the keys sorted, so
    // "parameter" is always written before "ref".
    Map<String, Object> map = new TreeMap<>();
    map.put("parameter", target.getParameter());
    map.put("ref", target.getRef() != null ? target.getRef().toJson() : null);
    return Jsonizer.json(map);
  }

  public static MessageTarget parseMessageTarget(String json) {
    // A null or empty string means the message has no target.
    if (StringUtils.isEmpty(json)) {
      return null;
    }
    Map<String, Object> map = JsonParser.map(JsonParser.parseJson(json));
    String parameter = (String) map.get("parameter");
    String refString = (String) map.get("ref");
    // The ref was stored as its own JSON string, so it is parsed a second time before it is turned
    // back into a ref.
    StructuredTypeRef ref = refString != null ? TokenParser.ref(JsonParser.parseJson(refString)) : null;
    return MessageTarget.create(parameter, ref);
  }

  /**
   * Prepends every segment of ref except the first to the target's ref. For example, ref [Books,
   * chapters] with target ref [pages] gives [chapters, pages]. A null ref, a single-segment ref,
   * or a target without a ref returns the target unchanged.
   */
  public static MessageTarget prefixMessageTarget(
      CqnStructuredTypeRef ref, MessageTarget target) {
    if (ref != null && ref.size() > 1 && target.getRef() != null) {
      List<CqnReference.Segment> segments = new ArrayList<>(ref.segments().subList(1, ref.size()));
      segments.addAll(target.getRef().segments());
      return MessageTarget.create(target.getParameter(), CQL.to(segments).asRef());
    }
    return target;
  }

  /**
   * Only segments after the first are serialized. A single-segment ref gives null, which the read
   * handler treats as "keep every message".
   */
  public static String toODataTarget(CqnStructuredTypeRef ref) {
    if (ref.size() > 1) {
      CqnStructuredTypeRef refForTarget = CQL.to(ref.segments().subList(1, ref.size())).asRef();
      return ODataUtils.toODataTarget(
          null, null, refForTarget, ODataUtils.TargetSerialization.V4_STABLE);
    }
    return null;
  }

  public static String toODataTarget(MessageTarget target) {
    return ODataUtils.toODataTarget(
        null, target.getParameter(), target.getRef(), ODataUtils.TargetSerialization.V4_STABLE);
  }
}
