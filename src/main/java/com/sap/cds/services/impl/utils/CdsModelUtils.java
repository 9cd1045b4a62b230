package com.sap.cds.services.impl.utils;

import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.impl.CdsAssociationTypeImpl;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Lookups in and loading of the CDS model. */
public class CdsModelUtils {

	private static final Logger logger = LoggerFactory.getLogger(CdsModelUtils.class);

	public static final String DEFAULT_CSN_PATH = "edmx/csn.json";

	/** Name of the annotation that marks types built from operation parameters (see ValidatorExecutor). */
	private static final String INTERNAL_OPERATION_TYPE = "INTERNAL_OPERATION_TYPE";

	private static final Set<String> STANDARD_EVENTS = Set.of("CREATE", "READ", "UPDATE", "DELETE", "UPSERT");

	private static final Set<String> DRAFT_EVENTS = Set.of("DRAFT_NEW", "DRAFT_PATCH", "DRAFT_CANCEL", "DRAFT_CREATE", "DRAFT_SAVE",
			"DRAFT_GC", "ACTIVE_READ", "DRAFT_READ", "draftEdit", "draftPrepare", "draftActivate");

	private CdsModelUtils() {
	}

	/** Qualified name of the definition, or "" for null. */
	public static String getNameOrEmpty(CdsDefinition definition) {
		String name = definition == null ? null : definition.getQualifiedName();
		return name == null ? "" : name;
	}

