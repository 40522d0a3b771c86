/*
 * Displays one delegation's alarm panel: its status, its picture, an optional branding logo, and
 * three buttons that switch it partially on, completely on, or off. onCreate finds the delegation
 * from an id or a token in the launch intent and finishes if neither resolves to one. onResume
 * reads partial support and then the panel state. Each successful panel read schedules another
 * read 30 seconds later while the screen is resumed, and a connectivity broadcast restarts this.
 * Each remote operation keeps its running future in a field. While any of these fields is set, the
 * buttons stay disabled, and a repeated call returns the same future.
 */
package com.obdalia.remote.core.ui.panel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.snackbar.Snackbar;
import com.obdalia.remote.core.AssertUtils;
import com.obdalia.remote.core.R;
import com.obdalia.remote.core.model.Delegation;
import com.obdalia.remote.core.model.Panel;
import com.obdalia.remote.core.service.IMADocument;
import com.obdalia.remote.core.ui.common.BaseActivity;
import com.obdalia.remote.core.ui.common.BitmapRotationHelper;
import com.obdalia.remote.core.ui.common.picture.PicturePickerController;
import com.obdalia.remote.core.ui.home.HomeActivity;
import com.obdalia.remote.core.ui.utils.AnalyticsUtils;
import com.obdalia.remote.core.ui.utils.NetworkUtils;
import com.selvara.logutils.Log;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.rest2.Future;
import com.selvara.rest2.ServiceFuture;
import com.squareup.picasso.Picasso;

import java.io.InputStream;

/**
 * Shows the details of a panel, allows to read the state of it.
 */
public class PanelDetailsActivity extends BaseActivity {
    /**
     * Key under which the document is passed in the intent and also saved in the instance state.
     */
    private static final String EXTRA_DOCUMENT = "document";
    /**
     * Key under which the picture picker controller is saved, so a pick that is in progress
     * survives recreation.
     */
    private static final String EXTRA_PICTURE_PICKER_CONTROLLER = "picturePickerController";
    /**
     * Intent extra holding a delegation id. onCreate tries it before the token.
     */
    private static final String EXTRA_DELEGATION_ID = "PanelDetailsActivity.EXTRA_DELEGATION_ID";
    /**
     * Intent extra holding a delegation token. onCreate uses it only when the id lookup yields
     * nothing.
     */
    private static final String EXTRA_DELEGATION_TOKEN = "PanelDetailsActivity.EXTRA_DELEGATION_TOKEN";
    /**
     * Multiplied by 1000 when posted, so a refresh is scheduled 30000 ms after a successful read.
     */
    private static final int AUTO_REFRESH_DELAY = 30; // In seconds

    private ProgressBar progressBar = null;
    /**
     * Gives access to the managed object context and to the remote read and update calls for the
     * panel.
     */
    private IMADocument document;
    /**
     * Resolved in onCreate from the intent extras. It is not saved in the instance state, so it is
     * looked up again on each creation.
     */
    private Delegation delegation = null;
    private PicturePickerController picturePickerController = null;

    /**
     * Carries only the document. onCreate resolves a delegation solely from the id or token
     * extras, which this intent does not set.
     */
    @NonNull
    public static Intent makeIntent(Context context, IMADocument document) {
        Intent intent = new Intent(context, PanelDetailsActivity.class);
        intent.putExtra(PanelDetailsActivity.EXTRA_DOCUMENT, document);
        return intent;
    }

    /**
     * The token is resolved later through Delegation.getDelegationFromToken against the document's
     * context.
     */
    @NonNull
    public static Intent makeIntent(Context context, IMADocument document, String token) {
        Intent intent = new Intent(context, PanelDetailsActivity.class);
        intent.putExtra(PanelDetailsActivity.EXTRA_DOCUMENT, document);
        intent.putExtra(PanelDetailsActivity.EXTRA_DELEGATION_TOKEN, token);
        return intent;
    }

