package com.sap.cds.services.impl.utils;

import com.sap.cds.CdsDataProcessor;
import com.sap.cds.impl.parser.PathParser;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.util.OnConditionAnalyzer;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.helpers.MessageFormatter;

/**
 * Provides Validator definitions
 * 
 */
public class ValidatorUtils {

	/**
	 * A null element needs no check. Simple-typed elements with a default value are exempt.
	 */
	public static boolean requiresNotNullCheck(CdsElement e) {
		if (e == null) {
			return false;
		}
		if (e.getType().isSimple() && e.defaultValue().isPresent()) {
			// no restriction can be required if a default value is provided
			return false;
		}
		return true;
	}

	public static void runNotNullCheck(EventContext context, Predicate<CdsElement> requiredByModel,
			CdsDataProcessor.Validator validator) {
		CdsDataProcessor processor = CdsDataProcessor.create().addValidator(
				requiresNotNullCheck(requiredByModel),
				validator,
				CdsDataProcessor.Mode.DECLARED);

		// Not-null checks run on resolved entities, unlike process.
		ValidatorExecutor.processResolvedEntities(processor, context);
	}

	/**
	 * Executes the provided data processor on the entities of the given event context.
	 * 
	 * @param processor the data processor that should be used to process the
	 *                  entities
	 * @param context   the eventContext for which entities are being processed
	 */
	public static void process(CdsDataProcessor processor, EventContext context) {
		ValidatorExecutor.processEntities(processor, context);
	}

	/**
	 * CdsDataProcessor filter that returns <code>true</code> if the element is
	 * required by the CDS model and is not a key of the association it is reached
	 * through.
	 * 
	 * @param requiredByModel the predicate testing whether an element is required
	 *                        by the cds model
	 * 
	 * @return See {@link CdsDataProcessor.Filter}
	 */
	private static CdsDataProcessor.Filter requiresNotNullCheck(Predicate<CdsElement> requiredByModel) {
		return (path, element, type) -> {
			if (!requiredByModel.test(element)) {
				return false;
			}

			// The path is read from the end: the first segment is the element's own structure and
			// the next is its parent.
			Iterator<ResolvedSegment> segments = path.reverse();

			// The last segment's id names the association in the parent through which this
			// structure was reached.
			String lastSegment = segments.next().segment().id();
			// Elements of the root entity have no parent segment, so every required element is
			// checked.
			if (segments.hasNext()) {
				Optional<CdsElement> optAssociation = segments.next().type().findAssociation(lastSegment);
				if (optAssociation.isPresent()) {
					CdsElement association = optAssociation.get();
					List<CdsElement> keyElements = CdsModelUtils.getAssociationKeys(association);

					// Association keys and elements named as the foreign key for such a key are
					// skipped.
					if (keyElements.contains(element) || keyElements.stream()
							.anyMatch(k -> element.getName()
									.equals(CdsAnnotations.ODATA_FOREIGN_KEY_FOR.getOrDefault(k)))) {

						// keys of the association and their foreign keys are not checked
						return false;
					}
				}
			}
			return true;
		};
	}

	/**
	 * Adds the validation error as message if errors are combined, otherwise
	 * throws an {@link ErrorStatusException}.
	 *
	 */
	public static void handleValidationError(EventContext context, Path path, CdsElement element,
			CdsErrorStatuses status, Object... args) {
		// With combined errors, each failure becomes a message and validation continues; otherwise
		// the first failure throws.
		if (context.getCdsRuntime().getEnvironment().getCdsProperties().getErrors().isCombined()) {
			context.getMessages().error(getLocalizedMessage(context, status, args)).code(status.getCodeString())
					.target(path, element);
			return;
		}
		throw new ErrorStatusException(status, args).messageTarget(path, element);
	}

	private static String getLocalizedMessage(EventContext context, ErrorStatus errorStatus, Object... args) {
		String localized = context.getCdsRuntime().getLocalizedMessage(errorStatus.getCodeString(), args,
				context.getParameterInfo().getLocale());
		// The runtime returns the code unchanged when it has no translation. In that case the
		// status description is formatted with the args as "{}" placeholders.
		if (Objects.equals(localized, errorStatus.getCodeString())) {
			return MessageFormatter.arrayFormat(errorStatus.getDescription(), args).getMessage();
		}
		return localized;
	}

	private static List<CdsElement> invalidFkElementsOfFwdAssociation(boolean isPartialUpdate, Path path,
			CdsElement element, Predicate<Object> isNull) {
		// Only forward associations keep foreign key elements in the parent data.
		boolean isFwdAssociation = element.getType().isAssociation()
				&& !com.sap.cds.util.CdsModelUtils.isReverseAssociation(element);

		if (isFwdAssociation) {
			Map<String, Object> parentValues = path.target().values();
			Set<String> fkElements = new OnConditionAnalyzer(element, false).getFkMapping().keySet();

			return fkElements.stream()
					.filter(e -> {
						// A partial update flags only foreign keys sent explicitly as null.
						// Otherwise a missing key is flagged as well.
						if (isPartialUpdate) {
							return parentValues.containsKey(e) && isNull.test(parentValues.get(e));
						} else {
							return !parentValues.containsKey(e) || isNull.test(parentValues.get(e));
						}
					})
					.map(e -> com.sap.cds.util.CdsModelUtils.element(element.getDeclaringType(),
							PathParser.segments(e)))
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	public static CdsDataProcessor.Validator assertNotNull(EventContext context, Predicate<Object> isNull,
			Handler errorHandler) {
		return (Path path, CdsElement element, Object value) -> {
			// Only UPDATE counts as partial, so CREATE and UPSERT require every checked element to
			// be present.
			boolean isPartialUpdate = "UPDATE".equals(context.getEvent());
			boolean isAssociation = element.getType().isAssociation();
			boolean notInRequestBody = value == CdsDataProcessor.ABSENT;
			// An explicit null always fails. An absent value fails only outside partial updates
			// and only for non-associations.
			if (isNull.test(value) || !isPartialUpdate && !isAssociation && notInRequestBody) {
				errorHandler.accept(path, element, element.getDeclaringType().getQualifiedName());
			} else if (notInRequestBody) {
				invalidFkElementsOfFwdAssociation(isPartialUpdate, path, element, isNull).forEach(e -> errorHandler
						.accept(path, e, element.getDeclaringType().getQualifiedName()));
			}
		};
	}

	@FunctionalInterface
	public interface Handler {
		void accept(Path path, CdsElement element, String declaringEntityName);
	}
}
