/*
 * Collects a name, an email typed twice and a password, then validates them locally. When all
 * checks pass, it saves the login email and password in Prefs and starts a RegisterUpload with the
 * name, email and hex-encoded password. The activity is the upload's delegate.
 * postRegisterUploadResult closes the screen on success. On failure it shows the text stored under
 * error_msg, then clears it and the saved password.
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
import com.zallalio.ttn.UtilityFunctions;

public class RegisterActivity extends Activity implements RegisterUpload.RegisterUploadResponse {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    private Button btnRegister;
    private Button btnLinkToLogin;
    private EditText inputFullName;
    private EditText inputEmail;
    private EditText inputEmail2;
    private EditText inputPassword;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        inputFullName        = (EditText) findViewById(R.id.name);
        inputEmail           = (EditText) findViewById(R.id.email);
        inputEmail2           = (EditText) findViewById(R.id.email2);
        inputPassword        = (EditText) findViewById(R.id.password);
        btnRegister          = (Button)   findViewById(R.id.btnRegister);
        btnLinkToLogin       = (Button)   findViewById(R.id.btnLinkToLoginScreen);

        // set rounded corners
        inputFullName.setBackgroundResource(R.drawable.edittext_focus_rounded);
        inputEmail.setBackgroundResource(R.drawable.edittext_focus_rounded);
        inputEmail2.setBackgroundResource(R.drawable.edittext_focus_rounded);
        inputPassword.setBackgroundResource(R.drawable.edittext_focus_rounded);

        // Every check runs even after one fails, so several toasts can queue for one tap;
        // registration starts only if none failed.
        btnRegister.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // All fields are trimmed before checking, so leading and trailing spaces never
                // count toward the six-character minimums.
                String name = inputFullName.getText().toString().trim();
                String email = inputEmail.getText().toString().trim();
                String email2 = inputEmail2.getText().toString().trim();
                String password = inputPassword.getText().toString().trim();
                Boolean allEntriesOK = true;


                if (name.isEmpty() && email.isEmpty() && password.isEmpty())
                    allEntriesOK = false;

                if(name.length() < 6)
                {
                    Toast.makeText(getApplicationContext(),
                            "Company must be 6 or more characters", Toast.LENGTH_LONG).show();
                    allEntriesOK = false;
                }

                // An address must match the email pattern, be at least six characters and equal
                // the confirmation field exactly, letter case included.
                if(!isValidEmail(email))
                {
                    Toast.makeText(getApplicationContext(),
                            "Please enter a valid email", Toast.LENGTH_LONG).show();
                    allEntriesOK = false;
                }

                if(email.length() < 6)
                {
                    Toast.makeText(getApplicationContext(),
                            "Email must be 6 or more characters", Toast.LENGTH_LONG).show();
                    allEntriesOK = false;
                }

                // String.equals is true if string content equal
                if(!email.equals(email2))
                {
                    Toast.makeText(getApplicationContext(),
                            "Emails do not match", Toast.LENGTH_LONG).show();
                    allEntriesOK = false;
                }

                if(password.length() < 6)
                {
                    Toast.makeText(getApplicationContext(),
                            "Password must be 6 or more characters", Toast.LENGTH_LONG).show();
                    allEntriesOK = false;
                }

                if(allEntriesOK)
                    registerUser(name, email, password);
            }
        });

        btnLinkToLogin.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Closes this screen and returns to the previous activity in the back stack.
                finish();
            }
        });
    }

    /**
     * First check there is anything in the box
     * then if so, check it contains a email
     * @param target CharSequence
     * @return Boolean
     */
    public final static boolean isValidEmail(CharSequence target) {
        // Empty or null input returns false before the pattern is tried.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }



    private void registerUser(final String name, final String email, final String password) {

        // hex-encode the password
        String passwordHex = convertStringToHex(password);

        // save the email/password
        Prefs.Write(this,"login_email",email);
        // The password is stored as typed, while the request sends only the hex form.
        Prefs.Write(this,"login_password",password);

        RegisterUpload ru = new RegisterUpload(RegisterActivity.this);
        ru.delegate = this;
        // RegisterUpload receives positional parameters in the order name, email, hex password.
        ru.execute(name,email,passwordHex);

        return;
    }

    /**
     * @param arg String
     * @return hex encoded String
     */
    public String convertStringToHex(String arg) {

        // Each char becomes its code in lower-case hex with no padding, so "ab1" gives "616231".
        // Codes under 16 give one digit and codes above 255 give three or four, so the width
        // varies per character.
        char[] chars = arg.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            hex.append(Integer.toHexString((int) chars[i]));
        }
        return hex.toString();
    }

    @Override
    public void postRegisterUploadResult(Boolean s) {
        Log.d("NET","postTimesheetDownloadResult = "+s);
        if (s)
        {
            String msg = "Thanks for registering, keep an eye out for an email with more details about TTN.";
            Toast.makeText(getApplicationContext(),
                    msg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The failure text is whatever error_msg holds at this point. It is cleared afterwards
        // along with login_password, so neither outlasts this failed attempt.
        String msg = String.format("%s", "Registration failed.\n"+Prefs.Read(this, "error_msg"));
        UtilityFunctions uf = new UtilityFunctions(this);
        uf.CustomToast(this, msg, 15, true);
        Prefs.Write(this, "error_msg", "");
        Prefs.Write(this, "login_password", "");

        // After a failure the register button is recolored, and the login link text changes to
        // suggest logging in or asking for a password reset.
        btnRegister.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

        btnLinkToLogin.setText("If this email account already exists,\n"
                +"tap here to login or contact us for password reset.");
        return;
    }

}
