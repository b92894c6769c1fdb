/*
 * Computes the liquid volume for a spray job by multiplying a rate per hectare by an area in
 * hectares, both typed on an on-screen keypad. onCreateView inflates the layout, attaches the
 * keypad and a banner child fragment, and routes every key and field tap to onClick. onClick edits
 * whichever of the two value strings selectedVariable points at, either through setDigit or
 * directly, and each edit ends in calculate, which redraws both values and their product. Values
 * are kept as text with a comma as decimal separator and "0" as the empty state, and the selected
 * field is marked by a red background.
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

public class CalculatorWaterArea extends Fragment implements View.OnClickListener{

	/**
	 * Upper limit on the characters a value may hold before setDigit ignores further digits; for
	 * example "12345678" accepts no more.
	 */
	static final int MAX_VALUE_LENGTH = 8;

	TextView tvWydajnoscOprysku, tvObszar, tvResult;
	LinearLayout llWydajnoscOprysku, llObszar;

	/**
	 * Entered values as text with a comma for decimals; "0" is the empty state that a first
	 * nonzero digit replaces.
	 */
	String wydajnoscOprysku = "0", obszar = "0", result = "0";

	/**
	 * Layout id of the field that keys act on, or 0 when neither is selected, in which case the
	 * digit, comma, backspace and single-clear keys change nothing.
	 */
	int selectedVariable = R.id.llWydajnoscOprysku;

	/**
	 * Padding of the first field as laid out, captured once so it can be reapplied after every
	 * background change on either field.
	 */
	int variablePaddingTop = 0, variablePaddingRight = 0, variablePaddingBottom = 0, variablePaddingLeft = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_calculator_water_area, container, false);

		llWydajnoscOprysku = (LinearLayout)rootView.findViewById(R.id.llWydajnoscOprysku);
		llObszar = (LinearLayout)rootView.findViewById(R.id.llObszar);

		// Captured before any background is set, because setting a background drawable can replace
		// a view's padding; both fields reuse these values.
		variablePaddingTop = llWydajnoscOprysku.getPaddingTop();
		variablePaddingRight = llWydajnoscOprysku.getPaddingRight();
		variablePaddingBottom = llWydajnoscOprysku.getPaddingBottom();
		variablePaddingLeft = llWydajnoscOprysku.getPaddingLeft();

		// The first field starts highlighted, matching the initial value of selectedVariable.
		llWydajnoscOprysku.setBackgroundColor(getResources().getColor(R.color.red));
		llWydajnoscOprysku.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);

		tvWydajnoscOprysku = (TextView)rootView.findViewById(R.id.tvWydajnoscOprysku);
		tvObszar = (TextView)rootView.findViewById(R.id.tvObszar);
		tvResult = (TextView)rootView.findViewById(R.id.tvResult);

		tvWydajnoscOprysku.setText(String.format(getResources().getString(R.string.format_litr_hektar), wydajnoscOprysku));
		tvObszar.setText(String.format(getResources().getString(R.string.format_hektar), obszar));
		tvResult.setText(String.format(getResources().getString(R.string.format_litr), result));

		llWydajnoscOprysku.setOnClickListener(this);
		llObszar.setOnClickListener(this);

		// Klawiatura

		LinearLayout llKeyboardContainer = (LinearLayout)rootView.findViewById(R.id.llKeyboardContainer);

		// The keypad is inflated on its own and added to the container below; every key reports to
		// onClick.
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

		// Banner
		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment banners = new BannerRotatorFragment();
		// The banner rotator is hosted as a child fragment in bannerContainer, replacing any
		// fragment already there.
		fragmentManager.beginTransaction().replace(R.id.bannerContainer, banners).commit();

		return rootView;
	}
	
	@Override
	public void onClick(View view) {
		
		// Keys are dispatched by view id: field taps change the selection, and every other key
		// edits a value and recalculates.
		switch(view.getId()) {
			case R.id.b7:
				setDigit("7");
			break;
	
			case R.id.b8:
				setDigit("8");
			break;
	
			case R.id.b9:
				setDigit("9");
			break;

			case R.id.bC:
				// Resets only the selected value to "0".
				if(selectedVariable==R.id.llWydajnoscOprysku) {
					wydajnoscOprysku = "0";
				} else if(selectedVariable==R.id.llObszar) {
					obszar = "0";
				}
				calculate();
			break;

			case R.id.b4:
				setDigit("4");
			break;
	
			case R.id.b5:
				setDigit("5");
			break;
	
			case R.id.b6:
				setDigit("6");
			break;

			case R.id.bDel:
				// Resets both values, whatever is selected.
				wydajnoscOprysku = "0";
				obszar = "0";
				calculate();
			break;

			case R.id.b1:
				setDigit("1");
			break;
	
			case R.id.b2:
				setDigit("2");
			break;
	
			case R.id.b3:
				setDigit("3");
			break;

			case R.id.bX:
				// Drops the last character and falls back to "0" when that empties the string, so
				// "5" becomes "0" and "5," becomes "5".
				if(selectedVariable==R.id.llWydajnoscOprysku) {
					if(wydajnoscOprysku!="0") {
						wydajnoscOprysku = wydajnoscOprysku.substring(0, wydajnoscOprysku.length()-1);
						if(wydajnoscOprysku.length()==0) {
							wydajnoscOprysku = "0";
						}
					}
				} else if(selectedVariable==R.id.llObszar) {
					if(obszar!="0") {
						obszar = obszar.substring(0, obszar.length()-1);
						if(obszar.length()==0) {
							obszar = "0";
						}
					}
				}
				calculate();
			break;

			case R.id.b0:
				setDigit("0");
			break;

			case R.id.bComa:
				// Adds a decimal comma only if the value has none yet, so "3" becomes "3," and a
				// second press changes nothing; "0" becomes "0,", after which setDigit appends.
				if(selectedVariable==R.id.llWydajnoscOprysku) {
					if(!wydajnoscOprysku.contains(",")) {
						wydajnoscOprysku += ",";
					}
				} else if(selectedVariable==R.id.llObszar) {
					if(!obszar.contains(",")) {
						obszar += ",";
					}
				}
				calculate();
			break;
			
			// Tapping the area field always unhighlights the rate field, then toggles its own
			// selection: it is selected if it was not, otherwise the selection is cleared to 0.
			case R.id.llObszar:
				
				llWydajnoscOprysku.setBackgroundResource(R.drawable.calc_variable_background_normal);
				llWydajnoscOprysku.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);

				if(selectedVariable!=R.id.llObszar) {
					llObszar.setBackgroundColor(getResources().getColor(R.color.red));
					llObszar.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
					selectedVariable = R.id.llObszar;
				} else {
					llObszar.setBackgroundResource(R.drawable.calc_variable_background_normal);
					llObszar.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
					selectedVariable = 0;
				}
			break;

			// Mirror of the area case with the two fields swapped.
			case R.id.llWydajnoscOprysku:
				
				llObszar.setBackgroundResource(R.drawable.calc_variable_background_normal);
				llObszar.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);

				if(selectedVariable!=R.id.llWydajnoscOprysku) {
					llWydajnoscOprysku.setBackgroundColor(getResources().getColor(R.color.red));
					llWydajnoscOprysku.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
					selectedVariable = R.id.llWydajnoscOprysku;
				} else {
					llWydajnoscOprysku.setBackgroundResource(R.drawable.calc_variable_background_normal);
					llWydajnoscOprysku.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
					selectedVariable = 0;
				}
			break;
		}

    }

	/**
	 * Ustawia cyfrê dla wybranej zmiennej.
	 * @param value - string bêd¹cy cyfr¹, kod klawisza
	 */
	private void setDigit(String value) {
		// A zero is appended only to a value that is not the bare "0", so leading zeros never pile
		// up, while "0," becomes "0,0".
		if(value.equals("0")) {
			if(selectedVariable==R.id.llWydajnoscOprysku && wydajnoscOprysku.length()<MAX_VALUE_LENGTH) {
				if(!wydajnoscOprysku.equals("0")) {
					wydajnoscOprysku += "0";
				}
			} else if(selectedVariable==R.id.llObszar && obszar.length()<MAX_VALUE_LENGTH) {
				if(!obszar.equals("0")) {
					obszar += "0";
				}
			}
		} else {
			// Any other digit replaces a bare "0" and is appended otherwise, e.g. "0", then 5,
			// then 3 gives "53"; the length check comes first, so a full value ignores the key.
			if(selectedVariable==R.id.llWydajnoscOprysku && wydajnoscOprysku.length()<MAX_VALUE_LENGTH) {
				if(wydajnoscOprysku.equals("0")) {
					wydajnoscOprysku = value;
				} else {
					wydajnoscOprysku += value;
				}
			} else if(selectedVariable==R.id.llObszar && obszar.length()<MAX_VALUE_LENGTH) {
				if(obszar.equals("0")) {
					obszar = value;
				} else {
					obszar += value;
				}
			}
		}
		calculate();
	}

	/**
	 * Wykonuje obliczenia i wyœwietla je w liniach tekstowych
	 */
	private void calculate() {
		// Both inputs are redrawn first so every edit shows even when no product is computed.
		tvWydajnoscOprysku.setText(String.format(getResources().getString(R.string.format_litr_hektar), wydajnoscOprysku));
		tvObszar.setText(String.format(getResources().getString(R.string.format_hektar), obszar));

		String finalResult = "0";
		// A product is shown only when both values differ from "0"; otherwise the result reads
		// "0".
		if(wydajnoscOprysku != "0" && obszar != "0") {
			// Commas are swapped for dots so Float can parse the text; a trailing comma such as
			// "12," parses as 12.
			float finalWydajnoscOprysku = Float.parseFloat(wydajnoscOprysku.replace(",", "."));
			float finalObszar = Float.parseFloat(obszar.replace(",", "."));
			float result = finalWydajnoscOprysku*finalObszar;
			// The float is turned back to comma notation and a whole-number ",0" tail is stripped:
			// 2,5 times 4 gives 10.0, then "10,0", shown as "10".
			finalResult = String.valueOf(result).replace(".", ",");
			if(finalResult.endsWith(",0")) {
				finalResult = finalResult.replace(",0", "");
			}
		}
		tvResult.setText(String.format(getResources().getString(R.string.format_litr), finalResult));
	}

	@Override
    public void onResume() {
        super.onResume();

        // Each resume re-renders from the stored strings and puts the selection back on the first
        // field, taking the highlight off the second.
        calculate();

		llObszar.setBackgroundResource(R.drawable.calc_variable_background_normal);
		llObszar.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);

		llWydajnoscOprysku.setBackgroundColor(getResources().getColor(R.color.red));
		llWydajnoscOprysku.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
		selectedVariable = R.id.llWydajnoscOprysku;
	}
}
