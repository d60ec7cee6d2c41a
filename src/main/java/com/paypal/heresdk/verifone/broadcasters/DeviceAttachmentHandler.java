package com.paypal.heresdk.verifone.broadcasters;

import kotlin.Metadata;
import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

@Metadata(
   mv = {1, 1, 16},
   bv = {1, 0, 3},
   k = 1,
   d1 = {"\0\u001e\n\u0002\u0018\u0002\n\0\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0002\n\u0002\b\t\u0018\0*\u0004\b\0\u0010\u00012\u00020\u0002B\u0005\u00a2\u0006\u0002\u0010\u0003J\u000e\u0010\u0004\u001a\n\u0012\u0006\u0012\u0004\u0018\u00018\u00000\u0005J\f\u0010\u0006\u001a\b\u0012\u0004\u0012\u00028\u00000\u0005J\u001b\u0010\u0007\u001a\u00020\b2\u0006\u0010\t\u001a\u00028\0H\u0080@\u00f8\u0001\0\u00a2\u0006\u0004\b\n\u0010\u000bJ\u0013\u0010\f\u001a\u00020\bH\u0080@\u00f8\u0001\0\u00a2\u0006\u0004\b\r\u0010\u000eJ\u001b\u0010\u000f\u001a\u00020\b2\u0006\u0010\t\u001a\u00028\0H\u0080@\u00f8\u0001\0\u00a2\u0006\u0004\b\u0010\u0010\u000bR\u0016\u0010\u0004\u001a\n\u0012\u0006\u0012\u0004\u0018\u00018\u00000\u0005X\u0082\u0004\u00a2\u0006\u0002\n\0R\u0014\u0010\u0006\u001a\b\u0012\u0004\u0012\u00028\u00000\u0005X\u0082\u0004\u00a2\u0006\u0002\n\0\u0082\u0002\u0004\n\u0002\b\u0019\u00a8\u0006\u0011"},
   d2 = {"Lcom/paypal/heresdk/verifone/broadcasters/DeviceAttachmentHandler;", "T", "", "()V", "deviceAttachment", "Lkotlinx/coroutines/channels/Channel;", "devicePermissionsGranted", "onAttach", "", "device", "onAttach$library_release", "(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", "onDetach", "onDetach$library_release", "(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", "permissionsGranted", "permissionsGranted$library_release", "library_release"}
)
public final class DeviceAttachmentHandler<T> {
   public final Channel<T> deviceAttachment = ChannelKt.Channel(Channel.RENDEZVOUS, BufferOverflow.SUSPEND, null);
   public final Channel<T> devicePermissionsGranted = ChannelKt.Channel(Channel.RENDEZVOUS, BufferOverflow.SUSPEND, null);

   public final Object onAttach$library_release(T device, Continuation<? super Unit> continuation) {
      Object result = this.deviceAttachment.send(device, continuation);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }

   public final Object onDetach$library_release(Continuation<? super Unit> continuation) {
      // A null element signals that the device was detached.
      Object result = this.deviceAttachment.send(null, continuation);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }

   public final Object permissionsGranted$library_release(T device, Continuation<? super Unit> continuation) {
      Object result = this.devicePermissionsGranted.send(device, continuation);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }

   public final Channel<T> deviceAttachment() {
      return this.deviceAttachment;
   }

   public final Channel<T> devicePermissionsGranted() {
      return this.devicePermissionsGranted;
   }
}
