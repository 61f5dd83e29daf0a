/*
 * Talks to the installer server: every call is an HTTP POST with a JSON body, sent through one
 * Volley queue that is built on first use. Orders, tests and order photos go through three
 * outboxes. The update methods add an item to a list and save the whole list as a JSON array in
 * SharedPreferences. A background loop then sends each list's head, one request per list at a
 * time. A success removes the head and saves again; a failure only clears the in-flight marker, so
 * the same head is sent again on a later pass. Interactive calls (register, confirm, resend,
 * getOrders, getOrderItems, gravaInstaller) report back by posting a Message to a handler that a
 * screen has set, and getInstance must run first.
 */
package br.com.tellenia.vtkinstaller.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.model.InstallerOrder;
import br.com.tellenia.vtkinstaller.model.InstallerOrderPhoto;
import br.com.tellenia.vtkinstaller.model.InstallerOrders;
import br.com.tellenia.vtkinstaller.model.InstallerTest;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xdroid.toaster.Toaster;

/**
 * Single shared client. Its lists, markers and queue are used both by the background loop and by
 * Volley callbacks, which Volley runs on the main thread.
 */
public class WebServiceVelotrack {
    private Context context;
    /**
     * Result handlers set by screens. Each request method posts to one of them from its callback,
     * so the matching handler must be set before that request's reply or error arrives.
     */
    private Handler mProfileHandler;
    private Handler mItensOrdersHandler;
    private Handler mConfirmHandler;
    private Handler mRegisterHandler;
    private Handler mOrdersHandler;

    /**
     * Receives gravaInstaller's result: what 1 on success, what 2 with an error text otherwise.
     */
    public void setProfileHandler(Handler mProfileHandler) {
        this.mProfileHandler = mProfileHandler;
    }

    public Handler getRegisterHandler() {
        return mRegisterHandler;
    }

    /**
     * Receives register's result. On success, what is 1 and obj is the whole reply JSONObject. On
     * error, what is 2 and obj is a message text.
     */
    public void setRegisterHandler(Handler mRegisterHandler) {
        this.mRegisterHandler = mRegisterHandler;
    }

    /**
     * Receives getOrderItems' result: what 1 after the order's items were filled in, what 2 with
     * an error text.
     */
    public void setItensOrdersHandler(Handler ItensOrdersHandler) {
        this.mItensOrdersHandler = ItensOrdersHandler;
    }

    /**
     * Receives getOrders' result: what 1 after the saved orders were updated, what 2 with an error
     * text.
     */
    public void setOrdersHandler(Handler OrdersHandler) {
         this.mOrdersHandler = OrdersHandler;
    }

    /**
     * Shared by confirm and reenviaCodigoConfirmacao, so a receiver tells the two apart by what.
     * Confirm sends 3 or 4; resend sends 1 or 2.
     */
    public void setConfirmHandler(Handler ConfirmHandler) {
        this.mConfirmHandler = ConfirmHandler;
    }

    /**
     * Filled by the first getInstance call and never replaced, so it keeps the context from that
     * first call.
     */
    private static WebServiceVelotrack instance=null;
    /**
     * One private preference file per outbox. Each holds a single key whose value is that list as
     * a JSON array string.
     */
    private SharedPreferences sharedpreferences;
    private SharedPreferences sharedpreferencesTeste;
    private SharedPreferences sharedpreferencesOrderPhotos;

    /**
     * One queue for every request, built on first use: each queue starts its own dispatcher
     * threads, which are never stopped.
     */
    private RequestQueue requestQueue;

    /**
     * Synchronized because the background loop and the main thread may both reach this first.
     * Without the lock, two calls could each see null and build two queues.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }
    /**
     * Base address. Each URL_ pattern below is a format string whose %s is replaced by HOST, so
     * URL_REGISTER gives HOST followed by "/installer-register".
     */
    private String HOST="https://api.tracker.example/api/index.php";

    private String URL_REGISTER="%s/installer-register";
    private String URL_GETORDERS="%s/installer-getorders";
    private String URL_GETORDERITEMS="%s/installer-getorderitems";
    private String URL_RESEND ="%s/installer-resend";
    private String URL_CONFIRM ="%s/installer-confirm";
    private String URL_PUTORDER="%s/installer-putorder";
    private String URL_PUTTESTE="%s/installer-putinstallertest";
    private String URL_PUTINSTALLER ="%s/installer-putinstaller";
    private String URL_PUTORDERPHOTO ="%s/installer-putorderitemphoto";
    /**
     * Initial per-attempt timeout in milliseconds for every request's DefaultRetryPolicy. Volley's
     * default retry count and backoff multiplier are used with it.
     */
    private int TIMEOUT=15000;
    private String BROWSER="Android";
    private String USER_AGENT="Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.66 Safari/537.36";

