/*
 * Drives the sign-in screen. The email field is checked when it loses focus, and the sign-in
 * button checks the password and then the email before calling FptIdAuth.login. While the login
 * runs, the form is replaced by a waiting view and a 10 s timer is armed on a main-thread Handler.
 * Either login callback cancels that timer, and so does onStop. Success opens ActivityDashboard
 * and closes this screen, while failure shows a toast and brings the form back.
 */
package pelnevex.ho.fti.iot.rogobaby;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdAuth;
import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdToken;
import pelnevex.ho.fti.iot.rogobaby.utils.DialogUtils;

public class ActivitySignIn extends AppCompatActivity {
    private TextView textViewMessage;
    private EditText editTextEmail, editTextPassword;
    private View viewFormSignIn, viewCorrectEmail, viewIncorrectEmail, viewCorrectPassword, viewIncorrectPassword,
            viewFormWaiting;

    private FptIdAuth fptIdAuth;
    private AlertDialog alertDialog;
    private Handler handler;
    /**
     * Shared by onClickSignIn, both login callbacks and onStop. Handler.removeCallbacks cancels
     * only a post made with this same instance, so the field must not be replaced while a timeout
     * may be pending.
     */
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // Bound to the main looper, so the timeout runnable runs on the UI thread, where it may
        // show the dialog.
        handler = new Handler(Looper.getMainLooper());
        // Shown when the login has not finished within the timeout
        runnable = () -> {
            alertDialog.show();
        };

        // The runnable above reads this field only when it runs, so building the dialog after the
        // lambda still works. The positive action is empty.
        alertDialog = DialogUtils.getDialogPositive(this, "Có lỗi",
                "Vui lòng kiểm tra lại thông tin đăng nhập hoặc xác nhận email đã đăng ký",
                () -> {
                    // do nothing
                });

        fptIdAuth = new FptIdAuth(this);

        textViewMessage = findViewById(R.id.df_textview_message);

        editTextEmail = findViewById(R.id.df_edittext_email);
        editTextPassword = findViewById(R.id.df_edittext_password);

        viewCorrectEmail = findViewById(R.id.view_rh_correct_email);
        viewIncorrectEmail = findViewById(R.id.view_rh_incorrect_email);

        viewCorrectPassword = findViewById(R.id.df_view_correct_password);
        viewIncorrectPassword = findViewById(R.id.df_view_incorrect_password);

        viewFormSignIn = findViewById(R.id.df_view_signin_form);
        viewFormWaiting = findViewById(R.id.df_view_form_waiting);

        // Validates only when the field loses focus (hasFocus is false). An empty field clears both
        // marks and the message instead of flagging an error.
        editTextEmail.setOnFocusChangeListener((view, hasFocus) -> {
            if(!hasFocus){
                if(editTextEmail.getText().toString().length() > 0){
                    if(isEmailValid(editTextEmail.getText().toString())){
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

    public void onClickSignIn(View view) {
        String password = editTextPassword.getText().toString();

        // Only the password is trimmed for this check. A password of only spaces counts as blank,
        // but a non-blank one is sent as typed. The email is checked only after the password
        // passes.
        if(password.trim().length() > 0){
            textViewMessage.setVisibility(View.GONE);
            viewIncorrectPassword.setVisibility(View.GONE);
            viewCorrectPassword.setVisibility(View.VISIBLE);

            String email = editTextEmail.getText().toString();

            // An empty email clears the marks and message and keeps the form without any error
            // text. An invalid email, by contrast, shows the message.
            if(email.length() > 0){
                if(isEmailValid(editTextEmail.getText().toString())){
                    // The form stays hidden until a login callback restores it or leaves the
                    // screen. The timeout runnable only shows the dialog and does not bring the
                    // form back.
                    viewFormSignIn.setVisibility(View.GONE);
                    viewFormWaiting.setVisibility(View.VISIBLE);

                    // Shows the error dialog after 10000 ms (10 s) unless it is removed first.
                    // An answer from the login or onStop removes it.
                    handler.postDelayed(runnable, 10000);

                    fptIdAuth.login(email, password, new FptIdAuth.OnLoginCallback() {
                        @Override
                        public void onLoginSuccess(FptIdToken fptIdToken) {
                            try{
                                // Cancels the pending timeout so the error dialog is not posted
                                // after the dashboard has been started.
                                handler.removeCallbacks(runnable);
                            } catch (Exception e){

                            }

                            startActivity(new Intent(ActivitySignIn.this, ActivityDashboard.class));
                            // Finishing removes the sign-in screen from the back stack, so going
                            // back from the dashboard does not return here.
                            finish();
                        }

                        @Override
                        public void onLoginFailure() {
                            // Failure cancels the timeout too, then restores the form with the
                            // fields still filled in so the user can retry.
                            handler.removeCallbacks(runnable);
                            Toast.makeText(ActivitySignIn.this, R.string.df_notify_signin_failure, Toast.LENGTH_SHORT).show();
                            viewFormSignIn.setVisibility(View.VISIBLE);
                            viewFormWaiting.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // For an invalid email this shows the same marks and message as the focus
                    // listener and keeps the form visible.
                    viewCorrectEmail.setVisibility(View.GONE);
                    viewIncorrectEmail.setVisibility(View.VISIBLE);
                    textViewMessage.setText(R.string.df_notify_please_input_correct_email);
                    textViewMessage.setVisibility(View.VISIBLE);
                    viewFormSignIn.setVisibility(View.VISIBLE);
                    viewFormWaiting.setVisibility(View.GONE);
                }
            } else {
                viewCorrectEmail.setVisibility(View.GONE);
                viewIncorrectEmail.setVisibility(View.GONE);
                textViewMessage.setVisibility(View.GONE);
                viewFormSignIn.setVisibility(View.VISIBLE);
                viewFormWaiting.setVisibility(View.GONE);
            }
        } else {
            // For a blank password this flags the password field and keeps the form visible. The
            // email is not examined in this case.
            viewIncorrectPassword.setVisibility(View.VISIBLE);
            viewCorrectPassword.setVisibility(View.GONE);
            textViewMessage.setText(R.string.df_notify_please_input_password);
            textViewMessage.setVisibility(View.VISIBLE);
            viewFormSignIn.setVisibility(View.VISIBLE);
            viewFormWaiting.setVisibility(View.GONE);
        }
    }

    /**
     * Opens sign-up on top of this screen without finishing it, so leaving sign-up by going back
     * returns here.
     */
    public void onClickSignUp(View view) {
        startActivity(new Intent(this, ActivitySignUp.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending timeout here stops the dialog from appearing while the activity is
        // stopped, for example if the user leaves the app during a login.
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e){

        }
    }
}
