/*
 * Shows one installation order, taken from the host activity's intent extra "InstallerOrder", as a
 * name/value table and lets the user change its status with two buttons. onCreateView builds the
 * view once and caches it in mViewFragement, filling the table, the status text, a map button and
 * the help button. ajustaBotoes has the order configure both buttons, whose tags carry the status
 * each one applies. Each click reloads the order by id through InstallerOrders, sets that status,
 * saves it, then redraws the buttons and the status text. A tag of "S" first passes
 * InstallerOrders.verificaIniciarOrder and is applied only when that returns null.
 */
package br.com.tellenia.vtkinstaller.view_controla_order;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.InstallerOrder;
import br.com.tellenia.vtkinstaller.model.InstallerOrders;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.NameValuePair;
import br.com.tellenia.vtkinstaller.util.WebServiceVelotrack;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentDetalhesOrdemInstalacao#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentDetalhesOrdemInstalacao extends Fragment {
    /**
     * Host activity, set on the first onCreateView; used for storage calls, error dialogs, help
     * and starting the map activity.
     */
    private Context context;
    private OnFragmentInteractionListener mListener;
    /**
     * Order on screen; each status click replaces it with a copy freshly loaded by id before
     * changing it.
     */
    private InstallerOrder mInstallerOrder;
    private WebServiceVelotrack mWebServiceVelotrack;
    /**
     * Cached root view; non-null means setup already ran, so onCreateView returns it as is.
     */
    private View mViewFragement;
    /**
     * Rows of the details table in display order, filled once during setup.
     */
    ArrayList<NameValuePair> arrDetalhesOrder;
    private AdapterDetalhesOrder mAdapterDetalhesOrder;
    private TextView mTxtEstadoOrder;
    /**
     * Status buttons; getEstadoBotao sets their tags to the status code each click applies.
     */
    private Button mBtnMudaStatus1, mBtnMudaStatus2;

    public FragmentDetalhesOrdemInstalacao() {
        // Required empty public constructor
    }

    /**
     * Returns a bare instance with no arguments; the order is read later from the activity intent.
     */
    public static FragmentDetalhesOrdemInstalacao newInstance(String param1, String param2) {
        FragmentDetalhesOrdemInstalacao fragment = new FragmentDetalhesOrdemInstalacao();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run after mInstallerOrder, mTxtEstadoOrder and both buttons are assigned, because the
     * listeners below use all of them.
     */
    private void ajustaBotoes() {
        // Initial labels and tags come from the order's current status.
        mInstallerOrder.getEstadoBotao(mBtnMudaStatus1, mBtnMudaStatus2);
        mBtnMudaStatus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the status this click will apply.
                final String estado = (String) mBtnMudaStatus1.getTag();
                // Reloading by id makes the save start from the stored record instead of the copy
                // read when the screen opened.
                mInstallerOrder = InstallerOrders.getOrderPeloId(context, mInstallerOrder.getIdinstallerorder(), null);
                // Status "S" is gated: verificaIniciarOrder returns null when allowed, otherwise
                // an error text that is shown and nothing is saved.
                if (estado.equals("S")) {
                    final String error = InstallerOrders.verificaIniciarOrder(mInstallerOrder.getIdinstallerorder(), context);
                    if (error == null) {
                        mInstallerOrder.setStatus((String) mBtnMudaStatus1.getTag());
                        InstallerOrders.gravaInstallerOrder(mInstallerOrder, context);
                        // Redrawing the buttons from the new status also resets their tags, so the
                        // next click applies a status derived from this one.
                        mInstallerOrder.getEstadoBotao(mBtnMudaStatus1, mBtnMudaStatus2);
                        mTxtEstadoOrder.setText(mInstallerOrder.getEstadoDesc());
                    }
                    else {
                        AppUtil.mostraErro("Erro ao iniciar Ordem", error, context);
                    }
                }
                else {
                    // Any other tag is applied directly without a check.
                    mInstallerOrder.setStatus((String) mBtnMudaStatus1.getTag());
                    InstallerOrders.gravaInstallerOrder(mInstallerOrder, context);
                    mInstallerOrder.getEstadoBotao(mBtnMudaStatus1, mBtnMudaStatus2);
                    mTxtEstadoOrder.setText(mInstallerOrder.getEstadoDesc());

                }
            }
        });
        mBtnMudaStatus2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same reload, set, save and redraw sequence as the first button, with no check
                // for any tag value.
                mInstallerOrder = InstallerOrders.getOrderPeloId(context, mInstallerOrder.getIdinstallerorder(), null);
                mInstallerOrder.setStatus((String) mBtnMudaStatus2.getTag());
                InstallerOrders.gravaInstallerOrder(mInstallerOrder, context);
                mInstallerOrder.getEstadoBotao(mBtnMudaStatus1, mBtnMudaStatus2);
                mTxtEstadoOrder.setText(mInstallerOrder.getEstadoDesc());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Guard makes setup run once per fragment instance; later calls reuse the view with its
        // listeners and rows intact.
        if (mViewFragement == null) {
            // The context kept here is the host activity.
            context = getActivity();
            mViewFragement = inflater.inflate(R.layout.fragment_detalhes_ordem_instalacao, container, false);
            // The extra must be present; every later step dereferences mInstallerOrder.
            mInstallerOrder = (InstallerOrder) getActivity()
                    .getIntent().getSerializableExtra("InstallerOrder");
            arrDetalhesOrder = new ArrayList<>();
            Log.d(AppUtil.getTag(), "Latitude=" + mInstallerOrder.getLatitude());
            // botao coordenas
            Button btnCoordenadas = (Button) mViewFragement.findViewById(R.id.btnCoordenadas);
            btnCoordenadas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(AppUtil.getTag(), "lat=" + mInstallerOrder.getLatitude());
                    // acessa mapa externo
                    String uri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f (%s)", Float.parseFloat(mInstallerOrder.getLatitude()),
                            Float.parseFloat(mInstallerOrder.getLongitude()),
                            Float.parseFloat(mInstallerOrder.getLatitude()),
                            Float.parseFloat(mInstallerOrder.getLongitude()),
                            mInstallerOrder.getCustomer());
                    Log.d(AppUtil.getTag(), "uri=" + uri);
                    // ACTION_VIEW with a geo: URI lets whichever installed map app handles it show
                    // the point.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    context.startActivity(intent);
                }
            });
            // dados mapa
            if (mInstallerOrder.getLatitude() != null && !mInstallerOrder.getLatitude().equals(""))
                btnCoordenadas.setEnabled(true);
            else
                btnCoordenadas.setEnabled(false);

            // estado da order
            mTxtEstadoOrder = (TextView) mViewFragement.findViewById(R.id.txtEstadoOrder);
            mTxtEstadoOrder.setText(mInstallerOrder.getEstadoDesc());
            // botoes de acao
            mBtnMudaStatus1 = (Button) mViewFragement.findViewById(R.id.btnMudaStatus1);
            mBtnMudaStatus2 = (Button) mViewFragement.findViewById(R.id.btnMudaStatus2);
            // Called only here, after both buttons and the status text have been looked up.
            this.ajustaBotoes();

            //Help Manutencao
            final FloatingActionButton btnHelp = (FloatingActionButton) mViewFragement.findViewById(R.id.fabHelpDadosOrdemInstalacao);
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // AppUtil.chamaHelp receives 2 here, while the items screen passes 3.
                    AppUtil.chamaHelp(context,2);
                }
            });

            // montando array tabela de detalhes order
            NameValuePair nv = new NameValuePair("Cliente", mInstallerOrder.getCustomer());
            arrDetalhesOrder.add(nv);
            nv = new NameValuePair("Revendedor", mInstallerOrder.getSeller());
            arrDetalhesOrder.add(nv);
            nv = new NameValuePair("Data Agendada", mInstallerOrder.getScheduled_date());
            arrDetalhesOrder.add(nv);
            nv = new NameValuePair("Status", mInstallerOrder.gStatusDesc());
            arrDetalhesOrder.add(nv);
            // %.2f uses the device locale, so a value of 150.5 shows as "150.50" or "150,50"
            // depending on it.
            nv = new NameValuePair("Valor", String.format("%.2f", mInstallerOrder.getOrder_value()));
            arrDetalhesOrder.add(nv);
            // endereco
            nv = new NameValuePair("Endereço", mInstallerOrder.getAddress_street());
            arrDetalhesOrder.add(nv);
            nv = new NameValuePair("Complemento", mInstallerOrder.getAddress_complement());
            arrDetalhesOrder.add(nv);
            nv = new NameValuePair("Bairro", mInstallerOrder.getAddress_district());
            arrDetalhesOrder.add(nv);
            nv = new NameValuePair("Cidade", mInstallerOrder.getAddress_city());
            arrDetalhesOrder.add(nv);
            nv = new NameValuePair("Estado", mInstallerOrder.getAddress_state());
            arrDetalhesOrder.add(nv);
            nv = new NameValuePair("Cep", mInstallerOrder.getAddress_zip());
            arrDetalhesOrder.add(nv);
            // contato
            nv = new NameValuePair("Contato", mInstallerOrder.getContact_name());
            arrDetalhesOrder.add(nv);
            nv = new NameValuePair("Fone1 Contato", mInstallerOrder.getContact_phone1());
            arrDetalhesOrder.add(nv);
            nv = new NameValuePair("Fone2 Contato", mInstallerOrder.getContact_phone2());
            arrDetalhesOrder.add(nv);
            // descricao servico
            nv = new NameValuePair("Descrição", mInstallerOrder.getOrder_description());
            arrDetalhesOrder.add(nv);
            Log.d(AppUtil.getTag(), "p1=" + arrDetalhesOrder.get(0).getName() + " v1=" + arrDetalhesOrder.get(0).getValue());
            final ListView lstDetalhesOrder = (ListView) mViewFragement.findViewById(R.id.lstDetalhesOrder);
            // The adapter gets the row list and the layout for each row.
            mAdapterDetalhesOrder = new AdapterDetalhesOrder(getActivity(), arrDetalhesOrder,
                    R.layout.activity_linha_detalhes_order);
            lstDetalhesOrder.setAdapter(mAdapterDetalhesOrder);
            Log.d(AppUtil.getTag(), "Inst==" + mInstallerOrder.getIdinstallerorder() + "  cli=" + mInstallerOrder.getCustomer());
        }
        return mViewFragement;
    }

    /**
     * Does nothing while mListener is null; nothing in this class assigns it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Contract for a host that wants URI events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
