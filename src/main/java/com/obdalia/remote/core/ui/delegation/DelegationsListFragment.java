/*
 * Shows the current user's delegations from the IMADocument passed in the fragment's arguments.
 * The list is filled from the user held locally, then again when the server call answers. onCreate
 * reads the document, onCreateView builds the adapter, and onResume calls reloadData, which does
 * nothing until the adapter exists. A tap on a row opens the panel details. One button opens the
 * panel parameters; the other deletes the delegation, reloading on success and showing a toast on
 * failure.
 */
package com.obdalia.remote.core.ui.delegation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.obdalia.remote.core.R;
import com.obdalia.remote.core.model.Delegation;
import com.obdalia.remote.core.service.IMADocument;
import com.obdalia.remote.core.ui.common.BaseFragment;
import com.obdalia.remote.core.ui.panel.PanelDetailsActivity;
import com.obdalia.remote.core.ui.panel.PanelParameterActivity;
import com.selvara.logutils.Log;
import com.selvara.rest2.Future;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's delegations, verified first, each with its nickname and panel address. A tap
 * opens the panel; each row also opens its parameters or deletes the delegation.
 */
public class DelegationsListFragment extends BaseFragment {

    /**
     * The key under which newInstance stores the document and onCreate reads it back.
     */
    private static final String ARG_DOCUMENT = "document";

    private IMADocument document;
    private DelegationAdapter adapter;

    public static DelegationsListFragment newInstance(IMADocument document) {
        final DelegationsListFragment fragment = new DelegationsListFragment();
        final Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_DOCUMENT, document);
        // The document goes in the arguments rather than a field, so it is still there when the
        // system recreates the fragment.
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through newInstance, since only then are arguments set.
        this.document = getArguments().getParcelable(ARG_DOCUMENT);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.delegations_list_fragment, container, false);
        final ListView listView = view.findViewById(R.id.delegations_list);
        // ListView shows the empty view while the adapter holds no rows, for example when no user
        // could be read.
        listView.setEmptyView(view.findViewById(R.id.delegations_empty));
        this.adapter = new DelegationAdapter(getContext());
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The adapter is read at click time, so the delegation now at that position is the
                // one opened.
                startActivity(PanelDetailsActivity.makeIntent(getContext(), document, adapter.getItem(position)));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume makes the list reflect changes made while the fragment was
        // hidden.
        reloadData();
    }

    /**
     * Shows the delegations stored here at once, then those the server returns.
     */
    public void reloadData() {
        if (this.adapter == null) {
            return;
        }
        // Stored delegations appear at once; the server pass later replaces them.
        showStoredDelegations();
        this.document.listDelegation()
                .onResponse(new Future.OnResponseListener<List<Delegation>>() {
                    @Override
                    public void onResponse(List<Delegation> delegations) {
                        // The response list itself is unused; the rows are rebuilt from the
                        // current user.
                        showStoredDelegations();
                    }
                })
                .onError(new Future.OnErrorListener() {
                    @Override
                    public void onError(Exception e) {
                        // A failed call leaves the stored delegations on screen.
                        Log.w(getClass().getName(), "cannot list delegations: " + e.getLocalizedMessage());
                    }
                });
    }

    private void showStoredDelegations() {
        if (this.adapter == null) {
            return;
        }
        final List<Delegation> delegations = new ArrayList<>();
        try {
            // Copied into a new list so the adapter never holds the user's own collection; an
            // IllegalStateException from getCurrentUser leaves the list empty.
            delegations.addAll(this.document.getCurrentUser().getOrderedDelegations());
        } catch (IllegalStateException e) {
            Log.w(getClass().getName(), "no user to list delegations of");
        }
        // Cleared before refilling, so the two passes of reloadData never duplicate rows.
        this.adapter.clear();
        this.adapter.addAll(delegations);
    }

    private void deleteDelegation(final Delegation delegation) {
        this.document.deleteDelegation(delegation.getToken())
                .onResponse(new Future.OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean deleted) {
                        // The Boolean is ignored: the list reloads whether the server reports true
                        // or false.
                        reloadData();
                    }
                })
                .onError(new Future.OnErrorListener() {
                    @Override
                    public void onError(Exception e) {
                        // The fragment may be detached by the time the error arrives, and then no
                        // toast is shown.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.delete_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private class DelegationAdapter extends ArrayAdapter<Delegation> {

        DelegationAdapter(Context context) {
            super(context, R.layout.delegation_list_item);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused, and both button listeners are set again below so they
            // point at the delegation now at this position.
            final View view = (convertView != null) ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.delegation_list_item, parent, false);
            final Delegation delegation = getItem(position);
            ((TextView) view.findViewById(R.id.delegation_nickname)).setText(delegation.getNickname());
            ((TextView) view.findViewById(R.id.delegation_address)).setText(
                    delegation.getPanel() != null ? delegation.getPanel().getFullAddress() : "");
            view.findViewById(R.id.delegation_parameters_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(PanelParameterActivity.makeIntent(getContext(), document, delegation));
                }
            });
            view.findViewById(R.id.delegation_delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDelegation(delegation);
                }
            });
            return view;
        }
    }
}
