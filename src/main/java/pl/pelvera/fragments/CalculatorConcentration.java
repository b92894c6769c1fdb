/*
 * Runs a keypad calculator that holds two typed values as strings, shows the first with the
 * percent format and the second with the litre format, and shows their product divided by 100 in
 * litres. Tapping one of the two rows chooses which value the keypad edits, and selectedVariable
 * records that choice. The digit, comma, clear and backspace keys edit the chosen string, and each
 * of them ends in calculate(), which redraws all three text views. Values use a comma as the
 * decimal mark, which is swapped for a dot only when parsing. onCreateView must run first, because
 * the click handler and calculate() use the views it finds.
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

public class CalculatorConcentration extends Fragment implements View.OnClickListener {
	LinearLayout llStezenieProduktu;
	LinearLayout llWielkoscZbiornika;
	TextView tvStezenieProduktu;
	TextView tvWielkoscZbiornika;
	TextView tvResult;
	/**
	 * Each value is a decimal string with a comma separator, and "0" stands for nothing entered;
	 * digit keys append only while the string is shorter than MAX_VALUE_LENGTH, so digits stop at
	 * 8 characters.
	 */
	String stezenieProduktu = "0";
	String wielkoscZbiornika = "0";
	String result = "0";
	static final int MAX_VALUE_LENGTH = 8;

	/**
	 * Holds the id of the row the keypad edits, or 0 when no row is selected; with 0, every edit
	 * key leaves both values unchanged but still redraws them.
	 */
	int selectedVariable = R.id.llStezenieProduktu;
	int variablePaddingTop = 0;
	int variablePaddingRight = 0;
	int variablePaddingBottom = 0;
	int variablePaddingLeft = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_calculator_concentration, container, false);

		llStezenieProduktu = (LinearLayout) rootView.findViewById(R.id.llStezenieProduktu);
		llWielkoscZbiornika = (LinearLayout) rootView.findViewById(R.id.llWielkoscZbiornika);
		// Padding is saved once because a new background can replace a view's padding, so every
		// background change below is followed by setPadding with these values.
		variablePaddingTop = llStezenieProduktu.getPaddingTop();
		variablePaddingRight = llStezenieProduktu.getPaddingRight();
		variablePaddingBottom = llStezenieProduktu.getPaddingBottom();
		variablePaddingLeft = llStezenieProduktu.getPaddingLeft();

		// The percent row starts out selected, which matches the initial value of
		// selectedVariable.
		llStezenieProduktu.setBackgroundColor(getResources().getColor(R.color.red));
		llStezenieProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);

		tvStezenieProduktu = (TextView) rootView.findViewById(R.id.tvStezenieProduktu);
		tvWielkoscZbiornika = (TextView) rootView.findViewById(R.id.tvWielkoscZbiornika);
		tvResult = (TextView) rootView.findViewById(R.id.tvResult);

		tvStezenieProduktu.setText(String.format(getResources().getString(R.string.format_procent), stezenieProduktu));
		tvWielkoscZbiornika.setText(String.format(getResources().getString(R.string.format_litr), wielkoscZbiornika));
		tvResult.setText(String.format(getResources().getString(R.string.format_litr), result));

		llStezenieProduktu.setOnClickListener(this);
		llWielkoscZbiornika.setOnClickListener(this);

		LinearLayout llKeyboardContainer = (LinearLayout) rootView.findViewById(R.id.llKeyboardContainer);
		// The keypad layout is inflated on its own and attached to llKeyboardContainer only after
		// all its keys have listeners.
		View keyboard = inflater.inflate(R.layout.calc_keyboard);
		Button bComa = (Button) keyboard.findViewById(R.id.bComa);
		Button b0 = (Button) keyboard.findViewById(R.id.b0);
		Button b1 = (Button) keyboard.findViewById(R.id.b1);
		Button b2 = (Button) keyboard.findViewById(R.id.b2);
		Button b3 = (Button) keyboard.findViewById(R.id.b3);
		Button b4 = (Button) keyboard.findViewById(R.id.b4);
		Button b5 = (Button) keyboard.findViewById(R.id.b5);
		Button b6 = (Button) keyboard.findViewById(R.id.b6);
		Button b7 = (Button) keyboard.findViewById(R.id.b7);
		Button b8 = (Button) keyboard.findViewById(R.id.b8);
		Button b9 = (Button) keyboard.findViewById(R.id.b9);
		Button bC = (Button) keyboard.findViewById(R.id.bC);
		Button bDel = (Button) keyboard.findViewById(R.id.bDel);
		ImageButton bX = (ImageButton) keyboard.findViewById(R.id.bX);

		// All keys and both rows share this fragment as listener, and onClick tells them apart by
		// view id.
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

		// The child manager keeps the banner with this tab's view, whose bannerContainer holds it.
		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment banners = new BannerRotatorFragment();
		// replace, not add, so a recreated view gets one banner fragment in bannerContainer
		// instead of a stacked copy.
		fragmentManager.beginTransaction().replace(R.id.bannerContainer, banners).commit();

		return rootView;
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.b0:
				setDigit("0");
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
			case R.id.b4:
				setDigit("4");
				break;
			case R.id.b5:
				setDigit("5");
				break;
			case R.id.b6:
				setDigit("6");
				break;
			case R.id.b7:
				setDigit("7");
				break;
			case R.id.b8:
				setDigit("8");
				break;
			case R.id.b9:
				setDigit("9");
				break;
			// A value takes at most one comma; on a value of "0" the comma gives "0,", and further
			// digits then append after it.
			case R.id.bComa:
				if (selectedVariable == R.id.llStezenieProduktu) {
					if (!stezenieProduktu.contains(",")) {
						stezenieProduktu += ",";
					}
				} else if (selectedVariable == R.id.llWielkoscZbiornika) {
					if (!wielkoscZbiornika.contains(",")) {
						wielkoscZbiornika += ",";
					}
				}
				calculate();
				break;
			// bDel resets both values whatever is selected, while bC below resets only the
			// selected one.
			case R.id.bDel:
				stezenieProduktu = "0";
				wielkoscZbiornika = "0";

				calculate();
				break;
			case R.id.bC:
				if (selectedVariable == R.id.llStezenieProduktu) {
					stezenieProduktu = "0";
				} else if (selectedVariable == R.id.llWielkoscZbiornika) {
					wielkoscZbiornika = "0";
				}
				calculate();
				break;
			// Drops the last character, and a string emptied this way becomes "0"; for example
			// "12," goes to "12", then "1", then "0".
			case R.id.bX:
				if (selectedVariable == R.id.llStezenieProduktu) {
					if (stezenieProduktu != "0") {
						stezenieProduktu = stezenieProduktu.substring(0, stezenieProduktu.length() - 1);
						if (stezenieProduktu.length() == 0) {
							stezenieProduktu = "0";
						}
					}
				} else if (selectedVariable == R.id.llWielkoscZbiornika) {
					if (wielkoscZbiornika != "0") {
						wielkoscZbiornika = wielkoscZbiornika.substring(0, wielkoscZbiornika.length() - 1);
						if (wielkoscZbiornika.length() == 0) {
							wielkoscZbiornika = "0";
						}
					}
				}
				calculate();
				break;
			// A row click first clears the other row's highlight, then toggles this row: selecting
			// it if it was not selected, or clearing the selection if it was.
			case R.id.llStezenieProduktu:
				llWielkoscZbiornika.setBackgroundResource(R.drawable.calc_variable_background_normal);
				llWielkoscZbiornika.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);

				if (selectedVariable != R.id.llStezenieProduktu) {
					llStezenieProduktu.setBackgroundColor(getResources().getColor(R.color.red));
					llStezenieProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
					selectedVariable = R.id.llStezenieProduktu;
				} else {
					llStezenieProduktu.setBackgroundResource(R.drawable.calc_variable_background_normal);
					llStezenieProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
					selectedVariable = 0;
				}
				break;
			case R.id.llWielkoscZbiornika:
				llStezenieProduktu.setBackgroundResource(R.drawable.calc_variable_background_normal);
				llStezenieProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);

				if (selectedVariable != R.id.llWielkoscZbiornika) {
					llWielkoscZbiornika.setBackgroundColor(getResources().getColor(R.color.red));
					llWielkoscZbiornika.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
					selectedVariable = R.id.llWielkoscZbiornika;
				} else {
					llWielkoscZbiornika.setBackgroundResource(R.drawable.calc_variable_background_normal);
					llWielkoscZbiornika.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
					selectedVariable = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The zero key never appends to a value that is exactly "0", so no leading zeros build up; any
	 * other digit replaces a lone "0". For example "0" plus 5 gives "5", "5" plus 0 gives "50",
	 * and "0," plus 0 gives "0,0".
	 */
	private void setDigit(String value) {
		if (value == "0") {
			if (selectedVariable == R.id.llStezenieProduktu && stezenieProduktu.length() < MAX_VALUE_LENGTH) {
				if (!"0".equals(stezenieProduktu)) {
					stezenieProduktu += "0";
				}
			} else if (selectedVariable == R.id.llWielkoscZbiornika && wielkoscZbiornika.length() < MAX_VALUE_LENGTH) {
				if (!"0".equals(wielkoscZbiornika)) {
					wielkoscZbiornika += "0";
				}
			}
		} else {
			if (selectedVariable == R.id.llStezenieProduktu && stezenieProduktu.length() < MAX_VALUE_LENGTH) {
				if ("0".equals(stezenieProduktu)) {
					stezenieProduktu = value;
				} else {
					stezenieProduktu += value;
				}
			} else if (selectedVariable == R.id.llWielkoscZbiornika && wielkoscZbiornika.length() < MAX_VALUE_LENGTH) {
				if ("0".equals(wielkoscZbiornika)) {
					wielkoscZbiornika = value;
				} else {
					wielkoscZbiornika += value;
				}
			}
		}
		calculate();
	}

	/**
	 * Redraws both inputs before working out the result, so a value is shown even when the result
	 * stays "0".
	 */
	private void calculate() {
		tvStezenieProduktu.setText(String.format(getResources().getString(R.string.format_procent), stezenieProduktu));
		tvWielkoscZbiornika.setText(String.format(getResources().getString(R.string.format_litr), wielkoscZbiornika));

		String result = "0";
		if (stezenieProduktu != "0" && wielkoscZbiornika != "0") {
			// The comma becomes a dot for Float.parseFloat; a trailing comma such as "5," becomes
			// "5." and parses as 5.0.
			float finalStezenieProduktu = Float.parseFloat(stezenieProduktu.replace(",", "."));
			float finalWielkoscZbiornika = Float.parseFloat(wielkoscZbiornika.replace(",", "."));
			// The first value is taken as a percent of the second: 2,5 and 10 give 2.5 × 10 / 100
			// = 0.25, shown as "0,25".
			float f_result = (finalStezenieProduktu * finalWielkoscZbiornika) / 100.0f;
			result = String.valueOf(f_result).replace(".", ",");
			// A whole result such as 5 × 20 / 100 = 1.0 becomes "1,0" and is trimmed to "1".
			if (result.endsWith(",0")) {
				result = result.replace(",0", "");
			}
		}
		tvResult.setText(String.format(getResources().getString(R.string.format_litr), result));
	}

	/**
	 * Every resume reselects the concentration field and redraws the values, whatever was selected
	 * before; the tank field loses its highlight.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Redraws first, so values kept from before the pause appear again on screen.
		calculate();
		llWielkoscZbiornika.setBackgroundResource(R.drawable.calc_variable_background_normal);
		llWielkoscZbiornika.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
		llStezenieProduktu.setBackgroundColor(getResources().getColor(R.color.red));
		llStezenieProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
		selectedVariable = R.id.llStezenieProduktu;
	}

}
