package com.paypal.heresdk.verifone.searchers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;

import com.paypal.heresdk.verifone.common.VerifoneConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@Metadata(
        bv = {1, 0, 3},
        d1 = {"\u0000\u0016\n\u0000\n\u0002\u0010 \n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0000\n\u0002\u0010\u000b\n\u0000\u001a\u0010\u0010\u0000\u001a\b\u0012\u0004\u0012\u00020\u00020\u0001*\u00020\u0003\u001a\n\u0010\u0004\u001a\u00020\u0005*\u00020\u0002¨\u0006\u0006"},
        d2 = {"getBondedVerifoneList", "", "Landroid/bluetooth/BluetoothDevice;", "Landroid/bluetooth/BluetoothAdapter;", "isVerifone", "", "library_release"},
        k = 2,
        mv = {1, 1, 16}
)
public final class BluetoothSearcherKt {
   public static final List<BluetoothDevice> getBondedVerifoneList(BluetoothAdapter adapter) {
      Intrinsics.checkParameterIsNotNull(adapter, "adapter");
      Iterable<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
      Intrinsics.checkExpressionValueIsNotNull(bondedDevices, "bondedDevices");
      Collection<BluetoothDevice> destination = new ArrayList<>();
      Iterator<BluetoothDevice> iterator = bondedDevices.iterator();

      while(iterator.hasNext()) {
         BluetoothDevice it = iterator.next();
         Intrinsics.checkExpressionValueIsNotNull(it, "it");
         if (isVerifone(it)) {
            destination.add(it);
         }
      }

      return (List<BluetoothDevice>)destination;
   }

   public static final boolean isVerifone(BluetoothDevice device) {
      Intrinsics.checkParameterIsNotNull(device, "device");
      boolean hasUuids = true;
      boolean result = false;
      ParcelUuid[] uuids = device.getUuids();
      if (uuids != null) {
         if (uuids.length == 0) {
            hasUuids = false;
         }
      } else {
         hasUuids = false;
      }

      // Only devices advertising one of the known Verifone service UUIDs match
      if (hasUuids) {
         ParcelUuid[] deviceUuids = device.getUuids();
         Intrinsics.checkExpressionValueIsNotNull(deviceUuids, "uuids");
         boolean found;
         int index = 0;

         while(true) {
            if (index >= deviceUuids.length) {
               found = false;
               break;
            }

            ParcelUuid it = deviceUuids[index];
            Set<UUID> knownUuids = VerifoneConstants.INSTANCE.getBT_UUID$library_release();
            Intrinsics.checkExpressionValueIsNotNull(it, "it");
            if (knownUuids.contains(it.getUuid())) {
               found = true;
               break;
            }

            ++index;
         }

         if (found) {
            result = true;
         }
      }

      return result;
   }
}
