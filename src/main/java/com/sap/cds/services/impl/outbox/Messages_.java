/*
 * The query-side view of the same entity, used to build conditions. Its ID() is bound to
 * Messages.ID so both views refer to one element.
 */
package com.sap.cds.services.impl.outbox;

import java.time.Instant;

import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.StructuredType;

/** The query type of entity cds.outbox.Messages. */
public interface Messages_ extends StructuredType<Messages_> {

	String CDS_NAME = "cds.outbox.Messages";

	@CdsName(Messages.ID)
	ElementRef<String> ID();

	ElementRef<String> target();

	ElementRef<Instant> timestamp();

	ElementRef<Integer> attempts();
}
