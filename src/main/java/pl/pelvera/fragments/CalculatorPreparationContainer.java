/*
 * Runs a calculator screen with three typed inputs and one computed result. onCreateView inflates
 * the layout and a separate keypad, adds a child banner fragment, and sends every row tap and key
 * tap to onClick. Each input is kept as the text the user typed, with a comma as the decimal
 * separator, and selectedVariable decides which row the keys edit. onClick and setDigit change
 * only the selected string and then call calculate. calculate redraws all three inputs and shows
 * iloscProduktu times wielkoscZbiornika divided by wydajnoscOprysku.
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

public class CalculatorPreparationContainer extends Fragment implements android.view.View.OnClickListener{

	TextView tvIloscProduktu;
	TextView tvWielkoscZbiornika;
	TextView tvWydajnoscOprysku;
	TextView tvResult;
	LinearLayout llIloscProduktu;
	LinearLayout llWielkoscZbiornika;
	LinearLayout llWydajnoscOprysku;
	
	/**
	 * Digit keys are refused once the selected value already holds this many characters, so digits
	 * alone cap a value at 8 characters. The comma key does not check this limit.
	 */
	static final int MAX_VALUE_LENGTH = 8;
	/**
	 * Each input is stored as text, not as a number. The literal "0" marks an empty value, and the
	 * code tests for it with == and !=, so every reset assigns that same literal.
	 */
	String iloscProduktu = "0";
	String wielkoscZbiornika = "0";
	String wydajnoscOprysku = "0";
	
	/**
	 * Shown only by onCreateView. calculate formats its own local value instead.
	 */
	String result = "0";
	
	/**
	 * Id of the row that receives key presses. It is 0 after the user taps the already selected
	 * row, and in that state the digit, comma, backspace and C keys change nothing.
	 */
	int selectedVariable = R.id.llIloscProduktu;
	
	/**
	 * Padding of the first row as inflated. It is reapplied to every row after each background
	 * change.
	 */
	int variablePaddingTop = 0;
	int variablePaddingRight = 0;
	int variablePaddingBottom = 0;
	int variablePaddingLeft = 0;
	
    public CalculatorPreparationContainer() {
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_calculator_preparation_container, container, false);

		llIloscProduktu = (LinearLayout) rootView.findViewById(R.id.llIloscProduktu);
		llWielkoscZbiornika = (LinearLayout) rootView.findViewById(R.id.llWielkoscZbiornika);
		llWydajnoscOprysku = (LinearLayout) rootView.findViewById(R.id.llWydajnoscOprysku);

		// save current padding
		variablePaddingTop = llIloscProduktu.getPaddingTop();
		variablePaddingRight = llIloscProduktu.getPaddingRight();
		variablePaddingBottom = llIloscProduktu.getPaddingBottom();
		variablePaddingLeft = llIloscProduktu.getPaddingLeft();

		// set background and restore padding
		llIloscProduktu.setBackgroundColor(getResources().getColor(R.color.red));
		// Setting a background can replace a view's padding with the drawable's own padding, so
		// the saved values are put back straight after.
		llIloscProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
		
		tvIloscProduktu = (TextView) rootView.findViewById(R.id.tvIloscProduktu);
		tvWielkoscZbiornika = (TextView) rootView.findViewById(R.id.tvWielkoscZbiornika);
		tvWydajnoscOprysku = (TextView) rootView.findViewById(R.id.tvWydajnoscOprysku);
		tvResult = (TextView) rootView.findViewById(R.id.tvResult);
		
		// Initial texts. Later redraws happen in calculate, using the same three format strings.
		tvIloscProduktu.setText(String.format(getResources().getString(R.string.format_litr_kilogram_hektar), iloscProduktu));
		tvWielkoscZbiornika.setText(String.format(getResources().getString(R.string.format_litr), wielkoscZbiornika));
		tvWydajnoscOprysku.setText(String.format(getResources().getString(R.string.format_litr_hektar), wydajnoscOprysku));
		tvResult.setText(String.format(getResources().getString(R.string.format_litr), result));
		
        // The rows share the fragment's listener, so tapping a row reaches the matching row case
        // in onClick.
        llIloscProduktu.setOnClickListener(this);
        llWielkoscZbiornika.setOnClickListener(this);
        llWydajnoscOprysku.setOnClickListener(this);
		
        LinearLayout llKeyboardContainer = (LinearLayout) rootView.findViewById(R.id.llKeyboardContainer);
        // The keypad is inflated on its own and attached to llKeyboardContainer only after its
        // buttons are wired.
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
                
		
		// rotating banner fragment
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment banners = new BannerRotatorFragment();
        // replace rather than add, so a re-created view holds one banner fragment, not a stack of
        // them.
        fragmentManager.beginTransaction().replace(R.id.bannerContainer, banners).commit();
        
		return rootView;
	}

	@Override
	public void onClick(View v) {

		// One switch handles both the keypad keys and the three row ids.
		switch (v.getId()) {
	    case R.id.b0: {
	    	setDigit("0");
	    	break;
	    }
	    case R.id.b1: {
	    	setDigit("1");
	    	break;
	    }
	    case R.id.b2: {
	    	setDigit("2");
	    	break;
	    }
	    case R.id.b3: {
	    	setDigit("3");
	    	break;
	    }
	    case R.id.b4: {
	    	setDigit("4");
	    	break;
	    }
	    case R.id.b5: {
	    	setDigit("5");
	    	break;
	    }
	    case R.id.b6: {
	    	setDigit("6");
	    	break;
	    }
	    case R.id.b7: {
	    	setDigit("7");
	    	break;
	    }
	    case R.id.b8: {
	    	setDigit("8");
	    	break;
	    }
	    case R.id.b9: {
	    	setDigit("9");
	    	break;
	    }
	    case R.id.bX: {
	    	if (selectedVariable == R.id.llIloscProduktu) {
	    		// Backspace removes the last character. For example, "0," shrinks to "0" and "7"
	    		// shrinks to "", and both results are set back to the shared "0" literal.
	    		if (iloscProduktu != "0") {
	            	iloscProduktu = iloscProduktu.substring(0, iloscProduktu.length() - 1);
	            	
	            	if (iloscProduktu.length() == 0 || iloscProduktu.equals("0")) {
	            		iloscProduktu = "0";
	            	}
	            }
	    	} else if (selectedVariable == R.id.llWielkoscZbiornika) {
	    		if (wielkoscZbiornika != "0") {
	            	wielkoscZbiornika = wielkoscZbiornika.substring(0, wielkoscZbiornika.length() - 1);
	            	
	            	if (wielkoscZbiornika.length() == 0 || wielkoscZbiornika.equals("0")) {
	            		wielkoscZbiornika = "0";
	            	}
	            }
	    	} else if (selectedVariable == R.id.llWydajnoscOprysku) {
	    		if (wydajnoscOprysku != "0") {
	    			wydajnoscOprysku = wydajnoscOprysku.substring(0, wydajnoscOprysku.length() - 1);
	            	
	            	if (wydajnoscOprysku.length() == 0 || wydajnoscOprysku.equals("0")) {
	            		wydajnoscOprysku = "0";
	            	}
	            } 
	    	}
	    	calculate();
	    	break;
	    }
	    // C clears only the selected value. bDel below clears all three whatever the selection.
	    case R.id.bC: {
	    	if (selectedVariable == R.id.llIloscProduktu) {
	    		iloscProduktu = "0";
	    	} else if (selectedVariable == R.id.llWielkoscZbiornika) {
	    		wielkoscZbiornika = "0";	
	    	} else if (selectedVariable == R.id.llWydajnoscOprysku) {
	    		wydajnoscOprysku = "0";
	    	}
	    	calculate();   	
	    	break;
	    }
	    case R.id.bDel: {
	    	iloscProduktu = "0";
	    	wielkoscZbiornika = "0";	
	    	wydajnoscOprysku = "0";
	    	calculate();
	    	break;
	    }
	    // Allows at most one comma per value. On an empty value it gives "0,", which no longer
	    // matches the "0" literal, so a following 5 yields "0,5".
	    case R.id.bComa: {
	    	if (selectedVariable == R.id.llIloscProduktu) {
	    		if (!iloscProduktu.contains(",")) {
	    			iloscProduktu += ",";
	    		}
	    	} else if (selectedVariable == R.id.llWielkoscZbiornika) {
	    		if (!wielkoscZbiornika.contains(",")) {
	    			wielkoscZbiornika += ",";
	    		}
	    	} else if (selectedVariable == R.id.llWydajnoscOprysku) {
	    		if (!wydajnoscOprysku.contains(",")) {
	    			wydajnoscOprysku += ",";
	    		}
	    	}
	    	// Even though the number is unchanged, this redraw is what makes the new comma appear.
	    	calculate();
	    	break;
	    }
	    // Row taps toggle selection. The other two rows always revert to the normal drawable, and
	    // tapping the selected row again deselects it.
	    case R.id.llIloscProduktu: {
	    	llWielkoscZbiornika.setBackgroundResource(R.drawable.calc_variable_background_normal);
	    	llWielkoscZbiornika.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
	    	llWydajnoscOprysku.setBackgroundResource(R.drawable.calc_variable_background_normal);
	    	llWydajnoscOprysku.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
	    	if (selectedVariable != R.id.llIloscProduktu) {
		    	llIloscProduktu.setBackgroundColor(getResources().getColor(R.color.red));
		    	llIloscProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
		    	selectedVariable = R.id.llIloscProduktu;
	    	} else {
	    		llIloscProduktu.setBackgroundResource(R.drawable.calc_variable_background_normal);
	    		llIloscProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
	    		selectedVariable = 0;
	    	}
	    	break;
	    }
	    // Same toggle as the first row, with the roles of the rows swapped.
	    case R.id.llWielkoscZbiornika: {
	    	llIloscProduktu.setBackgroundResource(R.drawable.calc_variable_background_normal);
	    	llIloscProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
	    	llWydajnoscOprysku.setBackgroundResource(R.drawable.calc_variable_background_normal);
	    	llWydajnoscOprysku.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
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
	    }
	    // Same toggle as the first row, with the roles of the rows swapped.
	    case R.id.llWydajnoscOprysku: {
	    	llIloscProduktu.setBackgroundResource(R.drawable.calc_variable_background_normal);
	    	llIloscProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
	    	llWielkoscZbiornika.setBackgroundResource(R.drawable.calc_variable_background_normal);
	    	llWielkoscZbiornika.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
	    	if (selectedVariable != R.id.llWydajnoscOprysku) {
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
	}
	
	/**
	 * Applies one digit key to the selected value, then recomputes.
	 */
	private void setDigit(String digit) {
	    if (digit == "0") {
	    	// Zero on an empty value is dropped, so no leading zeros build up. After a comma it is
	    	// kept, so "0," becomes "0,0".
	    	if (selectedVariable == R.id.llIloscProduktu && iloscProduktu.length() < MAX_VALUE_LENGTH) {
	    		if (iloscProduktu != "0") { 
	    			iloscProduktu += "0";
	    		}
	    	} else if (selectedVariable == R.id.llWielkoscZbiornika && wielkoscZbiornika.length() < MAX_VALUE_LENGTH) {
	    		if (wielkoscZbiornika != "0") {
	    			wielkoscZbiornika += "0";
	    		}
	    	} else if (selectedVariable == R.id.llWydajnoscOprysku && wydajnoscOprysku.length() < MAX_VALUE_LENGTH) {
	    		if (wydajnoscOprysku != "0") {
	    			wydajnoscOprysku += "0";
	    		}
	    	}
	    } else {
	    	if (selectedVariable == R.id.llIloscProduktu && iloscProduktu.length() < MAX_VALUE_LENGTH) {
	    		// The first non-zero digit replaces the empty marker instead of being appended to
	    		// it.
	    		if (iloscProduktu == "0") { 
	    			iloscProduktu = digit;
	    		} else {
	    			iloscProduktu += digit;
	    		}
	    	} else if (selectedVariable == R.id.llWielkoscZbiornika && wielkoscZbiornika.length() < MAX_VALUE_LENGTH) {
	    		if (wielkoscZbiornika == "0") {
	    			wielkoscZbiornika = digit;
	    		} else {
	    			wielkoscZbiornika += digit;
	    		}
	    	} else if (selectedVariable == R.id.llWydajnoscOprysku && wydajnoscOprysku.length() < MAX_VALUE_LENGTH) {
	    		if (wydajnoscOprysku == "0") {
	    			wydajnoscOprysku = digit;
	    		} else {
	    			wydajnoscOprysku += digit;
	    		}
	    	}
	    }
	    calculate();
	}
	
	/**
	 * Redraws all three inputs and the result from the stored strings. Every edit path ends here.
	 */
	private void calculate() {
		tvIloscProduktu.setText(String.format(getResources().getString(R.string.format_litr_kilogram_hektar), iloscProduktu));
		tvWielkoscZbiornika.setText(String.format(getResources().getString(R.string.format_litr), wielkoscZbiornika));
		tvWydajnoscOprysku.setText(String.format(getResources().getString(R.string.format_litr_hektar), wydajnoscOprysku));
		
		String finalResult = "0";
		
		// The result stays "0" unless all three inputs differ from the empty literal, and the
		// divisor is not zero.
		if (iloscProduktu != "0" && wielkoscZbiornika != "0" && wydajnoscOprysku != "0") {
			// Commas become dots for parseFloat. For example, "5," turns into "5.", which Java
			// reads as 5.
			float finalIloscProduktu = Float.parseFloat(iloscProduktu.replace(",", "."));
			float finalWielkoscZbiornika = Float.parseFloat(wielkoscZbiornika.replace(",", "."));
			float finalWydajnoscOprysku = Float.parseFloat(wydajnoscOprysku.replace(",", "."));
			
			// A spray rate typed as zero, such as "0,0", is no divisor either
			float result = finalWydajnoscOprysku == 0 ? 0 : finalIloscProduktu * finalWielkoscZbiornika / finalWydajnoscOprysku;
			// Worked case: inputs 2, 300 and 200 give 2*300/200 = 3.0, which becomes "3,0" and is
			// then trimmed to "3". Float.toString switches to exponent form from 10^7 upward, so
			// large products show as, for example, "1,0E7".
			finalResult = String.valueOf(result).replace(".", ",");
			
			// Only a fractional part of exactly zero is removed, so "2,5" stays as it is.
			if (finalResult.endsWith(",0")) {
				finalResult = finalResult.replace(",0", "");
			}		
		}
		tvResult.setText(String.format(getResources().getString(R.string.format_litr), finalResult));
	}
	
	/**
	 * The input strings live on the fragment instance, so after a pause they are redrawn into the
	 * current views.
	 */
	@Override
	public void onResume() {
		super.onResume();
				
		calculate();
		
		// Every resume selects the first row again, and the other rows lose their highlight.
		llWielkoscZbiornika.setBackgroundResource(R.drawable.calc_variable_background_normal);
		llWielkoscZbiornika.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
		llWydajnoscOprysku.setBackgroundResource(R.drawable.calc_variable_background_normal);
		llWydajnoscOprysku.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
		llIloscProduktu.setBackgroundColor(getResources().getColor(R.color.red));
    	llIloscProduktu.setPadding(variablePaddingLeft, variablePaddingTop, variablePaddingRight, variablePaddingBottom);
    	selectedVariable = R.id.llIloscProduktu;
	}
}