	public static CdsEntity getEntityOrThrow(CdsModel model, String entityName) {
		return model.findEntity(entityName).orElseThrow(() -> new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_FOUND, entityName));
	}

	public static CdsModelReader.Config buildCdsModelReaderConfig(CdsRuntime runtime) {
		return new CdsModelReader.Config();
	}

	/** The model at the default CSN path. */
	public static CdsModel loadCdsModel(CdsModelReader.Config config) {
		return loadCdsModel(config, null);
	}

	/**
	 * Reads the CSN at csnPath (default edmx/csn.json), a class path resource or a file; without one the model
	 * is empty.
	 */
	public static CdsModel loadCdsModel(CdsModelReader.Config config, String csnPath) {
		String path = csnPath == null || csnPath.isBlank() ? DEFAULT_CSN_PATH : csnPath;
		CdsModelReader.Config cfg = config != null ? config : new CdsModelReader.Config();
		ClassLoader loader = Optional.ofNullable(Thread.currentThread().getContextClassLoader()).orElse(CdsModelUtils.class.getClassLoader());
		try (InputStream is = loader.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path)) {
			if (is != null) {
				logger.debug("Loading the CDS model from class path resource '{}'", path);
				return CdsModelReader.read(cfg, new String(is.readAllBytes(), StandardCharsets.UTF_8), true);
			}
			Path file = Path.of(path);
			if (Files.isRegularFile(file)) {
				logger.debug("Loading the CDS model from file '{}'", file);
				return CdsModelReader.read(cfg, Files.readString(file), true);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the CDS model from '" + path + "'", e);
		}
		logger.debug("No CDS model found at '{}', using an empty model", path);
		return CdsModelReader.read(cfg, "{}", true);
	}

	public static boolean isStandardCdsEvent(String event) {
		return STANDARD_EVENTS.contains(event);
	}

	public static boolean isDraftEvent(String event) {
		return DRAFT_EVENTS.contains(event);
	}

	public static boolean isInternalOperationType(CdsDefinition definition) {
		return definition.findAnnotation(INTERNAL_OPERATION_TYPE).map(a -> Boolean.TRUE.equals(a.getValue())).orElse(false);
	}

	/** Texts entities and draft administrative data are written by the compiler, not the model's author (inferred). */
	public static boolean isGeneratedByCompiler(CdsEntity entity) {
		String name = entity.getQualifiedName();
		return name.endsWith(".texts") || name.endsWith("DraftAdministrativeData");
	}

	/** The action of the entity, or for a null entity name the unbound action of that qualified name. */
	public static Optional<CdsAction> getAction(CdsModel model, String entityName, String actionName) {
		return entityName == null ? model.findAction(actionName) : model.findEntity(entityName).flatMap(e -> e.findAction(actionName));
	}

	/** The function of the entity, or for a null entity name the unbound function of that qualified name. */
	public static Optional<CdsFunction> getFunction(CdsModel model, String entityName, String functionName) {
		return entityName == null ? model.findFunction(functionName) : model.findEntity(entityName).flatMap(e -> e.findFunction(functionName));
	}

	/**
	 * The elements of the association's target that the association itself fills: the target elements named by
	 * its on condition (like "parent" in "items.parent = $self") or, for a managed association, the target keys.
	 */
	public static List<CdsElement> getAssociationKeys(CdsElement association) {
		if (association == null || !association.getType().isAssociation()) {
			return Collections.emptyList();
		}
		CdsAssociationType type = association.getType();
		CdsEntity target = type.getTarget();
		Set<String> names = new HashSet<>();
		if (!type.keys().isEmpty()) {
			type.keys().forEach(k -> names.add(k.split("\\.")[0]));
		} else {
			onRefs(type).stream().filter(r -> r.size() > 1 && r.get(0).equals(association.getName())).forEach(r -> names.add(r.get(1)));
		}
		return target.elements().filter(e -> names.contains(e.getName())).collect(Collectors.toList());
	}

	/**
	 * The elements of the type, each paired with its alternative: a managed to-one association with its single
	 * foreign key element (which gets no entry of its own), any other element with null.
	 */
	public static Map<CdsElement, CdsElement> reduceAssociationElements(CdsStructuredType type) {
		Map<CdsElement, CdsElement> fkOf = new LinkedHashMap<>();
		type.associations().forEach(a -> {
			List<CdsElement> fks = foreignKeys(type, a);
			if (fks.size() == 1) {
				fkOf.put(a, fks.get(0));
			}
		});
		Map<CdsElement, CdsElement> result = new LinkedHashMap<>();
		type.elements().filter(e -> !fkOf.containsValue(e)).forEach(e -> result.put(e, fkOf.get(e)));
		return result;
	}

	/**
	 * Foreign key element names of a forward association in its declaring type, mapped to the target element
	 * they hold (qualified with the association name if asked).
	 */
	public static Map<String, String> getFkMapping(CdsModel model, CdsElement association, boolean qualified) {
		CdsAssociationType type = association.getType();
		String prefix = qualified ? association.getName() + "." : "";
		Map<String, String> mapping = new LinkedHashMap<>();
		if (!type.keys().isEmpty()) {
			type.keys().forEach(k -> mapping.put(association.getName() + "_" + k.replace('.', '_'), prefix + k));
			return mapping;
		}
		List<Object> on = onTokens(type);
		for (int i = 0; i + 2 < on.size(); i++) {
			if ("=".equals(on.get(i + 1))) {
				List<String> left = ref(on.get(i)), right = ref(on.get(i + 2));
				if (isTargetRef(left, association) && right.size() == 1) {
					mapping.put(right.get(0), prefix + left.get(1));
				} else if (isTargetRef(right, association) && left.size() == 1) {
					mapping.put(left.get(0), prefix + right.get(1));
				}
			}
		}
		return mapping;
	}

	/** Whether the association of that name leads to a composition child or back to the composition parent. */
	public static boolean isAssociationToParentOrChild(String associationName, CdsEntity entity) {
		Optional<CdsElement> association = entity.findAssociation(associationName);
		if (association.isEmpty()) {
			return false;
		}
		CdsAssociationType type = association.get().getType();
		return type.isComposition() || type.getTarget().compositions()
				.anyMatch(c -> c.getType().as(CdsAssociationType.class).getTarget().getQualifiedName().equals(entity.getQualifiedName()));
	}

	/** Receives the data of one entity in a deep structure, with the association that led there (null at the root). */
	@FunctionalInterface
	public interface DeepVisitor {
		void visit(CdsEntity entity, List<Map<String, Object>> data, CdsElement association);
	}

	/** Calls the visitor for the data of the entity and, depth first, for the data under each of its associations. */
	public static void visitDeep(CdsEntity entity, List<Map<String, Object>> data, DeepVisitor visitor) {
		visitDeep(entity, data, null, visitor);
	}

	@SuppressWarnings("unchecked")
	private static void visitDeep(CdsEntity entity, List<Map<String, Object>> data, CdsElement via, DeepVisitor visitor) {
		if (entity == null || data.isEmpty()) {
			return;
		}
		visitor.visit(entity, data, via);
		entity.associations().forEach(a -> {
			List<Map<String, Object>> children = new ArrayList<>();
			for (Map<String, Object> row : data) {
				Object value = row == null ? null : row.get(a.getName());
				if (value instanceof Map) {
					children.add((Map<String, Object>) value);
				} else if (value instanceof List) {
					((List<Object>) value).stream().filter(Map.class::isInstance).forEach(v -> children.add((Map<String, Object>) v));
				}
			}
			if (!children.isEmpty()) {
				visitDeep(a.getType().as(CdsAssociationType.class).getTarget(), children, a, visitor);
			}
		});
	}

	private static List<CdsElement> foreignKeys(CdsStructuredType type, CdsElement association) {
		Set<String> fkNames = getFkMapping(null, association, false).keySet();
		return type.elements().filter(e -> !e.getType().isAssociation())
				.filter(e -> fkNames.contains(e.getName())
						|| association.getName().equals(e.findAnnotation("odata.foreignKey4").map(a -> a.getValue()).orElse(null)))
				.collect(Collectors.toList());
	}

	private static boolean isTargetRef(List<String> ref, CdsElement association) {
		return ref.size() == 2 && ref.get(0).equals(association.getName());
	}

	@SuppressWarnings("unchecked")
	private static List<Object> onTokens(CdsAssociationType type) {
		Object on = type instanceof CdsAssociationTypeImpl ? ((CdsAssociationTypeImpl) type).getOnConditionJson() : null;
		return on instanceof List ? (List<Object>) on : Collections.emptyList();
	}

	private static List<List<String>> onRefs(CdsAssociationType type) {
		return onTokens(type).stream().map(CdsModelUtils::ref).filter(r -> !r.isEmpty()).collect(Collectors.toList());
	}

	private static List<String> ref(Object token) {
		Object ref = token instanceof Map ? ((Map<?, ?>) token).get("ref") : null;
		return ref instanceof List ? ((List<?>) ref).stream().map(String::valueOf).collect(Collectors.toList()) : Collections.emptyList();
	}


	/** The entities along the statement's reference, with the keys of its where condition. */
	public static AnalysisResult getEntityPath(CqnStatement statement, CdsModel model) {
		return CqnAnalyzer.create(model).analyze(statement);
	}

	/** The entities along the reference, from its root to its target. */
	public static AnalysisResult getEntityPath(CqnStructuredTypeRef ref, CdsModel model) {
		return CqnAnalyzer.create(model).analyze(ref);
	}
}
