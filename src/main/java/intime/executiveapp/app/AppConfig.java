package intime.executiveapp.app;

import intime.executiveapp.PickupActivity;

/**
 * Fixed texts sent to the manager and the fare rates.
 */
public class AppConfig {

    public static final String EXECUTIVE_IDLE = "Updated Status :\nExecutive is idle.  ";
    public static final String EXECUTIVE_REJECTED_ORDER = "Updated Status :\nExecutive rejected the order.  ";

    /**
     * The charge for each km travelled at the given rate.
     */
    public static double perKmCharge(PickupActivity.Rate rate) {
        switch (rate) {
            case PREMIUM:
                return 15;
            case EXTRA_PREMIUM:
                return 20;
            default:
                return 10;
        }
    }
}
