/*
 * Plain bean for one item of an installation order: it links to its order through idinstallerorder
 * and carries vehicle and device identifiers plus Bluetooth connection fields. Jackson reads and
 * writes it through the public getters and setters, both alone and nested in InstallerOrder's
 * itens list. Serializable lets it travel inside a serialized InstallerOrder.
 */
package br.com.tellenia.vtkinstaller.model;

import java.io.Serializable;

/**
 * Unlike InstallerOrder, this class has no ignoreUnknown setting, so an unexpected JSON field
 * makes Jackson fail for the whole item. Its fields are package-private, and InstallerOrders reads
 * idinstallerorderitem directly.
 */
public class InstallerOrderItem implements Serializable {
    /**
     * Acts as the item's key within its order. InstallerOrders matches on it with equals to find
     * the entry to replace, so the stored items need non-null values here.
     */
    String idinstallerorderitem;
    /**
     * gravaInstallerOrderItem uses this to find the parent order among the orders stored in
     * preferences. If no stored order matches, nothing is saved.
     */
    String idinstallerorder;
    String iddevice;
    String vehicle_code;
    String vehicle;
    String vehicle_mark;
    String vehicle_model;
    String vehicle_color;
    String vehicle_renavam;
    String vehicle_chassi;
    /**
     * When the item is saved through gravaInstallerOrderItem, this must be non-null. A non-empty
     * value is rejected if another item in the same order has the same code, and an empty value
     * skips that check.
     */
    String device_code;
    String device_model;
    /**
     * Like every field here, saved as plain text inside the order JSON when orders are written to
     * SharedPreferences.
     */
    String bluetooth_mac;
    String bluetooth_password;

    public String getIdinstallerorderitem() {
        return idinstallerorderitem;
    }

    public void setIdinstallerorderitem(String idinstallerorderitem) {
        this.idinstallerorderitem = idinstallerorderitem;
    }

    public String getIdinstallerorder() {
        return idinstallerorder;
    }

    public void setIdinstallerorder(String idinstallerorder) {
        this.idinstallerorder = idinstallerorder;
    }

    public String getIddevice() {
        return iddevice;
    }

    public void setIddevice(String iddevice) {
        this.iddevice = iddevice;
    }

    public String getVehicle_code() {
        return vehicle_code;
    }

    public void setVehicle_code(String vehicle_code) {
        this.vehicle_code = vehicle_code;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public String getVehicle_mark() {
        return vehicle_mark;
    }

    public void setVehicle_mark(String vehicle_mark) {
        this.vehicle_mark = vehicle_mark;
    }

    public String getVehicle_model() {
        return vehicle_model;
    }

    public void setVehicle_model(String vehicle_model) {
        this.vehicle_model = vehicle_model;
    }

    public String getVehicle_color() {
        return vehicle_color;
    }

    public void setVehicle_color(String vehicle_color) {
        this.vehicle_color = vehicle_color;
    }

    public String getVehicle_renavam() {
        return vehicle_renavam;
    }

    public void setVehicle_renavam(String vehicle_renavam) {
        this.vehicle_renavam = vehicle_renavam;
    }

    public String getVehicle_chassi() {
        return vehicle_chassi;
    }

    public void setVehicle_chassi(String vehicle_chassi) {
        this.vehicle_chassi = vehicle_chassi;
    }

    public String getDevice_code() {
        return device_code;
    }

    public void setDevice_code(String device_code) {
        this.device_code = device_code;
    }

    public String getDevice_model() {
        return device_model;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public String getBluetooth_mac() {
        return bluetooth_mac;
    }

    public void setBluetooth_mac(String bluetooth_mac) {
        this.bluetooth_mac = bluetooth_mac;
    }

    public String getBluetooth_password() {
        return bluetooth_password;
    }

    public void setBluetooth_password(String bluetooth_password) {
        this.bluetooth_password = bluetooth_password;
    }
}
