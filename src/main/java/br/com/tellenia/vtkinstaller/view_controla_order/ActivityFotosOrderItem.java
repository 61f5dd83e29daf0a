/*
 * Shows five photo slots for an installation, loads any saved picture into each, and replaces one
 * slot's picture when a photo activity returns. onCreate chooses the storage key and loads slots 0
 * to 4 with carregaPreferencias. With an InstallerOrderItem extra, the key is the item's id;
 * without one, it is the "Imei" extra. Tapping an image starts AppUtil.intentFotografa with
 * request codes 1 to 5, in slot order. onActivityResult maps the code back to its slot, copies in
 * the picture from Photo's preferences, saves it, displays it and passes the slot to
 * WebServiceVelotrack.
 */
package br.com.tellenia.vtkinstaller.view_controla_order;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.tellenia.vtkinstaller.R;
import br.com.tellenia.vtkinstaller.model.InstallerOrder;
import br.com.tellenia.vtkinstaller.model.InstallerOrderItem;
import br.com.tellenia.vtkinstaller.model.InstallerOrderPhoto;
import br.com.tellenia.vtkinstaller.model.InstallerOrders;
import br.com.tellenia.vtkinstaller.model.Photo;
import br.com.tellenia.vtkinstaller.util.AppUtil;
import br.com.tellenia.vtkinstaller.util.WebServiceVelotrack;

import xdroid.toaster.Toaster;

public class ActivityFotosOrderItem extends AppCompatActivity {

    private Context context;

    private static final int REQUEST_FOTO = 1;
    private ImageView imgFotoFrenteVeiculo;
    private ImageView imgFotoFrenteDocumento;
    private ImageView imgFotoVersoDocumento;
    private ImageView imgFotoLocalInstalacao;
    private ImageView imgFotoOutros;

    /**
     * Slots hold indexes 0 to 4 as loaded in onCreate. onActivityResult overwrites a slot's photo
     * string and saves the slot back with gravaPreferencias.
     */
    private InstallerOrderPhoto fotoFrenteVeiculo;
    private InstallerOrderPhoto fotoFrenteDocumento;
    private InstallerOrderPhoto fotoVersoDocumento;
    private InstallerOrderPhoto fotoOutros;
    private InstallerOrderPhoto fotoLocalInstalacao;

    //Controla exibição do dialog que mostra progresso
    private ProgressDialog ringProgressDialog;

