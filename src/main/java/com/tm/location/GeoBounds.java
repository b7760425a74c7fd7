package com.tm.location;

public class GeoBounds {

	/**
	 * A null box contains nothing.
	 */
	public static boolean containsPoint(double lat, double lon, BoundingBox bb) {
		if (bb == null) {
			return false;
		}
		return withinRange(lat, lon, bb.centerLat, bb.centerLon, bb.radiusLat, bb.radiusLon);
	}

	/**
	 * Compares each axis on its own in degrees, so the area is a rectangle, not a circle; the
	 * edges count as inside.
	 */
	public static boolean withinRange(double aLat, double aLon, double bLat,
			double bLon, double latRange, double lonRange) {
		return (Math.abs(bLat - aLat) <= latRange)
				&& (Math.abs(bLon - aLon) <= lonRange);
	}

	public static class BoundingBox {
		public double centerLat = -1.0;
		public double centerLon = -1.0;
		public double radiusLat = -1.0;
		public double radiusLon = -1.0;

		public BoundingBox setCenterLat(double centerLat) {
			this.centerLat = centerLat;
			return this;
		}

		public BoundingBox setCenterLon(double centerLon) {
			this.centerLon = centerLon;
			return this;
		}

		public BoundingBox setRadiusLat(double radiusLat) {
			this.radiusLat = radiusLat;
			return this;
		}

		public BoundingBox setRadiusLon(double radiusLon) {
			this.radiusLon = radiusLon;
			return this;
		}
		
		/**
		 * A field still at -1.0 counts as unset, so a real coordinate or radius of exactly -1.0
		 * also reads as invalid.
		 */
		public boolean isValid() {
			return this.centerLat != -1.0 && this.centerLon != -1.0 && this.radiusLat != -1.0 && this.radiusLon != -1.0;
		}
		
		public String describe() {
			StringBuilder ba = new StringBuilder();
			ba.append("ba");
			ba.append("{");
			ba.append("clat");
			ba.append("{");
			ba.append(this.centerLat);
			ba.append("}");
			ba.append("clon");
			ba.append("{");
			ba.append(this.centerLon);
			ba.append("}");
			ba.append("rlat");
			ba.append("{");
			ba.append(this.radiusLat);
			ba.append("}");
			ba.append("rlon");
			ba.append("{");
			ba.append(this.radiusLon);
			ba.append("}");
			ba.append("}");
			return ba.toString();
		}
	}
}
