// Stand-in for the API this library is written against: an annotation of a model definition or element.
package com.sap.cds.reflect;

public interface CdsAnnotation<T> {

	String getName();

	T getValue();

}
