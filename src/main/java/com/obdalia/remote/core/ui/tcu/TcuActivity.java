package com.obdalia.remote.core.ui.tcu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.obdalia.remote.core.R;
import com.obdalia.remote.core.ui.common.BaseFullscreenActivity;
import com.obdalia.remote.core.ui.settings.SettingsActivity;
import com.obdalia.remote.core.ui.utils.AnalyticsUtils;

/**
 *
 * Activité qui affiche les Conditions Générales.
 *
 * Trois modes d'affichage possibles:
 *
 * - <code>ACCEPT</code> si aucun extra n'est fourni.
 *
 * Une popup informe l'utilisateur de la mise à jour des conditions générales. Si l'utilisateur
 * clique sur le bouton accepter, l'activité se termine avec <code>RESULT_OK</code>. S'il clique
 * sur le bouton fermer, il reçoit un message l'informant qu'il doit accepter les CGU.
 *
 * - <code>ON_BOARDING</code> si l'extra <code>EXTRA_ON_BOARDING</code> est fourni.
 *
 * Si l'utilisateur clique sur le bouton accepter, il est redirigé sur l'écran
 * <code>SettingsActivity</code>. S'il clique sur le bouton fermer, l'activité se termine.
 *
 * - <code>READ</code> si l'extra <code>EXTRA_JUST_READ</code> est fourni.
 *
 * Les conditions générales sont affichées sans bouton accepter.
 *
 */
public class TcuActivity extends BaseFullscreenActivity {
    //region Enum

    /**
     * Comportements possibles de l'activité selon la façon dont elle a été lancée.
     */
    private enum TcuMode {
        /** L'utilisateur doit accepter les conditions générales. */
        ACCEPT,
        /**
         * L'utilisateur accepte les conditions générales par le biais d'une
         * page on Boarding.
         */
        ON_BOARDING,
        /**
         * L'utilisateur consulte les conditions générales sans avoir à les accepter.
         */
        READ
    }

    //endregion

    //region Constants

    public static final String EXTRA_ON_BOARDING = "TcuActivity.ON_BOARDING";
    public static final String EXTRA_JUST_READ = "TcuActivity.JUST_READ";

    //endregion

    //region Variables

    private TcuMode mode = TcuMode.ACCEPT;

    //endregion

    //region Listeners

    /**
     * Listener du fragment affichant les Tcu.
     *
     * Indique toutes les actions que l'utilisateur peut faire dans le fragment type click sur un
     * bouton
     */
    private final TcuFragment.TcuFragmentListener tcuListener = new TcuFragment.TcuFragmentListener() {
        /**
         * En mode <code>ACCEPT</code>, on affiche le message indiquant à l'utilisateur qu'il doit
         * valider les CGU. Dans les autres modes, on ferme l'activité.
         */
        @Override
        public void onClickToCloseTcu() {
            // Only ACCEPT keeps the activity open on close. Finishing without setResult leaves the
            // default RESULT_CANCELED, which the other modes accept.
            if (TcuMode.ON_BOARDING.equals(mode)) {
                finish();
            } else if (TcuMode.ACCEPT.equals(mode)) {
                showSimpleDialog(R.string.attention, R.string.you_need_to_accept_tcu);
            } else if (TcuMode.READ.equals(mode)) {
                finish();
            }
        }

        /**
         * On redirige l'utilisateur sur le premier écran de configuration de l'application en mode
         * on boarding, sinon on termine l'activité avec un résultat positif une fois qu'il a accepté
         * les conditions générales.
         */
        @Override
        public void onClickToAcceptTcu() {
            if (TcuMode.ON_BOARDING.equals(mode)) {
                Intent intent = new Intent(TcuActivity.this, SettingsActivity.class);
                // Passes the incoming intent's data URI on to SettingsActivity so it survives this
                // extra screen.
                intent.setData(getIntent() != null ? getIntent().getData() : null);
                startActivity(intent);
                finish();
            } else if (TcuMode.ACCEPT.equals(mode)) {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    //endregion

    //region Lifecycle

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_activity);

        // removing the ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Lecture des extras de l'activité.
        if (getIntent().getExtras() != null) {
            // The on-boarding extra is checked first, so it wins if both extras are present. Only
            // the key's presence counts, not its value. With no extras the mode stays ACCEPT.
            if (getIntent().getExtras().containsKey(EXTRA_ON_BOARDING)) {
                mode = TcuMode.ON_BOARDING;
            } else if (getIntent().getExtras().containsKey(EXTRA_JUST_READ)) {
                mode = TcuMode.READ;
            }
        }

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            // On affiche le fragment des conditions générales.
            TcuFragment tcuFragment = new TcuFragment();
            tcuFragment.setListener(tcuListener);
            if (TcuMode.READ.equals(mode)) {
                // This must be set before the transaction runs, because the fragment reads it only
                // once, when its activity is created.
                tcuFragment.setDisplayAcceptButton(false);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.container, tcuFragment).commit();
        } else {
            // The restored fragment gets its listener back and, in READ mode, its hidden button.
            TcuFragment tcuFragment = (TcuFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            tcuFragment.setListener(tcuListener);
            tcuFragment.setDisplayAcceptButton(!TcuMode.READ.equals(mode));
        }

        // Analytics.
        sendAnalyticsScreen(AnalyticsUtils.CGU_SCREEN_NAME);
    }

    /**
     * Affiche la popup de présentation des CGU si nécessaire
     */
    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so in ACCEPT mode this popup appears
        // each time the screen becomes visible again.
        if (TcuMode.ACCEPT.equals(mode)) {
            showSimpleDialog(R.string.new_tcu, R.string.tcu_updated);
        }
    }

    //endregion

    //region Utils methos

    private void showSimpleDialog(final int title, final int message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The empty handler is enough, since an AlertDialog button dismisses the
                    // dialog by itself.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // close dialog
                    }
                });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    //endregion
}
