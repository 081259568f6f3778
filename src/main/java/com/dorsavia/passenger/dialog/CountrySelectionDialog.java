/*
 * Lists the regions from CommonUtils.getSupportedRegions, sorted case-insensitively by their
 * country names. Each row shows the name, the calling code from PhoneNumberUtil and a flag. A tap
 * passes the region code to the activity when it implements CountrySelectionListener; otherwise
 * the dialog just dismisses itself.
 */
package com.dorsavia.passenger.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavia.passenger.CountrySelectionListener;
import com.dorsavia.passenger.util.ErrorLogger;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import nl.bizdrive.android.passenger.R;

import brimedor.BaseDialogFragment;
import brimedor.CommonUtils;

/**
 * Lists the supported countries with flag and calling code; the host (a CountrySelectionListener) gets the pick.
 */
public class CountrySelectionDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    protected boolean keepOpenOnTouchOutside() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_country_selection;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        // Copied into a new list, so sorting leaves the returned list as it is; a null result
        // gives an empty list.
        List<String> regions = new ArrayList<>();
        List supported = CommonUtils.getSupportedRegions(getActivity());
        if (supported != null) {
            regions.addAll(supported);
        }
        Collections.sort(regions, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Sorts by display name, not by region code, so the order follows the device
                // language.
                return countryName(a).compareToIgnoreCase(countryName(b));
            }
        });
        ListView list = (ListView) findView(R.id.list_country_selection);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item_country, regions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                String region = getItem(position);
                // Example: region "NL" in an English locale gives "Netherlands (+31)".
                row.setText(countryName(region) + " (+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(region) + ")");
                row.setCompoundDrawablesWithIntrinsicBounds(ErrorLogger.getFlagDrawable(getContext(), region), null, null, null);
                return row;
            }
        });
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This branch does not dismiss, so the dialog stays open unless the listener closes it.
        if (getActivity() instanceof CountrySelectionListener) {
            ((CountrySelectionListener) getActivity()).onCountrySelected((String) parent.getItemAtPosition(position));
        } else {
            dismiss();
        }
    }

    static String countryName(String region) {
        // An empty language with the region code gives a locale whose country name is in the
        // device's default language.
        return new Locale("", region).getDisplayCountry();
    }
}