    /**
     * Pending-upload queues. Index 0 is the head, the only element sent or removed by the
     * background thread. The main thread changes them too, so each is synchronized.
     */
    private List<InstallerOrder> listaOrdersGravar = Collections.synchronizedList(new ArrayList<InstallerOrder>());
    private List<InstallerTest> mListaInstallerTestGravar = Collections.synchronizedList(new ArrayList<InstallerTest>());
    private List<InstallerOrderPhoto> mListaInstallerOrderPhotoGravar = Collections.synchronizedList(new ArrayList<InstallerOrderPhoto>());
    /**
     * In-flight markers, one per queue. Null means nothing is being sent from that queue. They are
     * volatile because the background thread reads what the response callbacks write.
     */
    private volatile InstallerOrder installerOrderGravando=null;
    private volatile InstallerTest mInstallerTestGravando=null;
    private volatile InstallerOrderPhoto mInstallerOrderPhotoGravando =null;

    /**
     * Private, so getInstance is the only way to get an object. The three preference files and the
     * lists are set by getInstance after this returns, not here.
     */
    private WebServiceVelotrack(Context context) {
        this.context = context;
        Log.i("velotrack","instance of " + this.context.toString());
        // setting vtkinstaller.host points the app at another server (the stand-in, stubs/server)
        HOST = System.getProperty("vtkinstaller.host", HOST);
    }

    /**
     * Later calls ignore their context argument and return the existing object. The preference
     * files must be assigned before the three loaders run, since the loaders read them. The loop
     * is started last, so its first pass already sees the loaded lists.
     */
    public static WebServiceVelotrack getInstance(Context context) {
        if (instance == null) {
            instance = new WebServiceVelotrack(context);
            instance.sharedpreferences = context.getSharedPreferences("listaOrdersGravar", Context.MODE_PRIVATE);
            instance.sharedpreferencesTeste = context.getSharedPreferences("listaTesteGravar", Context.MODE_PRIVATE);
            instance.sharedpreferencesOrderPhotos = context.getSharedPreferences("listaOrderPhotosGravar", Context.MODE_PRIVATE);
            // Restores whatever was still unsent when the process last ended. Items stay stored
            // until the server accepts them.
            instance.carregaListaGravarOrdersPreferencias();
            instance.carregaListaGravarTestePreferencias();
            instance.carregaListaGravarOrderPhotosPreferencias();
            // the background upload runs once per process, beside the one instance
            instance.iniciaThreadGravaOrders();
        }
      return instance;
    }