    /**
     * Only the delegation's id is passed. onCreate fetches the object again from the document's
     * managed object context.
     */
    @NonNull
    public static Intent makeIntent(Context context, IMADocument document, Delegation delegation) {
        Intent intent = new Intent(context, PanelDetailsActivity.class);
        intent.putExtra(PanelDetailsActivity.EXTRA_DOCUMENT, document);
        intent.putExtra(PanelDetailsActivity.EXTRA_DELEGATION_ID, delegation.getId());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, so this call comes
        // before super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        this.sendAnalyticsScreen(AnalyticsUtils.PANEL_DETAIL_SCREEN_NAME);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setLogo(R.color.transparent);

        // On recreation, the document and the picker controller come from the saved state. On
        // first creation, the document comes from the intent and a new controller is made.
        if (savedInstanceState != null) {
            this.document = savedInstanceState.getParcelable(PanelDetailsActivity.EXTRA_DOCUMENT);
            AssertUtils.precondition(this.document != null, "document should not be null on restoration");

            this.picturePickerController = savedInstanceState.getParcelable(PanelDetailsActivity.EXTRA_PICTURE_PICKER_CONTROLLER);
        } else {
            this.document = this.getIntent().getParcelableExtra(PanelDetailsActivity.EXTRA_DOCUMENT);
            AssertUtils.precondition(this.document != null, "document should not be null on creation");

            this.picturePickerController = new PicturePickerController();
        }

        ManagedObjectContext mocContext = this.document.getManagedObjectContext();

        // The delegation extras are read from the launch intent even on recreation, since the
        // intent is kept across recreation.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey(PanelDetailsActivity.EXTRA_DELEGATION_ID)) {
            Long delegationId = this.getIntent().getExtras().getLong(PanelDetailsActivity.EXTRA_DELEGATION_ID);
            // The lookup URI is built from the entity name and the id, then the object is fetched
            // from the document's context.
            this.delegation = (Delegation) mocContext.getObject(mocContext.getPersistentStoreCoordinator().getUri("Delegation", delegationId));
        }

        if (this.delegation == null && this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey(PanelDetailsActivity.EXTRA_DELEGATION_TOKEN)) {
            this.delegation = Delegation.getDelegationFromToken(mocContext, this.getIntent().getExtras().getString(PanelDetailsActivity.EXTRA_DELEGATION_TOKEN));
        }

        // Finishing inside onCreate makes the system skip onStart, onResume and onPause and go
        // straight to onDestroy. The return keeps the rest of setup from using a null delegation.
        if (this.delegation == null) {
            Log.e(this.getClass().getName(), "cannot open details without a delegation.");
            this.finish();
            return;
        }

        this.setContentView(R.layout.panel_details_screen);

        ViewGroup brandingLogoLayout = this.findViewById(R.id.branding_logo_layout);
        ImageView brandingImageView = this.findViewById(R.id.branding_image_view);
        // The logo area appears only when the delegation has a panel that carries a branding logo
        // URL. The image is then loaded asynchronously by Picasso.
        if (this.delegation.getPanel() != null && this.delegation.getPanel().getBrandingLogoUrl() != null) {
            brandingLogoLayout.setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load(this.delegation.getPanel().getBrandingLogoUrlString())
                    .into(brandingImageView);
        } else {
            brandingLogoLayout.setVisibility(View.GONE);
        }

        this.getSupportActionBar().setTitle(this.delegation.getNickname());

        this.progressBar = this.findViewById(R.id.panel_details_progress_bar);

