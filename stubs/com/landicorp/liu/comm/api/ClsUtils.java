/*
 * Each pairing helper returns true only when the reflected method returns Boolean.TRUE, so a
 * missing method, a thrown error and a refusal all give false.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Stands in for the Landi communication SDK's ClsUtils (com.landicorp.liu.comm.api), which no
 * registry serves: calls BluetoothDevice's pairing and socket methods by name through reflection
 * (some are hidden in the platform API). A failed pairing call gives false; the socket calls
 * pass the reflection failure on.
 */
public class ClsUtils {

    private static Object call(Class<?> cls, BluetoothDevice device, String name, Class<?>[] types, Object... args) {
        try {
            Method method = cls.getMethod(name, types);
            return method.invoke(device, args);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean createBond(Class<?> cls, BluetoothDevice device) {
        return Boolean.TRUE.equals(call(cls, device, "createBond", new Class<?>[0]));
    }

    public static boolean setPin(Class<?> cls, BluetoothDevice device, String pin) {
        return Boolean.TRUE.equals(call(cls, device, "setPin", new Class<?>[] {byte[].class}, (Object) pin.getBytes()));
    }

    public static boolean setPasskey(Class<?> cls, BluetoothDevice device, String passkey) {
        return Boolean.TRUE.equals(call(cls, device, "setPasskey", new Class<?>[] {int.class}, Integer.parseInt(passkey)));
    }

    public static boolean setPairingConfirmation(Class<?> cls, BluetoothDevice device, boolean confirm) {
        return Boolean.TRUE.equals(call(cls, device, "setPairingConfirmation", new Class<?>[] {boolean.class}, confirm));
    }

    public static boolean setRemoteOutOfBandData(Class<?> cls, BluetoothDevice device, String data) {
        return Boolean.TRUE.equals(call(cls, device, "setRemoteOutOfBandData", new Class<?>[0]));
    }

    public static BluetoothSocket createInsecureRfcommSocket(Class<?> cls, BluetoothDevice device, int channel)
            throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return (BluetoothSocket) cls.getMethod("createInsecureRfcommSocket", int.class).invoke(device, channel);
    }

    public static BluetoothSocket createInsecureRfcommSocketToServiceRecord(Class<?> cls, BluetoothDevice device, UUID uuid)
            throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return (BluetoothSocket) cls.getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class).invoke(device, uuid);
    }
}
