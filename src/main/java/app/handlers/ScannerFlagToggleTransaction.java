package app.handlers;

import com.sysatia.refoundation.CameraScannerActivity;

import app.participant.sync.Participant;

import app.member.y0;

public class ScannerFlagToggleTransaction implements y0.a {
   public final CameraScannerActivity activity;

   public ScannerFlagToggleTransaction(CameraScannerActivity activity) { this.activity=activity;}
   @Override
   public void a(y0 realm) {
      Participant participant = this.activity.participant;
      // Flips check-in between 0 and 1. Any other value has only its low bit flipped.
      participant.setCheckedIn(participant.getCheckedIn() ^ 1);
   }
}
