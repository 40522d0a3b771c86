/*
 * Shows the delegation behind a redeem token and lets the user redeem it under a nickname.
 * onCreate resolves the document from the saved state, the intent extra or the service's current
 * document, and the token from the intent extra or else the host of the data URI, then builds the
 * views and calls reloadData. reloadData shows any local copy at once and asks the document to
 * read the delegation remotely. On success, didEndRemoteReadSuccessfully reloads it from the local
 * store, and setState switches among four exclusive layouts. confirm redeems remotely and records
 * the nickname locally; the buttons and a successful redeem all leave through close.
 */
package com.obdalia.remote.core.ui.delegation.redeem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdalia.remote.core.AssertUtils;
import com.obdalia.remote.core.R;
import com.obdalia.remote.core.model.Delegation;
import com.obdalia.remote.core.service.IMADocument;
import com.obdalia.remote.core.service.IMAService;
import com.obdalia.remote.core.ui.TransientActivity;
import com.obdalia.remote.core.ui.common.BaseFullscreenActivity;
import com.obdalia.remote.core.ui.home.HomeActivity;
import com.obdalia.remote.core.ui.utils.AnalyticsUtils;
import com.selvara.logutils.Log;
import com.selvara.rest2.Future;
import com.selvara.rest2.ServiceFuture;

/**
 * The Delegation redeem screen.
 * Given a redeem token, this screen fetches information about the delegation. The
 * user can enter a nickname for the delegation and then can confirm or cancel the
 * redeem.
 */
public class DelegationRedeemActivity extends BaseFullscreenActivity {

    /**
     * Each value selects exactly one layout in setState. ERROR_404 is used only when the remote
     * read answers HTTP 404; ERROR is used when no delegation is available for any other reason.
     */
    private enum State {
        ERROR,
        ERROR_404,
        LOADING,
        DATA
    }

    /**
     * The same "document" key serves the intent extra and the saved instance state, and
     * HomeActivity uses the same string for its own extra.
     */
    private static final String EXTRA_DOCUMENT = "document";

    private static final String EXTRA_DELEGATION_TOKEN = "DelegationRedeemActivity.token";

    /**
     * Starts at DATA, so a first setState(DATA) changes nothing and the layouts keep the
     * visibility set in the XML until a different state is set.
     */
    private State state = State.DATA;

    private String token = null;

    private Delegation delegation = null;

    private IMADocument document;

    private View dataLayout = null;

    private View loadingLayout = null;

    private View errorLayout = null;

    private View error404Layout = null;

    private TextView ownerTextView = null;

    private TextView addressTextView = null;

    private EditText nicknameEditText = null;

    private Button confirmButton = null;

    private Button cancelButton = null;

    private Button closeButton = null;

    private ProgressBar spinner = null;

    /**
     * onCreate reads both extras back, so a screen launched with this intent does not need a data
     * URI to find its token.
     */
    public static Intent makeIntent(final Context context, final IMADocument document, final String token) {
        final Intent result = new Intent(context, DelegationRedeemActivity.class);
        result.putExtra(EXTRA_DOCUMENT, document);
        result.putExtra(EXTRA_DELEGATION_TOKEN, token);
        return result;
    }

    /**
     * Passes this intent's data URI unchanged to TransientActivity and finishes this screen.
     */
    private void presentHomeActivity() {
        final Intent intent = new Intent(this, TransientActivity.class);
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }


    /**
     * Create the view and retrieve the token contained in the intent.
     */
    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        sendAnalyticsScreen(AnalyticsUtils.DELEGATION_REDEEM_SCREEN_NAME);

        // Returns before any view is inflated, so none of the view fields are assigned on this
        // path.
        if (!IMAService.getInstance().isReady()) {
            // user not logged in, open onboarding activity
            Log.i(getClass().getName(), "not logged in, open onboarding activity");
            this.presentHomeActivity();
            return;
        }

