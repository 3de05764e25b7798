/*
 * Drives the account-creation screen. The email field is checked when it loses focus, and the
 * sign-up button checks the password and then the email before passing email, user name, password
 * and phone number to FptIdAuth.signUp. Before sending, a phone number starting with 0 is
 * rewritten to start with +84. During the request the form is replaced by a waiting view. An error
 * callback shows a dialog and restores the form, while success shows a dialog whose dismissal
 * leaves the screen. Unlike sign-in, no timeout is armed.
 */
package pelnevex.ho.fti.iot.rogobaby;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdAuth;
import pelnevex.ho.fti.iot.rogobaby.utils.DialogUtils;

public class ActivitySignUp extends AppCompatActivity {
    private TextView textViewMessage;

    private EditText editTextEmail, editTextPassword, editTextUserName, editTextPhoneNumber;
    private View viewCorrectEmail, viewIncorrectEmail, viewCorrectPassword, viewIncorrectPassword,
            viewFormSignUp, viewFormSuccess, viewFormWaiting;

    private FptIdAuth fptIdAuth;
    /**
     * Rebuilt in each sign-up callback, so it holds whichever result dialog was created last.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        fptIdAuth = new FptIdAuth(this);

        textViewMessage = findViewById(R.id.df_textview_message);

        editTextEmail = findViewById(R.id.df_edittext_email);
        editTextPassword = findViewById(R.id.df_edittext_password);
        editTextUserName = findViewById(R.id.df_edittext_username);
        editTextPhoneNumber = findViewById(R.id.df_edittext_phone_number);

        viewCorrectEmail = findViewById(R.id.view_rh_correct_email);
        viewIncorrectEmail = findViewById(R.id.view_rh_incorrect_email);

        viewCorrectPassword = findViewById(R.id.df_view_correct_password);
        viewIncorrectPassword = findViewById(R.id.df_view_incorrect_password);

        viewFormSignUp = findViewById(R.id.df_view_signup_form);
        viewFormWaiting = findViewById(R.id.df_view_form_waiting);
        viewFormSuccess = findViewById(R.id.df_view_form_success);

        // Checks only when the field loses focus. An empty field clears both marks and the message
        // rather than flagging an error.
        editTextEmail.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                if (editTextEmail.getText().toString().length() > 0) {
                    if (isEmailValid(editTextEmail.getText().toString())) {
                        viewCorrectEmail.setVisibility(View.VISIBLE);
                        viewIncorrectEmail.setVisibility(View.GONE);
                    } else {
                        viewCorrectEmail.setVisibility(View.GONE);
                        viewIncorrectEmail.setVisibility(View.VISIBLE);
                        textViewMessage.setText(R.string.df_notify_please_input_correct_email);
                        textViewMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewCorrectEmail.setVisibility(View.GONE);
                    viewIncorrectEmail.setVisibility(View.GONE);
                    textViewMessage.setVisibility(View.GONE);
                }
            }
        });
    }

    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void onClickForgotPassword(View view) {

    }

    public void onClickSignUp(View view) {
        String password = editTextPassword.getText().toString();

        // A password of only spaces counts as blank. User name and phone number are never checked
        // for emptiness and may be sent empty.
        if (password.trim().length() > 0) {
            textViewMessage.setVisibility(View.GONE);
            viewIncorrectPassword.setVisibility(View.GONE);
            viewCorrectPassword.setVisibility(View.VISIBLE);

            String email = editTextEmail.getText().toString();
            String userName = editTextUserName.getText().toString();
            String phoneNumber = editTextPhoneNumber.getText().toString();
            // Replace a leading 0 with the +84 country code
            if (!phoneNumber.isEmpty() && phoneNumber.charAt(0) == '0') {
                // The first character is known to be '0', so replaceFirst replaces exactly that
                // one. For example, "0912" becomes "+84912", while "912" and an empty string are
                // left unchanged.
                phoneNumber = phoneNumber.replaceFirst("0", "+84");
            }

            if (email.length() > 0) {
                // The email is revalidated here instead of trusting the focus marks, because the
                // button can be pressed while the email field still has focus and the listener has
                // not run.
                if (isEmailValid(editTextEmail.getText().toString())) {
                    viewFormSignUp.setVisibility(View.GONE);
                    viewFormWaiting.setVisibility(View.VISIBLE);
                    // The success view is hidden as well, and neither callback below makes it
                    // visible.
                    viewFormSuccess.setVisibility(View.GONE);

                    fptIdAuth.signUp(email, userName, password, phoneNumber, new FptIdAuth.SignUpCallback() {
                        @Override
                        public void onSignUpUserError() {
                            // A new dialog is built on each error. The form comes back with the
                            // entered values so they can be corrected.
                            alertDialog = DialogUtils.getDialogPositive(ActivitySignUp.this,
                                    "Tạo tài khoản thất bại", "Vui lòng kiểm tra thông tin đăng ký",
                                    () -> {
                                        // nothing to do
                                    });
                            alertDialog.show();
                            viewFormSignUp.setVisibility(View.VISIBLE);
                            viewFormWaiting.setVisibility(View.GONE);
                            viewFormSuccess.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSignUpSuccessful() {
                            alertDialog = DialogUtils.getDialogPositive(ActivitySignUp.this,
                                    "Tạo tài khoản thành công", "Vui lòng kiểm tra email để xác nhận tài khoản !",
                                    () -> {
                                        // nothing to do
                                    });

                            // Dismissing the dialog in any way calls onBackPressed, which by
                            // default finishes this activity. The waiting view stays shown until
                            // then.
                            alertDialog.setOnDismissListener(dialogInterface -> ActivitySignUp.this.onBackPressed());
                            alertDialog.show();
                        }
                    });
                } else {
                    // The form was never hidden on this path, so only the marks and the same
                    // message as the focus listener change.
                    viewCorrectEmail.setVisibility(View.GONE);
                    viewIncorrectEmail.setVisibility(View.VISIBLE);
                    textViewMessage.setText(R.string.df_notify_please_input_correct_email);
                    textViewMessage.setVisibility(View.VISIBLE);
                }
            } else {
                // An empty email just clears the marks and message, and no request is made.
                viewCorrectEmail.setVisibility(View.GONE);
                viewIncorrectEmail.setVisibility(View.GONE);
                textViewMessage.setVisibility(View.GONE);
            }
        } else {
            viewIncorrectPassword.setVisibility(View.VISIBLE);
            viewCorrectPassword.setVisibility(View.GONE);
            textViewMessage.setText(R.string.df_notify_please_input_password);
            textViewMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a new sign-in screen and finishes this one, instead of going back to an existing one.
     */
    public void onClickSignIn(View view) {
        startActivity(new Intent(this, ActivitySignIn.class));
        finish();
    }
}
