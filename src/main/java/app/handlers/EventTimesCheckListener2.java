/*
 * On a successful event-times parse, hides the list activity's progress bar; on failure it does
 * nothing, so the bar stays visible.
 */
package app.handlers;

import android.view.View;

import app.participant.sync.EventTime;

public class EventTimesCheckListener2 implements EventTime.ResultCallback{
    public final EventTimesResponseHandler2 owner;

    public EventTimesCheckListener2(EventTimesResponseHandler2 owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean isSuccess) {
        if(isSuccess){
            owner.activity.activityBar.setVisibility(View.GONE);
        }
    }
}
