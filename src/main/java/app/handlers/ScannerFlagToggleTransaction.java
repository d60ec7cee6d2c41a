/*
 * Realm transaction that flips the checked-in flag of the scanner activity's current participant.
 */
package app.handlers;

import com.sysatia.refoundation.CameraScannerActivity;

import app.participant.sync.Participant;

import io.realm.Realm;

public class ScannerFlagToggleTransaction implements Realm.Transaction {
   public final CameraScannerActivity activity;

   public ScannerFlagToggleTransaction(CameraScannerActivity activity) { this.activity=activity;}
   @Override
   public void execute(Realm realm) {
      Participant participant = this.activity.participant;
      // XOR with 1 turns 0 into 1 and 1 into 0; other values only have their low bit flipped, so 2
      // becomes 3.
      participant.setCheckedIn(participant.getCheckedIn() ^ 1);
   }
}
