/*
 * Shows the notebooks in a drag-sortable multi-column grid whose first tile creates a notebook. A
 * drop replays the move on the list's pre-drag layout snapshot, sorts the notebooks by their new
 * top and column, writes positions 0.5, 1.0, 1.5 and so on to the folders table, and reloads.
 * Clicks create, open or collapse notebooks. The sync listener is registered in onResume and
 * removed in onPause.
 */
package com.brilevio.paperback;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilevio.paperback.billing.BillingManager;
import com.brilevio.paperback.cloud.PaperbackSyncService;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.mclistview.McDragSortListView;
import com.brilevio.paperback.model.Folder;

import java.util.Arrays;
import java.util.Comparator;

public class NotebookGridFragment extends Fragment implements McDragSortListView.DropListener,
        McDragSortListView.AfterDropListener, com.huewu.pla.lib.internal.PLA_AdapterView.OnItemClickListener, ActivityWithActionBar.Refreshable {

    private McDragSortListView listView;
    private NotebookAdapter adapter;

    /**
     * Runs after a drop and from onRefresh: it clears the list's drag state and tells MainActivity
     * the drag has finished.
     */
    @Override
    public void onExitDragMode() {
        listView.clearDragState();
        ((MainActivity) getActivity()).onDragFinished();
    }

    @Override
    public void onDrop(int from, int to, boolean insertAfter) {
        if (listView.isExpandGesture()) {
            adapter.expand(from);
            return;
        }
        AnalyticsTracker.trackEvent(getActivity(), "Notebooks Multicolumn View", "Card drag n drop", "PLACE_CHANGED", 1);
        // Snapshot entries are indexed by list position. Null entries are rows with no recorded
        // card, and each loop below stops at the first null that follows the leading ones.
        McDragSortListView.DragState[] state = listView.getPreDragState();

        // The adapter holds two rows besides the notebooks, so count - 2 items are copied.
        Folder[] folders = new Folder[adapter.getCount() - 2];
        for(int i = 0; i < folders.length; i++) {
            folders[i] = adapter.getItem(i);
        }

        int from_pos = 1;
        while(state[from_pos] == null) {
            from_pos++;
        }
        // Close the gap left in the source column by the dragged card
        for(int i = from_pos; i < state.length; i++) {
            if(state[i] != null) {
                // Example: a dragged card 100 tall in column 0 makes every later card in column 0
                // rise by 100.
                if(state[i].column == state[from].column && i > from) {
                    state[i].top -= state[from].height;
                }
            } else {
                break;
            }
        }

        // The dragged card takes the target's top, or the spot just below the target when it is
        // dropped after it.
        state[from].top = state[to].top;

        if(insertAfter) {
            state[from].top += state[to].height;
        }

        int to_pos = 1;
        while(state[to_pos] == null) {
            to_pos++;
        }

        // Push down the cards of the target column to make room
        for(int i = to_pos; i < state.length; i++) {
            if(state[i] != null) {
                if(state[i].column == state[to].column && i >= to) {
                    // The dragged card itself and, on insertAfter, the target card stay where they
                    // are; for a card 100 tall, the other cards from the target down drop by 100.
                    if(i != from && (!(i == to && insertAfter))) {
                        state[i].top += state[from].height;
                    }
                }
            } else {
                break;
            }
        }

        state[from].column = state[to].column;

        // Sorts by simulated top, then by column with the lower column first; a list position is
        // the adapter index plus 1. If either snapshot entry is missing, adapter order decides.
        Arrays.sort(folders, new Comparator<Folder>() {
            @Override
            public int compare(Folder folder1, Folder folder2) {
                int pos1 = adapter.getPosition(folder1) + 1;
                int pos2 = adapter.getPosition(folder2) + 1;
                if(state[pos1] != null && state[pos2] != null) {
                    if(state[pos1].top < state[pos2].top) {
                        return -1;
                    } else if(state[pos1].top > state[pos2].top) {
                        return 1;
                    } else if(state[pos1].column < state[pos2].column) {
                        return -1;
                    }
                    return 1;
                } else if(pos1 < pos2) {
                    return -1;
                }
                return 1;
            }
        });

        Uri uri = PaperbackContract.FolderContract.FOLDERS_URI;
        ContentResolver resolver = getActivity().getContentResolver();
        for(int i = 0; i < folders.length; i++) {
            ContentValues values = new ContentValues();
            // Every notebook's position is rewritten as 0.5 times its rank plus one, so ranks 0, 1
            // and 2 give 0.5, 1.0 and 1.5.
            values.put("position", 0.5 * (i + 1));
            resolver.update(uri, values, "_id = " + folders[i].getRowId(), null);
        }
        // Reloading also leaves drag mode, through onExitDragMode.
        onRefresh();
    }

    /**
     * Tile 0 creates a notebook when there are fewer than 3 or the sort mode is 1; otherwise sort
     * mode 2 opens the purchase dialog and any other mode does nothing. Other tiles pass notebook
     * index i - 1 to the adapter with request code 1004. Any click while a card is expanded
     * collapses it.
     */
    @Override
    public void onItemClick(com.huewu.pla.lib.internal.PLA_AdapterView<?> adapterView, View view, int i, long id) {
        if(!adapter.isExpanded() && i >= 0) {
            if(i == 0) {
                if(adapter.getCount() - 2 >= 3 && adapter.getSortMode() != 1) {
                    if (adapter.getSortMode() == 2) {
                        BillingManager.showPurchaseDialog(getActivity(), adapter);
                    }
                } else {
                    ((MainActivity) getActivity()).createNotebook();
                }
            } else {
                adapter.handleNotebookAction(i - 1, 1004);
            }
        } else {
            adapter.collapse();
        }
    }

    @Override
    public void onRefresh() {
        adapter.clear();
        adapter.loadNotebooks(getActivity());
        adapter.notifyDataSetChanged();
        onExitDragMode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new NotebookAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notebook_grid, container, false);
        listView = (McDragSortListView) view.findViewById(R.id.grid_view);
        ((MainActivity) getActivity()).setNotebookAdapter(adapter);
        listView.setAdapter(adapter);
        adapter.setListView(listView);
        listView.setDropListener(this);

        listView.setOnItemClickListener(this);
        listView.setAfterDropListener(this);
        return view;
    }

    @Override
    public void onPause() {
        PaperbackSyncService.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds a fresh NotebookAdapter and rewires MainActivity and the list to it,
        // replacing the one created in onCreate.
        adapter = new NotebookAdapter(getActivity());
        PaperbackSyncService.addListener(this);
        ((MainActivity) getActivity()).setNotebookAdapter(adapter);
        listView.setAdapter(adapter);
        adapter.setListView(listView);
    }
}
