package app.dialog;

/**
 * Base of the dialog holders that DialogController creates by reflection from its dialogClass.
 */
public class DialogHolder {
}
