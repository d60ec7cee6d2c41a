/*
 * Forwards a failed Realm async transaction to the sync listener as
 * showParticipantsIfPresent(false); the listener must also implement ParticipantsCheckListener
 * because it is cast.
 */
package app.participant.sync;

import io.realm.Realm;

import app.handlers.ParticipantsCheckListener;

public final class ErrorCallback implements Realm.Transaction.OnError {

    public final Participant.SyncListener listener;

    public ErrorCallback(Participant.SyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(Throwable error) {
        ((ParticipantsCheckListener) listener).showParticipantsIfPresent(false);
    }
}
