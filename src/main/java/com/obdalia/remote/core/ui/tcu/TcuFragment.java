package com.obdalia.remote.core.ui.tcu;

import android.animation.ObjectAnimator;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.remote.core.R;
import com.obdalia.remote.core.service.Configuration;
import com.obdalia.remote.core.ui.common.BaseFragment;

/**
 *
 * Affiche les Conditions Générales, un bouton fermer et un bouton <code>ACCEPT</code>.
 *
 * Le bouton <code>ACCEPT</code> apparaît lorsque l'utilisateur fait défiler les conditions
 * générales jusqu'en bas, et disparaît lorsqu'il remonte.
 * Dans tous les cas, l'utilisateur a le droit de cliquer sur le bouton fermer.
 *
 */
public class TcuFragment extends BaseFragment {

    //region Variables

    private TcuFragmentListener listener = null;

    private View closeButton = null;
    private TcuWebView tcuWebView = null;
    private View acceptButtonContainer = null;
    private View acceptButton = null;

    /**
     * Defaults to true. Change it only before onActivityCreated, because it is read there once and
     * never again.
     */
    private boolean displayAcceptButton = true;

    //endregion

    //region Lifecycle

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tcu_fragment, container, false);

        // Récupération des UI components.
        closeButton = view.findViewById(R.id.close_button);
        tcuWebView = (TcuWebView)view.findViewById(R.id.web_view);
        acceptButtonContainer = view.findViewById(R.id.accept_button_container);
        acceptButton = view.findViewById(R.id.accept_button);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Listeners are wired here because the views are found in onCreateView, which runs
        // earlier.
        super.onActivityCreated(savedInstanceState);

        // Configuration des components.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Notification listener.
                if (listener != null) {
                    listener.onClickToCloseTcu();
                }
            }
        });

        // The configured CGU host plus a fixed path. appendEncodedPath adds the path as it stands,
        // without re-encoding it.
        Uri.Builder webPageUri = Configuration.getCurrent().getCguHostName().buildUpon()
            .appendEncodedPath("templates/access-plus/access-plus-cgu.html");
        tcuWebView.loadUrl(webPageUri.toString());

        // When hidden, no scroll listener is set, so the container's alpha is never animated and
        // the accept click is never wired.
        if (!displayAcceptButton) {
            // Consultation seule : pas de bouton accepter.
            acceptButtonContainer.setVisibility(View.GONE);
        } else {
            tcuWebView.setListener(new TcuWebView.TcuWebViewListener() {
                @Override
                public int getNearBottomOffset() {
                    // The threshold equals the accept bar's height. Before layout this is 0, so
                    // the button shows only at the very bottom.
                    return acceptButtonContainer.getHeight();
                }

                @Override
                public void onScrollNearBottom(boolean over) {
                    // Each transition starts from the opposite end: reaching the bottom fades 0 to
                    // 1, and leaving it fades 1 to 0, over 300 ms.
                    final float start = over ? 0 : 1;
                    final float end = over ? 1 : 0;

                    ObjectAnimator animator = ObjectAnimator.ofFloat(acceptButtonContainer, "alpha", start, end);
                    animator.setDuration(300);
                    animator.start();
                }
            });

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Notification listener.
                    if (listener != null) {
                        listener.onClickToAcceptTcu();
                    }
                }
            });
        }
    }

    //endregion

    //region Getter/Setter

    /**
     * Setup the listener managing the fragment interactions.
     * @param listener The listener of this fragment.
     */
    public void setListener(final TcuFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Call this before the fragment is attached. A later call has no effect on the views.
     */
    public void setDisplayAcceptButton(final boolean displayAcceptButton) {
        this.displayAcceptButton = displayAcceptButton;
    }

    //endregion

    //region TcuFragmentListener interface

    /**
     *
     * Listener interne de <code>TcuFragment</code> qui va notifier les différents types de clicks.
     *
     */
    public interface TcuFragmentListener {
        /**
         * Notify the listener that the user click on the close button.
         */
        void onClickToCloseTcu();

        /**
         * Notify the listener that the user click on the accept button.
         */
        void onClickToAcceptTcu();
    }

    //endregion
}
