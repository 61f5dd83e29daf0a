/*
 * Holds a single photo string and saves it in, or loads it from, the private "photo" preferences
 * file under the key "photo". Jackson converts the object to JSON, and a static loader returns a
 * usable object even when nothing has been saved.
 */
package br.com.tellenia.vtkinstaller.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.tellenia.vtkinstaller.util.AppUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo {
    private String photo;

    public Photo(){

    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * The editor is opened only after serialization succeeds, so a failure leaves the stored
     * preferences as they were. On success, clear() first removes every key in the "photo" file,
     * leaving only this entry.
     */
    public void gravaPreferencias(Context context){
        ObjectMapper objetoMapper = new ObjectMapper();
        SharedPreferences sp = context.getSharedPreferences("photo", Context.MODE_PRIVATE);
        JSONObject jsonResposta=null;
        try {
            jsonResposta = new JSONObject(objetoMapper.writeValueAsString(this));
            Log.d(AppUtil.getTag(), "vai gravar array=" + jsonResposta.toString());
            SharedPreferences.Editor e= sp.edit();
            e.clear();
            e.putString("photo",jsonResposta.toString());
            e.commit();
            e.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null. When there is no saved value, or the value fails to parse, the result is
     * a new Photo whose photo field is null.
     */
    public static Photo carregaPreferencias(Context context){
        SharedPreferences sp = context.getSharedPreferences("photo", Context.MODE_PRIVATE);
        ObjectMapper mapper = new ObjectMapper();
        try {
            String pref1 = sp.getString("photo", null);
            if (pref1 != null) {
                Log.d(AppUtil.getTag(), "pref1=" + pref1);
                // Parsing into a JSONObject first rejects text that is not a JSON object, which
                // the outer catch handles, before Jackson maps the fields.
                JSONObject jso = new JSONObject(pref1);
                Log.d(AppUtil.getTag(), "objcarrega=");
                try {
                    return mapper.readValue(jso.toString(), Photo.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Photo();
    }
}
