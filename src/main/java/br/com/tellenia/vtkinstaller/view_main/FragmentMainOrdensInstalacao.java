/*
 * Shows the installer's work orders from stored preferences in a list, filtered by two checkboxes,
 * and lets the user open, delete or refresh them. onCreateView builds the view and wires every
 * listener on its first call only. The refresh button shows a progress dialog and asks the shared
 * WebServiceVelotrack for orders changed since the last update. Results come back through
 * mHandler, which was registered with that web service and which reloads the list and reapplies
 * the filter. Opening an order starts ActivityControlaOrders for a result, and onActivityResult
 * reloads and refilters when it returns. Every path that changes the list reapplies the same
 * filter string held in filtro.
 */
package br.com.tellenia.vtkinstaller.view_main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.Installer;
import br.com.tellenia.vtkinstaller.model.InstallerOrder;
import br.com.tellenia.vtkinstaller.model.InstallerOrders;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.WebServiceVelotrack;
import br.com.tellenia.vtkinstaller.view_controla_order.ActivityControlaOrders;

import java.net.UnknownHostException;

public class FragmentMainOrdensInstalacao extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The hosting activity, captured once in onCreateView and used afterwards by the dialogs,
     * toasts, listeners and preference calls.
     */
    private Context context;
    private ListView  mOrdersListView;
    /**
     * Cached root view. onCreateView inflates and wires listeners only while this is null, so
     * later calls return the same view with its listeners and state intact.
     */
    private View mViewFragement;
    private AdapterListaOrdensInstalacao mAdapterListaOrdensInstalacao;
    /**
     * Stored copy of the order picked by the latest long click. The dialog's confirm button reads
     * it later, so a second long click before confirming replaces it.
     */
    private InstallerOrder orderExcluir;
    /**
     * The in-memory list behind the adapter. Every refresh path changes this same object and then
     * notifies the adapter instead of replacing it, so the adapter's reference stays valid.
     */
    private InstallerOrders mInstallerOrders;

    private WebServiceVelotrack mWebServiceVelotrack;
    /**
     * Created by the refresh button and dismissed by mHandler. The handler checks for null because
     * a message can arrive before any refresh has shown a dialog.
     */
    private ProgressDialog ringProgressDialog;


    private CheckBox chOrdensAbertas;
    private CheckBox chOrdensFechadas;
    private ImageView imgFiltraOrders;

    /**
     * Filter text passed to the adapter. verificaCheckboxes rebuilds it each time, for example
     * "XLSPFC" when both boxes are checked and "X" when neither is.
     */
    private String filtro = "X";

    /**
     * While true, the first view creation starts one refresh and then clears the flag, so later
     * view creations do not fetch again.
     */
    private boolean inicial;


    public void setInicial(boolean inicial){
        this.inicial = inicial;
    }

    private OnFragmentInteractionListener mListener;

    /**
     * The web service reports here: what 1 reloads the list after a fetch, what 2 shows the String
     * in obj as a toast, and any other code is ignored. Both handled cases close the progress
     * dialog.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }
                    // atualiza a lista
                    mInstallerOrders.getInstallerOrders().clear();
                    // Refills the list object from preferences after clearing it, so orders that
                    // are no longer stored do not stay on screen.
                    mInstallerOrders.carregaOrdersPreferencias();
                    Log.d(AppUtil.getTag(), "Pegou as ordens!!!!!" + mInstallerOrders.getCount());
                    // The adapter is notified first and then refiltered with the current filtro,
                    // so the checkbox choice still applies to the new data.
                    mAdapterListaOrdensInstalacao.notifyDataSetChanged();
                    // refaz o filtro
                    mAdapterListaOrdensInstalacao.getFilter().filter(filtro);
                    for (int i = 0 ; i < mInstallerOrders.getInstallerOrders().size(); i++){
                        Log.d(AppUtil.getTag(), "Order #=" + mInstallerOrders.getInstallerOrders().get(i).getIdinstallerorder());
                    }
                    break;
                case 2:
                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }
                    // obj is cast to String, so an error message must carry its text there.
                    Toast.makeText(context, (String)msg.obj, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentMainOrdensInstalacao.
     */
    public static FragmentMainOrdensInstalacao newInstance(String param1, String param2) {
        // Both parameters go into the arguments bundle, which the framework keeps when it
        // recreates the fragment.
        FragmentMainOrdensInstalacao fragment = new FragmentMainOrdensInstalacao();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentMainOrdensInstalacao() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts again from "X" on each call, so unchecking a box drops its suffix. Each box adds its
     * own suffix, and the filter runs at once. This needs the adapter to exist, which onCreateView
     * ensures before its own call.
     */
    private void verificaCheckboxes(){
        filtro = "X";
        if (chOrdensAbertas.isChecked()){
            filtro += "LSP";
        }
        if (chOrdensFechadas.isChecked()){
            filtro += "FC";
        }
        Log.d(AppUtil.getTag(), "filtro="+filtro);
        mAdapterListaOrdensInstalacao.getFilter().filter(filtro);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every piece of setup below runs on the first call only. A recreated view call returns
        // the cached view without registering the handler again.
        if (mViewFragement == null ) {

            context = getActivity();

            mViewFragement = inflater.inflate(R.layout.fragment_main_ordens_instalacao, container, false);

            mWebServiceVelotrack = WebServiceVelotrack.getInstance(context);
            // Routes the results of getOrders to mHandler on this fragment.
            mWebServiceVelotrack.setOrdersHandler(mHandler);

            chOrdensAbertas = (CheckBox)mViewFragement.findViewById(R.id.checkbox_ordens_abertas);
            chOrdensFechadas = (CheckBox)mViewFragement.findViewById(R.id.checkbox_ordens_fechadas);
            imgFiltraOrders = (ImageView)mViewFragement.findViewById(R.id.imgFiltraOrders);
            int color = Color.parseColor("#ff99cc00");
            imgFiltraOrders.setColorFilter(color);
            // The filter icon opens help and writes an empty order list to preferences. It also
            // blanks lastUpdated, so the next refresh asks for orders from an empty timestamp, and
            // clears both pending lists in the web service. The list on screen stays as it is
            // until the next reload.
            imgFiltraOrders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtil.chamaHelp(context, 0);
                    InstallerOrders ordensVazias = new InstallerOrders(context);
                    ordensVazias.gravaOrdersPreferencias();
                    mInstallerOrders.setLastUpdated("");
                    WebServiceVelotrack.getInstance(context).limpaListaGravarOrders();
                    WebServiceVelotrack.getInstance(context).limpaListaGravarTestes();
                }
            });
            chOrdensAbertas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    verificaCheckboxes();
                }
            });
            chOrdensFechadas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    verificaCheckboxes();
                }
            });

            // Loads the stored orders before the adapter is built, so the first draw already has
            // data.
            mInstallerOrders = new InstallerOrders(context);
            mInstallerOrders.carregaOrdersPreferencias();
            mOrdersListView = (ListView)mViewFragement.findViewById(R.id.ordersListView);
            mAdapterListaOrdensInstalacao = new AdapterListaOrdensInstalacao(getActivity(), mInstallerOrders, R.layout.activity_linha_lista_ordens_instalacao);
            mOrdersListView.setAdapter(mAdapterListaOrdensInstalacao);
            mOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Intent intent = new Intent(context,
                            ActivityControlaOrders.class);

                    // Each row's tag holds its order. The stored copy is then fetched by id, so
                    // the next screen gets the persisted version rather than the list's instance.
                    InstallerOrder installerOrder = (InstallerOrder)view.getTag();
                    InstallerOrder ordemGravada = InstallerOrders.getOrderPeloId(context, installerOrder.getIdinstallerorder(), null);

                    intent.putExtra("InstallerOrder", ordemGravada);
                    Log.d(AppUtil.getTag(), "Chamando controla order order=" +installerOrder.getIdinstallerorder() + " qtitens=" + installerOrder.getItens().size());
                    // onActivityResult ignores this request code and the result code and reloads
                    // after any return.
                    startActivityForResult(intent, 1);
                }
            });

            mOrdersListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    InstallerOrder installerOrder = (InstallerOrder)view.getTag();
                    orderExcluir = InstallerOrders.getOrderPeloId(context, installerOrder.getIdinstallerorder(), null);

                    Log.d(AppUtil.getTag(), "Long Click=" +installerOrder.getIdinstallerorder() + " qtitens=" + installerOrder.getItens().size());

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyleError);
                    final TextView input = new TextView(getActivity());
                    builder.setTitle("Excluir ordem de instalação");
                    builder.setIcon(android.R.drawable.ic_delete);
                    // The warning is shown as a TextView set as the dialog's body.
                    input.setText("CUIDADO!!!! Deseja realmente excluir esta ordem de instalação?");

                    builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the order from memory, saves the shortened list, then
                            // redraws and refilters. Saving after the removal keeps the stored
                            // list the same as the one on screen.
                            mInstallerOrders.removeOrderPeloId(orderExcluir.getIdinstallerorder());
                            Log.d(AppUtil.getTag(), "Pegou as ordens22!!!!!" + mInstallerOrders.getCount());
                            mInstallerOrders.gravaOrdersPreferencias();
                            mAdapterListaOrdensInstalacao.notifyDataSetChanged();
                            // refaz o filtro
                            mAdapterListaOrdensInstalacao.getFilter().filter(filtro);
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(AppUtil.getTag(), "Não Excluiu");
                            dialog.cancel();
                        }
                    });

                    // show can throw if the activity is finishing. The exception is only logged,
                    // and nothing is deleted because the dialog never appears.
                    try {
                        builder.setView(input);
                        builder.show();
                    } catch (Exception e) {
                        Log.d(AppUtil.getTag(), "Deu erro ao mostrar o dialogo. Provavelmente a Activity estava finalizada.");
                    }

                    // Returning true consumes the long press, so the item-click listener does not
                    // also open the order.
                    return true;
                }
            });

            FloatingActionButton fab = (FloatingActionButton)mViewFragement.findViewById(R.id.fabRefreshOrders);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(AppUtil.getTag(), "vai fazer refresh orders");
                    try {
                        // The dialog stays up until mHandler receives a result. If getOrders
                        // throws UnknownHostException, the exception is only printed.
                        ringProgressDialog = ProgressDialog.show(context, "Por favor Aguarde", "Conectando...", true);
                        mWebServiceVelotrack.getOrders(mInstallerOrders.getLastUpdated());
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            });

            FloatingActionButton fab2 = (FloatingActionButton)mViewFragement.findViewById(R.id.fabHelpOrders);
            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtil.chamaHelp(context, 0);
                }
            });

            // A long press saves a freshly constructed Installer to preferences. Returning false
            // leaves the long press unconsumed.
            fab2.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Installer installer = new Installer();
                    installer.gravaPreferencias(context);
                    return false;
                }
            });

            // Applies the starting filter to the list that has just been loaded.
            verificaCheckboxes();
            // So faz refresh ao abrir app
            if (inicial) {
                inicial = false;
                // performClick runs the refresh listener above, including its progress dialog.
                fab.performClick();
            }
        }

        return mViewFragement;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads from preferences, notifies and refilters, so changes that the order screen saved
        // there show in the list.
        super.onActivityResult(requestCode, resultCode, data);
        // atualiza a lista
        mInstallerOrders.carregaOrdersPreferencias();
        mAdapterListaOrdensInstalacao.notifyDataSetChanged();
        // refaz o filtro: quando voltar da activity de controle de ordens,
        // corrige o filtro de ordens.
        mAdapterListaOrdensInstalacao.getFilter().filter(filtro);
    }

    /**
     * Forwards the uri only when a listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
