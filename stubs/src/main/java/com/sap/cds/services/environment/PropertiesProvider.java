// Stand-in for the API this library is written against: the source of configuration properties of a runtime.
package com.sap.cds.services.environment;

public interface PropertiesProvider {

	/** Binds the properties below the prefix (e.g. "cds") to a new instance of the class. */
	<T> T bindPropertyClass(String prefix, Class<T> clazz);

	/** The value of the property converted to the class, or the default if it is not set. */
	<T> T getProperty(String key, Class<T> asClazz, T defaultValue);

}
