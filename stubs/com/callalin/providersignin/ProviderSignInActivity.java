// Stand-in for the sign-in screens of the providers (Facebook, Google, Twitter, ...), whose SDKs
// cannot be had here. Started for a result with the login type; the user enters an account name
// and signs in; RESULT_OK carries the type, the account id and a fresh provider token.
package com.callalin.providersignin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class ProviderSignInActivity extends Activity {
    public static final String EXTRA_LOGIN_TYPE = "loginType";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TOKEN = "token";

    public EditText accountInput;
    public Button signInButton;
    public Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Sign in (provider type " + getIntent().getIntExtra(EXTRA_LOGIN_TYPE, 0) + ")");
        accountInput = new EditText(this);
        accountInput.setHint("account");
        signInButton = new Button(this);
        signInButton.setText("Sign in");
        cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        layout.addView(title);
        layout.addView(accountInput);
        layout.addView(signInButton);
        layout.addView(cancelButton);
        setContentView(layout);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountInput.getText().toString().trim();
                if (account.isEmpty()) {
                    accountInput.setError("Enter your account");
                    return;
                }
                Intent data = new Intent();
                data.putExtra(EXTRA_LOGIN_TYPE, getIntent().getIntExtra(EXTRA_LOGIN_TYPE, 0));
                data.putExtra(EXTRA_ID, account);
                data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