        // After recreation the document must come from the saved bundle. On a first launch a
        // missing extra, as in a launch from a deep link, falls back to the service's current
        // document.
        if (state != null) {
            this.document = state.getParcelable(EXTRA_DOCUMENT);
            AssertUtils.precondition(this.document != null, "document should not be null on restoration");
        } else {
            this.document = this.getIntent().getParcelableExtra(EXTRA_DOCUMENT);
            if (this.document == null) {
                this.document = IMAService.getInstance().getDocument();
            }
        }

        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey(EXTRA_DELEGATION_TOKEN)) {
            this.token = this.getIntent().getExtras().getString(EXTRA_DELEGATION_TOKEN);
        }
        
        // look for token in the url
        if (this.token == null) {
            String urlParam = this.getIntent().getData().toString();
            final Uri url = Uri.parse(urlParam);
            if(url != null) {
                urlParam = url.getHost();
            }
            this.token = urlParam;
            // A URI without a host leaves the token null, and the user is sent on through
            // presentHomeActivity instead.
            if (this.token == null) {
                this.presentHomeActivity();
                return;
            }
        }

        // A locally stored delegation with a non-empty local nickname counts as already redeemed.
        // That nickname is what confirm writes, so this case shows a toast and closes before the
        // layout is inflated.
        this.delegation = Delegation.getDelegationFromToken(this.document.getManagedObjectContext(), this.token);
        if (this.delegation != null && this.delegation.getLocalNickname() != null && this.delegation.getLocalNickname().length() > 0) {
            final Toast toast = Toast.makeText(this, R.string.redeem_error_already, Toast.LENGTH_LONG);
            toast.show();
            this.close();
            return;
        }

        // Init UI components.
        this.setContentView(R.layout.delegation_redeem_screen);

        // These lookups depend on the setContentView call just above.
        this.dataLayout = this.findViewById(R.id.data_layout);
        this.loadingLayout = this.findViewById(R.id.loading_layout);
        this.errorLayout = this.findViewById(R.id.error_layout);
        this.error404Layout = this.findViewById(R.id.error_unavailable_layout);
        this.ownerTextView = (TextView) this.findViewById(R.id.owner);
        this.addressTextView = (TextView) this.findViewById(R.id.address);
        this.nicknameEditText = (EditText) this.findViewById(R.id.nickname);
        this.spinner = (ProgressBar) this.findViewById(R.id.spinner);
        this.confirmButton = (Button) this.findViewById(R.id.confirm_button);
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DelegationRedeemActivity.this.confirm();
            }
        });
        this.cancelButton = (Button) this.findViewById(R.id.cancel_button);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DelegationRedeemActivity.this.close();
            }
        });
        this.closeButton = (Button) this.findViewById(R.id.close_button);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DelegationRedeemActivity.this.close();
            }
        });
        // This button is kept only in a local variable, so setRemoteOperationInProgress never
        // disables it.
        final Button unavailableCloseButton = (Button) this.findViewById(R.id.close_button2);
        unavailableCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DelegationRedeemActivity.this.close();
            }
        });

        this.reloadData();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the document is saved; the token is read again from the same intent on recreation.
        outState.putParcelable(EXTRA_DOCUMENT, this.document);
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

    /**
     * Modify the state of the screen and thus the UI. When it switches to ERROR or ERROR_404,
     * the keyboard is hidden.
     * @param newState The state you want to switch to.
     */
    private void setState(final State newState) {
        // Visibility is updated only when the state actually changes, so repeated calls with the
        // same state do nothing.
        if (this.state != newState) {
            this.state = newState;

            this.dataLayout.setVisibility(this.state == State.DATA ? View.VISIBLE : View.GONE);
            this.errorLayout.setVisibility(this.state == State.ERROR ? View.VISIBLE : View.GONE);
            this.loadingLayout.setVisibility(this.state == State.LOADING ? View.VISIBLE : View.GONE);
            this.error404Layout.setVisibility(this.state == State.ERROR_404 ? View.VISIBLE : View.GONE);

            // The keyboard is hidden through the nickname field's window token, so the field must
            // already be inflated.
            if (this.state == State.ERROR || this.state == State.ERROR_404) {
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.nicknameEditText.getWindowToken(), 0);
            }
        }
    }


    /**
     * With a local copy the screen stays on DATA during the fetch; without one it shows LOADING.
     * The fetch disables the inputs until it completes.
     */
    private void reloadData() {
        this.delegation = Delegation.getDelegationFromToken(this.document.getManagedObjectContext(), this.token);
        this.syncDelegationUI();

        if (this.delegation == null) {
            this.setState(State.LOADING);
        } else {
            this.setState(State.DATA);
        }
        this.setRemoteOperationInProgress(true);
        // The Delegation in the response is ignored; on success the delegation is read again from
        // the local store by token.
        this.document.readDelegation(this.token).onComplete(new Future.OnCompleteListener() {
            public void onComplete() {
                DelegationRedeemActivity.this.setRemoteOperationInProgress(false);
            }
        }).onResponse(new Future.OnResponseListener<Delegation>() {
            public void onResponse(final Delegation response) {
                DelegationRedeemActivity.this.didEndRemoteReadSuccessfully();
            }
        }).onError(new Future.OnErrorListener() {
            public void onError(final Exception exception) {
                // A 404 takes priority. Any other error keeps the cached data on screen if there
                // is some, for example after a timeout, and shows ERROR only when nothing is
                // cached.
                final boolean is404 = (exception instanceof ServiceFuture.HttpError) && (((ServiceFuture.HttpError) exception).getCode() == 404);
                if (is404) {
                    DelegationRedeemActivity.this.setState(State.ERROR_404);
                } else if (DelegationRedeemActivity.this.delegation == null) {
                    DelegationRedeemActivity.this.setState(State.ERROR);
                } else {
                    DelegationRedeemActivity.this.setState(State.DATA);
                }
            }
        });
    }

    // We retrieve the delegation from DB.
    private void didEndRemoteReadSuccessfully() {
        // If the read succeeded but the store still has no delegation for the token, the screen
        // shows ERROR rather than ERROR_404.
        this.delegation = Delegation.getDelegationFromToken(this.document.getManagedObjectContext(), this.token);
        this.syncDelegationUI();
        if (this.delegation == null) {
            this.setState(State.ERROR);
        } else {
            this.setState(State.DATA);
        }
    }


    /**
     * Disables the fields and all three stored buttons. The spinner uses INVISIBLE rather than
     * GONE, so it keeps its space in the layout.
     */
    private void setRemoteOperationInProgress(final boolean inProgress) {
        this.ownerTextView.setEnabled(!inProgress);
        this.addressTextView.setEnabled(!inProgress);
        this.nicknameEditText.setEnabled(!inProgress);
        this.spinner.setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
        this.confirmButton.setEnabled(!inProgress);
        this.cancelButton.setEnabled(!inProgress);
        this.closeButton.setEnabled(!inProgress);
    }


    private void syncDelegationUI() {
        if (this.delegation != null && this.delegation.getPanel() != null) {
            // A missing panel, or a panel with no name or no address, shows empty text in place of
            // that value.
            this.ownerTextView.setText(this.delegation.getPanel().getFullName() != null ? this.delegation.getPanel().getFullName() : "");
            this.addressTextView.setText(this.delegation.getPanel().getFullAddress() != null ? this.delegation.getPanel().getFullAddress() : "");
        } else {
            this.ownerTextView.setText("");
            this.addressTextView.setText("");
        }

        // The delegation's nickname fills the field only while the field is empty, so text already
        // typed survives a reload; with no delegation the field keeps its text.
        this.nicknameEditText.setText(this.delegation != null && this.nicknameEditText.length() == 0 ? this.delegation.getNickname() : this.nicknameEditText.getText().toString());
    }


    /**
     * Does nothing while the nickname field is empty. On success the typed nickname is saved as
     * the local nickname, which makes the check in onCreate treat the delegation as redeemed next
     * time. On error a short toast appears and the screen stays open.
     */
    private void confirm() {
        if (this.nicknameEditText.length() > 0) {
            this.setRemoteOperationInProgress(true);
            this.document.redeemDelegation(this.token).onComplete(new Future.OnCompleteListener() {
                public void onComplete() {
                    DelegationRedeemActivity.this.setRemoteOperationInProgress(false);
                }
            }).onResponse(new Future.OnResponseListener<Boolean>() {
                public void onResponse(final Boolean response) {
                    DelegationRedeemActivity.this.delegation.setLocalNickname(DelegationRedeemActivity.this.nicknameEditText.getText().toString());
                    DelegationRedeemActivity.this.delegation.save();
                    DelegationRedeemActivity.this.close();
                }
            }).onError(new Future.OnErrorListener() {
                public void onError(final Exception exception) {
                    Toast.makeText(DelegationRedeemActivity.this, DelegationRedeemActivity.this.getString(R.string.redeem_failure), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Always opens HomeActivity for the current document with no token, then finishes this screen.
     */
    private void close() {
        this.startActivity(HomeActivity.makeIntent(this, this.document));
        this.finish();
    }
}
