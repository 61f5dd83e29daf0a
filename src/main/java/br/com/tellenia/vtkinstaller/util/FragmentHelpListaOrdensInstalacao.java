/*
 * Builds a fixed help screen for the installation-order list. onCreateView inflates the layout,
 * puts an icon in each of five ImageViews, loads a short justified HTML paragraph into a WebView,
 * and tints the icons in two colour groups before returning the view. Nothing is read from
 * arguments or saved state, so every creation shows the same content.
 */
package br.com.tellenia.vtkinstaller.util;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import br.com.tellenia.vtkinstaller.R;

public class FragmentHelpListaOrdensInstalacao extends Fragment {

    private OnFragmentInteractionListener mListener;
    private ImageView mImageView1;
    private ImageView mImageView2;
    private ImageView mImageView3;
    private ImageView mImageView4;
    private ImageView mImageView5;

    public FragmentHelpListaOrdensInstalacao() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; passing container still lets the root's layout params resolve against it.
        View view = inflater.inflate(R.layout.fragment_help_lista_ordens_instalacao, container, false);

        // Each cast assumes the layout declares these ids as ImageViews. findViewById returns null
        // for an id it cannot find, and the setImageResource calls below would then throw.
        mImageView1 = (ImageView) view.findViewById(R.id.imageView1);
        mImageView2 = (ImageView) view.findViewById(R.id.imageView2);
        mImageView3 = (ImageView) view.findViewById(R.id.imageView3);
        mImageView4 = (ImageView) view.findViewById(R.id.imageView4);
        mImageView5 = (ImageView) view.findViewById(R.id.imageView5);

        // The icons are chosen here in code rather than in the layout, so changing the symbol a
        // help line shows means changing these calls.
        mImageView1.setImageResource(android.R.drawable.ic_media_pause);
        mImageView2.setImageResource(android.R.drawable.ic_media_play);
        mImageView3.setImageResource(android.R.drawable.star_off);
        mImageView4.setImageResource(R.mipmap.checkmark);
        mImageView5.setImageResource(android.R.drawable.ic_delete);

        WebView myWebView = (WebView) view.findViewById(R.id.webView1);
        // The Portuguese text contains accented characters and is kept as one inline HTML string,
        // with text-align:justify set on the body.
        String sHtmlData = "<html>\n <head></head>\n <body style=\"text-align:justify;\">\n" +
                "Lista das ordens de instalação disponíveis para este instalador. As ordens de instalação iniciadas podem ser modificadas. " +
                "As ordens suspensas podem ser iniciadas. " +
                "As ordens canceladas e finalizadas não podem ser modificadas e caso seja necessario modifica-las entre em contato com a Central. " +
                "O ícone refresh no canto inferior direito recarrega as ordens de instalação do servidor.<br>\n" +
                " </body>\n</html>";
        // The MIME type and the encoding both name UTF-8 so that the accented characters in the
        // text render as written.
        myWebView.loadData(sHtmlData, "text/html; charset=utf-8", "utf-8");

        // corActionBar is reused: the first parsed colour tints icons 1 to 3, then it is
        // reassigned and the second colour tints icons 4 and 5.
        int corActionBar;
        corActionBar = Color.parseColor("#ff99cc00");
        mImageView1.setColorFilter(corActionBar);
        mImageView2.setColorFilter(corActionBar);
        mImageView3.setColorFilter(corActionBar);

        corActionBar = Color.parseColor("#ffcc0000");
        mImageView4.setColorFilter(corActionBar);
        mImageView5.setColorFilter(corActionBar);

        return view;
    }


    /**
     * Callback contract through which a host activity could receive a Uri from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
