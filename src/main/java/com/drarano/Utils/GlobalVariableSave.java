package com.drarano.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class GlobalVariableSave {
    /**
     * The list fields are only cleared and refilled by their setters, but resetAllVariable swaps
     * them for new objects, so a reference taken from a getter before a reset stops tracking the
     * stored state.
     */
    private static ArrayList<String> discooveredDeviceName = new ArrayList<>();
    private static ArrayList<String> discooveredDeviceModelNumber = new ArrayList<>();
    private static ArrayList<String> discooveredDeviceIP = new ArrayList<>();
    private static ArrayList<String> hnfStatus = new ArrayList<>();
    private static ArrayList<String> deviceVersion = new ArrayList<>();
    private static ArrayList<String> deviceSolsaLix = new ArrayList<>();
    /**
     * Has no list getter: it is filled by setMVE and read only through setSelectedMVE, and
     * resetAllVariable leaves its contents in place.
     */
    private static ArrayList<String> mve = new ArrayList<>();
    private static int modeSelected = 0;
    private static String modeSelectedString = "";
    private static String deviceModelNumberSelected = "";
    private static String deviceNameSelected = "";
    private static String deviceIPSelected = "";
    private static String deviceVersionSelected = "";
    private static String deviceSolsaLixSelected = "";
    private static String mveSelected = "";
    private static String deviceHashedPassword = "";
    private static String cookieAuth = "";
    private static String challenge = "";
    private static String publicKey = "";
    private static String privateKey = "";
    private static String routerMode = "";
    private static String wifiDeviceSSID = "";
    private static String wifiDevicePassword = "";
    private static String wifiDevicePasswordNotHashed = "";
    private static String wifiDeviceSecurityType = "";
    private static String WANtype = "";
    private static String wifiSSID = "";
    private static String wifiPassword = "";
    private static String wifiHashedPassword = "";
    private static String wifiSSID5G = "";
    private static String wifiPassword5G = "";
    private static String wifiHashedPassword5G = "";
    private static String devicePassword = "";
    private static boolean frequency5G = false;
    private static String multipleActionDeviceName = "";
    private static String partOfWanSettings = "";
    private static String partOfWLanSettings24Ghz = "";
    private static String partOfWLanSecurity24GHz = "";
    private static String partOfWLanSettings5Ghz = "";
    private static String partOfWLanSecurity5GHz = "";
    private static String PPPoEAccount = "";
    private static String PPPoEPassword = "";
    private static String hashedPPPoEPassword = "";
    private static int firmwareUpdate = 0;
    private static String oldAuthenticationPassword = "";
    private static ArrayList<String> contentWifiList = new ArrayList<>();
    private static String upgradeSelectedDeviceIP = "";
    private static String upgradeSelectedDeviceVersion = "";
    private static boolean deviceReboot = false;
    private static String selectedDeviceModelName = "";
    private static String selectedDeviceMacAddress = "";
    private static String selectedDeviceHWVersion = "";
    private static String selectedDeviceFirmwareRegion = "";
    /**
     * Starts as true, unlike the other boolean flags, and resetAllVariable sets it back to true,
     * so a fresh state and a reset state look the same to readers.
     */
    private static boolean newAuthOrOldAuth = true;
    private static String RadioIDs = "";
    private static boolean smartConnect = false;
    private static String selectedDevicePasswordBeforeSetting = "";
    /**
     * Also starts as true and is restored to true by resetAllVariable.
     */
    private static boolean wirelessModeOrOperationMode = true;
    private static String WANTypeNowSave = "";
    /**
     * Used both as the SharedPreferences file name and as the key of the device-ID string inside
     * that file.
     */
    private static final String NOTIFICATION_LIST = "NOTIFICATION_LIST";
    /**
     * Key of the model string, which is stored in the same preferences file as the device-ID list.
     */
    private static final String MODEL_LIST = "MODEL_LIST";

    /**
     * This method resets the stored variables to their defaults (the MVE list is kept)
     */
    public static void resetAllVariable() {
        // Besides the MVE list, this leaves wifiDevicePasswordNotHashed, wifiDeviceSecurityType
        // and selectedDevicePasswordBeforeSetting untouched, so those keep their last values
        // across a reset.
        discooveredDeviceName = new ArrayList<String>();
        discooveredDeviceModelNumber = new ArrayList<String>();
        discooveredDeviceIP = new ArrayList<String>();
        hnfStatus = new ArrayList<String>();
        deviceVersion = new ArrayList<String>();
        deviceSolsaLix = new ArrayList<String>();
        modeSelected = 0;
        modeSelectedString = "";
        deviceModelNumberSelected = "";
        deviceNameSelected = "";
        deviceIPSelected = "";
        deviceVersionSelected = "";
        deviceSolsaLixSelected = "";
        mveSelected = "";
        deviceHashedPassword = "";
        cookieAuth = "";
        challenge = "";
        publicKey = "";
        privateKey = "";

        routerMode = "";
        wifiDeviceSSID = "";
        wifiDevicePassword = "";
        WANtype = "";
        wifiSSID = "";
        wifiPassword = "";
        wifiHashedPassword = "";
        wifiSSID5G = "";
        wifiPassword5G = "";
        wifiHashedPassword5G = "";
        devicePassword = "";
        frequency5G = false;
        multipleActionDeviceName = "";
        partOfWanSettings = "";
        partOfWLanSettings24Ghz = "";
        partOfWLanSecurity24GHz = "";
        partOfWLanSettings5Ghz = "";
        partOfWLanSecurity5GHz = "";

        PPPoEAccount = "";
        PPPoEPassword = "";
        hashedPPPoEPassword = "";
        firmwareUpdate = 0;
        oldAuthenticationPassword = "";
        contentWifiList = new ArrayList<>();
        upgradeSelectedDeviceIP = "";
        upgradeSelectedDeviceVersion = "";
        deviceReboot = false;
        selectedDeviceModelName = "";
        selectedDeviceMacAddress = "";
        selectedDeviceHWVersion = "";
        selectedDeviceFirmwareRegion = "";
        newAuthOrOldAuth = true;
        RadioIDs = "";
        smartConnect = false;
        wirelessModeOrOperationMode = true;
        WANTypeNowSave = "";
    }

    /**
     * Clears the SSID and password values for both bands plus the PPPoE account and password. The
     * hashed PPPoE password, the unhashed and security-type fields, and every non-wireless field
     * keep their values.
     */
    public static void resetWifiVariable() {
        wifiDeviceSSID = "";
        wifiDevicePassword = "";
        wifiSSID = "";
        wifiPassword = "";
        wifiHashedPassword = "";
        wifiSSID5G = "";
        wifiPassword5G = "";
        wifiHashedPassword5G = "";
        PPPoEAccount = "";
        PPPoEPassword = "";
    }

    public static boolean getDeviceReboot() {
        return deviceReboot;
    }

    public static void setDeviceReboot(boolean reboot) {
        deviceReboot = reboot;
    }

    /**
     * Returns the live stored list, not a copy, so a caller that adds to or removes from it
     * changes the shared state directly.
     */
    public static ArrayList<String> getContentWifiList() {
        return contentWifiList;
    }

    public static void setContentWifiList(ArrayList<String> contentWifiList) {
        // Clearing before addAll keeps the same list object, so references handed out earlier see
        // the new contents. The argument must not be the list returned by the matching getter:
        // clear() would empty it before addAll reads it, leaving the stored list empty.
        GlobalVariableSave.contentWifiList.clear();
        GlobalVariableSave.contentWifiList.addAll(contentWifiList);
    }

    public static ArrayList<String> getDeviceSolsaLix() {
        return deviceSolsaLix;
    }

    public static void setDeviceSolsaLix(ArrayList<String> deviceSolsaLix) {
        GlobalVariableSave.deviceSolsaLix.clear();
        GlobalVariableSave.deviceSolsaLix.addAll(deviceSolsaLix);
    }

    /**
     * Copies into the existing list in the same way as the other list setters. Because
     * resetAllVariable never touches this list, values set here persist until the next call.
     */
    public static void setMVE(ArrayList<String> MVE) {
        GlobalVariableSave.mve.clear();
        GlobalVariableSave.mve.addAll(MVE);
    }

    public static ArrayList<String> getDeviceVersion() {
        return deviceVersion;
    }

    public static void setDeviceVersion(ArrayList<String> deviceVersion) {
        GlobalVariableSave.deviceVersion.clear();
        GlobalVariableSave.deviceVersion.addAll(deviceVersion);
    }

    public static String getDeviceHashedPassword() {
        return deviceHashedPassword;
    }

    public static void setDeviceHashedPassword(String deviceHashedPassword) {
        GlobalVariableSave.deviceHashedPassword = deviceHashedPassword;
    }

    public static String getHashedPPPoEPassword() {
        return hashedPPPoEPassword;
    }

    public static void setHashedPPPoEPassword(String hashedPPPoEPassword) {
        GlobalVariableSave.hashedPPPoEPassword = hashedPPPoEPassword;
    }

    public static String getwifiHashedPassword() {
        return wifiHashedPassword;
    }

    public static void setwifiHashedPassword(String wifiHashedPassword) {
        GlobalVariableSave.wifiHashedPassword = wifiHashedPassword;
    }

    public static String getwifiHashedPassword5G() {
        return wifiHashedPassword5G;
    }

    public static void setwifiHashedPassword5G(String wifiHashedPassword5G) {
        GlobalVariableSave.wifiHashedPassword5G = wifiHashedPassword5G;
    }

    public static String getSelectedDevicePasswordBeforeSetting() {
        return selectedDevicePasswordBeforeSetting;
    }

    public static void setSelectedDevicePasswordBeforeSetting(String selectedDevicePasswordBeforeSetting) {
        GlobalVariableSave.selectedDevicePasswordBeforeSetting = selectedDevicePasswordBeforeSetting;
    }

    public static String getSelectedDeviceVersion() {
        return deviceVersionSelected;
    }

    /**
     * Takes a snapshot of the element at the given index, so later changes to the version list do
     * not change the selected value. The position must be within the current list size, or get
     * throws IndexOutOfBoundsException.
     */
    public static void setSelectedDeviceVersion(int position) {
        GlobalVariableSave.deviceVersionSelected = deviceVersion.get(position);
    }

    public static String getSelectedDeviceSolsaLix() {
        return deviceSolsaLixSelected;
    }

    public static void setSelectedDeviceSolsaLix(int position) {
        GlobalVariableSave.deviceSolsaLixSelected = deviceSolsaLix.get(position);
    }

    public static String getSelectedMVE() {
        return mveSelected;
    }

    /**
     * Reads from the MVE list, which survives resetAllVariable, so an index can still resolve
     * after a reset even though mveSelected itself was cleared.
     */
    public static void setSelectedMVE(int position) {
        GlobalVariableSave.mveSelected = mve.get(position);
    }

    public static String getUpgradeSelectedDeviceIP() {
        return upgradeSelectedDeviceIP;
    }

    public static void setUpgradeSelectedDeviceIP(String upgradeSelectedDeviceIP) {
        GlobalVariableSave.upgradeSelectedDeviceIP = upgradeSelectedDeviceIP;
    }

    public static String getUpgradeSelectedDeviceVersion() {
        return upgradeSelectedDeviceVersion;
    }

    public static void setUpgradeSelectedDeviceVersion(String upgradeSelectedDeviceVersion) {
        GlobalVariableSave.upgradeSelectedDeviceVersion = upgradeSelectedDeviceVersion;
    }

    public static String getSelectedDeviceMacAddress() {
        return selectedDeviceMacAddress;
    }

    public static void setSelectedDeviceMacAddress(String selectedDeviceMacAddress) {
        GlobalVariableSave.selectedDeviceMacAddress = selectedDeviceMacAddress;
    }

    public static String getSelectedDeviceHWVersion() {
        return selectedDeviceHWVersion;
    }

    public static void setSelectedDeviceHWVersion(String selectedDeviceHWVersion) {
        GlobalVariableSave.selectedDeviceHWVersion = selectedDeviceHWVersion;
    }

    public static String getSelectedDeviceModelName() {
        return selectedDeviceModelName;
    }

    public static void setSelectedDeviceModelName(String selectedDeviceModelName) {
        GlobalVariableSave.selectedDeviceModelName = selectedDeviceModelName;
    }

    public static String getSelectedDeviceFirmwareRegion() {
        return selectedDeviceFirmwareRegion;
    }

    public static void setSelectedDeviceFirmwareRegion(String selectedDeviceFirmwareRegion) {
        GlobalVariableSave.selectedDeviceFirmwareRegion = selectedDeviceFirmwareRegion;
    }

    public static void setSelectedMode(int mode) {
        GlobalVariableSave.modeSelected = mode;
    }

    public static int getSelectedMode() {
        return modeSelected;
    }

    public static void setSelectedModeString(String mode) {
        GlobalVariableSave.modeSelectedString = mode;
    }

    public static String getSelectedModeString() {
        return modeSelectedString;
    }

    /**
     * Same index rule as the other setSelected*(int) methods: the discovered list must already be
     * filled up to that position when this is called.
     */
    public static void setSelectedDeviceModelNumber(int position) {
        GlobalVariableSave.deviceModelNumberSelected = discooveredDeviceModelNumber.get(position);
    }

    public static String getSelectedDeviceModelNumber() {
        return deviceModelNumberSelected;
    }

    public static void setSelectedDeviceName(int position) {
        GlobalVariableSave.deviceNameSelected = discooveredDeviceName.get(position);
    }

    public static String getSelectedDeviceName() {
        return deviceNameSelected;
    }

    public static void setSelectedDeviceIP(int position) {
        GlobalVariableSave.deviceIPSelected = discooveredDeviceIP.get(position);
    }

    public static String getSelectedDeviceIP() {
        return deviceIPSelected.replace("/", "");
    }

    public static void setSelectedWifiSSID(String wifi_SSID) {
        GlobalVariableSave.wifiDeviceSSID = wifi_SSID;
    }

    public static String getSelectedWifiSSID() {
        return wifiDeviceSSID;
    }

    public static void setSelectedWifiPassword(String wifi_Password) {
        GlobalVariableSave.wifiDevicePassword = wifi_Password;
    }

    public static String getSelectedWifiPassword() {
        return wifiDevicePassword;
    }

    public static void setSelectedWifiPasswordNotHashed(String wifi_PasswordNotHashed) {
        GlobalVariableSave.wifiDevicePasswordNotHashed = wifi_PasswordNotHashed;
    }

    public static String getSelectedWifiPasswordNotHashed() {
        return wifiDevicePasswordNotHashed;
    }

    public static void setSelectedWifiSecurityType(String wifi_securityType) {
        GlobalVariableSave.wifiDeviceSecurityType = wifi_securityType;
    }

    public static String getSelectedWifiSecurityType() {
        return wifiDeviceSecurityType;
    }

    public static String getOldAuthenticationPassword() {
        return oldAuthenticationPassword;
    }

    public static void setOldAuthenticationPassword(String oldAuthenticationPassword) {
        GlobalVariableSave.oldAuthenticationPassword = oldAuthenticationPassword;
    }

    public static int getFirmwareUpdate() {
        return firmwareUpdate;
    }

    public static void setFirmwareUpdate(int isLocalUpgrade) {
        GlobalVariableSave.firmwareUpdate = isLocalUpgrade;
    }

    public static String getPPPoEAccount() {
        return PPPoEAccount;
    }

    public static void setPPPoEAccount(String PPPoE_Account) {
        GlobalVariableSave.PPPoEAccount = PPPoE_Account;
    }

    public static String getPPPoEPassword() {
        return PPPoEPassword;
    }

    public static void setPPPoEPassword(String PPPoE_Password) {
        GlobalVariableSave.PPPoEPassword = PPPoE_Password;
    }

    /**
     * Returns the live list, as with the other discovered-device getters.
     */
    public static ArrayList<String> getDiscoveredDiveceModelNumber() {
        return discooveredDeviceModelNumber;
    }

    /**
     * The incoming list is copied element by element into the stored list, so the caller may keep
     * changing its own list afterwards without affecting this state.
     */
    public static void setDiscoveredDiveceModelNumber(ArrayList<String> discoveredDeviceModelNumber) {
        GlobalVariableSave.discooveredDeviceModelNumber.clear();
        GlobalVariableSave.discooveredDeviceModelNumber.addAll(discoveredDeviceModelNumber);
    }

    public static ArrayList<String> getDiscoveredDiveceName() {
        return discooveredDeviceName;
    }

    public static void setDiscoveredDiveceName(ArrayList<String> discoveredDeviceName) {
        GlobalVariableSave.discooveredDeviceName.clear();
        GlobalVariableSave.discooveredDeviceName.addAll(discoveredDeviceName);
    }

    public static ArrayList<String> getDiscoveredDiveceIP() {
        return discooveredDeviceIP;
    }

    public static void setDiscoveredDiveceIP(ArrayList<String> discoveredDeviceIP) {
        GlobalVariableSave.discooveredDeviceIP.clear();
        GlobalVariableSave.discooveredDeviceIP.addAll(discoveredDeviceIP);
    }

    public static ArrayList<String> gethnfStatus() {
        return hnfStatus;
    }

    public static void sethnfStatus(ArrayList<String> discoveredhnfStatus) {
        GlobalVariableSave.hnfStatus.clear();
        GlobalVariableSave.hnfStatus.addAll(discoveredhnfStatus);
    }

    public static void setCookie(String Cookie) {
        GlobalVariableSave.cookieAuth = Cookie;
    }

    public static String getCookie() {
        return cookieAuth;
    }

    public static void setChallenge(String challenge) {
        GlobalVariableSave.challenge = challenge;
    }

    public static String getChallenge() {
        return challenge;
    }

    public static void setPublicKey(String publicKey) {
        GlobalVariableSave.publicKey = publicKey;
    }

    public static String getPublicKey() {
        return publicKey;
    }

    public static void setPrivateKey(String privateKey) {
        GlobalVariableSave.privateKey = privateKey;
    }

    public static String getPrivateKey() {
        return privateKey;
    }

    public static void setRouterMode(String routerMode) {
        GlobalVariableSave.routerMode = routerMode;
    }

    public static String getRouterMode() {
        return routerMode;
    }

    public static void setWANtype(String WANtype) {
        GlobalVariableSave.WANtype = WANtype;
    }

    public static String getWANtype() {
        return WANtype;
    }

    /**
     * Sets the 2.4 GHz SSID and password together; the hashed form is kept separately through
     * setwifiHashedPassword.
     */
    public static void setWifiSSIDAndPassword(String wifiSSID, String wifiPassword) {
        GlobalVariableSave.wifiSSID = wifiSSID;
        GlobalVariableSave.wifiPassword = wifiPassword;
    }

    public static String getWifiSSID() {
        return wifiSSID;
    }

    public static String getWifiPassword() {
        return wifiPassword;
    }

    /**
     * The 5 GHz counterpart of setWifiSSIDAndPassword; the hashed form is kept separately through
     * setwifiHashedPassword5G.
     */
    public static void setWifiSSIDAndPassword5G(String wifiSSID5G, String wifiPassword5G) {
        GlobalVariableSave.wifiSSID5G = wifiSSID5G;
        GlobalVariableSave.wifiPassword5G = wifiPassword5G;
    }

    public static String getWifiSSID5G() {
        return wifiSSID5G;
    }

    public static String getWifiPassword5G() {
        return wifiPassword5G;
    }

    public static void setRadioIDs(String RadioIDs) {
        GlobalVariableSave.RadioIDs = RadioIDs;
    }

    public static String getRadioIDs() {
        return RadioIDs;
    }

    public static void setNewAuthOrOldAuth(boolean newAuthOrOldAuth) {
        GlobalVariableSave.newAuthOrOldAuth = newAuthOrOldAuth;
    }

    public static boolean getNewAuthOrOldAuth() {
        return newAuthOrOldAuth;
    }

    public static void setDevicePassword(String devicePassword) {
        GlobalVariableSave.devicePassword = devicePassword;
    }

    public static String getDevicePassword() {
        return devicePassword;
    }

    public static void setFrequency5G(boolean frequency5G) {
        GlobalVariableSave.frequency5G = frequency5G;
    }

    public static boolean getFrequency5G() {
        return frequency5G;
    }

    public static void setSmartConnect(boolean smartConnect) {
        GlobalVariableSave.smartConnect = smartConnect;
    }

    public static boolean getSmartConnect() {
        return smartConnect;
    }

    public static void setMultipleActionDeviceName(String multipleActionDeviceName) {
        GlobalVariableSave.multipleActionDeviceName = multipleActionDeviceName;
    }

    public static String getMultipleActionDeviceName() {
        return multipleActionDeviceName;
    }

    public static void setPartOfWanSettings(String partOfWanSettings) {
        GlobalVariableSave.partOfWanSettings = partOfWanSettings;
    }

    public static String getPartOfWanSettings() {
        return partOfWanSettings;
    }

    public static void setPartOfWLanSettings24Ghz(String partOfWLanSettings24Ghz) {
        GlobalVariableSave.partOfWLanSettings24Ghz = partOfWLanSettings24Ghz;
    }

    public static String getPartOfWLanSettings24Ghz() {
        return partOfWLanSettings24Ghz;
    }

    public static void setPartOfWLanSecurity24Ghz(String partOfWLanSecurity24GHz) {
        GlobalVariableSave.partOfWLanSecurity24GHz = partOfWLanSecurity24GHz;
    }

    public static String getPartOfWLanSecurity24Ghz() {
        return partOfWLanSecurity24GHz;
    }

    public static void setPartOfWLanSettings5Ghz(String partOfWLanSettings5Ghz) {
        GlobalVariableSave.partOfWLanSettings5Ghz = partOfWLanSettings5Ghz;
    }

    public static String getPartOfWLanSettings5Ghz() {
        return partOfWLanSettings5Ghz;
    }

    public static void setPartOfWLanSecurity5Ghz(String partOfWLanSecurity5GHz) {
        GlobalVariableSave.partOfWLanSecurity5GHz = partOfWLanSecurity5GHz;
    }

    public static String getPartOfWLanSecurity5Ghz() {
        return partOfWLanSecurity5GHz;
    }

    public static void setWirelessModeOrOperationMode(boolean wirelessModeOrOperationMode) {
        GlobalVariableSave.wirelessModeOrOperationMode = wirelessModeOrOperationMode;
    }

    public static boolean getWirelessModeOrOperationMode() {
        return wirelessModeOrOperationMode;
    }

    public static void setWANTypeNow(String WANTypeNow){
        GlobalVariableSave.WANTypeNowSave = WANTypeNow;
    }

    public static String getWANTypeNow() {
        // Every read passes the current value to LogUtils before returning it.
        LogUtils.d("MTUUUUU:" + WANTypeNowSave);
        return WANTypeNowSave;
    }

    /**
     * Appends a device ID to a ";"-joined string and a "series:model:hwver:variant" entry to a
     * second ";"-joined string, then writes both back. An ID that is already recorded makes the
     * method return early, so neither string is written and the model is not added even if it is
     * new.
     */
    public static void SaveDIDandModel(Context context, String did, String series, String model, String hwver, String variant) {
        SharedPreferences sharedPreferences_notification_list = context.getSharedPreferences(NOTIFICATION_LIST,
                Context.MODE_PRIVATE);
        // Both values default to an empty string when the key has never been written, and the
        // empty case is what starts each list.
        String notification_list = sharedPreferences_notification_list.getString(NOTIFICATION_LIST, "");
        String model_list = sharedPreferences_notification_list.getString(MODEL_LIST, "");
        // The repeat test is a plain substring check on the whole joined string, not a match
        // against each ";" entry.
        if (!notification_list.isEmpty()) {
            int repeatDID = 0;
            if (notification_list.contains(did)) {
                repeatDID = 1;
            } else {
                // For example, stored "A1" plus did "B2" gives "A1;B2".
                notification_list = notification_list + ";" + did;
            }
            // Returning here skips both the model update and the preferences write.
            if (repeatDID == 1) {
                return;
            }
        } else {
            // The first ID is stored bare, with no leading separator.
            notification_list = did;
        }
        // The first model is stored as a single entry with no ";", which is why the check below
        // splits single and multiple entries separately.
        if (model_list.isEmpty()) {
            model_list = series + ":" + model + ":" + hwver + ":" + variant;
        } else {
            int exist = 0;
            if (model_list.contains(";")) {
                // Sets exist when any stored entry matches all four fields, and keeps scanning
                // after a match because there is no break. The string is split again on every
                // pass, but always yields the same array.
                for (int i = 0; i < model_list.split(";").length; i++) {
                    // The limit of -1 keeps trailing empty fields. For example, an entry written
                    // with an empty variant, "S:M:H:", splits into four parts with the last one
                    // empty, so index 3 exists; without -1 only three parts would come back and
                    // index 3 would throw.
                    String[] getEachModel = model_list.split(";")[i].split(":", -1);
                    if ((getEachModel[0].compareTo(series) == 0) && (getEachModel[1].compareTo(model) == 0) &&
                            (getEachModel[2].compareTo(hwver) == 0) && (getEachModel[3].compareTo(variant) == 0)) {
                        exist = 1;
                    }
                }
            } else {
                // A list with no ";" holds exactly one entry, so it is compared directly with the
                // same four-field rule and the same -1 split limit.
                String[] getEachModel = model_list.split(":", -1);
                if ((getEachModel[0].compareTo(series) == 0)) {
                    if ((getEachModel[1].compareTo(model) == 0)) {
                        if ((getEachModel[2].compareTo(hwver) == 0)) {
                            if ((getEachModel[3].compareTo(variant) == 0)) {
                                exist = 1;
                            }
                        }
                    }
                }
            }
            // For example, stored "S1:M1:H1:V1" plus a new S2, M2, H2, V2 gives
            // "S1:M1:H1:V1;S2:M2:H2:V2". A model that is already present leaves the string
            // unchanged, but the new ID is still saved below.
            if (exist == 0) {
                model_list = model_list + ";" + series + ":" + model + ":" + hwver + ":" + variant;
            }
        }
        // Both keys go in one editor, so they are committed together. apply updates the in-memory
        // preferences at once and writes to disk in the background.
        sharedPreferences_notification_list.edit()
                .putString(NOTIFICATION_LIST, notification_list)
                .putString(MODEL_LIST, model_list)
                .apply();
    }

    /**
     * Returns the two raw stored strings without splitting them. Index 0 is the ";"-joined
     * device-ID string and index 1 is the model string, and each is "" if nothing has been saved
     * yet.
     */
    public static ArrayList<String> GetDIDandModel(Context context) {
        SharedPreferences sharedPreferences_notification_list = context.getSharedPreferences(NOTIFICATION_LIST,
                Context.MODE_PRIVATE);
        String getSavedNotification = sharedPreferences_notification_list.getString(NOTIFICATION_LIST, "");
        String getSavedModel = sharedPreferences_notification_list.getString(MODEL_LIST, "");
        ArrayList<String> savedDIDModelNumber = new ArrayList<>();
        // The order of these adds sets the index each value has in the returned list, so callers
        // depend on it.
        savedDIDModelNumber.add(getSavedNotification);
        savedDIDModelNumber.add(getSavedModel);
        return savedDIDModelNumber;
    }
}
