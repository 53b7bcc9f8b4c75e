/*
 * Gives typed access to the views of the activity_main layout so callers need no id lookups of
 * their own. Either inflate method builds the layout and passes its root to bind, which looks up
 * each required child by id in a fixed order. bind then builds the binding or throws an exception
 * naming the first id it could not find. All fields are final and are set once in the private
 * constructor, so a binding always holds the views found by that single bind call.
 */
package br.com.valdano.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.valdano.app.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * This is the view handed to bind and returned by getRoot. bind casts that same object to fill
     * the public root field, so both fields refer to one view.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout createAccountButton;

    @NonNull
    public final TextView discoverButton;

    @NonNull
    public final LinearLayout enterButton;

    @NonNull
    public final TextView errorMessage;

    @NonNull
    public final LinearLayout errorState;

    @NonNull
    public final TextView errorTitle;

    @NonNull
    public final FrameLayout loadingOverlay;

    @NonNull
    public final MaterialButton retryButton;

    /**
     * This field is not looked up by id, so it cannot be missing in the way the children can.
     */
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final TextView titleAccent;

    @NonNull
    public final WebView webView;

    @NonNull
    public final ScrollView welcomeState;

    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout createAccountButton,
            @NonNull TextView discoverButton, @NonNull LinearLayout enterButton, @NonNull TextView errorMessage,
            @NonNull LinearLayout errorState, @NonNull TextView errorTitle, @NonNull FrameLayout loadingOverlay,
            @NonNull MaterialButton retryButton, @NonNull FrameLayout root, @NonNull TextView titleAccent,
            @NonNull WebView webView, @NonNull ScrollView welcomeState) {
        this.rootView = rootView;
        this.createAccountButton = createAccountButton;
        this.discoverButton = discoverButton;
        this.enterButton = enterButton;
        this.errorMessage = errorMessage;
        this.errorState = errorState;
        this.errorTitle = errorTitle;
        this.loadingOverlay = loadingOverlay;
        this.retryButton = retryButton;
        this.root = root;
        this.titleAccent = titleAccent;
        this.webView = webView;
        this.welcomeState = welcomeState;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Passing a null parent means no parent layout params are applied, and nothing is attached.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is always passed as false here and the view is added by hand afterwards.
        // With true, LayoutInflater returns the parent rather than the inflated root, and bind
        // would then search the wrong view. The parent is still used to build layout params. A
        // true attachToParent requires a non-null parent, because addView is called on it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id always holds the last id tried. After a break this lets the message name exactly the
        // view that was absent.
        int id;
        // Every break from this labeled block skips the return and lands on the throw below.
        missingId:
        {
            id = R.id.createAccountButton;
            // findChildViewById searches the descendants of rootView. If a view has the right id
            // but the wrong class, the cast throws ClassCastException rather than reaching the
            // missing-id path.
            LinearLayout createAccountButton = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (createAccountButton == null) {
                break missingId;
            }

            id = R.id.discoverButton;
            TextView discoverButton = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (discoverButton == null) {
                break missingId;
            }

            id = R.id.enterButton;
            LinearLayout enterButton = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (enterButton == null) {
                break missingId;
            }

            id = R.id.errorMessage;
            TextView errorMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (errorMessage == null) {
                break missingId;
            }

            id = R.id.errorState;
            LinearLayout errorState = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (errorState == null) {
                break missingId;
            }

            id = R.id.errorTitle;
            TextView errorTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (errorTitle == null) {
                break missingId;
            }

            id = R.id.loadingOverlay;
            FrameLayout loadingOverlay = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (loadingOverlay == null) {
                break missingId;
            }

            id = R.id.retryButton;
            MaterialButton retryButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }

            // The root is the view itself rather than a child, so there is no lookup or null
            // check. The cast fails if the layout's top element is not a FrameLayout.
            FrameLayout root = (FrameLayout) rootView;

            id = R.id.titleAccent;
            TextView titleAccent = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleAccent == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            id = R.id.welcomeState;
            ScrollView welcomeState = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (welcomeState == null) {
                break missingId;
            }

            // This is reached only when all eleven child lookups found a view.
            return new ActivityMainBinding((FrameLayout) rootView, createAccountButton, discoverButton, enterButton,
                    errorMessage, errorState, errorTitle, loadingOverlay, retryButton, root, titleAccent, webView,
                    welcomeState);
        }
        // getResourceName returns the full package:id/name form. If webView were absent, the
        // message would end with id/webView.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
