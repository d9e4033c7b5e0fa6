/*
 * Builds the about screen by inflating a layout that holds a WebView and loading a bundled HTML
 * page picked by the device language. Russian locales get about.html and every other language gets
 * about_en.html. Opening the screen also clears App.mainScreenActive.
 */
package app.ralberen;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Locale;

import mag.com.smart.plug.App;
import mag.com.smart.plug.R;

public class AboutFragment extends Fragment {

    private final String[] supportedLanguages = { "en", "ru" };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // onCreateView runs on the UI thread, so it is the UI thread whose priority is raised
        // here.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        App.mainScreenActive = false;

        View rootView = inflater.inflate(R.layout.about, container, false);

        WebView webView = rootView.findViewById(R.id.web_view);


        // Only the language code is compared, so "ru" with any country (ru_RU, ru_UA) selects the
        // Russian page and every other language falls through to English.
        String currentLanguage = Locale.getDefault().getLanguage();
        if (currentLanguage.equals("ru")) {
            webView.loadUrl("file:///android_asset/about.html");
        } else {
            webView.loadUrl("file:///android_asset/about_en.html");
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

}
