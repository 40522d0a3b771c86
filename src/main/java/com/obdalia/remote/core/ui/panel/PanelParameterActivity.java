/*
 * Shows the parameters of one delegation, here a single geofencing toggle, and writes each change
 * straight back to that delegation. On first creation the document comes from the intent, and on
 * recreation it comes from saved state. The delegation id is always read from the launching intent
 * and resolved through the document's managed object context. Without a delegation the activity
 * finishes before any layout is set. Up navigation returns to the home screen for the same
 * document.
 */
package com.obdalia.remote.core.ui.panel;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CompoundButton;

import com.obdalia.remote.core.AssertUtils;
import com.obdalia.remote.core.R;
import com.obdalia.remote.core.model.Delegation;
import com.obdalia.remote.core.service.IMADocument;
import com.obdalia.remote.core.ui.common.BaseActivity;
import com.obdalia.remote.core.ui.home.HomeActivity;
import com.obdalia.remote.core.ui.utils.AnalyticsUtils;
import com.selvara.logutils.Log;
import com.selvara.orm.ManagedObjectContext;

public class PanelParameterActivity extends BaseActivity {

    private static final String EXTRA_DOCUMENT = "document";
    private static final String EXTRA_DELEGATION_ID = "PanelParameterActivity.EXTRA_DELEGATION_ID";

    private IMADocument document;
    private Delegation delegation = null;

    /**
     * Builds the launch intent; the document is stored as a parcelable and the delegation only by
     * its id, so a null delegation fails here rather than in the activity.
     */
    public static Intent makeIntent(Context context, IMADocument document, Delegation delegation) {
        final Intent intent = new Intent(context, PanelParameterActivity.class);
        intent.putExtra(EXTRA_DOCUMENT, document);
        intent.putExtra(EXTRA_DELEGATION_ID, delegation.getId());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // must be done before onCreate
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) { // restoration
            document = savedInstanceState.getParcelable(EXTRA_DOCUMENT);
            AssertUtils.precondition((document != null), "document should not be null on restoration");
        } else { // creation
            document = getIntent().getParcelableExtra(EXTRA_DOCUMENT);
            AssertUtils.precondition((document != null), "document should not be null on creation");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ManagedObjectContext managedObjectContext = this.document.getManagedObjectContext();

        // The id is read from the intent even on recreation, because the launching intent outlives
        // it. It is turned into an object URI for the "Delegation" entity and fetched from the
        // context, and the result is checked for null below.
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey(EXTRA_DELEGATION_ID))) {
            final Long delegationId = getIntent().getExtras().getLong(EXTRA_DELEGATION_ID);
            this.delegation = (Delegation) managedObjectContext.getObject(
                    managedObjectContext.getPersistentStoreCoordinator().getUri("Delegation", delegationId.longValue()));
        }

        // Finishing happens before setContentView, so the return is needed to skip the view
        // lookups below, which would find no views.
        if (this.delegation == null) {
            Log.e(this.getClass().getName(), "cannot open parameters without a delegation.");
            finish();
            return;
        }

        setContentView(R.layout.panel_parameter_screen);

        getSupportActionBar().setTitle(R.string.parameters_title);
        sendAnalyticsScreen(AnalyticsUtils.PANEL_PARAMETER_SCREEN_NAME);

        final CompoundButton geofencingToggle = findViewById(R.id.geofencing_enabled_toggle);
        // A null flag counts as disabled. The state is set before the listener is attached, so
        // showing the stored value does not trigger a save.
        geofencingToggle.setChecked(((this.delegation.getLocalGeofencingEnabled() != null) && this.delegation.getLocalGeofencingEnabled()));
        geofencingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                delegation.setLocalGeofencingEnabled(isChecked);
                delegation.save();

                // Turning geofencing off cancels the notification whose id is the hash code of the
                // delegation token; for example, a token "abc" gives id 96354.
                if (!isChecked) {
                    final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(delegation.getToken().hashCode());
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_DOCUMENT, document);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Up goes to the home screen for this document: CLEAR_TOP reuses a home activity already
        // in the task and drops those above it, and finish() removes this one as well. Other items
        // return false so default handling still runs.
        if (id == android.R.id.home) {
            final Intent intent = HomeActivity.makeIntent(this, document);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return false;
    }

}
