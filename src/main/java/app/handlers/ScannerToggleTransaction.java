package app.handlers;

import com.sysatia.refoundation.CameraScannerActivity;

import app.participant.sync.Participant;

import app.member.y0;

public class ScannerToggleTransaction implements y0.a {
   public final CameraScannerActivity activity;

   public ScannerToggleTransaction(CameraScannerActivity activity) {this.activity=activity;}
   @Override
   public void a(y0 realm) {
      Participant participant = this.activity.participant;
      // XOR with 1 turns 0 into 1 and 1 into 0. Other values flip only their low bit, for example
      // 2 becomes 3.
      participant.setCheckedIn(participant.getCheckedIn() ^ 1);
   }
}
