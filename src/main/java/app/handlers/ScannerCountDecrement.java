/*
 * Realm transaction that marks the scanner activity's current participant as checked in and lowers
 * its remaining scan count by one.
 */
package app.handlers;

import com.sysatia.refoundation.CameraScannerActivity;

import app.participant.sync.Participant;

import io.realm.Realm;

public class ScannerCountDecrement implements Realm.Transaction {
   public final CameraScannerActivity activity;

   public ScannerCountDecrement(CameraScannerActivity activity) {this.activity=activity;}
   @Override
   public void execute(Realm realm) {
      this.activity.participant.setCheckedIn(1);
      Participant participant = this.activity.participant;
      // No lower bound is applied here, so a count of 0 becomes -1.
      participant.setScanRemaining(participant.getScanRemaining() - 1);
   }
}
