package com.brilevio.paperback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brilevio.paperback.cloud.PaperbackSyncService;
import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.mclistview.McDragSortListView;

import com.huewu.pla.lib.internal.PLA_AdapterView;

/**
 * Search results screen: shows notes matching searchQuery in a drag-sort list, opens a note on tap
 * and reloads results on resume or refresh.
 */
public class SearchFragment extends Fragment implements McDragSortListView.DropListener,
        PLA_AdapterView.OnItemClickListener, ActivityWithActionBar.ActionBarHost,
        ActivityWithActionBar.Refreshable {

    private String searchQuery;
    private SearchResultsAdapter adapter;
    private View rootView;
    private McDragSortListView notesView;

    private void setupSeparators(View view) {
        LayerCompat.setSoftwareLayer(view.findViewById(R.id.note_card_separator_1));
        LayerCompat.setSoftwareLayer(view.findViewById(R.id.note_card_separator_2));
        LayerCompat.setSoftwareLayer(view.findViewById(R.id.note_card_separator_3));
    }

    @Override
    public void onPause() {
        PaperbackSyncService.removeListener(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        setupSeparators(rootView);

        notesView = (McDragSortListView) rootView.findViewById(R.id.notes_view);
        // Relies on the adapter already existing from onCreate; a null adapter here would fail
        // on the next line.
        notesView.setAdapter(adapter);
        adapter.setListView(notesView);
        adapter.setCardListener(this);
        notesView.setOnItemClickListener(this);

        ((ActivityWithActionBar) getActivity()).setupActionBar();

        return rootView;
    }

    @Override
    public void onDrop(int from, int to, boolean insertAfter) {
    }

    @Override
    public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
        // The first list row is not a note, so items are shifted by one
        if (!adapter.isExpanded() && position > 0 && position < adapter.getCount() - 2) {
            ((ActivityWithActionBar) getActivity()).openNoteOrSubnote(adapter.getItem(position - 1).getId());
        } else if (adapter.isExpanded()) {
            adapter.collapseCard();
        }
    }

    @Override
    public void onResume() {
        adapter.clear();
        adapter.loadSearchResults(getActivity(), searchQuery);
        // Registered on every call to onResume and unregistered in onPause, so these two calls
        // must stay paired.
        PaperbackSyncService.addListener(this);
        // Results are reloaded on each call to onResume, so the list is reattached after loading
        // rather than kept from an earlier pass.
        notesView.attachAdapter(adapter, 0);
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    public SearchFragment setSearchQuery(String query) {
        this.searchQuery = query;

        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built here, before onCreateView runs, so searchQuery must be set through
        // setSearchQuery before this point, or come back from the saved state.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("query");
        }
        adapter = new SearchResultsAdapter(getActivity(), searchQuery);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", searchQuery);
    }

    @Override
    public void onRefresh() {
        adapter.clear();
        adapter.loadSearchResults(getActivity(), searchQuery);
    }

    @Override
    public View getCoordinatorView() {
        return rootView;
    }

    @Override
    public View getFooterView() {
        // This screen has no footer view.
        return null;
    }

    @Override
    public boolean hasOpenDialog() {
        // An open item is closed first and true is returned so the caller stops there, for example
        // on back.
        if (adapter.isExpanded()) {
            adapter.collapseCard();
            return true;
        }

        return false;
    }
}
