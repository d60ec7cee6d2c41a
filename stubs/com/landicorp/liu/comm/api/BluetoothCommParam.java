package com.landicorp.liu.comm.api;

/**
 * Stands in for the Landi communication SDK's BluetoothCommParam (com.landicorp.liu.comm.api),
 * which no registry serves: how a reader's RFCOMM socket was made (method 1-3), the delay before
 * connecting, and whether the reader needs pairing.
 */
public class BluetoothCommParam {
    public short bluetoothParamNumber;
    private short rfCommMethod;
    private short sleepTime;
    private short needPair;

    public BluetoothCommParam(short rfCommMethod, short sleepTime, short needPair) {
        this.rfCommMethod = rfCommMethod;
        this.sleepTime = sleepTime;
        this.needPair = needPair;
    }

    public short XCP_getRfCommMethod() {
        return rfCommMethod;
    }

    public short XCP_getSleepTime() {
        return sleepTime;
    }

    public short XCP_getNeedPair() {
        return needPair;
    }

    @Override
    public String toString() {
        return "rfCommMethod=" + rfCommMethod + ",sleepTime=" + sleepTime + ",needPair=" + needPair;
    }
}
