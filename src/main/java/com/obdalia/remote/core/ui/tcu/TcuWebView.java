package com.obdalia.remote.core.ui.tcu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.webkit.WebView;

/**
 *
 * Contrôle <code>WebView</code> utilisé dans la page des conditions générales afin de détecter
 * si l'utilisateur a fait défiler les conditions générales jusqu'en bas.
 *
 */
public class TcuWebView extends WebView {
    //region Variables

    private TcuWebViewListener listener = null;

    /**
     * This is the last state sent to the listener, so only changes are reported.
     */
    private boolean isNearBottom = false;

    //endregion

    //region Lifecycle

    public TcuWebView(Context context) {
        super(context);
    }

    public TcuWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TcuWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //endregion

    //region Methods

    /**
     * Method appelée par le framework  dans l'optique de notifier au composant qu'il est scrollé.
     *
     * @param l    Current horizontal scroll origin.
     * @param t    Current vertical scroll origin.
     * @param oldl Previous horizontal scroll origin.
     * @param oldt Previous vertical scroll origin.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // A negative offset turns bottom detection off.
        if (listener != null && listener.getNearBottomOffset() >= 0) {
            boolean over;

            // Position de défilement à partir de laquelle on est considéré proche du bas.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // getContentHeight is in CSS pixels. For example, 2000 at densityDpi 320 gives a
            // factor of 2, so 4000 px; with scaleY 1, a view height of 1000 and an offset of 150,
            // the threshold is 2850.
            int webHeight = (int) Math.floor(Float.valueOf(getContentHeight() * (metrics.densityDpi / 160f)) * getScaleY()) - getHeight() - listener.getNearBottomOffset();

            // The view counts as near the bottom once the vertical scroll origin reaches the
            // threshold.
            if (t < webHeight) {
                over = false;
            } else {
                over = true;
            }

            // Notifying only on transitions keeps each scroll event from restarting the fade
            // animation.
            if (over != isNearBottom) {
                isNearBottom = over;

                // Notification listener.
                listener.onScrollNearBottom(isNearBottom);
            }
        }
    }

    //endregion

    //region Getter/Setter
    public void setListener(final TcuWebViewListener listener) {
        this.listener = listener;
    }

    //endregion

    //region WebVIewListener

    /**
     *
     * Listener interne de <code>TcuWebView</code> qui va notifier les scrolls de la WebVIew.
     *
     */
    public interface TcuWebViewListener {
        /**
         * On signal au <code>TcuFragment</code> aue l'utilisateur as scrolle la webview.
         * @param over <code>True</code> si l'utilisateur as scrolle jusqu'en bas de la page.
         */
        void onScrollNearBottom(boolean over);

        /**
         * On the minimum height above which to be located to allow to show the button accept.
         */
        int getNearBottomOffset();
    }
    //endregion
}
