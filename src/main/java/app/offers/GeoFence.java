/*
 * Circular geographic area read from the JSON keys lat, long and radius. It tests whether a point
 * lies inside the circle using a great-circle distance.
 */
package app.offers;

import org.json.JSONObject;

public class GeoFence {
    private double latitude;
    private double longitude;
    private double radius;

    /**
     * A null object leaves all three values at 0.0. A missing key gives NaN from optDouble, and a
     * NaN radius makes isWithinRadius return false for every point.
     */
    public GeoFence(JSONObject object) {
        if (object != null) {
            this.latitude = object.optDouble("lat");
            this.longitude = object.optDouble("long");
            this.radius = object.optDouble("radius");
        }
    }

    // Haversine distance in meters, combined with the elevation difference
    public static double distanceMeters(double lat1, double lat2, double lon1, double lon2, double elev1, double elev2) {
        // Earth radius in kilometres; the multiplication by 1000 below turns the result into
        // metres.
        double R = 6371;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = R * c * 1000; // convert to meters
        double height = elev1 - elev2;
        // Combines surface and height distances as the sides of a right triangle. For example,
        // points 300 m apart with a 400 m height difference give sqrt(90000 + 160000) = 500 m.
        distance = Math.pow(distance, 2) + Math.pow(height, 2);
        return Math.sqrt(distance);
    }

    public boolean isWithinRadius(double latitude, double longitude) {
        // Argument order is lat1, lat2, lon1, lon2, and both elevations are 0, so only surface
        // distance counts. The radius is compared directly with this distance in metres.
        double distance = distanceMeters(this.getLatitude(), latitude, this.getLongitude(), longitude, 0d, 0d);
        return distance <= this.getRadius();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }
}
