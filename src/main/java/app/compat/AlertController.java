package app.compat;

/** The params object of app.compat.AlertBuilder (AlertController.AlertParams); see DialogParams. */
public final class AlertController extends app.dialog.DialogParams {
}
