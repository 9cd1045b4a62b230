// Stand-in for the API this library is written against: a binding of the application to a service instance (the library reads none of its members).
package com.sap.cloud.environment.servicebinding.api;

public interface ServiceBinding {
}
