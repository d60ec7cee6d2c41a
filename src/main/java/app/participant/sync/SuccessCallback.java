/*
 * Forwards a successful Realm async transaction as showParticipantsIfPresent(true); the listener
 * must also implement ParticipantsCheckListener because it is cast.
 */
package app.participant.sync;

import io.realm.Realm;

import app.handlers.ParticipantsCheckListener;

public final class SuccessCallback implements Realm.Transaction.OnSuccess {

    public final Participant.SyncListener listener;

    public SuccessCallback(Participant.SyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        ((ParticipantsCheckListener) listener).showParticipantsIfPresent(true);
    }
}
