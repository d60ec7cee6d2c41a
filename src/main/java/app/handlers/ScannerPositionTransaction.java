/*
 * Realm transaction that writes the given position as the current participant's bib number and
 * marks that participant checked in. The position is stored as given.
 */
package app.handlers;

import com.sysatia.refoundation.CameraScannerActivity;

import io.realm.Realm;

public class ScannerPositionTransaction implements Realm.Transaction {
   public final CameraScannerActivity activity;
   public final int position;

   public ScannerPositionTransaction(CameraScannerActivity activity, int position) {
      this.activity=activity;
      this.position=position;
   }
   @Override
   public void execute(Realm realm) {
      this.activity.participant.setBibNumber(position);
      this.activity.participant.setCheckedIn(1);
   }
}
