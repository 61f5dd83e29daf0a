/*
 * Shows a list of device commands and sends the one the user picks over the shared Bluetooth
 * connection. The fragment must be given its command set before its view is created, and it is
 * hosted by ActivityControlaDispositivo. Tapping a row opens one text dialog per parameter,
 * chained so that each OK stores a value and opens the next dialog. The last OK builds the command
 * string from prefix, separator, values and suffix and hands it to ConexaoBluetooth. Long-pressing
 * a row shows that command's help text, and the floating button opens the application help.
 */
package br.com.tellenia.vtkinstaller.view_controla_dispositivo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.ComandoRAS;
import br.com.tellenia.vtkinstaller.model.ComandosRAS;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.ConexaoBluetooth;

/**
 * Lists the device commands and sends the chosen one over the shared Bluetooth connection, asking
 * for each parameter in its own dialog first. It must be hosted by ActivityControlaDispositivo,
 * because getActivity() is cast to it.
 */
public class FragmentControlaDispositivoComandos extends Fragment{

    private ComandosRAS mComandosRAS;
    /**
     * One dialog builder per parameter of the selected command, indexed by parameter number, so a
     * command can have at most ten parameters. Every row tap rebuilds the entries it needs.
     */
    private AlertDialog.Builder [] arrDialog = new AlertDialog.Builder[10];

    private ListView mComandosList;
    private AdapterListaComandos mComandosAdapter;
    private View mViewFragement;
    /**
     * Index of the parameter whose dialog is showing. It is shared by all OK handlers of one tap,
     * so each OK writes the value at this index and then advances it.
     */
    private int mSeqParametro;
    /**
     * Last command string assembled for sending. It is overwritten on every send.
     */
    private String mComando;

    private Handler mHandler;

    private Context mContext;
    private ConexaoBluetooth mConexaoBluetooth;


