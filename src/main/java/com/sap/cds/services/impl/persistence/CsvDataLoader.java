/*
 * Loads CSV files from the configured folders into the CDS entities named by their file names,
 * through the persistence service. load either wraps everything in one change set or lets each
 * file open its own, then walks each configured path, recursing when it ends in "**". Each
 * matching file becomes a CSV object that resolves the entity, reads the header line to pick the
 * delimiter and map columns to element paths, and streams records converted into typed row maps.
 * The rows go out as one Upsert when the initialization mode is "always", otherwise as one Insert.
 * Headers must be parsed in the constructor before data() streams records, because both read from
 * the same BufferedReader.
 */
package com.sap.cds.services.impl.persistence;

import com.sap.cds.CdsData;
import com.sap.cds.CdsJsonConverter;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Upsert;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CdsTypeUtils;
import com.sap.cds.util.DataUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvDataLoader {

	private static final Logger logger = LoggerFactory.getLogger(CsvDataLoader.class);

	private final PersistenceService db;
	private final CdsRuntime runtime;
	private final CdsProperties.DataSource.Csv config;
		
	// the first one is the default if none is found in the header line
	private final char[] supportedDelimiters = new char[] { ';', ',', '\t' } ;

	/**
	 * Shared by every CSV instance to turn JSON cell values into structured, arrayed and
	 * association data.
	 */
	private static final CdsJsonConverter cdsJsonConverter = CdsJsonConverter.builder(null).build();

	public CsvDataLoader(PersistenceService db, CdsRuntime runtime) {
		this.db = db;
		this.runtime = runtime;
		this.config = runtime.getEnvironment().getCdsProperties().getDataSource().getCsv();
	}

	public void load() {
		// With one shared change set, no per-file catch applies, so an exception from any file
		// leaves the run.
		if (config.isSingleChangeset()) {
			runtime.changeSetContext().run(t -> { load(t); });
		} else {
			// A null context tells loadFile to open a separate change set for each file.
			load(null);
		}
	}

	private void load(ChangeSetContext ctx) {
		for (String path : config.getPaths()) {
			boolean recursive = false;
			if (path.endsWith("**") && path.length() > 2) {
				path = path.substring(0, path.length() - 2);
				recursive = true;
			}
			File folder = new File(path);
			// Missing paths and paths that are not directories are skipped without a message.
			if (folder.exists() && folder.isDirectory()) {
				loadFolder(folder, recursive, ctx);
			}
		}
	}

	public void loadFolder(File folder, boolean recursive, ChangeSetContext ctx) {
		String fileSuffix = config.getFileSuffix();
		for (File file : folder.listFiles()) {
			// Matching files are loaded at every level, but subfolders are entered only in
			// recursive mode.
			if (file.isFile() && file.getName().endsWith(fileSuffix)) {
				loadFile(file, ctx);
			}
			if (recursive && file.isDirectory()) {
				loadFolder(file, true, ctx);
			}
		}
	}

	void loadFile(File file, ChangeSetContext ctx) {
		// Zero-length files are skipped before any reader is opened.
		if (file.length() == 0) {
			return;
		}

		try (CSV csv = new CSV(file)) {
			// The whole file is read into memory so that an empty result can be skipped and all
			// rows go out in a single statement.
			List<Map<String, Object>> entries = csv.data().collect(Collectors.toList());
			if (!entries.isEmpty()) {
				// A ServiceException from one file's change set is logged at debug level only, so
				// the remaining files still load.
				if (ctx == null) {
					try {
						// Use new ChangeSetContext for each file
						runtime.changeSetContext().run(context -> { loadFile(csv, entries, context); });
					} catch (ServiceException e) {
						// Log and don't propagate, as otherwise the autoloading of the csv files gets cancelled
						logger.debug("Skipped filling {} from {}", csv.entity.getQualifiedName(), file.getPath(), e);
					}
				} else {
					loadFile(csv, entries, ctx);
				}
			}
		} catch (UncheckedIOException | IOException e) {
			// Read and parse failures, including UncheckedIOException thrown while the lazy record
			// stream is collected above, are reported as INVALID_CSV_FILE with the file path.
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_CSV_FILE, file.getPath(), e);
		}
	}

	private void loadFile(CSV csv, List<Map<String, Object>> entries, ChangeSetContext ctx) {
		// Upsert lets rows whose keys already exist be written again; any other mode uses a plain
		// Insert.
		if ("always".equals(config.getInitializationMode())) {
			Upsert upsert = Upsert.into(csv.entity()).entries(entries).hint("cross-tenant", true);
			db.run(upsert);
		} else {
			Insert insert = Insert.into(csv.entity()).entries(entries).hint("cross-tenant", true);
			db.run(insert);
		}

		// ctx is never null here, because both callers pass either the shared context or the one
		// opened for this file.
		if (ctx.isMarkedForCancel()) {
			logger.debug("Cancelled filling {} from {}", csv.entity().getQualifiedName(), csv.file.getPath());
		} else {
			logger.info("Filling {} from {}", csv.entity().getQualifiedName(), csv.file.getPath());
		}
	}

	/**
	 * Owns the open reader and parser for one file and must be closed by the caller; all cell
	 * conversion errors name this file's path.
	 */
	private class CSV implements AutoCloseable {
		
		private final CdsEntity entity;
		private final File file;
		private final BufferedReader br;
		private final List<ElementPath> headers;
		private CSVParser csvParser;
		/**
		 * Header and delimiter are added per file in parseHeaders; '#' lines are comments,
		 * backslash escapes, and unnamed columns are allowed.
		 */
		private final CSVFormat.Builder formatTemplate = CSVFormat.DEFAULT.builder()
				.setEscape('\\')
				.setCommentMarker('#')
				.setAllowMissingColumnNames(true)
				.setQuoteMode(QuoteMode.ALL_NON_NULL);

		public CSV(File file) throws IOException {
			this.file = file;
			// BOMInputStream drops a leading byte order mark so that it does not become part of
			// the first header name.
			this.br = new BufferedReader(new InputStreamReader(new BOMInputStream(Files.newInputStream(file.toPath())), StandardCharsets.UTF_8));

			// For "my-Books_texts.csv" the direct lookup is "my.Books_texts"; if that fails, the
			// fallbacks below look for ".texts" and "_texts" forms.
			String entityName = entityName(file.getName());
			entity = runtime.getCdsModel().findEntity(entityName).orElseGet(() -> {
				String theEntityName = entityName;
				// Take into account the pattern as used in .../Books.texts.csv
				if (theEntityName.lastIndexOf(".texts") > 0) {
					// For "x.Books.texts.extra" this tries "x.Books.texts", keeping everything up
					// to and including the last ".texts".
					Optional<CdsEntity> entity = runtime.getCdsModel().findEntity(theEntityName.substring(0, theEntityName.lastIndexOf(".texts") + 6));
					if (entity.isPresent()) {
						return entity.get();
					}
				}
				if (theEntityName.lastIndexOf("_texts") > 0) {
					// The name is cut down in place, so the check below uses it:
					// "x.Books_texts_v2" first tries "x.Books_texts", then "x.Books.texts".
					theEntityName = theEntityName.substring(0, theEntityName.lastIndexOf("_texts") + 6);
					Optional<CdsEntity> entity = runtime.getCdsModel().findEntity(theEntityName);
					if (entity.isPresent()) {
						return entity.get();
					}
				}
				
				if (theEntityName.endsWith("_texts")) {
					String altEntityName = theEntityName.substring(0, theEntityName.length() - "_texts".length()) + ".texts";
					return runtime.getCdsModel().findEntity(altEntityName).orElse(null);
				}

				return null;
			});

			// An unknown entity is only a warning: empty headers make data() return nothing, so
			// the file loads no rows and raises no error.
			if (entity == null) {
				logger.warn("Can't find an entity '{}' matching CSV file '{}'.", entityName, file.getPath());
				headers = Collections.emptyList();
			} else {
				// The caller's try-with-resources gets no object to close when this throws.
				try {
					headers = parseHeaders();
				} catch (IOException | RuntimeException e) {
					br.close();
					throw e;
				}
			}
		}

		public CdsEntity entity() {
			return entity;
		}

		public Stream<Map<String, Object>> data() {
			// Headers are also empty when the file has no non-empty line or when every header name
			// is blank.
			if (headers.isEmpty()) {
				return Stream.empty();
			}

			try {
				// Records are parsed lazily, so most read errors appear only when the caller
				// consumes the stream.
				return csvParser.stream().map(this::convert);
			} catch (UncheckedIOException e) {
				throw new ErrorStatusException(CdsErrorStatuses.INVALID_CSV_FILE, file.getPath(), e);
			}
		}

		private List<ElementPath> parseHeaders() throws IOException {
			String headerLine;
			// Leading empty lines are skipped; the first non-empty line is taken as the header.
			while ((headerLine = br.readLine()) != null) {
				if (!headerLine.isEmpty()) {
					break;
				}
			}
			if (headerLine == null) {
				return Collections.emptyList();
			}
			
			String delimiter = detectDelimiter(headerLine);
			// The header is passed in explicitly because it has already been read from br, and the
			// parser continues from the first data line.
			csvParser = new CSVParser(br, formatTemplate.setHeader(splitHeaders(headerLine, delimiter)).setDelimiter(delimiter).build());
			
			// Blank names, for example from a trailing delimiter, are dropped; every other name
			// must resolve, or path() throws UNKNOWNCOLUMN.
			return csvParser.getHeaderNames().stream() //
					.filter(StringUtils::isNotBlank) //
					.map(n -> path(entity, n)) //
					.collect(Collectors.toList());
		}

		private String detectDelimiter(String line) {
			char result = supportedDelimiters[0];
			
			int delimitersCount = 0;
			// The last delimiter found wins: "ID,title" gives ',', and a single-column "ID" falls
			// back to ';'. "ID,title;x" contains two delimiters and is rejected.
			for (char current : supportedDelimiters) {
				if ( line.indexOf( current ) >= 0 ) {
					result = current;
					delimitersCount++;
				}
			}
			
			if (delimitersCount > 1) {
				throw new ErrorStatusException(CdsErrorStatuses.INVALID_CSV_FILE_INVALIDHEADER, file.getPath());
			}

			return String.valueOf(result);
		}

		private Map<String, Object> convert(CSVRecord csvRecord) {
			Map<String, Object> row = new HashMap<>();

			for (ElementPath header : headers) {
				// isSet is false when a record is shorter than the header, so that key is left out
				// of the row.
				if (csvRecord.isSet(header.csvName)) {
					String value = csvRecord.get(header.csvName);
					if (value != null) {
						handleValue(row, header.element, header.path, value);
					}
				}
			}

			return row;
		}

		private void handleValue(Map<String, Object> row, CdsElement element, String path, String value) {
			// The check for a non-strict UUID comes before the general simple-type branch so the
			// raw string skips parsing. Types matching no branch are silently left out of the row.
			CdsType type = element.getType();

			// UUIDs that are not strict are added without parsing
			if (type.isSimpleType(CdsBaseType.UUID) && !CdsTypeUtils.isStrictUUID(element, type)) {
				direct(row, path, type.as(CdsSimpleType.class), value);
			} else if (type.isSimple()) { // Then attempt with simple type
				simple(row, path, type.as(CdsSimpleType.class), value);
			} else if (type.isStructured()) {
				structured(row, path, type.as(CdsStructuredType.class), value);
			} else if (type.isArrayed()) {
				arrayed(row, path, element, value);
			} else if (type.isAssociation()) {
				association(row, path, element, value);
			}
		}

		private void direct(Map<String, Object> row, String path, CdsSimpleType type, String value) {
			try {
				// A dotted path such as "author.ID" is stored as a nested map under "author".
				DataUtils.resolvePathAndAdd(row, path, value);
			} catch (Exception e) {
				throw error(path, type, false, value, e);
			}
		}

		private void simple(Map<String, Object> row, String path, CdsSimpleType type, String value) {
			try {
				// The string is parsed according to the element's CDS base type; any failure
				// becomes a type-mismatch error naming the column path.
				Object val = CdsTypeUtils.parse(type.getType(), value);
				DataUtils.resolvePathAndAdd(row, path, val);
			} catch (Exception e) {
				throw error(path, type, false, value, e);
			}
		}

		private void structured(Map<String, Object> row, String path, CdsStructuredType type, String value) {
			try {
				// A structured column holds a JSON object in the cell.
				CdsData val = cdsJsonConverter.fromJsonObject(value, type);
				DataUtils.resolvePathAndAdd(row, path, val);
			} catch (Exception e) {
				throw error(path, type, false, value, e);
			}
		}

		private void arrayed(Map<String, Object> row, String path, CdsElement element, String value) {
			// The item type is resolved outside the try so the error can report it, marked as an
			// array with "[]".
			CdsType itemsType = element.getType().as(CdsArrayedType.class).getItemsType();
			try {
				Object val;
				if (itemsType.isSimple()) {
					val = cdsJsonConverter.fromJsonArray(value, itemsType.as(CdsSimpleType.class));
				} else if (itemsType.isStructured()) {
					val = cdsJsonConverter.fromJsonArray(value, itemsType.as(CdsStructuredType.class));
				} else {
					throw new IllegalArgumentException("Cannot parse array of type " + itemsType.getQualifiedName());
				}
				DataUtils.resolvePathAndAdd(row, path, val);
			} catch (Exception e) {
				throw error(path, itemsType, true, value, e);
			}
		}

		private void association(Map<String, Object> row, String path, CdsElement element, String value) {
			CdsEntity targetType = element.getType().as(CdsAssociationType.class).getTarget();
			boolean isSingleValued = CdsModelUtils.isSingleValued(element.getType());

			try {
				// A to-one association expects a JSON object in the cell, a to-many association a
				// JSON array.
				Object val = isSingleValued ? cdsJsonConverter.fromJsonObject(value, targetType) : cdsJsonConverter.fromJsonArray(value, targetType);
				DataUtils.resolvePathAndAdd(row, path, val);
			} catch (Exception e) {
				throw error(path, targetType, !isSingleValued, value, e);
			}
		}

		private ErrorStatusException error(String element, CdsType type, boolean array, String value, Exception e) {
			return new ErrorStatusException(CdsErrorStatuses.INVALID_CSV_FILE_TYPEMISMATCH, value, array ? type.getName() + "[]" : type.getName(), element, file.getPath(), e);
		}

		private String entityName(String fileName) {
			// "my-bookshop-Books.csv" becomes "my.bookshop.Books": one-for-one character
			// replacement keeps the length, and the last four characters are removed.
			return fileName.replace("-", ".").substring(0, fileName.length() - 4);
		}

		private ElementPath path(CdsStructuredType entity, String column) {
			// The trimmed name is used for lookup, but the untrimmed column is kept as csvName
			// because records are read by the raw header name.
			String elementName = column.trim();
			Optional<ElementPath> path = findElement(entity, elementName).map(p -> new ElementPath(entity.getElement(p), p, column));
			return path.orElseThrow(() -> new ErrorStatusException(CdsErrorStatuses.INVALID_CSV_FILE_UNKNOWNCOLUMN, file.getPath(), elementName, entity.getQualifiedName()));
		}

		private Optional<String> findElement(CdsStructuredType entity, String column) {
			// Matching ignores case: both the column and the element names are upper-cased with
			// Locale.US.
			column = column.toUpperCase(Locale.US);
			Map<String, CdsElement> normalized = normalize(entity);
			// try to find the element itself
			CdsElement element = normalized.get(column);
			if (element != null) {
				return Optional.of(element.getName());
			}
			// try with *_ prefixes
			for (Map.Entry<String, CdsElement> entry : normalized.entrySet()) {
				String n = entry.getKey();
				CdsElement e = entry.getValue();
				if (column.startsWith(n + "_")) {
					String suffix = column.substring(n.length() + 1);
					CdsType type = e.getType();
					Optional<String> subElement = Optional.empty();
					if (type.isStructured()) {
						subElement = findElement(type.as(CdsStructuredType.class), suffix);
					} else if (CdsModelUtils.managedToOne(type)) {
						subElement = findElement(type.as(CdsAssociationType.class).getTarget(), suffix);
					}
					if (subElement.isPresent()) {
						String path = e.getName() + "." + subElement.get();
						return Optional.of(path);
					}
				}
			}
			return Optional.empty();
		}

		private Map<String, CdsElement> normalize(CdsStructuredType type) {
			// Collectors.toMap throws IllegalStateException if two element names differ only in
			// case.
			return type.elements().collect(Collectors.toMap(e -> e.getName().toUpperCase(Locale.US), e -> e));
		}

		@Override
		public void close() throws IOException {
			// csvParser is set only once a header line has been parsed.
			if (csvParser != null) {
				csvParser.close();
			}
			if (br != null) {
				br.close();
			}
		}

		private static String[] splitHeaders(String headerLine, String delimiter) {
			// split takes a regex, but ';', ',' and a tab match literally; a quoted name such as
			// "\"ID\"" is unwrapped to ID.
			return Stream.of(headerLine.split(delimiter))
					.map(v -> StringUtils.unwrap(v, CSVFormat.RFC4180.getQuoteCharacter()))
					.toArray(String[]::new);
		}
	}

	/**
	 * Links a CSV column to its element: element gives the type for conversion, path is the dotted
	 * key in the row, and csvName is the raw header used to read the record.
	 */
	private static class ElementPath {
		final CdsElement element;
		final String path;
		final String csvName;

		public ElementPath(CdsElement element, String path, String csvName) {
			this.element = element;
			this.path = path;
			this.csvName = csvName;
		}
	}
}
