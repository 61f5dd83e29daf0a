/*
 * Lists the items of the installation order taken from the host activity's intent, refreshes them
 * from the web service on demand and opens an item detail screen on tap. onCreateView builds and
 * caches the view once and registers mHandler as the items handler on the WebServiceVelotrack
 * singleton. Replies to getOrderItems arrive as messages: what 1 means items were received, what 2
 * carries an error text. Both close the progress dialog opened by the refresh button. When the
 * detail activity returns, onActivityResult reloads the order by id through InstallerOrders and
 * gives its item list to the adapter.
 */
package br.com.tellenia.vtkinstaller.view_controla_order;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.InstallerOrder;
import br.com.tellenia.vtkinstaller.model.InstallerOrderItem;
import br.com.tellenia.vtkinstaller.model.InstallerOrders;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.WebServiceVelotrack;

import java.net.UnknownHostException;

import xdroid.toaster.Toaster;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentItensOrdemInstalacao#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentItensOrdemInstalacao extends Fragment {
    private Context context;
    private OnFragmentInteractionListener mListener;
    private WebServiceVelotrack mWebServiceVelotrack;
    private AdapterItensOrder mAdapterItensOrder;
    private View mViewFragement;
    private InstallerOrder mInstallerOrder;
    /**
     * Progress dialog of the running refresh; null until the first refresh click.
     */
    private ProgressDialog ringProgressDialog;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment, so
     * handleMessage can touch the adapter and dialog.
     */
    private final Handler mHandler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // itens da order recebidos
                case 1:
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();
                    Log.d(AppUtil.getTag(), "Pegou itens da order qt=" + mInstallerOrder.getItens().size());
                    for (int i=0;i<mInstallerOrder.getItens().size();i++)
                        Log.d(AppUtil.getTag(), "iditem=" + mInstallerOrder.getItens().get(i).getIdinstallerorderitem());
                    mAdapterItensOrder.notifyDataSetChanged();
                    break;
                // erro ao obter itens
                case 2:
                    if (ringProgressDialog != null)
                        ringProgressDialog.dismiss();
                    Toaster.toastLong((String) msg.obj);
                    break;
                // Other message codes are ignored and leave any open dialog showing.
                default:
                    break;
            }
        }
    };

    public FragmentItensOrdemInstalacao() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @return A new instance of fragment FragmentItensOrdemInstalacao.
     */
    public static FragmentItensOrdemInstalacao newInstance(String param1, String param2) {
        FragmentItensOrdemInstalacao fragment = new FragmentItensOrdemInstalacao();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Setup runs once per instance; later calls return the cached view.
        if (mViewFragement == null) {
            context = getActivity();
            mViewFragement = inflater.inflate(R.layout.fragment_itens_ordem_instalacao, container, false);
            // obtem instancia web service
            mWebServiceVelotrack = WebServiceVelotrack.getInstance(context);
            // seta handler
            WebServiceVelotrack.getInstance(context).setItensOrdersHandler(mHandler);
            mInstallerOrder = (InstallerOrder) getActivity()
                    .getIntent().getSerializableExtra("InstallerOrder");
            // The extra must be present and getItens non-null, since both the log and the adapter
            // use them.
            Log.d(AppUtil.getTag(), "InstallerOrder frag itens=" +  mInstallerOrder.getIdinstallerorder() + " qtitens=" + mInstallerOrder.getItens().size());
            final ListView lstItensOrder = (ListView) mViewFragement.findViewById(R.id.lstItensOrder);
            mAdapterItensOrder = new AdapterItensOrder(getActivity(),
                    mInstallerOrder.getItens(), R.layout.activity_linha_itens_order);
            lstItensOrder.setAdapter(mAdapterItensOrder);
            // clique no item abre o detalhe do item
            lstItensOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // pego item order
                    final InstallerOrderItem mInstallerOrderItem = (InstallerOrderItem) view.getTag();
                    // verificacoes
                    Log.d(AppUtil.getTag(), "Item vei=" + mInstallerOrderItem.getVehicle() + " devcode=" + mInstallerOrderItem.getDevice_code());
                    // chama activity detalhe item
                    final Intent intent = new Intent(context, ActivityDetalheOrderItem.class);
                    intent.putExtra("InstallerOrderItem", mInstallerOrderItem);
                    // executo activity passando item clicado
                    startActivityForResult(intent, 1);
                }
            });

            // refresh itens order
            final FloatingActionButton btnRefresh = (FloatingActionButton) mViewFragement.findViewById(R.id.button_refresh_itens_order);
            btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shown before the call and closed either by the handler reply or by the catch
                    // below.
                    ringProgressDialog = ProgressDialog.show(context, "Por favor Aguarde",
                            "Carregando itens...", true);
                    // chama worker que pegara os itens da order no ws
                    try {
                        mWebServiceVelotrack.getOrderItems(mInstallerOrder);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        if (ringProgressDialog != null)
                            ringProgressDialog.dismiss();
                    }
                }
            });
            //Help Manutencao
            final FloatingActionButton btnHelp = (FloatingActionButton) mViewFragement.findViewById(R.id.fabHelp);
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes 3 to AppUtil.chamaHelp, where the details screen passes 2.
                    AppUtil.chamaHelp(context,3);
                }
            });
            Log.d(AppUtil.getTag(), "Inst==" + mInstallerOrder.getIdinstallerorder() + "  cli=" + mInstallerOrder.getCustomer());
        }
        return mViewFragement;
    }

    /**
     * Runs for any activity started from this fragment, whatever requestCode or resultCode, and
     * reloads by id to pick up what was stored while the detail screen was open.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // pega order pela order atualizada
        mInstallerOrder = InstallerOrders.getOrderPeloId(context, mInstallerOrder.getIdinstallerorder(), null);
        // refresh itens
        mAdapterItensOrder.setaArrayItens(mInstallerOrder.getItens());
        mAdapterItensOrder.notifyDataSetChanged();
    }

    /**
     * Does nothing while mListener is null; nothing in this class assigns it.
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
