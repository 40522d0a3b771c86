/*
 * Edits the user's first name, last name and avatar, and creates an anonymous account when there
 * is no current user yet. With a user, a submit sends an update through the document and copies
 * the accepted values into the local user. Without one, it builds a form with random UUID
 * credentials, logs in, bootstraps the service and restarts on the home screen. A connectivity
 * receiver, active between onResume and onPause, shows a no-network notice and disables input
 * while offline. The picture picker controller and the picked URI are kept in saved state so a
 * pick survives recreation.
 */
package com.obdalia.remote.core.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.obdalia.remote.core.R;
import com.obdalia.remote.core.model.User;
import com.obdalia.remote.core.model.UserForm;
import com.obdalia.remote.core.service.IMAService;
import com.obdalia.remote.core.ui.common.BaseFragment;
import com.obdalia.remote.core.ui.common.BitmapRotationHelper;
import com.obdalia.remote.core.ui.common.picture.PicturePickerController;
import com.obdalia.remote.core.ui.home.HomeActivity;
import com.obdalia.remote.core.ui.tcu.TcuActivity;
import com.obdalia.remote.core.ui.utils.NetworkUtils;
import com.selvara.accountmanagement.Account;
import com.selvara.logutils.Log;
import com.selvara.rest2.Future;

import java.io.InputStream;
import java.util.UUID;

public class SettingsFragment extends BaseFragment {

    /**
     * Form built by the latest submit or update; the update response reads its cleaned data back,
     * so it has to stay as built until that response arrives, and the inputs are disabled
     * meanwhile.
     */
    private UserForm form = null;
    /**
     * User taken from the service document; null sends submit() down the account-creation path.
     */
    private User currentUser = null;
    private PicturePickerController picturePickerController = null;

    /**
     * Avatar currently shown: either the last picked picture or the current user's stored avatar
     * URI; it is sent as the AVATAR form value.
     */
    private Uri pictureUri = null;

    private EditText lastnameEditText = null;
    private TextView lastnameErrorTextView = null;
    private EditText firstnameEditText = null;
    private TextView firstnameErrorTextView = null;
    private ProgressBar spinner = null;
    private Button submitButton = null;
    private ImageView avatarImageView = null;
    private TextView pictureCaptionTextView = null;

    private static final String EXTRA_PICTURE_PICKER_CONTROLLER = "picturePickerController";

