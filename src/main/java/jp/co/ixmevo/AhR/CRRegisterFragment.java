/*
 * Registration screen that reads gender, age and area from its form, stores them in a new
 * AhR.servey, and then hands control back through delegate.done. The agreement button replaces
 * this screen with a CRAgreementFragment. delegate must be set before the done button is pressed,
 * and it is cleared on detach.
 */
package jp.co.ixmevo.AhR;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 *  
 *  登録（アンケート）画面フラグメント管理
 *  
 **/

public class CRRegisterFragment extends CRBaseFragment {

	private CRAgreementFragment agreement;		// 規約画面表示用のフラグメント
	/**
	 * Receiver notified after the done button stores the survey.
	 */
	public Interface delegate;
	
	public interface Interface {
	  public void done(CRRegisterFragment sender);
	}
	
	/**
	 * 
	 * アンケート設定項目用クラス
	 * 
	 **/
	public class CRServey {
		public int Age;
		public String Area;
		public int Gender;
	}
	
  @Override
  public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    View rootView = inflater.inflate(R.layout.fragment_register,container, false);
    return rootView;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Button agreementButton = (Button)getView().findViewById(R.id.register_agreementButton);
    agreementButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        agreement = new CRAgreementFragment();
        replaceFragment(agreement);
      }
    });
    Button doneButton = (Button)getView().findViewById(R.id.register_doneButton);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The survey is stored before done is called, so the receiver can already read AhR.servey.
        setServey();
        delegate.done(CRRegisterFragment.this);
      }
    });
  }
  
  @Override
  public void onDetach() {
    super.onDetach();
    delegate = null;
    agreement = null;
  }
  
	//
	// アンケート情報をAhRアプリグローバル変数に保持
	//
	public void setServey() {
		
	    String areaStr;
	    int gender = 0;
	    int ageInt = 0;
		
		RadioGroup genterGroup = (RadioGroup) getView().findViewById(R.id.register_radioGroup);
		EditText ageText = (EditText) getView().findViewById(R.id.register_editText01);
		EditText areaText = (EditText) getView().findViewById(R.id.register_editText02);
		
		// Gender is 1 only when register_radio1 is checked; any other choice, or no choice, gives
		// 0.
		if( R.id.register_radio1 == genterGroup.getCheckedRadioButtonId() ) {
			gender = 1;
		}
		else {
			gender = 0;
		}
		
		String ageStr = ageText.getText().toString();
		
		// An empty age becomes 0, and so does text that is not a whole int.
		if( ageStr == null || ageStr.length() <= 0 ) {
			ageInt = 0;
		}
		else {
			try {
				ageInt = Integer.parseInt(ageStr);
			} catch (NumberFormatException e) {
				ageInt = 0;
			}
		}
	        
	    areaStr = areaText.getText().toString();
        
		// An empty area is stored as "none".
		if( areaStr == null || areaStr.length() <= 0 ) {
			areaStr = "none";
		}
        
        // Each call replaces AhR.servey with a new object instead of updating the existing one.
        AhR.servey = new CRServey();
        AhR.servey.Gender = gender;
        AhR.servey.Age = ageInt;
        AhR.servey.Area = areaStr;
        
		Logger.d("setServey", "gender="+gender+"/age="+ageInt+"/area="+areaStr);
	}
}
