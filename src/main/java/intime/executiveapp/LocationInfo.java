package intime.executiveapp;

/**
 * One location sample as OffLineLocationData uploads it; Gson writes the fields under these names.
 */
public class LocationInfo {
    String latitude;
    String longitude;
    String date;
    String userSession;
    String location_index;
    String trackingType;
}
