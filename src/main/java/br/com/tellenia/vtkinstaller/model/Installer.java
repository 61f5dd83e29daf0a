/*
 * Represents the installer's profile as a Jackson-mapped bean and stores it as one JSON string
 * under the key "installer" in the private SharedPreferences file "installer". gravaPreferencias
 * serializes the object, passes the text through org.json's JSONObject and replaces the file's
 * contents with it. carregaPreferencias reverses these steps and returns a new Installer when
 * nothing is stored or parsing fails. Unknown JSON properties are ignored on reading, so stored
 * text with extra fields still loads.
 */
package br.com.tellenia.vtkinstaller.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.tellenia.vtkinstaller.util.AppUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Installer {
    private String app_instance;
    private String country_area_code;
    private String country_code;
    private String email;
    private String idinstaller;
    private String mobile_phone;
    private String name;
    private String profile_picture;
    private String status;

    public String getCountry_area_code() {
        return this.country_area_code;
    }

    public void setCountry_area_code(String country_area_code) {
        this.country_area_code = country_area_code;
    }

    public String getProfile_picture() {
        return this.profile_picture;
    }

    public void setProfile_picture(String profile_picture) {
        this.profile_picture = profile_picture;
    }

    public String getIdinstaller() {
        return this.idinstaller;
    }

    public void setIdinstaller(String idinstaller) {
        this.idinstaller = idinstaller;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * A new Installer, including the fallback from carregaPreferencias, starts with a status of a
     * single space instead of null.
     */
    public Installer() {
        setStatus(" ");
    }

    /**
     * Jackson builds the JSON from the getters, so the keys match the property names, for example
     * country_area_code and idinstaller.
     */
    public void gravaPreferencias(Context context) {
        ObjectMapper objectMapper = new ObjectMapper();
        SharedPreferences sp = context.getSharedPreferences("installer", Context.MODE_PRIVATE);
        try {
            String json = objectMapper.writeValueAsString(this);
            JSONObject jsonObject = new JSONObject(json);
            Log.d(AppUtil.getTag(), "vai gravar array =" + jsonObject.toString());
            SharedPreferences.Editor e = sp.edit();
            // clear() removes every other key in this file, so after the write it holds only
            // "installer".
            e.clear();
            e.putString("installer", jsonObject.toString());
            // commit() writes synchronously and returns a success flag that is not checked here.
            e.commit();
            e.apply();
        } catch (JSONException e) {
            // Serialization or parsing errors are only printed, and nothing is stored in that
            // case.
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public static Installer carregaPreferencias(Context context) {
        SharedPreferences sp = context.getSharedPreferences("installer", Context.MODE_PRIVATE);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // The null default tells a never-saved profile apart from stored text.
            String pref1 = sp.getString("installer", null);
            if (pref1 != null) {
                JSONObject jsonObject = new JSONObject(pref1);
                Log.d(AppUtil.getTag(), "objcarrega=");
                try {
                    // When Jackson throws an IOException, the trace is printed and control falls
                    // through to the fallback below.
                    return objectMapper.readValue(jsonObject.toString(), Installer.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when nothing is stored or parsing failed, so callers always receive a non-null
        // Installer.
        return new Installer();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApp_instance() {
        return this.app_instance;
    }

    public void setApp_instance(String app_instance) {
        this.app_instance = app_instance;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile_phone() {
        return this.mobile_phone;
    }

    public void setMobile_phone(String mobile_phone) {
        this.mobile_phone = mobile_phone;
    }

    public String getCountry_code() {
        return this.country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }
}