        // The controller restored from saved state keeps the pick it is waiting for.
        if (this.picturePickerController == null) {
            this.picturePickerController = new PicturePickerController();
        }
        // A picked picture is stored as a URI string on the delegation and persisted. syncPanelUI
        // then loads it from that URI. Cancelled and failed picks are ignored.
        this.picturePickerController.setCallback(new PicturePickerController.PicturePickerHandler() {
            @Override
            public void didPickPicture(InputStream pictureStream, Uri imageUri) {
                PanelDetailsActivity.this.delegation.setPictureUriString(imageUri.toString());
                PanelDetailsActivity.this.delegation.save();

                PanelDetailsActivity.this.syncPanelUI();
            }

            @Override
            public void didCancelPickPicture() {

            }

            @Override
            public void didFailToPickPicture(Exception exception) {

            }
        });
        this.panelImageView = this.findViewById(R.id.panel_image);
        this.panelImageView.setEnabled(this.picturePickerController != null);
        this.panelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the pick. The result arrives in onActivityResult, which hands it to the
                // controller, and the controller in turn calls the callback above.
                PanelDetailsActivity.this.picturePickerController.takePicture(PanelDetailsActivity.this);
            }
        });

        this.panelStatusTextView = this.findViewById(R.id.panel_status_text);
        this.panelStatusImageView = this.findViewById(R.id.panel_status_image);

        this.alarmOnPartiallyButton = this.findViewById(R.id.btn_alarm_switch_on_partially);
        // Button labels are shown as written rather than in upper case.
        this.setAllCapsOfTextView(this.alarmOnPartiallyButton, false);
        this.alarmOnPartiallyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PanelDetailsActivity.this.switchOnPartially();
            }
        });

        this.alarmOnCompletelyButton = this.findViewById(R.id.btn_alarm_switch_on_completely);
        this.setAllCapsOfTextView(this.alarmOnCompletelyButton, false);
        this.alarmOnCompletelyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PanelDetailsActivity.this.switchOnCompletely();
            }
        });

        this.alarmOffButton = this.findViewById(R.id.btn_alarm_switch_off);
        this.setAllCapsOfTextView(this.alarmOffButton, false);
        this.alarmOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PanelDetailsActivity.this.switchOff();
            }
        });

        // Shows or hides the offline banner based on the network state at creation.
        this.checkReachability();

        // Until a remote read completes, the panel is shown as unknown, so every action button
        // stays disabled. The reset is persisted. A delegation without a panel has no state.
        if (this.delegation.getPanel() != null) {
            this.delegation.getPanel().setState(Panel.PanelState.STATE_UNKNOWN);
            this.delegation.getPanel().save();
        } else {
            // syncPanelUI leaves the buttons alone then: nothing can be switched.
            this.syncActionButtons();
        }
        this.syncPanelUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the document and the controller are saved. The delegation is re-resolved from the
        // intent extras in onCreate.
        super.onSaveInstanceState(outState);

        outState.putParcelable(PanelDetailsActivity.EXTRA_DOCUMENT, this.document);
        outState.putParcelable(PanelDetailsActivity.EXTRA_PICTURE_PICKER_CONTROLLER, this.picturePickerController);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Partial support is read first so the buttons are enabled correctly when the panel state
        // arrives. That read also starts the auto-refresh. Without a panel there is nothing to read.
        if (this.delegation.getPanel() != null && NetworkUtils.isReachable(this)) {
            // The progress bar is shown before the read starts. readPartialState then stores its
            // future and resyncs, which disables the buttons.
            this.setRemoteOperationInProgress(true);

            this.readPartialState().onComplete(new Future.OnCompleteListener() {
                @Override
                public void onComplete() {
                    // The onComplete listener also runs when the partial read fails, so the panel
                    // state is still read. In that case partialSupported keeps its earlier value.
                    PanelDetailsActivity.this.readPanelState();
                    // The progress bar hides once the partial read ends, while the panel read may
                    // still be running. The buttons stay disabled because readingPanelFuture is
                    // set.
                    PanelDetailsActivity.this.setRemoteOperationInProgress(false);
                }
            });
        } else if (this.delegation.getPanel() != null) {
            this.delegation.getPanel().setState(Panel.PanelState.STATE_UNKNOWN);
            this.delegation.getPanel().save();
            this.syncPanelUI();
        }

        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on every resume and unregistered in onPause, so connectivity changes are
        // handled only while the screen is in the foreground.
        this.registerReceiver(this.connectivityReceiver, filter);
    }

    /**
     * Removes only a refresh that is scheduled but has not run yet. A read already in flight
     * carries on.
     */
    private void stopAutoRefresh() {
        this.mainThreadHandler.removeCallbacks(PanelDetailsActivity.this.refreshRunnable);
    }

    @Override
    public void onPause() {
        // A read still in flight when the screen pauses will not reschedule, because its response
        // handler checks for the RESUMED state.
        this.stopAutoRefresh();
        this.unregisterReceiver(this.connectivityReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        this.stopAutoRefresh();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (this.picturePickerController != null) {
            // Lets the controller match its own request code and report the picked picture through
            // the callback.
            this.picturePickerController.handleOnActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Up opens HomeActivity with the same document. CLEAR_TOP removes the activities above an
        // existing home instance in the task, and this screen is finished.
        if (itemId == android.R.id.home) {
            Intent backHomeIntent = HomeActivity.makeIntent(this, this.document);
            backHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(backHomeIntent);
            this.finish();
            return true;
        }

        return false;
    }

    /**
     * Shows the offline banner when NetworkUtils reports no reachability and hides it otherwise.
     */
    private void checkReachability() {
        boolean isReachable = NetworkUtils.isReachable(this);
        TextView noReachabilityTextView = this.findViewById(R.id.no_reachability_text);
        noReachabilityTextView.setVisibility(isReachable ? View.GONE : View.VISIBLE);
    }

    private ImageView panelImageView = null;
    private TextView panelStatusTextView = null;
    private ImageView panelStatusImageView = null;

    private Button alarmOnPartiallyButton = null;
    private Button alarmOnCompletelyButton = null;
    private Button alarmOffButton = null;

    /**
     * Maps the panel state to a label, an icon and a colour resource, then syncs the buttons and
     * the picture. Any state other than off, partially on or completely on, including unknown,
     * gets the unknown look. Without a panel, it returns early and changes nothing.
     */
    private void syncPanelUI() {
        Panel panel = this.delegation.getPanel();
        if (panel == null) {
            return;
        }

        String stateString = null;
        Drawable stateImage = null;
        int stateColor = 0;

        switch (panel.getState()) {
            case STATE_OFF:
                stateString = this.getString(R.string.panel_status_off);
                stateImage = this.getResources().getDrawable(R.drawable.icn_state_alarm_inactive_110x110);
                stateColor = R.color.ima_state_inactive;
                break;
            case STATE_ON_COMPLETELY:
                stateString = this.getString(R.string.panel_status_on_completely);
                stateImage = this.getResources().getDrawable(R.drawable.icn_state_alarm_active_110x110);
                stateColor = R.color.ima_state_active;
                break;
            case STATE_ON_PARTIALLY:
                stateString = this.getString(R.string.panel_status_on_partially);
                stateImage = this.getResources().getDrawable(R.drawable.icn_state_alarm_half_active_110x110);
                stateColor = R.color.ima_state_active_partial;
                break;
            default:
                stateString = this.getString(R.string.panel_status_unknown);
                stateImage = this.getResources().getDrawable(R.drawable.icn_state_alarm_unknown_110x110);
                stateColor = R.color.DarkGray;
                break;
        }

        this.panelStatusTextView.setText(stateString);
        // stateColor holds a colour resource id, which has to be resolved before it is applied.
        this.panelStatusTextView.setTextColor(this.getResources().getColor(stateColor));
        this.setBackgroundOfView(this.panelStatusImageView, stateImage);

        this.syncActionButtons();

        // The house placeholder is shown when there is no picture URI or when loading from that
        // URI fails.
        if (this.delegation.getPictureUri() != null) {
            if (!BitmapRotationHelper.loadBitmapIntoImageView(this, this.panelImageView, this.delegation.getPictureUri())) {
                this.panelImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.img_placeholder_house_193x110));
            }
        } else {
            this.panelImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.img_placeholder_house_193x110));
        }
    }

    /**
     * Every button needs the network to be reachable, no read or switch running, and the
     * delegation to be in its region. The two switch-on buttons also need STATE_OFF, and the off
     * button needs either on state. The partial button also needs partialSupported to be exactly
     * TRUE. Example: while the state is unknown, all three buttons are disabled.
     */
    protected void syncActionButtons() {
        Panel panel = this.delegation.getPanel();
        // A null value, meaning not read yet or never read successfully, counts as unsupported.
        boolean isPartialSupported = this.partialSupported != null && this.partialSupported;
        boolean isActionPossible = NetworkUtils.isReachable(this)
                && this.readingPanelFuture == null
                && this.readingPartialStateFuture == null
                && this.switchingPartialStateFuture == null
                && this.delegation.getIsInRegion();

        this.alarmOnPartiallyButton.setEnabled(isPartialSupported && isActionPossible && panel != null && panel.getState() == Panel.PanelState.STATE_OFF);
        this.alarmOnCompletelyButton.setEnabled(isActionPossible && panel != null && panel.getState() == Panel.PanelState.STATE_OFF);
        this.alarmOffButton.setEnabled(isActionPossible && panel != null && (panel.getState() == Panel.PanelState.STATE_ON_PARTIALLY || panel.getState() == Panel.PanelState.STATE_ON_COMPLETELY));
    }

    /***********************************************************************************************
     * Remote operations
     **********************************************************************************************/

    private void setRemoteOperationInProgress(boolean isInProgress) {
        this.syncActionButtons();
        this.progressBar.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * Each switch method shows the progress bar and hides it when the switch future completes,
     * whether on success or on error.
     */
    private void switchOnPartially() {
        this.setRemoteOperationInProgress(true);
        this.switchPanelState(Panel.PanelState.STATE_ON_PARTIALLY)
                .onComplete(new Future.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        PanelDetailsActivity.this.setRemoteOperationInProgress(false);
                    }
                });
    }

    private void switchOnCompletely() {
        this.setRemoteOperationInProgress(true);
        this.switchPanelState(Panel.PanelState.STATE_ON_COMPLETELY)
                .onComplete(new Future.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        PanelDetailsActivity.this.setRemoteOperationInProgress(false);
                    }
                });
    }

    private void switchOff() {
        this.setRemoteOperationInProgress(true);
        this.switchPanelState(Panel.PanelState.STATE_OFF)
                .onComplete(new Future.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        PanelDetailsActivity.this.setRemoteOperationInProgress(false);
                    }
                });
    }

    /**
     * The running instance of {@link #readPanelState}
     */
    private Future<Panel> readingPanelFuture = null;

    /**
     * Bound to the main looper, so the scheduled refresh runs on the UI thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs one panel read. That read schedules the next one only if it succeeds.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            PanelDetailsActivity.this.readPanelState();
        }
    };

    /**
     * Read the panel state from remote
     *
     * @return An instance of {Future} that succeeds once the panel state is received, or fails if an http error occur.
     */
    private Future<Panel> readPanelState() {
        // There's already an operation in progress, return its future instance to avoid having
        // two instance of this operation running.
        if (this.readingPanelFuture != null) {
            return this.readingPanelFuture;
        }

        // Removes any scheduled refresh, so a read started by a switch or a connectivity change is
        // not followed by a duplicate timed read.
        this.stopAutoRefresh();

        // Expects the delegation to have a panel. Every caller either checks for one or runs only
        // from a button that a panel-less delegation never enables.
        this.readingPanelFuture = this.document.readPanelState(this.delegation.getPanel().getPk())
                .onComplete(new Future.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        // The future field is cleared before the UI resync, so the buttons can be
                        // enabled again.
                        PanelDetailsActivity.this.readingPanelFuture = null;
                        PanelDetailsActivity.this.syncPanelUI();
                    }
                })
                .onResponse(new Future.OnResponseListener<Panel>() {
                    @Override
                    public void onResponse(Panel panel) {
                        // Removing any pending refresh before posting the new one keeps at most
                        // one timed read queued.
                        PanelDetailsActivity.this.stopAutoRefresh();
                        // Refreshes again in AUTO_REFRESH_DELAY seconds. Only a success on a screen still in
                        // the foreground reschedules, so after an error or a pause polling stops
                        // until onResume or a connectivity change.
                        if (PanelDetailsActivity.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            PanelDetailsActivity.this.mainThreadHandler.postDelayed(PanelDetailsActivity.this.refreshRunnable, AUTO_REFRESH_DELAY * 1000);
                        }
                    }
                })
                .onError(new Future.OnErrorListener() {
                    @Override
                    public void onError(Exception error) {
                        // A 401 is shown as the persistent snackbar. Any other error gets a short
                        // toast.
                        if (!PanelDetailsActivity.this.handleResponseException(error)) {
                            Toast.makeText(PanelDetailsActivity.this, R.string.panel_status_read_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // Resyncing after the future is stored disables the buttons for as long as the read runs.
        this.syncActionButtons();

        return this.readingPanelFuture;
    }

    /**
     * The running instance of {@link #readPartialState}
     */
    private Future<Boolean> readingPartialStateFuture = null;

    /**
     * Holds the last successful partial-support read. It starts as null, and a failed read leaves
     * it unchanged.
     */
    private Boolean partialSupported = null;

    /**
     * Reads the partial support state for the delegation.
     *
     * @return An instance of {Future} that succeeds when the partial support state has been read, fails if an HTTP error happens.
     */
    private Future<Boolean> readPartialState() {
        // There's already an operation in progress, return its future instance to avoid having
        // two instance of this operation running.
        if (this.readingPartialStateFuture != null) {
            return this.readingPartialStateFuture;
        }

        this.readingPartialStateFuture = this.document.readPanelPartialSupport(this.delegation.getPanel().getPk())
                .onComplete(new Future.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        // Cleared before the full UI resync, so the buttons reflect the new
                        // support value.
                        PanelDetailsActivity.this.readingPartialStateFuture = null;
                        PanelDetailsActivity.this.syncPanelUI();
                    }
                })
                .onResponse(new Future.OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean object) {
                        // The value is stored as received. A null response still counts as
                        // unsupported.
                        PanelDetailsActivity.this.partialSupported = object;
                    }
                })
                .onError(new Future.OnErrorListener() {
                    @Override
                    public void onError(Exception error) {
                        if (!PanelDetailsActivity.this.handleResponseException(error)) {
                            Toast.makeText(PanelDetailsActivity.this, R.string.panel_status_read_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // Disables the buttons while the read is running.
        this.syncActionButtons();

        return this.readingPartialStateFuture;
    }

    /**
     * The running instance of {@link #switchPanelState}
     */
    private Future<Panel> switchingPartialStateFuture = null;

    /**
     * Switches the panel state to a target state, then reads the panel state back from remote.
     *
     * @param targetPanelState The target panel state.
     * @return A future that succeeds when the state switch has been registered, fails if an HTTP error occurs.
     */
    private Future<Panel> switchPanelState(final Panel.PanelState targetPanelState) {
        // There's already an operation in progress, return its future instance to avoid having
        // two instance of this operation running.
        if (this.switchingPartialStateFuture != null) {
            return this.switchingPartialStateFuture;
        }

        // A separate future is created and settled by hand, so the caller's future completes only
        // after both the update and the read-back have finished.
        this.switchingPartialStateFuture = new ServiceFuture.Factory().make();

        // The local target state is converted to its remote value before the update request is
        // sent.
        this.document.updatePanelState(this.delegation.getPanel().getPk(), Panel.getRemoteStateFromLocalValue(targetPanelState))
                .onResponse(new Future.OnResponseListener<Panel>() {
                    @Override
                    public void onResponse(Panel object) {
                        // If a panel read is already running, its future is reused, and the switch
                        // settles with that read's result.
                        PanelDetailsActivity.this.readPanelState()
                                .onResponse(new Future.OnResponseListener<Panel>() {
                                    @Override
                                    public void onResponse(Panel object) {
                                        PanelDetailsActivity.this.switchingPartialStateFuture.succeed(object);
                                    }
                                })
                                .onError(new Future.OnErrorListener() {
                                    @Override
                                    public void onError(Exception error) {
                                        // A failed read-back has its message shown by
                                        // readPanelState. Here the failure is only passed on to
                                        // the caller.
                                        PanelDetailsActivity.this.switchingPartialStateFuture.fail(error);
                                    }
                                });
                    }
                })
                .onError(new Future.OnErrorListener() {
                    @Override
                    public void onError(Exception error) {
                        // Update failures are reported here, with the snackbar for a 401 or a
                        // toast otherwise, before the caller's future fails.
                        if (!PanelDetailsActivity.this.handleResponseException(error)) {
                            Toast.makeText(PanelDetailsActivity.this, R.string.panel_status_update_error, Toast.LENGTH_SHORT).show();
                        }

                        PanelDetailsActivity.this.switchingPartialStateFuture.fail(error);
                    }
                });

        // Completion, on success or failure, clears the field and re-enables whichever buttons the
        // current state allows.
        this.switchingPartialStateFuture.onComplete(new Future.OnCompleteListener() {
            @Override
            public void onComplete() {
                PanelDetailsActivity.this.switchingPartialStateFuture = null;
                PanelDetailsActivity.this.syncActionButtons();
            }
        });

        // Disables the buttons as soon as the switch starts.
        this.syncActionButtons();

        return this.switchingPartialStateFuture;
    }

    /**
     * @return true if the error has been handled, false otherwise.
     */
    private Boolean handleResponseException(Exception error) {
        // Only a 401 is treated as handled. The snackbar says the delegation is invalid and stays
        // until its action is used.
        if (this.is401Error(error)) {
            Snackbar bar = Snackbar.make(findViewById(android.R.id.content), R.string.invalid_delegation, Snackbar.LENGTH_INDEFINITE);
            TextView tv = bar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(ContextCompat.getColor(this, R.color.White));
            // setTextSize with a plain float uses scaled pixels, so this is 17 sp.
            tv.setTextSize(17);
            bar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.ima_blue_color));
            bar.setActionTextColor(ContextCompat.getColor(this, R.color.ima_state_active_partial));
            bar.setAction(R.string.close, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing the snackbar leaves for the home screen with the same document.
                    PanelDetailsActivity.this.presentHomeActivity(PanelDetailsActivity.this.document);
                }
            });
            bar.show();

            // Returning true tells callers to skip their toast.
            return true;
        }

        return false;
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to false, which is treated as connected.
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            // The buttons and banner are resynced on every change. Reachability is read again from
            // NetworkUtils rather than taken from the extra.
            PanelDetailsActivity.this.syncActionButtons();
            PanelDetailsActivity.this.checkReachability();
            // When connected and a panel exists, support is read first and then the state, the
            // same order as in onResume. readPartialState returns the running future if one is
            // already in progress.
            if (!noConnectivity && PanelDetailsActivity.this.delegation.getPanel() != null) {
                PanelDetailsActivity.this.readPartialState().onComplete(new Future.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        // Once the connectivity is back again, we refresh the state right away
                        // This will also restart the refreshment mechanism.
                        PanelDetailsActivity.this.readPanelState();
                    }
                });
            }
        }
    };
}
