/*
 * Realm transaction that toggles the current participant's checked-in value by XOR with 1, so 1
 * becomes 0 and 0 becomes 1.
 */
package app.handlers;

import com.sysatia.refoundation.CameraScannerActivity;

import app.participant.sync.Participant;

import io.realm.Realm;

public class ScannerToggleTransaction implements Realm.Transaction {
   public final CameraScannerActivity activity;

   public ScannerToggleTransaction(CameraScannerActivity activity) {this.activity=activity;}
   @Override
   public void execute(Realm realm) {
      Participant participant = this.activity.participant;
      participant.setCheckedIn(participant.getCheckedIn() ^ 1);
   }
}
