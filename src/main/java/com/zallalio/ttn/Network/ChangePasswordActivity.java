/*
 * Screen where the user enters a new password twice. When both entries pass the checks, it starts
 * ChangePasswordUpload with the password and its hex form. It then waits for
 * postChangePasswordUploadResult, which shows a toast and closes the screen on success.
 */
package com.zallalio.ttn.Network;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;

public class ChangePasswordActivity extends Activity implements ChangePasswordUpload.ChangePasswordUploadResponse {
    private EditText inputPassword2;
    private EditText inputPassword;
    private Button btnDone;
    private Button btnCancel;

    String TAG="PWD";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        inputPassword2 = (EditText) findViewById(R.id.password2);
        inputPassword = (EditText) findViewById(R.id.password);
        btnDone = (Button) findViewById(R.id.btnDone);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        inputPassword2.setBackgroundResource(R.drawable.edittext_focus_rounded);
        inputPassword.setBackgroundResource(R.drawable.edittext_focus_rounded);

        // All checks run in turn, so one tap can show both toasts, e.g. "abc" and "abd" fail both
        // the length check and the match check.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password2 = inputPassword2.getText().toString().trim();
                String password = inputPassword.getText().toString().trim();

                Boolean OK=true;
                if(password2.isEmpty() && password.isEmpty() && password.isEmpty())
                    OK=false;

                // Length is counted after trim, so leading and trailing spaces don't count toward
                // the six characters.
                if(password.length() < 6){
                    Toast.makeText(getApplicationContext(),
                            "Password must be 6 or more characters", Toast.LENGTH_LONG)
                            .show();
                    OK=false;
                }

                if(!password.equals(password2))
                {
                    Toast.makeText(getApplicationContext(),
                            "Passwords don't match", Toast.LENGTH_LONG)
                            .show();
                    OK=false;
                }

                // The network call is made only when every check left OK true.
                if(OK)
                    ChangePasswordRemote(password);
            }
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
                public void onClick(View v){
                finish();
            }
        });

    }

    /**
     * True only for non-empty text that matches Android's built-in email pattern; null counts as
     * empty.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The companyid and userid read here go only to the log; the upload task reads them from Prefs
     * again itself.
     */
    private void ChangePasswordRemote(String pwd){
        String passHex = convertStringToHex(pwd);
        String companyid = Prefs.Read(this, "companyid");
        String userid = Prefs.Read(this,"userid");

        ChangePasswordUpload CP = new ChangePasswordUpload(this);
        Log.d("PWD","uid="+userid);
        Log.d("PWD","cid="+companyid);

        // The delegate is set before execute so the result comes back to this activity.
        CP.delegate=this;
        CP.execute(pwd,passHex);
    }

    /**
     * Appends each char's code in hex without padding, e.g. "abc" gives "616263", and a char below
     * 0x10 gives a single digit.
     */
    public String convertStringToHex(String str){

        char[] chars = str.toCharArray();
        StringBuffer hex = new StringBuffer();
        for(int i = 0; i < chars.length; i++){
            hex.append(Integer.toHexString((int)chars[i]));
        }
        return hex.toString();
    }

    /**
     * On failure the screen stays open so the user can try again.
     */
    @Override
    public void postChangePasswordUploadResult(Boolean result) {
        Log.d("NET","postChangePasswordUploadResult = "+result);

        if(result) {
            Toast.makeText(getApplicationContext(),
                    "Password Updated", Toast.LENGTH_LONG)
                    .show();
            finish();
        }
        else
            Toast.makeText(getApplicationContext(),
                "Password change failed", Toast.LENGTH_LONG)
                .show();

    }
}
