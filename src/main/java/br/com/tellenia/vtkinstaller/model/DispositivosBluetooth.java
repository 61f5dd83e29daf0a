/*
 * Keeps an in-memory list of remembered Bluetooth devices, each with an address, host name and
 * password, and mirrors it to the private SharedPreferences file "MyPref".
 * carregaDispositivosRegistrados replaces the list with what is stored and
 * gravaDispositivosRegistrados writes the list back. Between these calls, adicionaDispositivo and
 * removeDispositivoPeloEndereco change the list, matching devices by address. The constructor
 * starts with an empty list, so stored devices appear only after a load.
 */
package br.com.tellenia.vtkinstaller.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.tellenia.vtkinstaller.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class DispositivosBluetooth {
    public static final String MyPREFERENCES = "MyPrefs";
    private Context mContext;
    private List<DispositivoBluetooth> mListaDispositivos = new ArrayList<>();
    private SharedPreferences sharedpreferences;

    public DispositivosBluetooth(Context context) {
        this.mContext = context;
        this.sharedpreferences = this.mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        limpaDispositivos();
    }

    public void carregaDispositivosRegistrados() {
        this.mListaDispositivos.clear();
        // The count is stored under "qtdeDisp", and each device under "dispEndereco",
        // "dispHostName" and "dispSenha" followed by its index from 0. A missing count loads
        // nothing, and a missing per-index key loads as "".
        int qtdeDispositivos = this.sharedpreferences.getInt("qtdeDisp", 0);
        Log.d(AppUtil.getTag(), "Qtde carrega=" + qtdeDispositivos);
        for (int i = 0; i < qtdeDispositivos; i++) {
            DispositivoBluetooth d = new DispositivoBluetooth();
            d.setEndereco(this.sharedpreferences.getString("dispEndereco" + i, ""));
            d.setHostName(this.sharedpreferences.getString("dispHostName" + i, ""));
            d.setSenha(this.sharedpreferences.getString("dispSenha" + i, ""));
            Log.d(AppUtil.getTag(), "disp carregado ind=" + i + " end=" + d.getEndereco() + "  host=" + d.getHostName());
            this.mListaDispositivos.add(d);
        }
    }

    /**
     * Rewrites the count and indices 0 to n-1. Entries at higher indices left by a longer earlier
     * list stay in the file, but a load ignores them because the loop stops at qtdeDisp. apply()
     * writes in the background.
     */
    public void gravaDispositivosRegistrados() {
        int qtdeDispositivos = this.mListaDispositivos.size();
        SharedPreferences.Editor editor = this.sharedpreferences.edit();
        editor.putInt("qtdeDisp", qtdeDispositivos);
        for (int i = 0; i < qtdeDispositivos; i++) {
            DispositivoBluetooth d = this.mListaDispositivos.get(i);
            editor.putString("dispEndereco" + i, d.getEndereco());
            editor.putString("dispHostName" + i, d.getHostName());
            editor.putString("dispSenha" + i, d.getSenha());
            Log.d(AppUtil.getTag(), "disp gravado ind=" + i + " end=" + d.getEndereco() + "  host=" + d.getHostName());
        }
        editor.apply();
    }

    /**
     * Linear scan using equals on each stored address, returning at the first match.
     */
    public boolean existeDispBT(String endereco) {
        for (int i = 0; i < this.mListaDispositivos.size(); i++) {
            Log.d(AppUtil.getTag(), "comparando ind=" + i + "  endparm=" + endereco + "  com endlista=" + this.mListaDispositivos.get(i).getEndereco() + "res=" + this.mListaDispositivos.get(i).getEndereco().equals(endereco));
            if (this.mListaDispositivos.get(i).getEndereco().equals(endereco)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A device whose address is already in the list is skipped, so its existing host name and
     * password are kept.
     */
    public void adicionaDispositivo(String hostName, String endereco, String senha) {
        Log.d(AppUtil.getTag(), "Gravou disp=" + hostName + " end=" + endereco);
        if (!existeDispBT(endereco)) {
            DispositivoBluetooth dispositivoBluetooth = new DispositivoBluetooth();
            dispositivoBluetooth.setHostName(hostName);
            dispositivoBluetooth.setEndereco(endereco);
            dispositivoBluetooth.setSenha(senha);
            this.mListaDispositivos.add(dispositivoBluetooth);
        }
    }

    public DispositivoBluetooth getDispositivo(int pos) {
        return this.mListaDispositivos.get(pos);
    }

    /**
     * Removes only the first device with that address and stops.
     */
    public void removeDispositivoPeloEndereco(String endereco) {
        for (int i = 0; i < this.mListaDispositivos.size(); i++) {
            if (this.mListaDispositivos.get(i).getEndereco().equals(endereco)) {
                this.mListaDispositivos.remove(i);
                return;
            }
        }
    }

    public void limpaDispositivos() {
        this.mListaDispositivos.clear();
    }

    public int getCount() {
        return this.mListaDispositivos.size();
    }
}
