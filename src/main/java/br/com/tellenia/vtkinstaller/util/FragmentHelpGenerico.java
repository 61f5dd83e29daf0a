package br.com.tellenia.vtkinstaller.util;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.tellenia.vtkinstaller.R;

public class FragmentHelpGenerico extends Fragment {

    private OnFragmentInteractionListener mListener;

    private String help;

    public FragmentHelpGenerico() {
        // Required empty public constructor
    }

    /**
     * Must be set before the fragment is added. The text is also kept in the fragment arguments,
     * so a recreated fragment shows it again.
     */
    public void setHelp(String s_help) {
        help = s_help;
        Bundle args = new Bundle();
        args.putString("help", s_help);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            help = getArguments().getString("help");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_help_generico, container, false);
        WebView wv = (WebView) view.findViewById(R.id.webView1);
        // The charset is declared in both arguments so non-ASCII help text renders correctly.
        wv.loadData( help, "text/html; charset=utf-8", "utf-8");
        return view;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
