/*
 * Runs a two-field numeric calculator screen: the user picks one of two input rows, types into it
 * with an on-screen keypad, and the product of both values is shown as the result. Values are kept
 * as strings with a comma as the decimal separator. onClick sends digit keys to setDigit and
 * handles the other keys by editing the selected string directly, and every edit ends in
 * calculate, which redraws all three text views. selectedVariable is the shared state naming which
 * row receives input, and the highlight on the two rows is kept in step with it. onCreateView must
 * run before onClick, calculate or onResume, since they use the views it looks up.
 */
package pl.pelvera.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ImageButton;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

import pl.pelvera.R;

public class CalculatorPreparationArea extends Fragment implements View.OnClickListener{
	
    LinearLayout llIloscProduktu, llObszar;
    TextView tvIloscProduktu, tvObszar, tvResult;
    /**
     * Input values are kept as text so typed commas and trailing zeros show exactly as entered;
     * "0" stands for an empty field.
     */
    String iloscProduktu = "0";
    String obszar = "0";
    String result = "0";
    /**
     * Holds the view id of the row receiving input, or 0 when neither row is selected; the digit,
     * comma, C and X keys check it against the two row ids.
     */
    int selectedVariable = R.id.llIloscProduktu;

    /**
     * Padding copied from the first row in onCreateView and reapplied to both rows after each
     * background change, since setting a background drawable can replace a view's padding.
     */
    int variablePaddingTop = 0, variablePaddingRight = 0, variablePaddingBottom = 0, variablePaddingLeft = 0;
    
