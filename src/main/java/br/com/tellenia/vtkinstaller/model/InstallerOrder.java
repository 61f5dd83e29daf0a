/*
 * Holds one installation order as read by Jackson from JSON, with unknown properties ignored, and
 * is Serializable so the whole order, items included, can be passed as one object. Besides plain
 * getters and setters, it maps the one-letter status code to Portuguese labels in two different
 * ways and sets up a pair of action buttons for the current status. Its item list is filled by
 * Jackson or refilled in place from a JSONArray by carregaOrderItemsDoJsonArray. That method
 * clears the existing list first, so itens must already hold a list when it is called.
 */
package br.com.tellenia.vtkinstaller.model;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import br.com.tellenia.vtkinstaller.util.AppUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unknown JSON properties are skipped, so extra fields in an order object do not make readValue
 * throw.
 */
@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class InstallerOrder implements Serializable {
    private String idinstallerorder;
    private String seller;
    private String customer;
    private String address_street;
    private String address_complement;
    private String address_city;
    private String address_state;
    private String address_zip;
    private String address_district;
    private String contact_name;
    private String contact_phone1;
    private String contact_phone2;
    /**
     * Kept as a float, so the value is held in binary floating point rather than as an exact
     * decimal.
     */
    private float order_value;
    private String latitude;
    private String longitude;
    /**
     * One-letter status code. The switches below recognise L, S, F, C and P, and InstallerOrders
     * treats N as a removal marker when merging.
     */
    private String status;
    private String scheduled_date;
    private String order_description;
    /**
     * Filled by Jackson from the JSON itens array. carregaOrderItemsDoJsonArray clears and refills
     * this same list rather than replacing it, so any reference obtained from getItens sees the
     * new contents.
     */
    private ArrayList<InstallerOrderItem> itens;
    /**
     * InstallerOrders compares this with String.compareTo to find the largest value, so the
     * ordering is lexicographic, not by parsed date.
     */
    private String last_updated;
    private String app_instance;
    private String idinstaller;
    /**
     * Set to true by InstallerOrders.gravaInstallerOrder before the order is saved and sent.
     * Jackson reads and writes it through getChanged and setChanged like the other fields.
     */
    private boolean changed;

    public String getApp_instance() {
        return app_instance;
    }

    public void setApp_instance(String app_instance) {
        this.app_instance = app_instance;
    }

    public String getIdinstaller() {
        return idinstaller;
    }

    public void setIdinstaller(String idinstaller) {
        this.idinstaller = idinstaller;
    }

    public boolean getChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public String getLast_updated() {
        return last_updated;
    }

    /**
     * Maps the status to a display label: L available, S started, F finished, C cancelled, P
     * public, and any other code gives Erro. Switching on a String calls its hashCode, so status
     * must be non-null.
     */
    public String getEstadoDesc() {
        String desc = "";
        switch (status) {
            case "L":
                desc = "Disponível";
                break;
            case "S":
                desc = "Iniciada";
                break;
            case "F":
                desc = "Finalizada";
                break;
            case "C":
                desc = "Cancelada";
                break;
            case "P":
                desc = "Pública";
                break;
            default:
                desc = "Erro";
        }
        return desc;
    }
    /**
     * Configures the two buttons for the current status and puts a status code in each button's
     * tag. For L, button 1 reads Iniciar with tag S and button 2 is hidden. For S, button 1 reads
     * Suspender with tag L and button 2 reads Finalizar with tag F. For P, button 1 reads Reservar
     * with tag L. F, C and unknown codes hide both buttons. INVISIBLE keeps the buttons' layout
     * space.
     */
    public void getEstadoBotao(Button btnStatus1,Button btnStatus2 ) {
        switch (status) {
            case "L":
                btnStatus1.setText("Iniciar");
                btnStatus1.setVisibility(View.VISIBLE);
                btnStatus1.setTag("S");
                btnStatus2.setVisibility(View.INVISIBLE);
                break;
            case "S":
                btnStatus1.setText("Suspender");
                btnStatus1.setTag("L");
                btnStatus2.setText("Finalizar");
                btnStatus2.setTag("F");
                btnStatus1.setVisibility(View.VISIBLE);
                btnStatus2.setVisibility(View.VISIBLE);
                break;
            case "P":
                btnStatus1.setText("Reservar");
                btnStatus1.setTag("L");
                btnStatus1.setVisibility(View.VISIBLE);
                btnStatus2.setVisibility(View.INVISIBLE);
                break;
            default:
                btnStatus1.setVisibility(View.INVISIBLE);
                btnStatus2.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void setLast_updated(String last_updated) {
        this.last_updated = last_updated;
    }

    public ArrayList<InstallerOrderItem> getItens() {
        return itens;
    }

    public void setItens(ArrayList<InstallerOrderItem> itens) {
        this.itens = itens;
    }

    public String getIdinstallerorder() {
        return idinstallerorder;
    }

    public void setIdinstallerorder(String idinstallerorder) {
        this.idinstallerorder = idinstallerorder;
    }

    public String getSeller() {
        return seller;
    }

    public void setSeller(String seller) {
        this.seller = seller;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getAddress_street() {
        return address_street;
    }

    public void setAddress_street(String address_street) {
        this.address_street = address_street;
    }

    public String getAddress_city() {
        return address_city;
    }

    public void setAddress_city(String address_city) {
        this.address_city = address_city;
    }

    public String getAddress_state() {
        return address_state;
    }

    public void setAddress_state(String address_state) {
        this.address_state = address_state;
    }

    public String getAddress_zip() {
        return address_zip;
    }

    public void setAddress_zip(String address_zip) {
        this.address_zip = address_zip;
    }

    public String getAddress_district() {
        return address_district;
    }

    public void setAddress_district(String address_district) {
        this.address_district = address_district;
    }

    public String getContact_name() {
        return contact_name;
    }

    public void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }

    public String getContact_phone1() {
        return contact_phone1;
    }

    public void setContact_phone1(String contact_phone1) {
        this.contact_phone1 = contact_phone1;
    }

    public String getContact_phone2() {
        return contact_phone2;
    }

    public void setContact_phone2(String contact_phone2) {
        this.contact_phone2 = contact_phone2;
    }

    public float getOrder_value() {
        return order_value;
    }

    public void setOrder_value(float order_value) {
        this.order_value = order_value;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getScheduled_date() {
        return scheduled_date;
    }

    public void setScheduled_date(String scheduled_date) {
        this.scheduled_date = scheduled_date;
    }

    public String getOrder_description() {
        return order_description;
    }

    public void setOrder_description(String order_description) {
        this.order_description = order_description;
    }

    public String getAddress_complement() {
        return address_complement;
    }

    public void setAddress_complement(String address_complement) {
        this.address_complement = address_complement;
    }

    /**
     * No-argument constructor that Jackson's readValue uses to create the object before filling it
     * through the setters.
     */
    public InstallerOrder() {

    }

    /**
     * A second label mapping that differs from getEstadoDesc: L reads Aberta instead of
     * Disponível, P reads Publica disponível, and an unknown code yields an empty string rather
     * than Erro. A null status likewise fails in the switch.
     */
    public String gStatusDesc() {
        String retorno = "";
        switch (this.getStatus()) {
            case "L":
                retorno = "Aberta";
                break;
            case "F":
                retorno = "Finalizada";
                break;
            case "S":
                retorno = "Iniciada";
                break;
            case "C":
                retorno = "Cancelada";
                break;
            case "P":
                retorno = "Publica disponível";
                break;
        }
        return retorno;
    }

    /**
     * Replaces the contents of itens with one InstallerOrderItem per JSONObject in response. Each
     * element is converted by passing its JSON text to Jackson.
     */
    public void carregaOrderItemsDoJsonArray(JSONArray response) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            InstallerOrderItem item;
            Log.d(AppUtil.getTag(), "qtres=" + response.length() + "resp=" + response.toString());

            // Clearing first means an empty array leaves the order with no items. The list object
            // itself is reused, not recreated.
            itens.clear();
            for (int i = 0; i < response.length(); i++) {
                JSONObject jso = (JSONObject) response.get(i);
                if (jso != null) {
                    // A failure to map one element is caught per element, so that item is skipped
                    // and the later ones still load.
                    try {
                        // InstallerOrderItem does not ignore unknown properties, so a JSON field
                        // it lacks makes Jackson throw and the item is dropped.
                        item = objectMapper.readValue(jso.toString(), InstallerOrderItem.class);
                        Log.d(AppUtil.getTag(), "Id1=" + item.getIdinstallerorderitem());
                        itens.add(item);
                        Log.d(AppUtil.getTag(), "id=" + item.getIdinstallerorderitem());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (JSONException e) {
            // A JSONException raised while reading an element ends the loop, keeping the items
            // added up to that point.
            e.printStackTrace();
        }
    }
}
