/*
 * Lists the user's stored events in a recycler view. onCreate builds the adapter once.
 * onViewCreated attaches the adapter and reads every UserEvent row from the local database into
 * userEvents. onStart hands that list to the adapter only the first time it runs, guarded by
 * eventsLoaded.
 */
package com.belritra.photoshare.androidclient.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.model.EventBrief;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.widget.ListItemRecyclerView;

import java.util.List;

public class EventFragment extends HandlerFragment {

    private ListItemRecyclerView.EventItemRecyclerAdapter eventRecyclerAdapter;
    private ListItemRecyclerView eventHolder;

    private List<EventBrief> userEvents;
    /**
     * Set by the first onStart and never cleared, so later starts leave the adapter's data
     * unchanged.
     */
    private boolean eventsLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventRecyclerAdapter = new ListItemRecyclerView.EventItemRecyclerAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Activity activity = getActivity();

        // Found through the activity, not the inflated view, so the recycler must already be
        // attached to the activity's hierarchy.
        eventHolder = (ListItemRecyclerView) activity.findViewById(R.id.eventHolder);
        eventHolder.setLayoutManager(new LinearLayoutManager(activity));
        eventHolder.setAdapter(eventRecyclerAdapter);

        // No WHERE or ORDER BY clause: all rows come back in whatever order the database returns
        // them, and the query runs on the thread calling onViewCreated.
        userEvents = EventBrief
                .parseList(DatabaseUtils
                        .queryForList(
                                "SELECT id, userId, imageId, eventType, eventDateTime, eventText from UserEvent"));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!eventsLoaded) {
            // userEvents is non-null here because onViewCreated always runs before onStart.
            Log.w("user event>>>", userEvents.size() + " " + userEvents.toString());

            eventRecyclerAdapter.setData(userEvents);

            eventsLoaded = true;
        }
    }

}