    /**
     * Digit keys stop appending once a value has this many characters.
     */
    static final int MAX_VALUE_LENGTH = 8;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_calculator_preparation_area, container, false);

        llIloscProduktu = (LinearLayout) rootView.findViewById(R.id.llIloscProduktu);
        llObszar = (LinearLayout) rootView.findViewById(R.id.llObszar);

        variablePaddingTop = llIloscProduktu.getPaddingTop();
        variablePaddingRight = llIloscProduktu.getPaddingRight();
        variablePaddingBottom = llIloscProduktu.getPaddingBottom();
        variablePaddingLeft = llIloscProduktu.getPaddingLeft();

        // The first row starts highlighted to match the initial selectedVariable.
        llIloscProduktu.setBackgroundColor(getResources().getColor(
                R.color.red));
        llIloscProduktu.setPadding(variablePaddingLeft, variablePaddingTop,
                variablePaddingRight, variablePaddingBottom);
        
        tvIloscProduktu = (TextView)rootView.findViewById(R.id.tvIloscProduktu);
        tvObszar = (TextView)rootView.findViewById(R.id.tvObszar);
        tvResult = (TextView)rootView.findViewById(R.id.tvResult);
        
        tvIloscProduktu.setText(String.format(getResources().getString(R.string.format_litr_kilogram_hektar), iloscProduktu));
        tvObszar.setText(String.format(getResources().getString(R.string.format_hektar), obszar));
        tvResult.setText(String.format(getResources().getString(R.string.format_litr), result));
        
        llIloscProduktu.setOnClickListener(this);
        llObszar.setOnClickListener(this);
        
        LinearLayout llKeyboardContainer = (LinearLayout)rootView.findViewById(R.id.llKeyboardContainer);
        // The keypad is a separate layout inflated here, and it is added to the container below
        // only after all of its buttons get this fragment as their click listener.
        View keyboard = inflater.inflate(R.layout.calc_keyboard);
        
        Button bComa = (Button)keyboard.findViewById(R.id.bComa);
        Button b0 = (Button)keyboard.findViewById(R.id.b0);
        Button b1 = (Button)keyboard.findViewById(R.id.b1);
        Button b2 = (Button)keyboard.findViewById(R.id.b2);
        Button b3 = (Button)keyboard.findViewById(R.id.b3);
        Button b4 = (Button)keyboard.findViewById(R.id.b4);
        Button b5 = (Button)keyboard.findViewById(R.id.b5);
        Button b6 = (Button)keyboard.findViewById(R.id.b6);
        Button b7 = (Button)keyboard.findViewById(R.id.b7);
        Button b8 = (Button)keyboard.findViewById(R.id.b8);
        Button b9 = (Button)keyboard.findViewById(R.id.b9);
        Button bC = (Button)keyboard.findViewById(R.id.bC);
        Button bDel = (Button)keyboard.findViewById(R.id.bDel);
        ImageButton bX = (ImageButton)keyboard.findViewById(R.id.bX);
        
        bComa.setOnClickListener(this);
        b0.setOnClickListener(this);
        b1.setOnClickListener(this);
        b2.setOnClickListener(this);
        b3.setOnClickListener(this);
        b4.setOnClickListener(this);
        b5.setOnClickListener(this);
        b6.setOnClickListener(this);
        b7.setOnClickListener(this);
        b8.setOnClickListener(this);
        b9.setOnClickListener(this);
        bC.setOnClickListener(this);
        bDel.setOnClickListener(this);
        bX.setOnClickListener(this);
        
        llKeyboardContainer.addView(keyboard);
        
        // The banner is hosted as a child fragment, so it is managed within this fragment's own
        // fragment manager.
        FragmentManager fragmentManager = getChildFragmentManager();
		Fragment fragment = new BannerRotatorFragment();
		fragmentManager.beginTransaction()
				.replace(R.id.bannerContainer, fragment).commit();
        
		return rootView;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.b7: setDigit("7"); break;
		case R.id.b8: setDigit("8"); break;
		case R.id.b9: setDigit("9"); break;
		// Clears only the selected value; with no row selected nothing changes, but the display is
		// still refreshed.
		case R.id.bC: 
			if(selectedVariable == R.id.llIloscProduktu) iloscProduktu = "0";
			else if(selectedVariable == R.id.llObszar) obszar = "0";
			calculate();
			break;
		case R.id.b4: setDigit("4"); break;
		case R.id.b5: setDigit("5"); break;
		case R.id.b6: setDigit("6"); break;
		// Clears both values regardless of the selection.
		case R.id.bDel: 
			iloscProduktu = "0";
			obszar = "0";
			calculate();
			break;
		case R.id.b1: setDigit("1"); break;
		case R.id.b2: setDigit("2"); break;
		case R.id.b3: setDigit("3"); break;
		// Removes the last character of the selected value and falls back to "0" when the string
		// becomes empty, e.g. "5" becomes "" and then "0".
		case R.id.bX: 
			if(selectedVariable == R.id.llIloscProduktu) {
				if(iloscProduktu != "0") {
					iloscProduktu = iloscProduktu.substring(0, iloscProduktu.length() - 1);
					if(iloscProduktu.length() == 0)
						iloscProduktu = "0";
				}
			}
			else if(selectedVariable == R.id.llObszar) {
				if(obszar != "0") {
					obszar = obszar.substring(0, obszar.length() - 1);
					if(obszar.length() == 0)
						obszar = "0";
				}
			}
			calculate();
			break;
		case R.id.b0: setDigit("0"); break;
		// Adds a comma only if the value has none yet, so "3" becomes "3," and a second press does
		// nothing.
		case R.id.bComa: 
			if(selectedVariable == R.id.llIloscProduktu) {
				if(!iloscProduktu.contains(",")) {
					iloscProduktu += ",";
				}
			}
			else if(selectedVariable == R.id.llObszar) {
				if(!obszar.contains(",")) {
					obszar += ",";
				}
			}
			calculate();
			break;
		// Tapping the unselected row selects and highlights it; tapping the already selected row
		// removes the highlight and sets selectedVariable to 0, after which the input keys leave
		// both values unchanged. The other row is always reset to the normal background first.
		case R.id.llIloscProduktu:
			llObszar.setBackgroundResource(R.drawable.calc_variable_background_normal);
			llObszar.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
			if(selectedVariable != R.id.llIloscProduktu) {
				llIloscProduktu.setBackgroundColor(getResources().getColor(R.color.red));
				llIloscProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
				selectedVariable = R.id.llIloscProduktu;
			}
			else {
				llIloscProduktu.setBackgroundResource(R.drawable.calc_variable_background_normal);
				llIloscProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
				selectedVariable = 0;
			}
			break;
		case R.id.llObszar:
			llIloscProduktu.setBackgroundResource(R.drawable.calc_variable_background_normal);
			llIloscProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
			if(selectedVariable != R.id.llObszar) {
				llObszar.setBackgroundColor(getResources().getColor(R.color.red));
				llObszar.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
				selectedVariable = R.id.llObszar;
			}
			else {
				llObszar.setBackgroundResource(R.drawable.calc_variable_background_normal);
				llObszar.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
				selectedVariable = 0;
			}
			break;
		}
	}

	/**
	 * Appends a digit to the selected value when that value is shorter than MAX_VALUE_LENGTH; a
	 * nonzero digit typed into "0" replaces it, so "0" then "7" gives "7", not "07".
	 */
	private void setDigit(String digit) {
		// A zero is appended only to a value other than "0", which keeps a single leading zero; to
		// get "0,5" the comma must be typed before the 5.
		if(digit == "0") {
			if(selectedVariable == R.id.llIloscProduktu && iloscProduktu.length() < MAX_VALUE_LENGTH) {
				if(!"0".equals(iloscProduktu)) iloscProduktu += "0";
			}
			else if (selectedVariable == R.id.llObszar && obszar.length() < MAX_VALUE_LENGTH && !"0".equals(obszar)) {
				obszar += "0";
			}
		}
		else {
			if(selectedVariable == R.id.llIloscProduktu && iloscProduktu.length() < MAX_VALUE_LENGTH) {
				if("0".equals(iloscProduktu)) iloscProduktu = digit;
				else iloscProduktu += digit;
			}
			else if (selectedVariable == R.id.llObszar && obszar.length() < MAX_VALUE_LENGTH) {
				if("0".equals(obszar)) obszar = digit;
				else obszar += digit;
			}
		}
		
		calculate();
	}
	
	/**
	 * Redraws both inputs, then multiplies them once both differ from "0"; otherwise the result
	 * shows "0".
	 */
	private void calculate() {
		String finalResult="0";
		
		tvIloscProduktu.setText(String.format(getResources().getString(R.string.format_litr_kilogram_hektar), iloscProduktu));
		tvObszar.setText(String.format(getResources().getString(R.string.format_hektar), obszar));
		
		if(iloscProduktu != "0" && obszar != "0") {
			// Commas are turned into dots because Float.parseFloat accepts only a dot; a trailing
			// comma such as "3," becomes "3.", which still parses as 3.
			float finalIloscProduktu = Float.parseFloat(iloscProduktu.replace(",", "."));
			float finalObszar = Float.parseFloat(obszar.replace(",", "."));
			float result = finalIloscProduktu * finalObszar;
			
			// The float is printed back with a comma, and a whole number loses its ",0": e.g. 2,5
			// times 4 gives 10.0, then "10,0", then "10". Float.toString switches to exponent form
			// for large values, e.g. 1.0E7 and above.
			finalResult = String.valueOf(result).replace(".", ",");
			if(finalResult.endsWith(",0")) finalResult = finalResult.replace(",0", "");
		}
		tvResult.setText(String.format(getResources().getString(R.string.format_litr), finalResult));
	}
	
	@Override
	public void onResume() {
		// On every resume the display is refreshed from the kept values and the selection returns
		// to the first row, whatever was selected before.
		super.onResume();
        calculate();
        llObszar.setBackgroundResource(R.drawable.calc_variable_background_normal);
        llObszar.setPadding(variablePaddingLeft, variablePaddingTop,
                variablePaddingRight, variablePaddingBottom);
        llIloscProduktu.setBackgroundColor(getResources().getColor(
                R.color.red));
        llIloscProduktu.setPadding(variablePaddingLeft, variablePaddingTop,
                variablePaddingRight, variablePaddingBottom);
        selectedVariable = R.id.llIloscProduktu;
	}

	
}