    private static final String EXTRA_PICTURE_URI = "pictureUri";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new controller on first creation; on recreation the saved controller is restored along
        // with any picked URI, so onActivityResult can still hand the result to it.
        if (savedInstanceState == null) { // creation
            this.picturePickerController = new PicturePickerController();

        } else { // restoration
            this.picturePickerController = savedInstanceState.getParcelable(EXTRA_PICTURE_PICKER_CONTROLLER);
            this.pictureUri = savedInstanceState.getParcelable(EXTRA_PICTURE_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_PICTURE_PICKER_CONTROLLER, this.picturePickerController);
        outState.putParcelable(EXTRA_PICTURE_URI, this.pictureUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.settings_fragment, container, false);

        this.lastnameEditText = view.findViewById(R.id.lastname_edit);
        this.firstnameEditText = view.findViewById(R.id.firstname_edit);
        this.lastnameErrorTextView = view.findViewById(R.id.lastname_error);
        this.firstnameErrorTextView = view.findViewById(R.id.firstname_error);
        this.spinner = view.findViewById(R.id.spinner);
        this.avatarImageView = view.findViewById(R.id.picture);
        this.pictureCaptionTextView = view.findViewById(R.id.picture_caption);
        this.submitButton = view.findViewById(R.id.submit_button);

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsFragment.this.submit();
            }
        });

        // The callback is attached on every view creation, including after recreation, because it
        // refers to this fragment and its current views.
        this.picturePickerController.setCallback(new PicturePickerController.PicturePickerHandler() {
            @Override
            public void didPickPicture(InputStream inputStream, Uri uri) {
                SettingsFragment.this.pictureUri = uri;
                Log.d(getClass().getName(), "SET AVATAR IMAGE VIEW (didPickPicture) pictureUri: " + pictureUri.toString());

                BitmapRotationHelper.loadBitmapIntoImageView(getActivity(), avatarImageView, uri);

                // With an existing user the new picture is saved at once; without one it is only
                // kept until the creation form is submitted.
                if (currentUser != null) {
                    SettingsFragment.this.submit();
                }
            }

            @Override
            public void didFailToPickPicture(Exception e) {
                Log.e(getClass().getName(), "didFailToPickPicture: " + e.getMessage());
            }

            @Override
            public void didCancelPickPicture() {
                Log.w(getClass().getName(), "didCancelPickPicture");
            }
        });
        this.avatarImageView.setEnabled(this.picturePickerController != null);
        this.avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsFragment.this.picturePickerController.takePicture(getContext(), SettingsFragment.this);
            }
        });

        // Shows "Version " followed by the package versionName; if the package lookup fails, the
        // label is left empty.
        String version = null;
        try {
            version = "Version " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getName(), "cannot find application version: e=" + e.getLocalizedMessage());
        }
        TextView textView = view.findViewById(R.id.version_textview);
        textView.setText((version != null) ? version : "");

        // Opens TcuActivity with EXTRA_JUST_READ set to true.
        view.findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startIntent = new Intent(getActivity(), TcuActivity.class);
                startIntent.putExtra(TcuActivity.EXTRA_JUST_READ, true);
                startActivity(startIntent);
            }
        });

        checkReachability();
        syncWidgetEnabledState();

        // Fills the fields from the current user, or clears them when there is none.
        resetValues();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is passed to the controller; no request code is filtered here.
        if (this.picturePickerController != null) {
            this.picturePickerController.handleOnActivityResult(getContext(), requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause so the two calls stay paired; unregistering
        // a receiver that is not registered throws IllegalArgumentException.
        getContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // The requests tagged with this fragment no longer call back into it.
        IMAService.getInstance().cancel(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        getContext().unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    /**
     * On each connectivity broadcast, rechecks reachability and updates both the notice and the
     * enabled state of the inputs.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            SettingsFragment.this.checkReachability();
            SettingsFragment.this.syncWidgetEnabledState();
        }
    };

    private void checkReachability() {
        // Returns early while no view exists, for example while onCreateView has not yet returned
        // or after the view is destroyed.
        if (getView() == null) return;
        final boolean isReachable = NetworkUtils.isReachable(getContext());
        TextView textView = getView().findViewById(R.id.no_reachability_text);
        textView.setVisibility(isReachable ? View.GONE : View.VISIBLE);
    }

    private void syncWidgetEnabledState() {
        if (getView() == null) return;
        final boolean isReachable = NetworkUtils.isReachable(getContext());
        // Offline, the avatar, both name fields and the submit button are disabled; online they
        // are all enabled.
        this.avatarImageView.setEnabled(isReachable);
        this.lastnameEditText.setEnabled(isReachable);
        this.firstnameEditText.setEnabled(isReachable);
        this.submitButton.setEnabled(isReachable);
    }

    public void resetValues() {
        // The user is only refreshed when the service is ready; otherwise the previous value, null
        // at first, is kept.
        if (IMAService.getInstance().isReady()) {
            this.currentUser = IMAService.getInstance().getDocument().getCurrentUser();
        }

        setupForCurrentUser();
    }

    private void setupForCurrentUser() {
        // A null user clears the caption and both name fields.
        pictureCaptionTextView.setText((this.currentUser != null) ? this.currentUser.getFullName() : null);
        this.lastnameEditText.setText((this.currentUser != null) ? this.currentUser.getLastName() : null);
        this.firstnameEditText.setText((this.currentUser != null) ? this.currentUser.getFirstName() : null);

        // Without a user, a picture picked before a recreation is kept.
        this.pictureUri = currentUser != null ? currentUser.getAvatarUri() : this.pictureUri;
        if (this.pictureUri != null) {
            Log.d(getClass().getName(), "SET AVATAR IMAGE VIEW pictureUri: " + pictureUri.toString());
            // If the bitmap cannot be loaded into the view, the default picture is shown instead.
            if (!BitmapRotationHelper.loadBitmapIntoImageView(getActivity(), this.avatarImageView, this.pictureUri)) {
                this.avatarImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_picture_normal_82x82));
            }

        } else {
            Log.d(getClass().getName(), "SET AVATAR IMAGE VIEW DEFAULT");
            this.avatarImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_picture_normal_82x82));
        }
    }

    private void submit() {
        // An existing user is updated; otherwise a new anonymous account is created from the
        // entered names.
        if (this.currentUser != null) {

            update();

        } else {

            // The email is sent empty and TCU_ACCEPTED is forced to true. Two random UUIDs serve
            // as username and password, so the user types no credentials.
            this.form = new UserForm(null);
            this.form.setValueForProperty(this.lastnameEditText.getText().toString(), UserForm.LASTNAME);
            this.form.setValueForProperty(this.firstnameEditText.getText().toString(), UserForm.FIRSTNAME);
            this.form.setValueForProperty("", UserForm.EMAIL);
            this.form.setValueForProperty(this.pictureUri != null ? this.pictureUri.toString() : null, UserForm.AVATAR);

            this.form.setValueForProperty(true, UserForm.TCU_ACCEPTED);


            this.form.setValueForProperty(UUID.randomUUID().toString(), UserForm.USERNAME); // anonymous user
            this.form.setValueForProperty(UUID.randomUUID().toString(), UserForm.PASSWORD); // anonymous user

            final boolean isValid = this.form.isValid();

            // Each error label follows its own field's validation result. For example, if only
            // LASTNAME has a validation exception, only its label shows and the invalid form stops
            // here. INVISIBLE keeps each label's space so the layout does not shift.
            this.lastnameErrorTextView.setVisibility(this.form.getValidationExceptions().get(UserForm.LASTNAME) != null ? View.VISIBLE : View.INVISIBLE);
            this.firstnameErrorTextView.setVisibility(this.form.getValidationExceptions().get(UserForm.FIRSTNAME) != null ? View.VISIBLE : View.INVISIBLE);

            if (!isValid) {
                return;
            }

            // The inputs stay disabled until an error callback re-enables them; on the Dashboard
            // path the task is replaced instead.
            setRemoteOperationInProgress(true);

            // Login runs first; only its success starts the bootstrap, and only a Dashboard
            // bootstrap state moves on to the home screen.
            IMAService.getInstance().login(getContext(), this.form)
                .tag(this)
                .onResponse(new Future.OnResponseListener<Account>() {
                    @Override
                    public void onResponse(Account value) {
                        // Tagged with the fragment, as the login is, so that both are cancelled
                        // when it is destroyed.
                        IMAService.getInstance().bootstrap(getActivity().getApplicationContext())
                                .tag(SettingsFragment.this)
                                .onResponse(new Future.OnResponseListener<IMAService.BootstrapState>() {
                                    @Override
                                    public void onResponse(IMAService.BootstrapState state) {
                                        // Dashboard is the only state accepted; any other state
                                        // throws IllegalStateException.
                                        switch (state) {
                                            case Dashboard:
                                                final Intent intent = HomeActivity.makeIntent(getActivity(), IMAService.getInstance().getDocument());
                                                // The data URI of the intent that opened this
                                                // screen, if there is one, is passed on to the home
                                                // screen.
                                                if ((getActivity().getIntent() != null) && (getActivity().getIntent().getData() != null)) {
                                                    intent.setData(getActivity().getIntent().getData());
                                                }
                                                // NEW_TASK with CLEAR_TASK makes the home screen the
                                                // root of a new task, so Back cannot return to
                                                // settings.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                                break;
                                            default:
                                                throw new IllegalStateException(String.format("invalid bootstrap state %s", state));
                                        }
                                    }
                                })
                                .onError(new Future.OnErrorListener() {
                                    @Override
                                    public void onError(Exception error) {
                                        // Bootstrap failed: the inputs are re-enabled, and the
                                        // snackbar only appears while the fragment still has a
                                        // view to attach it to.
                                        setRemoteOperationInProgress(false);
                                        if (SettingsFragment.this.getView() != null) {
                                            final Snackbar snackbar = Snackbar.make(SettingsFragment.this.getView(), R.string.bootstrap_failed, Snackbar.LENGTH_LONG);
                                            final TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
                                            textView.setTextSize(17.0f);
                                            snackbar.show();
                                        }
                                    }
                                });
                    }
                })
                .onError(new Future.OnErrorListener() {
                    @Override
                    public void onError(Exception e) {
                        // Login failed: the inputs are re-enabled, and the error is shown only if
                        // the view still exists.
                        setRemoteOperationInProgress(false);
                        if (SettingsFragment.this.getView() != null) {
                            final Snackbar snackbar = Snackbar.make(SettingsFragment.this.getView(), R.string.user_creation_error, Snackbar.LENGTH_LONG);
                            final TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
                            textView.setTextSize(17.0f);
                            snackbar.show();
                        }
                    }
                });
        }
    }

    private void update() {

        // Does nothing until the service is ready, since the update goes through its document.
        if (!IMAService.getInstance().isReady()) return;

        // Same fields as account creation, without the generated username and password.
        this.form = new UserForm(null);
        this.form.setValueForProperty(this.lastnameEditText.getText().toString(), UserForm.LASTNAME);
        this.form.setValueForProperty(this.firstnameEditText.getText().toString(), UserForm.FIRSTNAME);
        this.form.setValueForProperty("", UserForm.EMAIL);
        this.form.setValueForProperty(this.pictureUri != null ? this.pictureUri.toString() : null, UserForm.AVATAR);

        this.form.setValueForProperty(true, UserForm.TCU_ACCEPTED);

        final boolean isValid = this.form.isValid();

        this.lastnameErrorTextView.setVisibility(this.form.getValidationExceptions().get(UserForm.LASTNAME) != null ? View.VISIBLE : View.INVISIBLE);
        this.firstnameErrorTextView.setVisibility(this.form.getValidationExceptions().get(UserForm.FIRSTNAME) != null ? View.VISIBLE : View.INVISIBLE);

        if (!isValid) {
            return;
        }

        if (IMAService.getInstance().isReady()) {

            setRemoteOperationInProgress(true);

            IMAService.getInstance().getDocument().updateUser(this.form)

                    .onResponse(new Future.OnResponseListener<Boolean>() {
                        // Copies the accepted values into the local user from the form's cleaned
                        // data rather than the raw text fields, then saves the user and redisplays
                        // it.
                        @Override
                        public void onResponse(Boolean value) {
                            // Update user infos
                            SettingsFragment.this.currentUser.setLastName((String) SettingsFragment.this.form.getCleanedData().get(UserForm.LASTNAME));
                            SettingsFragment.this.currentUser.setFirstName((String) SettingsFragment.this.form.getCleanedData().get(UserForm.FIRSTNAME));
                            SettingsFragment.this.currentUser.setTcuAccepted((Boolean) SettingsFragment.this.form.getCleanedData().get(UserForm.TCU_ACCEPTED));
                            // The avatar comes from pictureUri, which is also the AVATAR value
                            // that was sent.
                            SettingsFragment.this.currentUser.setAvatarUriString((pictureUri != null) ? pictureUri.toString() : null);
                            SettingsFragment.this.currentUser.save();
                            setupForCurrentUser();
                        }
                    })
                    .onError(new Future.OnErrorListener() {
                        @Override
                        public void onError(Exception e) {
                            // Only shows the error; resetting the inputs is left to the onComplete
                            // listener.
                            if (SettingsFragment.this.getView() != null) {
                                final Snackbar snackbar = Snackbar.make(SettingsFragment.this.getView(), R.string.user_update_error, Snackbar.LENGTH_LONG);
                                final TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
                                textView.setTextSize(17.0f);
                                snackbar.show();
                            }
                        }
                    })
                    .onComplete(new Future.OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            // Re-enables the inputs and hides the spinner once the update request
                            // completes.
                            setRemoteOperationInProgress(false);
                        }
                    });
        }
    }

    /**
     * Toggles every input and the spinner together; the spinner becomes INVISIBLE rather than GONE
     * so the layout keeps its space.
     */
    private void setRemoteOperationInProgress(boolean isInProgress) {
        this.avatarImageView.setEnabled(!isInProgress);
        this.lastnameEditText.setEnabled(!isInProgress);
        this.firstnameEditText.setEnabled(!isInProgress);
        this.spinner.setVisibility(isInProgress ? View.VISIBLE : View.INVISIBLE);
        this.submitButton.setEnabled(!isInProgress);
    }

}