    //Handler que gerencia mensagens
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 2 is handled: msg.obj must be a String and is shown as a long toast.
            // Any other code is ignored.
            switch (msg.what) {
                //Mensagem de toast
                case 2: {
                    Toaster.toastLong((String) msg.obj);
                    break;
                }
            }
        }
    };

    /**
     * Read from the intent. When it is null, the imei extra becomes the key for every slot instead
     * of the item id.
     */
    private InstallerOrderItem mInstallerOrderItem;
    private String imei;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fotos_order_item);

        context = this;

        Intent i = getIntent();
        // Either extra may be absent, and getSerializableExtra then returns null. The null check
        // below decides which key is used.
        mInstallerOrderItem = (InstallerOrderItem) i.getSerializableExtra("InstallerOrderItem");
        imei = (String) i.getSerializableExtra("Imei");

        ViewGroup layout = (ViewGroup) findViewById(R.id.layout_fotos_order_item);
        // With an order item, the screen is editable only while its order's status is exactly "S".
        // In the IMEI branch it is always editable.
        if (mInstallerOrderItem!=null) {
            Log.d(AppUtil.getTag(), "Instit==" + mInstallerOrderItem.getIdinstallerorderitem());
            //Carrega foto se já existir nas preferências
            fotoFrenteVeiculo = InstallerOrderPhoto.carregaPreferencias(context, mInstallerOrderItem.getIdinstallerorderitem(), 0);
            fotoFrenteDocumento = InstallerOrderPhoto.carregaPreferencias(context, mInstallerOrderItem.getIdinstallerorderitem(), 1);
            fotoVersoDocumento = InstallerOrderPhoto.carregaPreferencias(context, mInstallerOrderItem.getIdinstallerorderitem(), 2);
            fotoLocalInstalacao = InstallerOrderPhoto.carregaPreferencias(context, mInstallerOrderItem.getIdinstallerorderitem(), 3);
            fotoOutros = InstallerOrderPhoto.carregaPreferencias(context, mInstallerOrderItem.getIdinstallerorderitem(), 4);
            // The order must exist and have a non-null status. Both are dereferenced in the next
            // two lines without checks, so a missing order would throw NullPointerException.
            InstallerOrder installerOrder = InstallerOrders.getOrderPeloId(context, mInstallerOrderItem.getIdinstallerorder(), null);
            // The same flag goes to the layout itself and, through habilitaComponentes, to its
            // child components.
            layout.setEnabled(installerOrder.getStatus().equals("S"));
            AppUtil.habilitaComponentes(layout, installerOrder.getStatus().equals("S"));
        }
        else {
            Log.d(AppUtil.getTag(), "foto para imei="+imei);
            fotoFrenteVeiculo = InstallerOrderPhoto.carregaPreferencias(context, imei, 0);
            fotoFrenteDocumento = InstallerOrderPhoto.carregaPreferencias(context, imei, 1);
            fotoVersoDocumento = InstallerOrderPhoto.carregaPreferencias(context, imei, 2);
            fotoLocalInstalacao = InstallerOrderPhoto.carregaPreferencias(context, imei, 3);
            fotoOutros = InstallerOrderPhoto.carregaPreferencias(context, imei, 4);
            layout.setEnabled(true);
            AppUtil.habilitaComponentes(layout, true);
        }

        //Instancia controles de tela
        imgFotoFrenteVeiculo = (ImageView) findViewById(R.id.imgFotoFrenteVeiculo);
        imgFotoFrenteDocumento = (ImageView) findViewById(R.id.imgFotoFrenteDocumento);
        imgFotoVersoDocumento = (ImageView) findViewById(R.id.imgFotoVersoDocumento);
        imgFotoLocalInstalacao = (ImageView) findViewById(R.id.imgFotoLocalInstalacao);
        imgFotoOutros = (ImageView) findViewById(R.id.imgFotoOutros);

        //Se já houver foto atualiza tela
        if (fotoFrenteVeiculo.getPhoto()!=null) {
            // carregaPreferencias must return an object even when nothing is stored, because
            // getPhoto is called on every slot without a null check. Empty slots keep the layout's
            // default image.
            imgFotoFrenteVeiculo.setImageBitmap(fotoFrenteVeiculo.obtemPhotoBitmap());
        }
        if (fotoFrenteDocumento.getPhoto()!=null) {
            imgFotoFrenteDocumento.setImageBitmap(fotoFrenteDocumento.obtemPhotoBitmap());
        }
        if (fotoVersoDocumento.getPhoto()!=null) {
            imgFotoVersoDocumento.setImageBitmap(fotoVersoDocumento.obtemPhotoBitmap());
        }
        if (fotoLocalInstalacao.getPhoto()!=null) {
            imgFotoLocalInstalacao.setImageBitmap(fotoLocalInstalacao.obtemPhotoBitmap());
        }
        if (fotoOutros.getPhoto()!=null) {
            imgFotoOutros.setImageBitmap(fotoOutros.obtemPhotoBitmap());
        }

        // Each click passes the slot's current photo (null if none) and false to intentFotografa.
        // The request code (1 here, up to 5 for the last slot) must match the branch in
        // onActivityResult that handles it.
        imgFotoFrenteVeiculo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AppUtil.intentFotografa(context, fotoFrenteVeiculo.getPhoto(), false);
                ActivityFotosOrderItem.this.startActivityForResult(intent, 1);
            }
        });
        imgFotoFrenteDocumento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AppUtil.intentFotografa(context, fotoFrenteDocumento.getPhoto(), false);
                ActivityFotosOrderItem.this.startActivityForResult(intent, 2);
            }
        });
        imgFotoVersoDocumento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AppUtil.intentFotografa(context, fotoVersoDocumento.getPhoto(), false);
                ActivityFotosOrderItem.this.startActivityForResult(intent, 3);
            }
        });
        imgFotoLocalInstalacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AppUtil.intentFotografa(context, fotoLocalInstalacao.getPhoto(), false);
                ActivityFotosOrderItem.this.startActivityForResult(intent, 4);
            }
        });
        imgFotoOutros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AppUtil.intentFotografa(context, fotoOutros.getPhoto(), false);
                ActivityFotosOrderItem.this.startActivityForResult(intent, 5);
            }
        });
    }

    /**
     * The picture is not read from the returned Intent but from Photo's preferences, so the
     * launched activity must store it there before returning RESULT_OK. Cancelled results, and an
     * OK result with no stored photo, change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Photo photo = Photo.carregaPreferencias(context);
            if (photo.getPhoto() != null) {
                // Logs the Base64 string's length in characters, not the image's byte size. A
                // 30000-byte image encodes to about 40000 characters, more if line breaks are
                // included.
                Log.d(AppUtil.getTag(), "Votou foto=" + photo.getPhoto().length());

                // Every branch keeps the same order: copy, save, decode, display, upload. Saving
                // comes before decoding, so if Base64.decode throws, the new photo is still stored
                // and the upload is skipped.
                if (requestCode == 1) {
                    fotoFrenteVeiculo.setPhoto(photo.getPhoto());
                    fotoFrenteVeiculo.gravaPreferencias(context);
                    // The photo is a Base64 string. Malformed Base64 throws
                    // IllegalArgumentException. Bytes that are not an image give a null bitmap,
                    // which clears the view.
                    byte[] b = Base64.decode(fotoFrenteVeiculo.getPhoto(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                    imgFotoFrenteVeiculo.setImageBitmap(bitmap);
                    // The upload receives the same slot object that was just saved, including its
                    // new photo string.
                    WebServiceVelotrack.getInstance(context).updateOrderItemPhoto(fotoFrenteVeiculo);
                }
                else if (requestCode == 2) {
                    fotoFrenteDocumento.setPhoto(photo.getPhoto());
                    fotoFrenteDocumento.gravaPreferencias(context);
                    byte[] b = Base64.decode(fotoFrenteDocumento.getPhoto(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                    imgFotoFrenteDocumento.setImageBitmap(bitmap);
                    WebServiceVelotrack.getInstance(context).updateOrderItemPhoto(fotoFrenteDocumento);
                }
                else if (requestCode == 3) {
                    fotoVersoDocumento.setPhoto(photo.getPhoto());
                    fotoVersoDocumento.gravaPreferencias(context);
                    byte[] b = Base64.decode(fotoVersoDocumento.getPhoto(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                    imgFotoVersoDocumento.setImageBitmap(bitmap);
                    WebServiceVelotrack.getInstance(context).updateOrderItemPhoto(fotoVersoDocumento);
                }
                else if (requestCode == 4) {
                    fotoLocalInstalacao.setPhoto(photo.getPhoto());
                    fotoLocalInstalacao.gravaPreferencias(context);
                    byte[] b = Base64.decode(fotoLocalInstalacao.getPhoto(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                    imgFotoLocalInstalacao.setImageBitmap(bitmap);
                    WebServiceVelotrack.getInstance(context).updateOrderItemPhoto(fotoLocalInstalacao);
                }
                else if (requestCode == 5) {
                    // Code 5 is the last slot. A result with any other request code falls through
                    // every branch and is ignored.
                    fotoOutros.setPhoto(photo.getPhoto());
                    fotoOutros.gravaPreferencias(context);
                    byte[] b = Base64.decode(fotoOutros.getPhoto(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                    imgFotoOutros.setImageBitmap(bitmap);
                    WebServiceVelotrack.getInstance(context).updateOrderItemPhoto(fotoOutros);
                }
            }
        }
    }
}
