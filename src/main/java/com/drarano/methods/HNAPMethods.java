package com.drarano.methods;

import java.io.IOException;

public class HNAPMethods {
    public static String getDeviceSettings() throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String getOperationMode() throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String GetWLanRadios() throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String GetWanSettings() throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String setTriggerADIC() throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String GetSmartConnect() throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String reboot() throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String StartFirmwareDownload() throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String pollingFirmwareDownload() throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String getFirmwareValidation() throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String GetWLanRadioSettings(String radioID) throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String GetWLanRadioSecurity(String radioID) throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String setTriggerWirelessSiteSurvey(String radioID) throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String getWirelessSiteSurvey(String radioID) throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String getAPClientSettings(String radioID) throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String setAPClientSettings(String radioID) throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String SetMultipleAction(int mode, String radioID) throws IOException { throw new UnsupportedOperationException("not written yet"); }
}
