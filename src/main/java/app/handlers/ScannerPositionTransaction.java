package app.handlers;

import com.sysatia.refoundation.CameraScannerActivity;

import app.member.y0;

public class ScannerPositionTransaction implements y0.a {
   public final CameraScannerActivity activity;
   public final int position;

   public ScannerPositionTransaction(CameraScannerActivity activity, int position) {
      this.activity=activity;
      this.position=position;
   }
   @Override
   public void a(y0 realm) {
      // The position becomes the bib number, and check-in is set to 1.
      this.activity.participant.setBibNumber(position);
      this.activity.participant.setCheckedIn(1);
   }
}
