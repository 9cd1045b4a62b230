// Stand-in for the API this library is written against: an association or composition to a target entity.
package com.sap.cds.reflect;

import java.util.List;

public interface CdsAssociationType extends CdsType {

	CdsEntity getTarget();

	boolean isComposition();

	Cardinality getCardinality();

	/** The foreign key paths of a managed association ("keys" of the CSN), empty for an unmanaged one. */
	List<String> keys();

	@Override
	default boolean isAssociation() {
		return true;
	}

	final class Cardinality {
		private final String sourceMax;
		private final String targetMin;
		private final String targetMax;

		public Cardinality(String sourceMax, String targetMin, String targetMax) {
			this.sourceMax = sourceMax;
			this.targetMin = targetMin;
			this.targetMax = targetMax;
		}

		public String getSourceMax() {
			return sourceMax;
		}

		public String getTargetMin() {
			return targetMin;
		}

		/** "1" or "*" (to-many). */
		public String getTargetMax() {
			return targetMax;
		}
	}

}