    //inicia a gravacao em background/////////////////////////////////////////////////////////////////
    public void iniciaThreadGravaOrders(){
        // No stop condition: the loop lasts as long as the process. Each pass checks the three
        // outboxes independently, so up to three uploads, one per list, can be out at the same
        // time.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
              while (true) {
                  try {
                      // Ten-second pause before every pass. A head whose upload failed is
                      // therefore tried again on a later pass, not at once. If the sleep is
                      // interrupted, it is logged and the pass goes on.
                      Thread.sleep(10000);
                  } catch (InterruptedException e) {
                      e.printStackTrace();
                  }
                  // A non-null marker means this list's head is still being sent. Skipping the
                  // send then keeps at most one request per list in flight, so only that request's
                  // callback can remove the head.
                  if (installerOrderGravando==null) {
                      if (listaOrdersGravar.size() > 0) {
                          Log.d(AppUtil.getTag(), "Thread de gravacao vai gravar orders no servidor");
                          // The head is read, not removed. It stays in the list and in storage
                          // until the server accepts it. The marker must be set before
                          // gravaOrderServidor runs, because that method builds its body from the
                          // marker.
                          installerOrderGravando = listaOrdersGravar.get(0);
                          gravaOrderServidor();
                      }
                  }
                  else {
                      Log.d(AppUtil.getTag(), "Thread de gravando orders");
                  }
                  // Same gate for the tests list. It does not depend on the orders marker, so a
                  // stuck order upload does not hold back tests.
                  if (mInstallerTestGravando==null) {
                      if (mListaInstallerTestGravar.size() > 0) {
                          Log.d(AppUtil.getTag(), "Thread de gravacao vai gravar teste no servidor");
                          mInstallerTestGravando = mListaInstallerTestGravar.get(0);
                          gravaTesteServidor();
                      }
                  }
                  else {
                      Log.d(AppUtil.getTag(), "Thread de gravando teste");
                  }

                  // Same gate for the photos list. Its head is sent by gravaOrderPhoto, which
                  // reads mInstallerOrderPhotoGravando.
                  if (mInstallerOrderPhotoGravando ==null) {
                      if (mListaInstallerOrderPhotoGravar.size() > 0) {
                          Log.d(AppUtil.getTag(), "Thread de gravacao vai gravar foto no servidor");
                          mInstallerOrderPhotoGravando = mListaInstallerOrderPhotoGravar.get(0);
                          gravaOrderPhoto();
                      }
                  }
                  else {
                      Log.d(AppUtil.getTag(), "Thread de gravando orderphoto");
                  }
              }
            }
        });
        thread.start();
    }

    /**
     * Sends the order held in installerOrderGravando. That marker is the same object as the list
     * head, so stamping app_instance here also changes the stored head. The stamp is saved the
     * next time the list is written.
     */
    private void gravaOrderServidor() {
        final String url = String.format(URL_PUTORDER, HOST);
        JSONObject jso = null;

        ObjectMapper objectMapper = new ObjectMapper();
        Installer instalador=Installer.carregaPreferencias(getContext());
        Log.d(AppUtil.getTag(),"Url para gravacao order="+url);
        // The app_instance comes from the Installer saved in preferences at send time, not from
        // when the order was queued.
        installerOrderGravando.setApp_instance(instalador.getApp_instance());
        try {
            // Jackson turns the order into a string, and org.json parses it, because
            // JsonObjectRequest takes a JSONObject. If either step throws, jso stays null and is
            // still handed to the request.
            jso = new JSONObject(objectMapper.writeValueAsString(installerOrderGravando));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        Log.d(AppUtil.getTag(),"JsonGravaOrder= " + jso);
        // Volley calls these listeners on the main thread. The main thread also changes the list
        // in updateOrder and limpaListaGravarOrders.
        JsonObjectRequest jor = new JsonObjectRequest(
                        Request.Method.POST,
                        url,
                        jso,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d(AppUtil.getTag(), " respok do grava order="+response.toString());
                                // Removes index 0 on the assumption that it is still the item that
                                // was sent. updateOrder and updateOrderItemPhoto begin their scans
                                // at index 1 to keep the head in place.
                                listaOrdersGravar.remove(0);
                                // The list is saved before the marker is cleared. The loop can
                                // only move on to the next head once the removal is both done and
                                // stored.
                                gravaListaGravarOrdersPreferencias();
                                installerOrderGravando=null;
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                NetworkResponse networkResponse = error.networkResponse;
                                // A non-null networkResponse means the server answered with an
                                // HTTP status. Null means no usable reply, for example a timeout
                                // or no connection.
                                if (networkResponse != null) {
                                    Toaster.toast("Erro gravacao1="+networkResponse.statusCode);
                                    Log.e(AppUtil.getTag(),"Error Volley. gravaorder0 resp="+networkResponse.statusCode);
                                }
                                else {
                                    Toaster.toast("Erro gravacao2="+error.getMessage());
                                    Log.e(AppUtil.getTag(),"Erro Volley gror1"+error.getMessage()+error.toString());
                                }
                                // Only the marker is cleared; the item stays at the head. The next
                                // pass resends it, and this repeats on every failure until the
                                // server accepts it.
                                installerOrderGravando=null;
                            }
                        }
                );
        // Volley makes its default retries with this timeout before this error listener is called.
        // The 10-second loop retry comes on top of those.
        jor.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(jor);
    }

    /**
     * Same flow as gravaOrderServidor, for the tests list. The test head is sent exactly as it is
     * stored, with nothing stamped on it.
     */
    private void gravaTesteServidor() {
        final String url = String.format(URL_PUTTESTE, HOST);
        JSONObject jso;
        ObjectMapper objectMapper = new ObjectMapper();
        Log.d(AppUtil.getTag(),"Url para gravacao teste="+url);
        jso=null;
        try {
            jso = new JSONObject(objectMapper.writeValueAsString(mInstallerTestGravando));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        Log.d(AppUtil.getTag(),"JsonGravaTeste= " + jso);
        JsonObjectRequest jor = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jso,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(AppUtil.getTag(), " respok do grava teste="+response.toString());
                        // Success removes the head and saves the shorter list. The marker is
                        // cleared last, so the loop picks up the next test only after both steps.
                        mListaInstallerTestGravar.remove(0);
                        gravaListaGravarTestePreferencias();
                        mInstallerTestGravando=null;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            Toaster.toast("Erro gravacao3="+networkResponse.statusCode);
                            Log.e(AppUtil.getTag(),"Error Volley. gravatest0 resp="+networkResponse.statusCode);
                        }
                        else {
                            Toaster.toast("Erro gravacao4="+error.getMessage());
                            Log.e(AppUtil.getTag(),"Erro Volley gravtest"+error.getMessage()+error.toString());
                        }
                        // Failure keeps the test at the head for the next pass, as with orders.
                        mInstallerTestGravando=null;
                    }
                }
        );
        jor.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(jor);
    }

    /**
     * Sends the photos-list head. app_instance and idinstaller are stamped on photos only when the
     * list is loaded from storage, in carregaListaGravarOrderPhotosDoJsonArray. A photo queued
     * through updateOrderItemPhoto is sent with whatever values it already holds.
     */
    private void gravaOrderPhoto() {
        final String url = String.format(URL_PUTORDERPHOTO, HOST);
        JSONObject jso;
        ObjectMapper objectMapper = new ObjectMapper();
        Log.d(AppUtil.getTag(),"Url para gravacao orderphoto="+url);
        jso=null;
        try {
            jso = new JSONObject(objectMapper.writeValueAsString(mInstallerOrderPhotoGravando));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        Log.d(AppUtil.getTag(),"JsonGravaOrderPhoto= " + jso);
        JsonObjectRequest jor = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jso,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(AppUtil.getTag(), " respok do grava Orderphoto="+response.toString());
                        // Success drops the head and saves the list again. A failure, below, keeps
                        // the head for a later pass.
                        mListaInstallerOrderPhotoGravar.remove(0);
                        gravaListaGravarOrderPhotosPreferencias();
                        mInstallerOrderPhotoGravando =null;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            Toaster.toast("Erro gravacao5="+networkResponse.statusCode);
                            Log.e(AppUtil.getTag(),"Error Volley. gravaorderphoto resp="+networkResponse.statusCode);
                        }
                        else {
                            Toaster.toast("Erro gravacao6="+error.getMessage());
                            Log.e(AppUtil.getTag(),"Erro Volley gravaorderphoto"+error.getMessage()+error.toString());
                        }
                        mInstallerOrderPhotoGravando =null;
                    }
                }
        );
        jor.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(jor);
    }

    /**
     * Sends the installer profile directly, without the outbox, so nothing is stored for a retry.
     * The screen gets what 1 on success or what 2 on any failure, and must ask the user to try
     * again.
     */
    public void gravaInstaller(Installer instalador) {
        final String url = String.format(URL_PUTINSTALLER, HOST);
        JSONObject jso;
        ObjectMapper objectMapper = new ObjectMapper();
        Log.d(AppUtil.getTag(),"Url para gravacao do instalador="+url);
        jso=null;
        try {
            jso = new JSONObject(objectMapper.writeValueAsString(instalador));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        Log.d(AppUtil.getTag(),"JsonGravaInstaller= " + jso.toString());
        JsonObjectRequest jor = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jso,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(AppUtil.getTag(), " respok do grava installer="+response.toString());
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "Gravação OK!!!";
                        // The success message carries a fixed text, not the reply. The reply is
                        // only logged.
                        mProfileHandler.sendMessage(msg);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            Log.e(AppUtil.getTag(),"Error Volley. gravatest0 resp="+networkResponse.statusCode);
                        }
                        else {
                            Log.e(AppUtil.getTag(),"Erro Volley gravtest"+error.getMessage()+error.toString());
                        }
                        // Both HTTP errors and network failures lead to the same what 2 message.
                        // The two cases differ only in what is logged.
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = "Erro na gravação das preferências. Verifique a conexão internet e tente novamente.";
                        mProfileHandler.sendMessage(msg);
                    }
                }
        );
        jor.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(jor);
    }

    /**
     * Replaces the whole in-memory orders list with the array's contents. An element that Jackson
     * cannot map is skipped, and the rest are still loaded. Example: for three elements where only
     * the second fails to map, the list ends with the first and third. A JSONException stops the
     * loop and keeps what was read so far.
     */
    public void carregaListaGravarOrdersDoJsonArray(JSONArray response) {
        ObjectMapper objectMapper = new ObjectMapper();
        listaOrdersGravar.clear();
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject jso = (JSONObject) response.get(i);
                if (jso != null) {
                    InstallerOrder item;
                    try {
                        // The element goes back through a string, so Jackson maps it into the same
                        // InstallerOrder type that gravaListaGravarOrdersPreferencias wrote out.
                        item=objectMapper.readValue(jso.toString(), InstallerOrder.class);
                        listaOrdersGravar.add(item);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same loading rules as the orders version, for tests. A bad element is skipped and the list
     * is rebuilt from scratch.
     */
    public void carregaListaGravarTesteDoJsonArray (JSONArray response) {
        ObjectMapper objectMapper = new ObjectMapper();
        mListaInstallerTestGravar.clear();
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject jso = (JSONObject) response.get(i);
                if (jso != null) {
                    InstallerTest item;
                    try {
                        item=objectMapper.readValue(jso.toString(), InstallerTest.class);
                        mListaInstallerTestGravar.add(item);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same loading rules, for photos. Each loaded photo is then given the current installer's
     * app_instance and idinstaller. This overwrites whatever values were stored with it.
     */
    public void carregaListaGravarOrderPhotosDoJsonArray (JSONArray response) {
        ObjectMapper objectMapper = new ObjectMapper();
        mListaInstallerOrderPhotoGravar.clear();
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject jso = (JSONObject) response.get(i);
                if (jso != null) {
                    InstallerOrderPhoto item;
                    try {
                        item=objectMapper.readValue(jso.toString(), InstallerOrderPhoto.class);
                        // The installer is read from preferences again for each element. All
                        // photos get the same values unless those preferences change during the
                        // loop.
                        Installer installer=Installer.carregaPreferencias(context);
                        item.setApp_instance(installer.getApp_instance());
                        item.setIdinstaller(installer.getIdinstaller());
                        mListaInstallerOrderPhotoGravar.add(item);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at startup from getInstance. If the key is missing, the list is left as it is. If the
     * stored text is not a valid JSON array, the exception is logged and the list is also left
     * unchanged. The key must match the one gravaListaGravarOrdersPreferencias writes.
     */
    public void carregaListaGravarOrdersPreferencias() {
        try {
            String pref1 = sharedpreferences.getString("ListaGravarOrders", null);
            if (pref1 != null) {
                Log.d(AppUtil.getTag(),"pref1=" + pref1);
                JSONArray jso = new JSONArray(pref1);
                Log.d(AppUtil.getTag(),"");
                carregaListaGravarOrdersDoJsonArray(jso);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tests version. It reads "ListaGravarTeste", the key that gravaListaGravarTestePreferencias
     * writes.
     */
    public void carregaListaGravarTestePreferencias() {
        try {
            String pref1 = sharedpreferencesTeste.getString("ListaGravarTeste", null);
            if (pref1 != null) {
                Log.d(AppUtil.getTag(),"pref1=" + pref1);
                JSONArray jso = new JSONArray(pref1);
                Log.d(AppUtil.getTag(),"");
                carregaListaGravarTesteDoJsonArray(jso);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Photos version. It reads "ListaGravarOrderPhoto", the key that
     * gravaListaGravarOrderPhotosPreferencias writes.
     */
    public void carregaListaGravarOrderPhotosPreferencias() {
        try {
            String pref1 = sharedpreferencesOrderPhotos.getString("ListaGravarOrderPhoto", null);
            if (pref1 != null) {
                Log.d(AppUtil.getTag(),"pref1=" + pref1);
                JSONArray jso = new JSONArray(pref1);
                Log.d(AppUtil.getTag(),"");
                carregaListaGravarOrderPhotosDoJsonArray(jso);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every pending order, both in memory and in storage. Storage is set to an empty array,
     * "[]", which loads back as an empty list.
     */
    public void limpaListaGravarOrders() {
        listaOrdersGravar.clear();
        JSONArray jso = new JSONArray();
        SharedPreferences.Editor e=sharedpreferences.edit();
        // clear() removes every key in this file before the put. The file is used only for this
        // list, so it ends holding just the one key.
        e.clear();
        e.putString("ListaGravarOrders", jso.toString());
        e.commit();
        e.apply();

    }

    /**
     * Drops every pending test, both in memory and in storage, in the same way as
     * limpaListaGravarOrders.
     */
    public void limpaListaGravarTestes() {
        mListaInstallerTestGravar.clear();
        JSONArray jso = new JSONArray();
        SharedPreferences.Editor e=sharedpreferencesTeste.edit();
        e.clear();
        e.putString("ListaGravarTeste", jso.toString());
        e.commit();
        e.apply();

    }

    /**
     * Empties the in-memory photos list, clears every key in the photos preference file, and
     * stores an empty array.
     */
    public void limpaListaGravarOrderPhotos() {
        mListaInstallerOrderPhotoGravar.clear();
        JSONArray jso = new JSONArray();
        SharedPreferences.Editor e=sharedpreferencesOrderPhotos.edit();
        e.clear();
        e.putString("ListaGravarOrderPhotos", jso.toString());
        e.commit();
        e.apply();

    }
    /**
     * Rewrites the whole orders list on every change, so the work grows with the list's length. An
     * order that fails to serialize is left out of the stored copy but stays in memory. Example:
     * with five orders and one failing, four are stored, and only those four come back after a
     * restart.
     */
    public void gravaListaGravarOrdersPreferencias() {
        JSONArray jso=new JSONArray();
        JSONObject jsoitem=null;
        ObjectMapper objectMapper = new ObjectMapper();
        InstallerOrder order;
        for (int i=0; i<listaOrdersGravar.size(); i++) {
            order=listaOrdersGravar.get(i);
            try {
                jsoitem = new JSONObject(objectMapper.writeValueAsString(order));
                jso.put(jsoitem);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        Log.d(AppUtil.getTag(),"vai gravar array="+jso.toString());
        // The file is cleared and rewritten as a whole, so the stored array always holds a full
        // snapshot rather than a partial update.
        SharedPreferences.Editor e=sharedpreferences.edit();
        e.clear();
        e.putString("ListaGravarOrders", jso.toString());
        e.commit();
        e.apply();

    }

    /**
     * Saves the full tests list as one array under "ListaGravarTeste". Items that fail to
     * serialize are left out, as with orders.
     */
    public void gravaListaGravarTestePreferencias() {
        JSONArray jso=new JSONArray();
        JSONObject jsoitem=null;
        ObjectMapper objectMapper = new ObjectMapper();
        InstallerTest item;
        for (int i=0; i<mListaInstallerTestGravar.size(); i++) {
            item=mListaInstallerTestGravar.get(i);
            try {
                jsoitem = new JSONObject(objectMapper.writeValueAsString(item));
                jso.put(jsoitem);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        Log.d(AppUtil.getTag(),"vai gravar array test="+jso.toString());
        SharedPreferences.Editor e=sharedpreferencesTeste.edit();
        e.clear();
        e.putString("ListaGravarTeste", jso.toString());
        e.commit();
        e.apply();
    }

    /**
     * Saves the full photos list under "ListaGravarOrderPhoto", the key
     * carregaListaGravarOrderPhotosPreferencias reads back.
     */
    public void gravaListaGravarOrderPhotosPreferencias() {
        JSONArray jso=new JSONArray();
        JSONObject jsoitem=null;
        ObjectMapper objectMapper = new ObjectMapper();
        InstallerOrderPhoto item;
        for (int i = 0; i< mListaInstallerOrderPhotoGravar.size(); i++) {
            item= mListaInstallerOrderPhotoGravar.get(i);
            try {
                jsoitem = new JSONObject(objectMapper.writeValueAsString(item));
                jso.put(jsoitem);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        Log.d(AppUtil.getTag(),"vai gravar array orderphoto="+jso.toString());
        SharedPreferences.Editor e=sharedpreferencesOrderPhotos.edit();
        e.clear();
        e.putString("ListaGravarOrderPhoto", jso.toString());
        e.commit();
        e.apply();
    }

    /**
     * Sends the confirmation code, together with the phone, country code and app instance, as a
     * JSON object.
     */
    public void confirm(final String telefone, String cc, String codigo, String instance) {
        Log.d(AppUtil.getTag(),"Telefone = "+telefone+"Confirma o código "+codigo+" inst= "+instance);
        String url = String.format(URL_CONFIRM, HOST);
        Log.d(AppUtil.getTag(),"Url para confirmacao="+url);
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("app_instance",instance);
        jsonParams.put("code",codigo);
        jsonParams.put("mobile_phone",telefone);
        jsonParams.put("country_code",cc);
        Log.d(AppUtil.getTag(),"confirmParm="+jsonParams.toString());
        JsonObjectRequest jor = new JsonObjectRequest(
                Request.Method.POST,
                url,
                new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(AppUtil.getTag(), " resp="+response.toString());
                        Message msg = new Message();
                        Installer installer=Installer.carregaPreferencias(getContext());
                        try {
                            // getString throws if a key is missing. If "idinstaller" is absent,
                            // nothing is changed. If only "profile_picture" is absent, the id is
                            // set in memory but gravaPreferencias is skipped, so nothing is saved.
                            // Either way, the what 3 message below is still sent.
                            installer.setIdinstaller(response.getString("idinstaller"));
                            installer.setProfile_picture(response.getString("profile_picture"));
                            installer.gravaPreferencias(getContext());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        msg.what = 3;
                        msg.obj = "Confirmacao OK!!!";
                        mConfirmHandler.sendMessage(msg);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Message msg = new Message();
                        NetworkResponse networkResponse = error.networkResponse;
                        // An HTTP status from the server is reported as invalid data. No reply at
                        // all is reported as server not found. Both cases send what 4.
                        if (networkResponse != null) {
                            Log.e(AppUtil.getTag(),"Error Volley. Net resp="+networkResponse.statusCode);
                            msg.obj = "Dados informados inválidos. Verifique";
                        }
                        else {
                            Log.e(AppUtil.getTag(),"Erro Volley "+error.getMessage()+error.toString());
                            msg.obj = "Servidor não encontrado. Verifique a conexão internet.";
                        }
                        msg.what = 4;
                        mConfirmHandler.sendMessage(msg);
                    }
                }
        );
        jor.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(jor);
    }

    /**
     * Asks the server to send the confirmation code again. The reply's "name" is only logged; a
     * missing "name" throws inside the try and is just logged.
     */
    public void reenviaCodigoConfirmacao(String instance, String telefone, String cc) {
        Log.d(AppUtil.getTag(), "Rennvia o código");
        String url = String.format(URL_RESEND, HOST);
        Log.d(AppUtil.getTag(),"Url para reenvia="+url);
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("app_instance",instance);
        jsonParams.put("mobile_phone",telefone);
        jsonParams.put("country_code",cc);
        Log.d(AppUtil.getTag(),"reenviaCodigoConfirmacaoParm="+jsonParams.toString());
        JsonObjectRequest jor = new JsonObjectRequest(
                Request.Method.POST,
                url,
                new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d(AppUtil.getTag(), "Resp Reenvia name1="+response.getString("name")+" resp="+response.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sent for every successful reply, with or without "name".
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "Reenvio OK!!!";
                        mConfirmHandler.sendMessage(msg);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Message msg = new Message();
                        NetworkResponse networkResponse = error.networkResponse;
                        // As in confirm, an HTTP status means invalid data and no reply means no
                        // server. Both show a toast and send what 2.
                        if (networkResponse != null) {
                            Toaster.toast("Erro gravacao11="+error.getMessage());
                            Log.e(AppUtil.getTag(),"Error Volley. Net resp reenv="+networkResponse.statusCode);
                            msg.obj = "Dados informados inválidos. Verifique";
                        }
                        else {
                            Toaster.toast("Erro gravacao12="+error.getMessage());
                            Log.e(AppUtil.getTag(),"Erro Volley reenv"+error.getMessage()+error.toString());
                            msg.obj = "Servidor não encontrado. Verifique a conexão internet.";
                        }
                        msg.what = 2;
                        mConfirmHandler.sendMessage(msg);
                    }
                }
        );
        jor.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(jor);
    }

    /**
     * Registers the installer with phone, country and area codes, name, email and app instance.
     * Whatever happens next is reported through mRegisterHandler.
     */
    public void register(String telefone, String name, String email, String cc, String dd, String instance) throws NetworkOnMainThreadException, UnknownHostException {
        String url = String.format(URL_REGISTER, HOST);
        Log.d(AppUtil.getTag(),"Url para registro="+url);
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("mobile_phone",telefone);
        jsonParams.put("country_code",cc);
        jsonParams.put("country_area_code",dd);
        jsonParams.put("name",name);
        jsonParams.put("app_instance",instance);
        jsonParams.put("email",email);
        JSONObject par=new JSONObject(jsonParams);
        Log.d(AppUtil.getTag(),"registerParm="+par);
        JsonObjectRequest jor = new JsonObjectRequest(
                Request.Method.POST,
                url,
                par,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response without "name" sends no message.
                            Log.d(AppUtil.getTag(), "name1="+response.getString("name")+" resp="+response.toString());
                            Message msg = new Message();
                            msg.what = 1;
                            // The whole reply is passed on, so the receiver reads any other fields
                            // from the JSONObject itself.
                            msg.obj = response;
                            mRegisterHandler.sendMessage(msg);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Message msg = new Message();
                        NetworkResponse networkResponse = error.networkResponse;
                        // An HTTP status from the server gives the invalid-data text, and a
                        // missing reply gives the server-not-found text. Both are sent as what 2.
                        if (networkResponse != null) {
                            Log.e(AppUtil.getTag(),"Error Volley. Net resp="+networkResponse.statusCode);
                            msg.obj = "Dados informados inválidos. Verifique";
                        }
                        else {
                            Log.e(AppUtil.getTag(),"Erro Volley "+error.getMessage()+error.toString());
                            msg.obj = "Servidor não encontrado. Verifique a conexão internet.";
                        }
                        msg.what = 2;
                        mRegisterHandler.sendMessage(msg);
                    }
                }
        );
        jor.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(jor);
    }

    /**
     * Queues an order for upload. An older pending copy with the same idinstallerorder is
     * replaced, so only the newest version is sent. Example: [A1 head, B, A2] plus A3 becomes [A1,
     * B, A3]. The scan starts at 1, so a head with the same id is kept, and both it and the new
     * copy are sent in order.
     */
    public void updateOrder(InstallerOrder order) {
        for (int i=1; i<listaOrdersGravar.size(); i++) {
            if (listaOrdersGravar.get(i).getIdinstallerorder().equals(order.getIdinstallerorder()))
                listaOrdersGravar.remove(i);
        }
        listaOrdersGravar.add(order);
        Log.d(AppUtil.getTag(),"tamlistaordergravar="+listaOrdersGravar.size());
        if (listaOrdersGravar.size()>1) {
            Log.d(AppUtil.getTag(),"id0listaordergravar="+listaOrdersGravar.get(0).getIdinstallerorder());
            Log.d(AppUtil.getTag(),"Sizelistaordergra = "+listaOrdersGravar.size()+"  id1listaordergravar="+listaOrdersGravar.get(1).getIdinstallerorder()+" status="+listaOrdersGravar.get(1).getStatus());
        }
        // Saves right after the change, so the queued order survives a restart even before the
        // loop sends it.
        gravaListaGravarOrdersPreferencias();
    }

    /**
     * Queues a test with no duplicate check. Every call adds one more upload, and uploads go out
     * in the order they were added.
     */
    public void updateTeste(InstallerTest instal) {
        mListaInstallerTestGravar.add(instal);
        Log.d(AppUtil.getTag(),"tamlistatestegravar="+mListaInstallerTestGravar.size());
        if (mListaInstallerTestGravar.size()>1) {
            Log.d(AppUtil.getTag(),"Sizelistatestegra = "+mListaInstallerTestGravar.size());
        }
        gravaListaGravarTestePreferencias();
    }

    /**
     * Queues a photo. A pending photo for the same order item with the same type is replaced. The
     * head, at index 0, is skipped for the same reason as in updateOrder.
     */
    public void updateOrderItemPhoto(InstallerOrderPhoto orderPhoto) {
        for (int i=1; i<mListaInstallerOrderPhotoGravar.size(); i++) {
            if ((mListaInstallerOrderPhotoGravar.get(i).getIdinstallerorderitem().equals(orderPhoto.getIdinstallerorderitem())) && (mListaInstallerOrderPhotoGravar.get(i).getType()==orderPhoto.getType()) )
                mListaInstallerOrderPhotoGravar.remove(i);
        }
        mListaInstallerOrderPhotoGravar.add(orderPhoto);
        Log.d(AppUtil.getTag(),"tamlistatestegravar="+mListaInstallerTestGravar.size());
        if (mListaInstallerTestGravar.size()>1) {
            Log.d(AppUtil.getTag(),"Sizelistatestegra = "+mListaInstallerTestGravar.size());
        }
        gravaListaGravarOrderPhotosPreferencias();
    }

    /**
     * Asks for the orders changed since datatime and applies the reply array to the orders saved
     * by InstallerOrders. The reply is an array while the body is an object, which is why
     * JsonArrayRequest2 is used here.
     */
    public void getOrders(String datatime) throws NetworkOnMainThreadException, UnknownHostException {
        String url = String.format(URL_GETORDERS, HOST);
        Installer installer=Installer.carregaPreferencias(getContext());
        Log.d(AppUtil.getTag(),"Url para GETORDERS="+url+"    lastup="+datatime);
        Map<String, String> jsonParams = new HashMap<>();
        // An empty string is replaced by a fixed timestamp in the same date-time format before it
        // is sent as last_updated.
        if (datatime.equals(""))
            datatime="2016-01-01 00:00:00";
        Log.d(AppUtil.getTag(),"idinstaller = "+installer.getIdinstaller()+" appInstance="+installer.getApp_instance());
        jsonParams.put("app_instance",installer.getApp_instance());
        jsonParams.put("last_updated",datatime);
        Log.d(AppUtil.getTag(),"getOrdersParm="+jsonParams.toString());
        JsonArrayRequest2 jor = new JsonArrayRequest2(
                Request.Method.POST,
                url,
                new JSONObject(jsonParams),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        InstallerOrders orders = new InstallerOrders(context);
                        // The saved orders are loaded first, so the reply is applied to them
                        // rather than to an empty set. The result is saved before the handler is
                        // told.
                        orders.carregaOrdersPreferencias();
                        Log.d(AppUtil.getTag(), "Vai carregar o response"+response);
                        orders.carregaOrdersDoJsonArray(response);
                        Log.d(AppUtil.getTag(),"qtorders lidas="+orders.getCount());
                        orders.gravaOrdersPreferencias();
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "GETORDERS OK!!!";
                        mOrdersHandler.sendMessage(msg);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Message msg = new Message();
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            Log.e(AppUtil.getTag(),"Error Volley. Net resp="+networkResponse.statusCode);
                            msg.obj = "Dados informados inválidos. Verifique";
                        }
                        else {
                            Log.e(AppUtil.getTag(),"Erro Volley "+error.getMessage()+error.toString());
                            msg.obj = "Servidor não encontrado. Verifique a conexão internet.";
                        }
                        msg.what = 2;
                        mOrdersHandler.sendMessage(msg);
                    }
                }
        );
        // This is logged before setRetryPolicy, so it shows the request's default timeout, not
        // TIMEOUT. The "1" is a literal.
        Log.d(AppUtil.getTag(),"timeout="+jor.getTimeoutMs()+"retry="+1);
        jor.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(jor);
    }

    /**
     * Fetches the items of one order. The reply fills that same InstallerOrder object on the main
     * thread, and nothing is saved here. The caller sees the items only after the what 1 message.
     */
    public void getOrderItems(InstallerOrder order) throws NetworkOnMainThreadException, UnknownHostException {
        String url = String.format(URL_GETORDERITEMS, HOST);
        Installer installer=Installer.carregaPreferencias(context);
        Log.d(AppUtil.getTag(),"Url para GETORDERS="+url);
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("app_instance",installer.getApp_instance());
        jsonParams.put("idinstallerorder",order.getIdinstallerorder());
        Log.d(AppUtil.getTag(),"getOrderItems="+jsonParams.toString());
        JsonArrayRequest2 jor = new JsonArrayRequest2(
                Request.Method.POST,
                url,
                new JSONObject(jsonParams),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Changes the object passed in as order, so any screen holding that
                        // reference sees the new items.
                        order.carregaOrderItemsDoJsonArray(response);
                        Log.d(AppUtil.getTag(),"qtitens lidos="+order.getItens().size());
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "GETORDERS OK!!!";
                        mItensOrdersHandler.sendMessage(msg);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Message msg = new Message();
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            Log.e(AppUtil.getTag(),"Error Volley. Net resp="+networkResponse.statusCode);
                            msg.obj = "Dados informados inválidos. Verifique";
                        }
                        else {
                            Log.e(AppUtil.getTag(),"Erro Volley "+error.getMessage()+error.toString());
                            msg.obj = "Servidor não encontrado. Verifique a conexão internet.";
                        }
                        msg.what = 2;
                        mItensOrdersHandler.sendMessage(msg);
                    }
                }
        );
        jor.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(jor);
    }


    /**
     * Returns the context given to the first getInstance call.
     */
    public Context getContext() {
        return context;
    }

    /**
     * A request whose body is a JSON object and whose reply is parsed as a JSONArray. It is an
     * inner, non-static class, so it is created from inside this instance's methods.
     */
    public class JsonArrayRequest2 extends JsonRequest<JSONArray> {

        public JsonArrayRequest2(int method, String url, JSONObject jsonRequest,
                                Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            // A null body object stays null. Otherwise its string form becomes the request body.
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                    errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                // The bytes are decoded with the charset from the reply's Content-Type header,
                // through HttpHeaderParser, which falls back to Volley's default when the header
                // names none.
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                // A reply that is not a valid JSON array becomes a ParseError, which has no
                // networkResponse. The callers therefore treat it like a network failure and show
                // the server-not-found text.
                return Response.success(new JSONArray(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }

}
