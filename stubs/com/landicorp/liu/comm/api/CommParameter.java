/*
 * load replaces the held parameter only after all three properties parse as shorts; a missing
 * file, property or number returns false and keeps the previous one.
 */
package com.landicorp.liu.comm.api;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Stands in for the Landi communication SDK's CommParameter (com.landicorp.liu.comm.api), which no
 * registry serves: saves and loads a BluetoothCommParam to and from an XML properties file.
 */
public class CommParameter {
    private BluetoothCommParam param;

    public CommParameter() {
    }

    public CommParameter(BluetoothCommParam param) {
        this.param = param;
    }

    public BluetoothCommParam getBluetoothCommParam() {
        return param;
    }

    public boolean save(String path) {
        Properties p = new Properties();
        p.setProperty("rfCommMethod", String.valueOf(param.XCP_getRfCommMethod()));
        p.setProperty("sleepTime", String.valueOf(param.XCP_getSleepTime()));
        p.setProperty("needPair", String.valueOf(param.XCP_getNeedPair()));
        try (FileOutputStream out = new FileOutputStream(path)) {
            p.storeToXML(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean load(String path) {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            p.loadFromXML(in);
            param = new BluetoothCommParam(Short.parseShort(p.getProperty("rfCommMethod")),
                    Short.parseShort(p.getProperty("sleepTime")), Short.parseShort(p.getProperty("needPair")));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
