/*
 * Shows a web page inside a full-screen dialog. newInstance puts the URL into the fragment
 * arguments. onViewCreated sets up the WebView and then either restores the saved WebView state or
 * loads that URL. onSaveInstanceState writes the WebView state into the same bundle that
 * onViewCreated reads back after recreation. onDestroyView stops loading and clears the field, so
 * a later save skips the WebView.
 */
package ru.talvinex.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.talvinex.R;

/**
 * Dialog showing the help page of a bet type, loaded from the given URL in a WebView. Links open
 * inside the dialog.
 */
public class BetInfoDialogFragment extends DialogFragment {

    /**
     * Key under which newInstance stores the page URL and onViewCreated reads it back.
     */
    private static final String ARG_URL = "arg_url";

    private WebView mWebView;

    public static BetInfoDialogFragment newInstance(String aUrl) {
        final Bundle args = new Bundle();
        args.putString(ARG_URL, aUrl);

        final BetInfoDialogFragment fragment = new BetInfoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bet_info, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View progress = view.findViewById(R.id.betInfoProgress);

        mWebView = (WebView) view.findViewById(R.id.betInfoWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {
                // Loading the link in this same view and returning true keeps navigation inside
                // the dialog instead of handing the link to another app.
                aView.loadUrl(aUrl);
                return true;
            }

            @Override
            public void onPageFinished(WebView aView, String aUrl) {
                // Nothing makes the progress view visible again, so it only covers the first page
                // load.
                progress.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.betInfoCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss lets the close button work even after the host has saved its
                // state, where a plain dismiss could throw.
                dismissAllowingStateLoss();
            }
        });

        final String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        // Restored state wins over the argument, so after recreation the page the user had reached
        // is shown rather than the start URL. With no state and no URL the WebView stays blank.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a frame the window wraps its content; the page needs the full width.
        final Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field is null before onViewCreated and after onDestroyView, so only a live view is
        // saved.
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // Loading is stopped before the reference is dropped, so a page still in flight does
            // not keep working for a view that is gone.
            mWebView.stopLoading();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
