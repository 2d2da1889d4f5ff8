package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import tv.sybedor.mediaapp_launcher.ApplicationConfig;
import tv.mitevik.hophop_launcher.R;

public class AboutServiceFragment extends Fragment
{
    private static final int MIN_YEAR = 2017;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_service,
                                     container,
                                     false);

        TextView copyrightTextView = view.findViewById(R.id.AboutCopyright);
        if (copyrightTextView == null) {
            return view;
        }

        if (ApplicationConfig.isKristall()) {
            // The hidden view still gets its year filled in below; only its visibility changes.
            copyrightTextView.setVisibility(View.GONE);
        }

        String copyrightText = copyrightTextView.getText().toString();

        if (copyrightText.contains("%CURRENT_YEAR%")) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            // The year is clamped, so a device clock reading 2000 still shows 2017; every
            // occurrence of the placeholder is replaced.
            if (year < MIN_YEAR) {
                year = MIN_YEAR;
            }

            copyrightText = copyrightText.replace("%CURRENT_YEAR%", String.format(Locale.getDefault(), "%d", year));

            copyrightTextView.setText(copyrightText);
        }

        if (ApplicationConfig.isMetroset()) {
            TextView tv = view.findViewById(R.id.textView);
            if (tv != null) {
                tv.setGravity(Gravity.START);
            }
        }
        return view;
    }
}
