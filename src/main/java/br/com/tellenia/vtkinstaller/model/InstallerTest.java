/*
 * Holds one device test record: the IMEI, overall start and end times, and for the ignition,
 * block, cellphone and GPS tests a start time, an end time and an integer status code, plus
 * cellular signal and GPS readings. Jackson turns the object into JSON through its public getters
 * and back through its setters. gravaTesteDevicePreferencias saves this object as the only element
 * of a JSON array under the key "InstallerTest" in the private "InstallerOrderItem" preferences.
 * carregaTesteDevicePreferencias reads that array back and copies just the start dates and
 * statuses of its first element onto this instance. The *_status_txt and *_status_color getters
 * turn each status code into a label and a color int for display.
 */
package br.com.tellenia.vtkinstaller.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import br.com.tellenia.vtkinstaller.util.AppUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jackson also writes the getter-only *_status_txt and *_status_color values as JSON properties,
 * and they have no setters; ignoreUnknown lets readValue skip them, and any other extra keys, when
 * the saved JSON is read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstallerTest {
    private String idinstallerorderitem;
    private String idinstaller;
    private String app_instance;

    private String imei;
    private String test_start_date;
    private String test_end_date;

    private String ignition_test_start_date;
    private String ignition_test_end_date;
    /**
     * Each of the four *_test_status fields holds a code from 0 to 3, as decoded by descStatus and
     * descColor; a load restores these codes and the start dates, but not the end dates.
     */
    private int ignition_test_status;

    private String block_test_start_date;
    private String block_test_end_date;
    private int block_test_status;

    private String cellphone_test_start_date;
    private String cellphone_test_end_date;
    private int cellphone_test_status;
    /**
     * Saved along with the rest of the object, but carregaTesteDeviceDoJsonArray does not copy it
     * back, so after a load this field keeps whatever value this instance already had.
     */
    private int cellphone_test_signal;
    private String gps_test_start_date;
    private String gps_test_end_date;
    private int gps_test_status;

    /**
     * Like cellphone_test_signal, these GPS readings are written on save but not restored on load.
     */
    private int gps_test_sats_used;
    private int gps_test_sats_inview;
    private int gps_test_ttf;

    public String getIdinstallerorderitem() {
        return idinstallerorderitem;
    }

    public void setIdinstallerorderitem(String idinstallerorderitem) {
        this.idinstallerorderitem = idinstallerorderitem;
    }

    public String getIdinstaller() {
        return idinstaller;
    }

    public void setIdinstaller(String idinstaller) {
        this.idinstaller = idinstaller;
    }

    public String getApp_instance() {
        return app_instance;
    }

    public void setApp_instance(String app_instance) {
        this.app_instance = app_instance;
    }

    public String getTest_end_date() {
        return test_end_date;
    }

    public void setTest_end_date(String test_end_date) {
        this.test_end_date = test_end_date;
    }

    public String getIgnition_test_end_date() {
        return ignition_test_end_date;
    }

    public void setIgnition_test_end_date(String ignition_test_end_date) {
        this.ignition_test_end_date = ignition_test_end_date;
    }

    public String getBlock_test_end_date() {
        return block_test_end_date;
    }

    public void setBlock_test_end_date(String block_test_end_date) {
        this.block_test_end_date = block_test_end_date;
    }

    public String getCellphone_test_end_date() {
        return cellphone_test_end_date;
    }

    public void setCellphone_test_end_date(String cellphone_test_end_date) {
        this.cellphone_test_end_date = cellphone_test_end_date;
    }

    public int getCellphone_test_signal() {
        return cellphone_test_signal;
    }

    public void setCellphone_test_signal(int cellphone_test_signal) {
        this.cellphone_test_signal = cellphone_test_signal;
    }

    public String getGps_test_end_date() {
        return gps_test_end_date;
    }

    public void setGps_test_end_date(String gps_test_end_date) {
        this.gps_test_end_date = gps_test_end_date;
    }

    public int getGps_test_ttf() {
        return gps_test_ttf;
    }

    public void setGps_test_ttf(int gps_test_ttf) {
        this.gps_test_ttf = gps_test_ttf;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getTest_start_date() {
        return test_start_date;
    }

    public void setTest_start_date(String test_start_date) {
        this.test_start_date = test_start_date;
    }

    public String getIgnition_test_start_date() {
        return ignition_test_start_date;
    }

    public void setIgnition_test_start_date(String ignition_test_start_date) {
        this.ignition_test_start_date = ignition_test_start_date;
    }

    public int getIgnition_test_status() {
        return ignition_test_status;
    }

    public void setIgnition_test_status(int ignition_test_status) {
        this.ignition_test_status = ignition_test_status;
    }

    public String getBlock_test_start_date() {
        return block_test_start_date;
    }

    public void setBlock_test_start_date(String block_test_start_date) {
        this.block_test_start_date = block_test_start_date;
    }

    public int getBlock_test_status() {
        return block_test_status;
    }

    public void setBlock_test_status(int block_test_status) {
        this.block_test_status = block_test_status;
    }

    public String getCellphone_test_start_date() {
        return cellphone_test_start_date;
    }

    public void setCellphone_test_start_date(String cellphone_test_start_date) {
        this.cellphone_test_start_date = cellphone_test_start_date;
    }

    public int getCellphone_test_status() {
        return cellphone_test_status;
    }

    public void setCellphone_test_status(int cellphone_test_status) {
        this.cellphone_test_status = cellphone_test_status;
    }

    public String getGps_test_start_date() {
        return gps_test_start_date;
    }

    public void setGps_test_start_date(String gps_test_start_date) {
        this.gps_test_start_date = gps_test_start_date;
    }

    public int getGps_test_status() {
        return gps_test_status;
    }

    public void setGps_test_status(int gps_test_status) {
        this.gps_test_status = gps_test_status;
    }

    public int getGps_test_sats_used() {
        return gps_test_sats_used;
    }

    public void setGps_test_sats_used(int gps_test_sats_used) {
        this.gps_test_sats_used = gps_test_sats_used;
    }

    public int getGps_test_sats_inview() {
        return gps_test_sats_inview;
    }

    public void setGps_test_sats_inview(int gps_test_sats_inview) {
        this.gps_test_sats_inview = gps_test_sats_inview;
    }

    /**
     * Maps a status code to its fixed label. Codes 0 to 3 each have a label; any other code, for
     * example 7, falls through the switch and returns an empty string.
     */
    private String descStatus(int status){
        String ret="";
        switch(status) {
            case 0: ret="Teste não inciado";
            break;
            case 1: ret="Teste iniciado";
            break;
            case 2: ret="Teste finalizado OK";
            break;
            case 3: ret="Teste finalizado com ERRO";
            break;
        }
        return ret;
    }

    /**
     * Maps a status code to a parsed Android color int; codes 0 and 1 share one color. Any code
     * outside 0 to 3 returns 0, which as an Android color int is fully transparent.
     */
    private int descColor(int status){
        int ret=0;
        switch(status) {
            case 0: ret= Color.parseColor("#0f49a7");
                break;
            case 1: ret= Color.parseColor("#0f49a7");
                break;
            case 2: ret= Color.parseColor("#2F9D0B");
                break;
            case 3: ret= Color.parseColor("#bb0c0c");
                break;
        }
        return ret;
    }

    /**
     * These four display getters compute their values from the status fields each time they are
     * called; nothing is cached, so changing a status through its setter is reflected at once.
     */
    public String getIgnition_test_status_txt(){
        return descStatus(ignition_test_status);
    }

    public String getBlock_test_status_txt(){
        return descStatus(block_test_status);
    }

    public String getCellphone_test_status_txt(){
        return descStatus(cellphone_test_status);
    }

    public String getGps_test_status_txt(){
        return descStatus(gps_test_status);
    }

    public int getIgnition_test_status_color(){
        return descColor(ignition_test_status);
    }

    public int getBlock_test_status_color(){
        return descColor(block_test_status);
    }

    public int getCellphone_test_status_color(){
        return descColor(cellphone_test_status);
    }

    public int getGps_test_status_color(){
        return descColor(gps_test_status);
    }

    /**
     * Turns the org.json array back into a string so Jackson can read it as InstallerTest[]. It
     * then copies selected fields from the first element into this instance, leaving the IDs,
     * IMEI, end dates and readings unchanged.
     */
    private void carregaTesteDeviceDoJsonArray(JSONArray jsonArray){
        ObjectMapper mapper = new ObjectMapper();
        try {
            List<InstallerTest> lstInstallerTest = Arrays.asList(
                    mapper.readValue(jsonArray.toString(), InstallerTest[].class));
            Log.d(AppUtil.getTag(), "AAA1");
            // The array must hold at least one element; get(0) on an empty list throws
            // IndexOutOfBoundsException, which the catch below does not handle. The caller guards
            // against this by skipping the literal "[]".
            InstallerTest test = lstInstallerTest.get(0);
            Log.d(AppUtil.getTag(), "AAA2");
            Log.d(AppUtil.getTag(), "AAA3=" + test.getTest_start_date());
            // Only the five start dates and four status codes are copied, so a load merges the
            // saved progress into whatever else this object already holds.
            this.test_start_date = test.test_start_date;
            this.block_test_start_date = test.block_test_start_date;
            this.ignition_test_start_date = test.ignition_test_start_date;
            this.cellphone_test_start_date = test.cellphone_test_start_date;
            this.gps_test_start_date = test.gps_test_start_date;

            this.block_test_status = test.block_test_status;
            this.ignition_test_status = test.ignition_test_status;
            this.cellphone_test_status = test.cellphone_test_status;
            this.gps_test_status = test.gps_test_status;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If nothing was ever saved, sp.getString returns null and nothing changes. The same is true
     * when the stored value is "[]", which is what a failed save writes.
     */
    public void carregaTesteDevicePreferencias(Context context){
        try {
            SharedPreferences sp = context.getSharedPreferences("InstallerOrderItem", Context.MODE_PRIVATE);
            Log.d(AppUtil.getTag(), "vai carregar pref teste==");
            String pref1 = sp.getString("InstallerTest", null);
            Log.d(AppUtil.getTag(), "vai carregar pref teste==" + pref1);
            if (pref1 != null && !pref1.equals("[]")) {
                Log.d(AppUtil.getTag(), "preftestecarrega=" + pref1);
                // Building the JSONArray checks that the stored text is a JSON array; a malformed
                // value throws JSONException, which the catch below logs, leaving every field
                // unchanged.
                JSONArray jsonArray = new JSONArray(pref1);
                Log.d(AppUtil.getTag(), "");
                carregaTesteDeviceDoJsonArray(jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole object, including the derived status text and color properties, as a
     * one-element JSON array under the key "InstallerTest".
     */
    public void gravaTesteDevicePreferencias(Context context){
        JSONArray jsonArray = new JSONArray();
        ObjectMapper objectMapper = new ObjectMapper();

        SharedPreferences sp = context.getSharedPreferences("InstallerOrderItem", Context.MODE_PRIVATE);
        JSONObject objTeste = null;
        try {
            Log.d(AppUtil.getTag(), "objGravandoantes");
            // Jackson builds the JSON from the public getters; the result is parsed into a
            // JSONObject so it can be added to the org.json array.
            objTeste = new JSONObject(objectMapper.writeValueAsString(this));
            Log.d(AppUtil.getTag(), "objGravando=" + objTeste.toString());
            jsonArray.put(objTeste);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor e = sp.edit();
        // clear() removes every key in the "InstallerOrderItem" preferences file, not only
        // "InstallerTest", so after this save that key is the only one left in the file.
        e.clear();
        e.putString("InstallerTest", jsonArray.toString());
        e.commit();
        e.apply();
    }

}
