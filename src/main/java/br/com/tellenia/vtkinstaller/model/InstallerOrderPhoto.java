/*
 * Represents one photo of an order item, with the image kept as a Base64 string and identified by
 * the item id plus an integer type. gravaPreferencias stores the whole object as JSON in its own
 * SharedPreferences file; the file name and the key are both photo_<item>_<type>, so each item and
 * type pair keeps at most one photo and a new save overwrites it. carregaPreferencias reads that
 * entry back, or builds an empty photo for the pair when nothing can be read. In both cases it
 * stamps the installer id and app instance from the stored Installer. obtemPhotoBitmap turns the
 * Base64 text into a Bitmap.
 */
package br.com.tellenia.vtkinstaller.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import br.com.tellenia.vtkinstaller.util.AppUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets Jackson skip properties it does not know when reading a stored photo back.
 */
@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class InstallerOrderPhoto {
    private String idinstallerorderphoto;
    private String idinstallerorderitem;
    /**
     * Integer slot that tells apart the photos of one item. It is part of both the preferences
     * file name and the key.
     */
    private int type;
    /**
     * Base64 text of the encoded image bytes, as decoded by obtemPhotoBitmap.
     */
    private String photo;
    private String idinstaller;
    private String app_instance;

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

    /**
     * Required by Jackson's readValue in carregaPreferencias.
     */
    public InstallerOrderPhoto() {
    }

    /**
     * Saves this photo under photo_<item>_<type>. The item id and type must be set before the
     * call, because they choose the file and key.
     */
    public void gravaPreferencias(Context _context) {
        ObjectMapper objectMapper = new ObjectMapper();
        // Each item and type pair gets a separate file, so clearing the editor below wipes only
        // this photo's entry.
        SharedPreferences sp = _context.getSharedPreferences("photo_" + idinstallerorderitem+"_"+ type, Context.MODE_PRIVATE);
        JSONObject jsonObject = null;
        try {
            // Jackson builds the JSON from the getters, so idinstaller and app_instance are stored
            // along with the image.
            jsonObject = new JSONObject(objectMapper.writeValueAsString(this));
            Log.d(AppUtil.getTag(), "vai gravar array=" + jsonObject.toString());
            SharedPreferences.Editor e = sp.edit();
            e.clear();
            e.putString("photo_" + idinstallerorderitem+"_"+ type, jsonObject.toString());
            e.commit();
            e.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same naming as gravaPreferencias, so the arguments must match what was saved; for
     * example, item 12 with type 3 reads key photo_12_3 from file photo_12_3.
     */
    public static InstallerOrderPhoto carregaPreferencias(Context _context, String idinstallerorderitem, int type) {
        SharedPreferences sp = _context.getSharedPreferences("photo_" + idinstallerorderitem+"_"+ type, Context.MODE_PRIVATE);
        ObjectMapper objectMapper = new ObjectMapper();
            try {
                String pref1 = sp.getString("photo_" + idinstallerorderitem+"_"+ type, null);
                if (pref1 != null) {
                    Log.d(AppUtil.getTag(), "pref1=" + pref1);
                    JSONObject jsonObject = new JSONObject(pref1);
                    InstallerOrderPhoto photo;
                    Log.d(AppUtil.getTag(), "objcarrega=");
                    try {
                        // After deserialising, the stored identity fields are overwritten with the
                        // values of the installer currently saved in preferences.
                        photo = objectMapper.readValue(jsonObject.toString(), InstallerOrderPhoto.class);
                        Installer installer = Installer.carregaPreferencias(_context);
                        photo.setApp_instance(installer.getApp_instance());
                        photo.setIdinstaller(installer.getIdinstaller());
                        return photo;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached when nothing is stored, the text is not valid JSON, or Jackson fails. The
            // result has only the type, item id and installer fields set, so getPhoto returns
            // null.
            InstallerOrderPhoto installerOrderPhoto = new InstallerOrderPhoto(type);
            installerOrderPhoto.setIdinstallerorderitem(idinstallerorderitem);
        Installer installer = Installer.carregaPreferencias(_context);
        installerOrderPhoto.setApp_instance(installer.getApp_instance());
        installerOrderPhoto.setIdinstaller(installer.getIdinstaller());
        return installerOrderPhoto;
    }


    /**
     * Creates an empty photo slot of the given type. carregaPreferencias uses it as the fallback.
     */
    public InstallerOrderPhoto(int _type) {
        type=_type;
    }

    public String getIdinstallerorderphoto() {
        return idinstallerorderphoto;
    }

    public void setIdinstallerorderphoto(String idinstallerorderphoto) {
        this.idinstallerorderphoto = idinstallerorderphoto;
    }

    public String getIdinstallerorderitem() {
        return idinstallerorderitem;
    }

    public void setIdinstallerorderitem(String idinstallerorderitem) {
        this.idinstallerorderitem = idinstallerorderitem;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * The photo string must be non-null. Base64.DEFAULT accepts line breaks in the text, and
     * BitmapFactory returns null when the bytes do not form a decodable image.
     */
    public Bitmap obtemPhotoBitmap(){
        byte[] imageBytes = Base64.decode(getPhoto(), Base64.DEFAULT);
        Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        return decodedImage;
    }
}
