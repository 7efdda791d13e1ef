package intime.executiveapp.POJO;

import java.util.List;

/**
 * The Directions answer, with only the fields the app reads.
 */
public class Example {

    public List<Route> routes;

    public static class Route {
        public List<Leg> legs;
    }

    public static class Leg {
        public Distance distance;
        public String end_address;
    }

    public static class Distance {
        /** Metres. */
        public int value;
    }
}
