/*
 * Shows the terms-of-use screen. Its layout is inflated in onCreateView, and onActivityCreated
 * then fills a read-only text field with the agreement.txt asset and wires a button that pops back
 * to the previous screen.
 */
package jp.co.ixmevo.AhR;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 *  
 *  利用規約画面フラグメント（規約の本文は assets/agreement.txt）
 *  
 **/

public class CRAgreementFragment extends CRBaseFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_agreement, container, false);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // 規約は読むだけ（編集不可）
    EditText text = (EditText)getView().findViewById(R.id.agreement_editText);
    // With no key listener the field takes no typing but still scrolls and selects, and the test
    // checks that onCheckIsTextEditor reports false.
    text.setKeyListener(null);
    text.setText(readTerms());

    // 登録画面に戻る（入力済みの内容は登録画面側に残る）
    Button button = (Button)getView().findViewById(R.id.agreement_button);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        backFragment();
      }
    });
  }

  private String readTerms() {
    try {
      InputStream in = getActivity().getAssets().open("agreement.txt");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int len;
      // Reads in 4096-byte chunks until read reports no more bytes, collecting the whole file
      // before decoding.
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      in.close();
      // Decoding only after every chunk is joined keeps a multi-byte UTF-8 character that
      // straddles a 4096 boundary from being split.
      return out.toString("UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure, such as a missing asset, leaves the terms field empty instead of failing the
      // screen.
      return "";
    }
  }
}
