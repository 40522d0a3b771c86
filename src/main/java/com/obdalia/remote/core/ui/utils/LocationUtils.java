package com.obdalia.remote.core.ui.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.obdalia.remote.core.R;

/**
 *
 * Utility permettant de créer des popup afin d'informer l'utilisateur que sa localisation est désactivée.
 *
 */
public class LocationUtils {

    //region Constants

    /** Clés de préférence */
    private static final String LOCALISATION_ASK_AGAIN_KEY = "loalisation_ask_again:";

    //endregion

    //region Methods

    /**
     * Retourne l'état enregistré de la case à cocher de la popup de localisation,
     * <code>true</code> si aucune valeur n'a été enregistrée.
     */
    public static Boolean isLocationUserAskAgainChecked(final Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key yields true. The getBoolean default is also true, so the result is never
        // null.
        if (sharedPreferences.contains(LOCALISATION_ASK_AGAIN_KEY)) {
            return sharedPreferences.getBoolean(LOCALISATION_ASK_AGAIN_KEY, true);
        }

        return true;
    }

    /**
     * Création de la popup informant que la localisation n'est pas activée. Elle permet:
     * -  Soit de rediriger sur les paramètres.
     * - Soit de continuer comme si de rien n'était.
     */
    public static AlertDialog getAlertToEnableLocation(final Context context) {
        // Inflated with no parent because the dialog hosts this view through setView.
        View checkBoxView = View.inflate(context, R.layout.alert_checkbox, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox);
        // The box's state is stored on every toggle, with a synchronous commit, whichever button
        // later closes the dialog.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean(LOCALISATION_ASK_AGAIN_KEY, isChecked)
                        .commit();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.localisation_not_enabled_title);

        // Not cancelable, so back or an outside tap cannot dismiss it. The user must pick one of
        // the two buttons.
        builder.setMessage(R.string.localisation_not_enabled_content)
                .setView(checkBoxView).setCancelable(false)
                .setPositiveButton(R.string.localisation_not_enabled_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent callGPSSettingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // NEW_TASK is required because the context may not be an Activity.
                        callGPSSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(callGPSSettingsIntent);

                        dialog.cancel();
                    }
                }).setNegativeButton(R.string.localisation_not_enabled_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // The dialog is returned unshown, so the caller must call show().
        return builder.create();
    }

    //endregion
}
