/*
 * Shows either a privacy policy or a service agreement, loaded as plain text from app assets, and
 * switches between them when either button gains focus or is clicked. The intent extra "key" set
 * to "secret" selects the privacy text at start; any other value, or no extra, selects the
 * agreement. Whether Info.getSpCode() equals "1212" decides the titles and whether the files are
 * read from the "pswl/" folder.
 */
package com.britenia.sunday.device.page;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.britenia.sunday.device.Info;
import com.britenia.sunday.device.R;

import java.io.IOException;
import java.io.InputStream;

public class ProtocolActivity extends BasePluginActivity implements View.OnFocusChangeListener, View.OnClickListener{

    private Button btn_privacy;
    private Button btn_agreement;
    private TextView title;
    private TextView content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        initView();
    }

    private void initView() {
        btn_privacy = findViewById(R.id.btn_privacy_protocal);
        btn_agreement = findViewById(R.id.btn_agreement_protocal);
        btn_privacy.setOnFocusChangeListener(this);
        btn_agreement.setOnFocusChangeListener(this);
        btn_agreement.setOnClickListener(this);
        btn_privacy.setOnClickListener(this);
        title = findViewById(R.id.protocal_title);
        content = findViewById(R.id.protocal_detail);
        // The explicit switch call sets the text even if requestFocus does not move focus and so
        // fires no focus callback.
        if("secret".equals(getSelfActivity().getIntent().getStringExtra("key"))){
            btn_privacy.requestFocus();
            switchPrivacyProtocal();
        }else{
            btn_agreement.requestFocus();
            switchAgreementProtocal();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus switches the text; losing focus leaves the current document showing.
        if(view.getId() == R.id.btn_privacy_protocal && hasFocus){
            switchPrivacyProtocal();
        }else if(view.getId() == R.id.btn_agreement_protocal && hasFocus){
            switchAgreementProtocal();
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks load the same text as focus does, so clicking the button that is already focused
        // still shows its document.
        if(view.getId()==R.id.btn_privacy_protocal){
            switchPrivacyProtocal();
        }else if(view.getId()==R.id.btn_agreement_protocal){
            switchAgreementProtocal();
        }
    }

    private void switchPrivacyProtocal(){
        // A code of "1212" selects the titles and files under pswl/; any other code uses the root
        // asset files.
        if("1212".equals(Info.getSpCode())){
            title.setText("示例伙伴隐私政策");
            content.setText(getAssetsTxtString("pswl/privacy.txt"));
        }else{
            title.setText("示例应用隐私政策");
            content.setText(getAssetsTxtString("privacy.txt"));
        }
    }

    private void switchAgreementProtocal(){
        if("1212".equals(Info.getSpCode())){
            title.setText("示例伙伴软件许可及服务协议");
            content.setText(getAssetsTxtString("pswl/agreement.txt"));
        }else{
            title.setText("示例应用软件服务协议");
            content.setText(getAssetsTxtString("agreement.txt"));
        }
    }

    /**
     * Sizes the buffer from available(), does a single read and decodes with the platform default
     * charset. If the asset cannot be opened or read, "" is returned and the content view shows
     * blank.
     */
    private String getAssetsTxtString(String fileName) {
        String content = "";
        try (InputStream is = getSelf().getAssets().open(fileName)) {
            int lenght = is.available();
            byte[] buffer = new byte[lenght];
            is.read(buffer);
            content = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }
}
