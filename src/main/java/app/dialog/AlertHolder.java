package app.dialog;

/**
 * Base of the alert holders that DialogLocationTracker creates by reflection from its alertClass.
 */
public class AlertHolder {
}
