/*
 * Keeps a list of installation orders in memory and mirrors it to the SharedPreferences file
 * Orders as one JSON array under the key InstallerOrders. Orders arrive from that stored array or
 * from a JSONArray given to carregaOrdersDoJsonArray, which merges them by id and tracks the
 * largest last_updated string seen. The static helpers each build a fresh instance, load it from
 * preferences, change one order or item, save the whole array back, and then pass the changed
 * order to the web-service instance's updateOrder. Saving clears the file and writes only what is
 * in memory, so loading must come before changing and saving.
 */
package br.com.tellenia.vtkinstaller.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.WebServiceVelotrack;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallerOrders {
    private ArrayList<InstallerOrder> installerOrders;
    private Context context;
    /**
     * Handle to the Orders preferences file, opened in the constructor and used for every load and
     * save.
     */
    SharedPreferences sharedpreferences;

    private static InstallerOrders instance = null;

    /**
     * Largest last_updated string from the latest carregaOrdersDoJsonArray call. It is reset to
     * empty at the start of each call, including loads from preferences.
     */
    private String mLastUpdated = "";

    public String getLastUpdated() {
        return mLastUpdated;
    }
    public void setLastUpdated(String lastUpdated) {
       mLastUpdated = lastUpdated;
    }

    public InstallerOrders(Context _context) {
        installerOrders = new ArrayList<>();
        context = _context;
        sharedpreferences = context.getSharedPreferences("Orders", Context.MODE_PRIVATE);
    }

    /**
     * Merges the stored array into the current list through carregaOrdersDoJsonArray, adding to it
     * rather than replacing it. Nothing happens when no array is stored yet, and an unparsable
     * string is logged and ignored.
     */
    public void carregaOrdersPreferencias() {
        try {
            String pref1 = sharedpreferences.getString("InstallerOrders", null);
            if (pref1 != null) {
                Log.d(AppUtil.getTag(), "pref1=" + pref1);
                JSONArray jSONArray = new JSONArray(pref1);
                Log.d(AppUtil.getTag(), "");
                carregaOrdersDoJsonArray(jSONArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises every in-memory order with Jackson and writes them as one array string after
     * clearing the file. An order Jackson cannot serialise is left out, and any order held only in
     * preferences is lost, so the list must contain everything that should be kept.
     */
    public void gravaOrdersPreferencias() {

        JSONArray jSONArray = new JSONArray();
        ObjectMapper objectMapper = new ObjectMapper();
        for (int i = 0; i < installerOrders.size(); i++) {
            InstallerOrder order = installerOrders.get(i);
            Log.d(AppUtil.getTag(), "Gravando pref id="+installerOrders.get(i).getIdinstallerorder());
            JSONObject jsonObjOrder = null;
            try {
                jsonObjOrder = new JSONObject(objectMapper.writeValueAsString(order));
                jSONArray.put(jsonObjOrder);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        Log.d(AppUtil.getTag(), "vai gravar array=" + jSONArray.toString());
        SharedPreferences.Editor e = sharedpreferences.edit();
        e.clear();
        e.putString("InstallerOrders", jSONArray.toString());
        e.commit();
        e.apply();
    }

    /**
     * Deletes in-memory entries whose id equals the argument. It runs before a replacement is
     * added, so the id is held once after a merge.
     */
    public void removeOrderPeloId(String idinstallerorder) {
        Log.d(AppUtil.getTag(), "Entrou no remove com size=" + installerOrders.size());
        for (int i = 0; i < installerOrders.size(); i++) {
            if (installerOrders.get(i).getIdinstallerorder().equals(idinstallerorder)) {
                Log.d(AppUtil.getTag(), "Vai apagar installer order id=" + idinstallerorder+ " i="+i);
                installerOrders.remove(i);
                Log.d(AppUtil.getTag(), "Sai no remove com size=" + installerOrders.size());
            }
        }
        Log.d(AppUtil.getTag(), "Sai no remove com size2=" + installerOrders.size());
    }

    /**
     * For each JSON object, it deserialises the order, records #<status><id># in listaOrdens, and
     * raises mLastUpdated if this order's value is larger. It then drops any held order with the
     * same id and adds the new one unless its status is N.
     */
    public void carregaOrdersDoJsonArray(JSONArray response) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            InstallerOrder order;
            String listaOrdens = "";
            Log.d(AppUtil.getTag(), "qtres=" + response.length() + " iinstqtd=" + installerOrders.size() + "resp=" + response.toString());
            mLastUpdated = "";
            for (int i = 0; i < response.length(); i++) {
                JSONObject jso = (JSONObject) response.get(i);
                if (jso != null) {
                    try {
                        order = objectMapper.readValue(jso.toString(), InstallerOrder.class);
                        // For status S and id 42 this appends #S42#. The hash marks stop 42 from
                        // matching inside an entry such as #S142#.
                        listaOrdens += "#" +order.getStatus()+ order.getIdinstallerorder() + "#";
                        // A missing last_updated becomes an empty string, so compareTo never
                        // receives null, and an empty value never raises the maximum.
                        if (order.getLast_updated() == null) {
                            order.setLast_updated("");
                        }
                        // With mLastUpdated at "b" and an incoming "c", compareTo is negative, so
                        // "c" becomes the new maximum.
                        if (mLastUpdated.compareTo(order.getLast_updated()) < 0) {
                            mLastUpdated = order.getLast_updated();
                        }
                        Log.d(AppUtil.getTag(), "Id1=" + order.getIdinstallerorder() + " lastUp=" + order.getLast_updated() + " maior=" + mLastUpdated + " " +
                                " id=" + order.getIdinstaller()+" Status = "+order.getStatus());
                        removeOrderPeloId(order.getIdinstallerorder());
                        // Status N deletes the order: the held copy was removed just above, and
                        // the new one is not added.
                        if (!order.getStatus().equals("N")) {
                            Log.d(AppUtil.getTag(), "GRAVOU ORDER!!");
                            installerOrders.add(order);
                        }
                        // Every order JSON is expected to carry an itens array, since getItens is
                        // dereferenced here.
                        Log.d(AppUtil.getTag(), "idorder=" + order.getIdinstallerorder()+"Status="+order.getStatus()+ " itens=" + order.getItens().size());

                        if (order.getItens().size() > 0) {
                            Log.d(AppUtil.getTag(), "Item0=" + order.getItens().get(0).getVehicle());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(AppUtil.getTag(), "lista ord="+listaOrdens);

            // Only logs whether each held order matches a received status and id pair. It changes
            // neither the list nor preferences.
            for (InstallerOrder orderLocal : installerOrders) {
                Log.d(AppUtil.getTag(), " iuuuurrrruuu!!!! "+orderLocal.getCustomer()+" id="+orderLocal.getIdinstallerorder() +
                                                                    " status="+orderLocal.getStatus());
                if (listaOrdens.contains("#" + orderLocal.getStatus()+ orderLocal.getIdinstallerorder()+ "#")){
                    Log.d(AppUtil.getTag(), "Contem="+orderLocal.getIdinstallerorder()+ " st="+orderLocal.getStatus());

                } else {
                    Log.d(AppUtil.getTag(), "Não Contem"+orderLocal.getIdinstallerorder()+" stat="+orderLocal.getStatus());

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public InstallerOrder get(int position) {
        return installerOrders.get(position);
    }

    /**
     * Returns the live list, so items a caller adds to it are what gravaOrdersPreferencias later
     * saves.
     */
    public ArrayList<InstallerOrder> getInstallerOrders() {
        return installerOrders;
    }
    public int getCount() {
        return installerOrders.size();
    }

    /**
     * Marks the order changed and replaces any stored copy with the same id. It saves the full
     * array, then passes the order to updateOrder, so the copy on the device is already written
     * when the web call starts.
     */
    public static void gravaInstallerOrder(InstallerOrder installerOrder, Context _context) {
        InstallerOrders installerOrders = new InstallerOrders(_context);
        installerOrder.setChanged(true);
        installerOrders.carregaOrdersPreferencias();
        installerOrders.removeOrderPeloId(installerOrder.getIdinstallerorder());
        installerOrders.getInstallerOrders().add(installerOrder);
        installerOrders.gravaOrdersPreferencias();
        WebServiceVelotrack wsVelotrack =  WebServiceVelotrack.getInstance(_context);
        wsVelotrack.updateOrder(installerOrder);
    }

    /**
     * Linear search by id that returns the first match or null. With a null list it loads a fresh
     * copy from preferences; otherwise it searches the given instance, so the returned order
     * belongs to that list and is saved by that instance's gravaOrdersPreferencias.
     */
    public static InstallerOrder getOrderPeloId(Context _context, String idinstallerorder,InstallerOrders pInstallerOrders) {
        InstallerOrder orderRetorno;
        InstallerOrders installerOrders;

        if (pInstallerOrders == null){
            installerOrders = new InstallerOrders(_context);
            installerOrders.carregaOrdersPreferencias();
        } else
        {
            installerOrders = pInstallerOrders;
        }

        orderRetorno=null;
        for (int i = 0; i < installerOrders.getInstallerOrders().size(); i++) {
            if (installerOrders.getInstallerOrders().get(i).getIdinstallerorder().equals(idinstallerorder)) {
                orderRetorno = installerOrders.getInstallerOrders().get(i);
                return orderRetorno;
            }
        }
        return orderRetorno;
    }

    /**
     * Returns an error message if another item of the same order already has this item's non-empty
     * device_code, and null otherwise. For example, if item A holds device X and item B is saved
     * with X, A differs in id and matches X, so the message is returned and nothing is written.
     */
    public static String gravaInstallerOrderItem(InstallerOrderItem installerOrderItem, Context _context) {
        String strErro = null;
        InstallerOrders lInstallerOrders = new InstallerOrders(_context);
        lInstallerOrders.carregaOrdersPreferencias();
        // Passing lInstallerOrders ties the found order to that list, so replacing one of its
        // items and then saving lInstallerOrders stores the change.
        InstallerOrder installerOrder = getOrderPeloId(_context, installerOrderItem.getIdinstallerorder(), lInstallerOrders);
        if (installerOrder != null && !installerOrderItem.getDevice_code().equals("")){
            for(int i=0; i<installerOrder.getItens().size(); i++) {
                if (!installerOrder.getItens().get(i).getIdinstallerorderitem().equals(installerOrderItem.getIdinstallerorderitem())){
                    if (installerOrder.getItens().get(i).getDevice_code() != null &&
                            installerOrder.getItens().get(i).getDevice_code().equals(installerOrderItem.getDevice_code())) {
                        return  "Outro item desta mesma ordem tem aparelho com o mesmo numero serial. Verifique.";
                    }
                }
            }
        }

        // If the order or the item id is not found, nothing is saved or sent and null is still
        // returned.
        if (installerOrder != null) {
            for (int i = 0; i < installerOrder.getItens().size(); i++) {
                if (installerOrder.getItens().get(i).idinstallerorderitem.equals(installerOrderItem.getIdinstallerorderitem())) {
                    installerOrder.getItens().set(i, installerOrderItem);
                    lInstallerOrders.gravaOrdersPreferencias();
                    WebServiceVelotrack wsVelotrack =  WebServiceVelotrack.getInstance(_context);
                    wsVelotrack.updateOrder(installerOrder);
                }
            }
        }
        return strErro;
    }

    /**
     * Reads preferences, not any list in memory, and returns a message naming the customer of the
     * first stored order in status S. A null result means no stored order is in status S.
     */
    public static String verificaIniciarOrder(String idinstallerorder, Context _context) {
        String strRetorno = null;
        InstallerOrders lInstallerOrders = new InstallerOrders(_context);
        lInstallerOrders.carregaOrdersPreferencias();
        for(int i=0; i<lInstallerOrders.getInstallerOrders().size(); i++){
            if (lInstallerOrders.getInstallerOrders().get(i).getStatus().equals("S")){
                strRetorno = "Já existe uma outra ordem iniciada. Suspenda ou encerre antes de iniciar outra. \n"+
                                "Cliente da ordem iniciada: "+ lInstallerOrders.getInstallerOrders().get(i).getCustomer();
                return strRetorno;
            }
        }
        return strRetorno;

    }
}