    public FragmentControlaDispositivoComandos() {
        // Required empty public constructor
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Must be called before onCreateView, because the list adapter is built from this set when the
     * view is first inflated.
     */
    public void setComandosRAS(ComandosRAS comandosRAS) {
        this.mComandosRAS = comandosRAS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(AppUtil.getTag(), "Create view fragmento!!!!!");
        // The view is inflated and wired only once. Later calls return the same view, so the
        // listeners are never registered twice.
        if(mViewFragement == null) {

            mViewFragement = inflater.inflate(R.layout.fragment_controla_dispositivo_comandos, container, false);
            mComandosList = (ListView) mViewFragement.findViewById(R.id.lista_comandos);

            // The same adapter instance is handed to the activity, so the activity can update the
            // rows this list shows.
            mComandosAdapter = new AdapterListaComandos(getActivity(),mComandosRAS);
            mComandosList.setAdapter(mComandosAdapter);
            ((ActivityControlaDispositivo) getActivity()).setComandosAdapter(mComandosAdapter);

            // initInstance is called before getInstance so that the shared connection object
            // exists when this fragment is the first to use it.
            ConexaoBluetooth.initInstance();
            mConexaoBluetooth = ConexaoBluetooth.getInstance();

            // Inclusão do HELP ao segurar uma linha
            mComandosList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {

                    // The row view's tag is cast to ComandoRAS, so the adapter must store the
                    // row's command as its tag.
                    ComandoRAS ComandoSelecionado = (ComandoRAS) view.getTag();

                    Log.v("long clicked", "pos: " + pos);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Help do comando");
                    TextView input = new TextView(getActivity());

                    input.setText(ComandoSelecionado.getHelp());

                    builder.setView(input);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();

                    return true;
                }
            });



            // Chamada do help da aplicação
            // Add action button OnClickListener
            FloatingActionButton fabHelp = (FloatingActionButton)  mViewFragement.findViewById(R.id.fabHelp);
            // Opens the application help with the fixed code 5, which AppUtil.chamaHelp receives.
            fabHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(AppUtil.getTag(),"Chama Help parametros");

                    // Chamada do Activity Help.
                    AppUtil.chamaHelp(getContext(), 5);
                }
            });


            mComandosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {


                    ComandoRAS ComandoSelecionado = (ComandoRAS) view.getTag();

                    Log.d(AppUtil.getTag(), "Passou no Conecta item=" + ComandoSelecionado.getNomeComando() + " QtdePArm=" + ComandoSelecionado.getQtdeParametros());

                    // Restarts the parameter sequence, so a dialog chain abandoned with Cancel
                    // does not carry its position into the next tap.
                    mSeqParametro = 0;

                    // Um dialogo por parametro; cada OK abre o proximo
                    for(int mIndDialog = 0;mIndDialog < ComandoSelecionado.getQtdeParametros();mIndDialog++) {
                        // All builders are prepared first and only the first is shown below. Each
                        // OK handler opens the next one, which keeps the parameters in order.
                        arrDialog[mIndDialog] = new AlertDialog.Builder(getActivity());

                        Log.d(AppUtil.getTag(), "Criando dialogo=" + mIndDialog + " comando=" + ComandoSelecionado.getNomeComando() + " titulo=" + ComandoSelecionado.getNomesParametros()[mIndDialog]);

                        arrDialog[mIndDialog].setTitle(ComandoSelecionado.getNomesParametros()[mIndDialog]);


                        // Set up the input
                        final EditText input = new EditText(getActivity());
                        // Specify the type of input expected
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        arrDialog[mIndDialog].setView(input);

                        // Set up the buttons
                        arrDialog[mIndDialog].setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Here you get get input text from the Edittext
                                Log.d(AppUtil.getTag(), "Retornou a valor = " + input.getText().toString() + "   comando = " + mComando);
                                // Releases the builder that has just been answered. The array slot
                                // is filled again on the next tap.
                                arrDialog[mSeqParametro] = null;

                                // The value is stored at the current position before the index
                                // advances, so value i always belongs to parameter i.
                                ComandoSelecionado.setValorParametro(mSeqParametro, input.getText().toString());

                                mSeqParametro++;
                                Log.d("Bluetooth","seq parm=="+mSeqParametro+" qt"+ComandoSelecionado.getQtdeParametros()+" desc com="+ComandoSelecionado.getNomeComando());
                                // While parameters remain, the next builder is shown with the
                                // keyboard forced open. Otherwise the full command is assembled.
                                if (mSeqParametro < ComandoSelecionado.getQtdeParametros()) {

                                    AlertDialog dl = arrDialog[mSeqParametro].create();
                                    dl.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    dl.show();
                                } else {
                                    // Example: prefix "P", separator ",", values "a" and "b",
                                    // suffix "S" give "P,a,bS". With an empty prefix, the first
                                    // value gets no leading separator, so the result is "a,bS".
                                    mComando = ComandoSelecionado.getPrefixo();
                                    for (int ind2 = 0; ind2 < ComandoSelecionado.getQtdeParametros(); ind2++) {
                                        //Verifica se tem separador
                                        if(ComandoSelecionado.getPrefixo().equals("") && ind2==0){
                                            mComando += ComandoSelecionado.getValorParametro(ind2);
                                        }
                                        else
                                        {
                                            mComando += ComandoSelecionado.getSeparador() + ComandoSelecionado.getValorParametro(ind2);
                                        }
                                    }
                                    mComando += ComandoSelecionado.getSufixo();

                                    // Sends the assembled string together with the command name
                                    // plus its parameter values. When the command's log-window
                                    // flag is set, it also passes code 9 with a text to the
                                    // connection's handler.
                                    Log.d("Bluetooth","Montou e vai enviar o comando="+mComando+" abre="+ComandoSelecionado.getAbreJanelaLog());

                                    // Manda comando para a conexao
                                    mConexaoBluetooth.enviaMensagemBT(mComando,2,ComandoSelecionado.getNomeComando() + ComandoSelecionado.getValoresParametrosString());

                                    // Manda para tela de Log
                                    // Se tem abre janela
                                    if (ComandoSelecionado.getAbreJanelaLog()){
                                        mConexaoBluetooth.enviaMensagemHandlerBT(9,"Comando com detalhe");
                                    }
                                }
                            }
                        });
                        arrDialog[mIndDialog].setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                    }


                    // Only a command with parameters goes through the dialog chain. One without
                    // parameters is sent at once.
                    if (ComandoSelecionado.getQtdeParametros() > 0) {

                        AlertDialog dl = arrDialog[0].create();
                        // Solicita que abra o teclado
                        dl.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        dl.show();
                        Log.d(AppUtil.getTag(), "Abriu o dialog");
                    }
                    else
                    {


                        // Without parameters, the separator is never used: prefix "P" and suffix
                        // "S" give "PS".
                        mComando =  ComandoSelecionado.getPrefixo() + ComandoSelecionado.getSufixo();

                        Log.d("Bluetooth","Montou e vai enviar o comando="+mComando+" abre="+ComandoSelecionado.getAbreJanelaLog());
                        // Manda comando para a conexao
                        mConexaoBluetooth.enviaMensagemBT(mComando, 2, ComandoSelecionado.getNomeComando() + ComandoSelecionado.getValoresParametrosString());

                        // Manda para tela de Log
                        // Se tem abre janela
                        if (ComandoSelecionado.getAbreJanelaLog()){
                            mConexaoBluetooth.enviaMensagemHandlerBT(9,"Comando com detalhe");
                        }

                    }
                }
            });

            // The activity's handler is kept here. No code in this fragment sends to it.
            mHandler = ((ActivityControlaDispositivo) getActivity()).getHandler();

        }
        return mViewFragement;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(AppUtil.getTag(),"onCreate fragmento!!!!!");
    }
}
