/*
 * Lists the rows of the "musicFinderList" table newest first by timestamp in a RecyclerView
 * through RecentAdapter. Swiping a row left or right deletes it by the id held in the row view's
 * tag, then requeries and swaps the adapter's cursor. A not-found label is shown whenever the list
 * is empty. onDestroyView detaches the cursor and closes the database opened in onCreateView.
 */
package com.drarevia.musicdetector.fragemnt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarevia.musicdetector.R;
import com.drarevia.musicdetector.adapter.RecentAdapter;
import com.drarevia.musicdetector.dbhelper.RecentDBHelper;

public class FragmentRecent extends Fragment {

    View rootView;
    TextView layNotFound;
    private SQLiteDatabase mDatabase;
    private RecentAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        RecentDBHelper dbHelper = new RecentDBHelper(getContext());
        // A writable handle is needed because swipes delete rows.
        mDatabase = dbHelper.getWritableDatabase();

        layNotFound = rootView.findViewById(R.id.layNotFound);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mAdapter = new RecentAdapter(getActivity(), getAllItems());
        recyclerView.setAdapter(mAdapter);

        // Shown only while the table has no rows.
        layNotFound.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        //delete swipe listener
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging is disabled; only the two swipe directions are registered.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The cast needs the tag to be a Long row id.
                removeItem((long) viewHolder.itemView.getTag());
            }
        }).attachToRecyclerView(recyclerView);

        return rootView;
    }

    private void removeItem(long id) {
        // Deletes by primary key, then requeries so the swiped row disappears and the empty label
        // is updated.
        mDatabase.delete("musicFinderList",
                "_id=" + id, null);
        mAdapter.swapCursor(getAllItems());
        layNotFound.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView opens them again.
        mAdapter.swapCursor(null);
        mDatabase.close();
    }

    /**
     * Returns every column of every row, newest timestamp first.
     */
    private Cursor getAllItems() {
        return mDatabase.query(
                "musicFinderList",
                null,
                null,
                null,
                null,
                null,
                "timestamp DESC"
        );
    }
}
