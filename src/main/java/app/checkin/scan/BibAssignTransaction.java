/*
 * Realm write transaction that copies the controller's current bib number onto the participant and
 * marks it checked in; it must run through executeTransaction so the managed object may change.
 */
package app.checkin.scan;

import app.participant.sync.Participant;

import io.realm.Realm;

public class BibAssignTransaction implements Realm.Transaction {
    public final Participant participant;
    public final BibNumberController owner;

    public BibAssignTransaction(BibNumberController fragment, Participant participant){
        this.owner = fragment;
        this.participant = participant;
    }

    @Override
    public void execute(Realm realm) {
        this.participant.setBibNumber(this.owner.bibNumber);
        this.participant.setCheckedIn(1);
    }
}
