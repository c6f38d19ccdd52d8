package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrelia.geoobjectmap.R.layout;
import com.lanrelia.geoobjectmap.R.string;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Login screen. It sends email and password to the login URL, stores the returned user id and
 * access token, and also starts registration and password-reset requests. Network work runs on a
 * single-thread executor, and all UI changes go back through runOnUiThread.
 */
public class AccountLoginActivity extends FragmentActivity
        implements ProgressDialogFragment.OnProgressCancelListener, TextInputDialogFragment.TextInputDialogFragmentListener, View.OnClickListener {

    // TAG_PROGRESS_DIALOG__COMMON : 일반 진행 대화상자(프로그레스 다이얼로그).(COMMON.)
    protected static final String TAG_PROGRESS_DIALOG__COMMON = "progress_dialog__common";


    // TAG_TEXT_INPUT_DIALOG__EMAIL_ADDRESS_FOR_PASSWORD_RESET : 비밀번호를 재설정할 이메일 주소(계정 아이디)를 입력하는 대화상자.(PASSWORD RESET.)
    protected static final String TAG_TEXT_INPUT_DIALOG__EMAIL_ADDRESS_FOR_PASSWORD_RESET = "text_input_dialog__email_address_for_password_reset";


    protected ToastHelper uiToast;
    protected EditText editText_emailAddress;
    protected EditText editText_password;

    protected FirebaseAnalytics mFirebaseAnalytics = null;


    /**
     * Removes the prebuilt common progress dialog. Tags other than TAG_PROGRESS_DIALOG__COMMON are
     * ignored. It is called from the worker thread's finally block, so it runs after success,
     * failure and cancellation alike.
     */
    protected void hideProgressDialog (final String tag) {
        // UI 작업은 UI 스레드 내에서만 가능하다.
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                switch(tag) {
                    case (TAG_PROGRESS_DIALOG__COMMON) :
                        // 프로그레스 다이얼로그를 제거한다.
                        if (progressDialog_common != null) {
                            // commitAllowingStateLoss lets this run after onSaveInstanceState
                            // without the IllegalStateException a plain commit would throw.
                            getSupportFragmentManager().beginTransaction().remove(progressDialog_common)
                                    .commitAllowingStateLoss();
                        }
                        break;
                }
            }
        });
    }

    protected void showErrorDialog (int errorMessageStringId) {
        showErrorDialog(getString(errorMessageStringId));
    }

    /**
     * Each call adds a new dialog under the same "error_dialog" tag, so repeated failures can
     * stack several dialogs.
     */
    protected void showErrorDialog (final String errorMessage) {
        // UI 작업은 UI 스레드 내에서만 가능하다.
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                SimpleDialogFragment alertDialog = SimpleDialogFragment.createWithTitleAndMessage(
                        getString(string.errorDialogTitle),
                        errorMessage);
                getSupportFragmentManager().beginTransaction()
                        .add(alertDialog, "error_dialog")
                        .commitAllowingStateLoss();
            }
        });
    }

    /**
     * Adds the one ProgressDialogFragment instance made in onCreate. Because the instance is
     * shared, login and password reset both show and hide the same dialog.
     */
    protected void showProgressDialog (final String tag) {
        // UI 작업은 UI 스레드 내에서만 가능하다.
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                switch(tag) {
                    case (TAG_PROGRESS_DIALOG__COMMON) :
                        // 프로그레스 다이얼로그를 띄운다.
                        if (progressDialog_common != null) {
                            getSupportFragmentManager().beginTransaction().add(progressDialog_common, tag)
                                    .commitAllowingStateLoss();
                        }
                        break;
                }
            }
        });
    }

    protected void showSimpleDialog (final String title, final String message, final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                SimpleDialogFragment messageDialog = SimpleDialogFragment.createWithTitleAndMessage(title, message);
                getSupportFragmentManager().beginTransaction().add(messageDialog, tag).commitAllowingStateLoss();
            }
        });
    }

    /**
     * Analytics is created only once, and only after the EULA is agreed. If agreement comes after
     * onCreate, the field stays null and onResume logs nothing until the activity is created
     * again.
     */
    protected void startFirebaseAnalyticsOnThisActivity () {
        // 최종 사용자 사용권 계약에 동의하지 않은 경우 Firebase Analytics 를 활성화해서는 안된다.
        if (((BaseMapApplication)getApplication()).isEulaAgreed() && mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
    }

    protected ExecutorService httpExecutor;
    protected Future<?> future_login;
    /**
     * The field text is read here on the UI thread, before submitting, so the worker never touches
     * the EditText views.
     */
    protected void login () {
        // 사용자가 입력한 정보를 읽어온다.
        final String emailAddress = editText_emailAddress.getText().toString();
        final String password = editText_password.getText().toString();

        // 이미 로그인 요청 작업이 진행 중이라면 취소한다.
        cancelFuture(future_login);
        // 이메일 주소와 비밀번호를 입력 받아 서버로 전송하여 로그인한다.
        future_login = httpExecutor.submit(new Runnable() {
            @Override
            public void run () {
                // HttpURLConnection 객체.
                HttpURLConnection conn = null;
                // 콘텐츠는 입력 스트림을 통해 수신한다.
                InputStream is = null;
                // The interrupt checks below use Thread.interrupted(), which also clears the flag.
                // A cancelled task shows the requestCanceled toast instead of a result.
                try {
                    // 스레드 인터럽트 상태 진단.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // 이제 서버와 연결을 시도한다.
                    // 프로그레스 다이얼로그를 띄워줘서 사용자에게 작업이 진행 중임을 알려준다.
                    showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);

                    // HTTP 요청.
                    Map<String, String> requestData = new HashMap<>();
                    // The key bytes are decoded as UTF-8 on every request. The
                    // UnsupportedEncodingException this declares is caught by the generic handler.
                    requestData.put("app_api_key",        new String(EncodedConstants.encodedKey, "UTF-8"));
                    requestData.put("server_api_version", "1");
                    requestData.put("app_identifier",     getPackageName());
                    // A NameNotFoundException here falls into the generic catch and shows the
                    // invalid-access error.
                    requestData.put("app_version",        getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
                    requestData.put("os_name",            "android");
                    // This sends the API level as a decimal string, e.g. "33".
                    requestData.put("os_version",         String.valueOf(Build.VERSION.SDK_INT));
                    requestData.put("device_name",        android.os.Build.MODEL);
                    // This sends the default locale's toString form, e.g. "ko_KR".
                    requestData.put("language",           Locale.getDefault().toString());
                    requestData.put("email_address",      emailAddress);
                    requestData.put("password",           password);
                    // 로그인 요청을 한다.
                    String targetUrl = ServerUrls.getLoginUrl(AccountLoginActivity.this);
                    MultipartUploader uploader = new MultipartUploader();
                    conn = uploader.upload(targetUrl, requestData);

                    // 입력 스트림을 생성한다.
                    is = conn.getInputStream();
                    // 서버 요청 처리 결과 값을 파싱한다.
                    JSONObject result = JsonStreamReader.readJsonObject(is);

                    // 스레드 인터럽트 상태 진단.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // 서버에서 보내온 결과를 파싱해서 성공 여부를 판단한다.
                    if ("success".equals(result.getString("status"))) {
                        // 로그인 요청이 성공했다면 계정 아이디(사용자 아이디)와 접근키를 수신한다.

                        String userId = result.getString("user_id");
                        String accessToken = result.getString("access_token");
                        // 응답받은 사용자 아이디와 접근키를 내부 저장소에 기록한다.
                        SharedPreferences storage = getSharedPreferences("map_account_system", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = storage.edit();
                        editor.putString("account_user_id",      userId);
                        editor.putString("account_access_token", accessToken);
                        // commit() writes synchronously on this worker thread, so the id and token
                        // are stored before finish() closes the screen.
                        editor.commit();

                        // 로그인에 성공한 경우 토스트를 보여준다.
                        uiToast.showToast(string.loginSucceeded, Toast.LENGTH_LONG);
                        // 로그인 액티비티를 종료한다.
                        finish();
                    } else {
                        // 로그인이 실패한 경우 에러 코드를 검사한다.
                        String errorCode = null;
                        if (result.has("error_code")) {
                            errorCode = result.getString("error_code");
                        }

                        // Error codes are matched exactly. An unlisted code, or a missing
                        // error_code (null), falls to the invalid-access message.
                        if ("server_maintenance".equals(errorCode)) {
                            showErrorDialog(string.errorServerMaintenance);
                        } else if ("invalid_access".equals(errorCode)) {
                            showErrorDialog(string.errorInvalidAccess);
                        } else if ("app_update_required".equals(errorCode)) {
                            showErrorDialog(string.errorAppUpdateRequired);
                        } else if ("insufficient_input_parameters".equals(errorCode)) {
                            showErrorDialog(string.errorInsufficientInputParameters);
                        } else if ("invalid_email_address".equals(errorCode)) {
                            // 유효하지 않은 이메일 주소 형식입니다.
                            showErrorDialog(string.errorInvalidEmailAddress);
                        } else if ("wrong_emai_address_or_password".equals(errorCode)) {
                            // 이메일 주소 또는 비밀번호가 올바르지 않습니다.
                            showErrorDialog(string.errorWrongEmailAddressOrPassword);
                        } else if ("account_not_confirmed".equals(errorCode)) {
                            // 아직 본인 확인이 이뤄지지 않은 계정입니다.
                            showErrorDialog(string.errorAccountNotConfirmed);
                        } else {
                            showErrorDialog(string.errorInvalidAccess);
                        }
                    }
                } catch (InterruptedException ie) {
                    // 스레드가 인터럽트되었음을 토스트로 알린다.
                    uiToast.showToast(string.requestCanceled, Toast.LENGTH_SHORT);
                } catch (MultipartUploader.UploadException ue) {
                    // 서버 연결시 예외가 발생했다면 연결 불안정을 알린다.
                    showErrorDialog(string.errorConnectionFailed);
                } catch (Exception e) {
                    // 그 외 일반적인 예외 처리.
                    showErrorDialog(string.errorInvalidAccess);
                } finally {
                    // 입력 스트림 해제.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ignore) {
                            // Exception ignored.
                        }
                    }
                    // 연결 해제.
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception ignore) {
                            // Exception ignored.
                        }
                    }

                    // 작업이 끝났으므로 프로그레스 다이얼로그를 없애준다.
                    hideProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
                }
            }
        });
    }

    /* 자손 액티비티의 실행 결과를 받을 콜백.*/
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // 이메일 주소가 넘어왔다면 화면에 보여줌.
        if (data != null && data.hasExtra("email_address")) {
            // Any child result carrying "email_address" fills the field, whatever the requestCode
            // or resultCode.
            String extractedEmailAddress = data.getStringExtra("email_address");
            editText_emailAddress.setText(extractedEmailAddress);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /* View.OnClickListener 인터페이스 구현 메서드.*/
    @Override
    public void onClick (View view) {
        int viewId = view.getId();

        if (ViewIds.buttonLogin == viewId) {
            // Login 버튼.
            login();
        } else if (ViewIds.buttonRegister == viewId) {
            // Register 버튼.
            Intent registrationIntent = new Intent(this, AccountRegistrationActivity.class);
            // The request code 101 is not checked in onActivityResult. Only the "email_address"
            // extra matters there.
            startActivityForResult(registrationIntent, 101);
        } else if (ViewIds.buttonPasswordReset == viewId) {
            // Forgot password 버튼.
            // 이메일 주소를 입력 받는 다이얼로그를 띄운다.
            String emailAddressContextMessage = getString(string.passwordResetEmailAddressPrompt);
            // The entered address comes back through onTextInput under the tag used in the add
            // call below.
            TextInputDialogFragment emailAddressInputDialog = TextInputDialogFragment.newInstance(emailAddressContextMessage);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(emailAddressInputDialog, TAG_TEXT_INPUT_DIALOG__EMAIL_ADDRESS_FOR_PASSWORD_RESET)
                    .commitAllowingStateLoss();
        }
    }

    /* 공통 프로그레스 다이얼로그.*/
    protected ProgressDialogFragment progressDialog_common;
    /**
     * Cancels with interruption only when the future exists and has not finished. A null future,
     * such as before the first request, is ignored.
     */
    public void cancelFuture (Future<?> future) {
        if (future != null) {
            if (!future.isCancelled() && !future.isDone()) {
                future.cancel(true);
            }
        }
    }

    /* 액티비티 오버라이드 메서드.*/
    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout.activityAccountLogin);

        // 쓰레드 스케쥴러 생성.
        httpExecutor = Executors.newSingleThreadExecutor();

        // 프로그레스 다이얼로그 미리 만들고 가둠.
        progressDialog_common = ProgressDialogFragment.create(this, getString(string.progressMessage));
        // The progress dialog cannot be dismissed by the user, so onProgressCancel is never the
        // way a request ends.
        progressDialog_common.setCancelable(false);
        // One restored after re-creation belongs to a request onDestroy cancelled, and
        // hideProgressDialog removes only the new instance: it goes now.
        Fragment restoredProgressDialog = getSupportFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG__COMMON);
        if (restoredProgressDialog != null) getSupportFragmentManager().beginTransaction().remove(restoredProgressDialog).commitAllowingStateLoss();

        // 토스트 팝업을 보여주기 위한 객체를 생성한다.
        uiToast = new ToastHelper(this);

        // 이메일 주소를 입력받는 텍스트 필드.
        editText_emailAddress = (EditText) findViewById(ViewIds.editTextEmailAddress);
        // 비밀번호를 입력받는 텍스트 필드.
        editText_password = (EditText) findViewById(ViewIds.editTextPassword);
        // 로그인 버튼.
        Button button_login = (Button) findViewById(ViewIds.buttonLogin);
        button_login.setOnClickListener(this);
        // 회원 가입 버튼.
        Button button_register = (Button) findViewById(ViewIds.buttonRegister);
        button_register.setOnClickListener(this);
        // 비밀번호 찾기 버튼.
        Button button_passwordReset = (Button) findViewById(ViewIds.buttonPasswordReset);
        button_passwordReset.setOnClickListener(this);

        // 파이어베이스 사용량 분석 시작.
        startFirebaseAnalyticsOnThisActivity();
    }

    @Override
    protected void onDestroy () {
        // Pending requests are interrupted before the executor is shut down. shutdownNow
        // interrupts any running task again and drops queued ones.
        super.onDestroy();

        // 진행 중이던 쓰레드 전부 취소.
        cancelFuture(future_login);
        cancelFuture(future_passwordReset);
        // 쓰레드 스케쥴러 종료.
        httpExecutor.shutdownNow();
    }

    @Override
    protected void onResume () {
        super.onResume();

        // 최종 사용자 사용권 계약에 동의한 경우에만 Firebase Analytics 정보를 보낸다.
        if (((BaseMapApplication)getApplication()).isEulaAgreed()) {
            if (mFirebaseAnalytics != null) {
                // Firebase Analytics 정보 수집.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Account_Login_Screen");
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
            }
        }
    }

    @Override
    public void onProgressCancel (final String tag) {
        // 아무 작업도 하지 않는다.
    }

    protected Future<?> future_passwordReset;
    /**
     * Same flow as login, without a password and with a different URL and error set. On success a
     * message dialog is shown and the screen stays open.
     */
    protected void resetPassword (final String emailAddress) {
        // 이미 비밀번호 재설정 요청 작업이 진행 중이라면 취소한다.
        cancelFuture(future_passwordReset);
        // 입력받은 이메일 주소로 비밀번호 재설정을 요청한다.
        future_passwordReset = httpExecutor.submit(new Runnable() {
            @Override
            public void run () {
                // HttpURLConnection 객체.
                HttpURLConnection conn = null;
                // 콘텐츠는 입력 스트림을 통해 수신한다.
                InputStream is = null;
                try {
                    // 스레드 인터럽트 상태 진단.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // 이제 서버와 연결을 시도한다.
                    // 프로그레스 다이얼로그를 띄워줘서 사용자에게 작업이 진행 중임을 알려준다.
                    showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);

                    // HTTP 요청.
                    Map<String, String> requestData = new HashMap<>();
                    requestData.put("app_api_key",        new String(EncodedConstants.encodedKey, "UTF-8"));
                    requestData.put("server_api_version", "1");
                    requestData.put("app_identifier",     getPackageName());
                    requestData.put("app_version",        getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
                    requestData.put("os_name",            "android");
                    requestData.put("os_version",         String.valueOf(Build.VERSION.SDK_INT));
                    requestData.put("device_name",        android.os.Build.MODEL);
                    requestData.put("language",           Locale.getDefault().toString());
                    requestData.put("email_address",      emailAddress);
                    // 비밀번호 재설정 요청을 한다.
                    String targetUrl = ServerUrls.getPasswordResetUrl(AccountLoginActivity.this);
                    MultipartUploader uploader = new MultipartUploader();
                    conn = uploader.upload(targetUrl, requestData);

                    // 입력 스트림을 생성한다.
                    is = conn.getInputStream();
                    // 서버 요청 처리 결과 값을 파싱한다.
                    JSONObject result = JsonStreamReader.readJsonObject(is);

                    // 스레드 인터럽트 상태 진단.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // 성공 여부를 판단한다.
                    if ("success".equals(result.getString("status"))) {
                        // 비밀번호 재설정 메일이 발송되었음을 알린다.
                        showSimpleDialog(getString(string.passwordResetEmailSentTitle), getString(string.passwordResetEmailSentMessage), "dialog_password_changing_email_has_been_sent");
                    } else {
                        // 요청에 실패한 경우 에러 코드를 검사한다.
                        String errorCode = null;
                        if (result.has("error_code")) {
                            errorCode = result.getString("error_code");
                        }

                        // As with login, an unknown or missing error code shows the invalid-access
                        // message.
                        if ("server_maintenance".equals(errorCode)) {
                            showErrorDialog(string.errorServerMaintenance);
                        } else if ("invalid_access".equals(errorCode)) {
                            showErrorDialog(string.errorInvalidAccess);
                        } else if ("app_update_required".equals(errorCode)) {
                            showErrorDialog(string.errorAppUpdateRequired);
                        } else if ("insufficient_input_parameters".equals(errorCode)) {
                            showErrorDialog(string.errorInsufficientInputParameters);
                        } else if ("invalid_email_address".equals(errorCode)) {
                            // 유효하지 않은 이메일 주소 형식입니다.
                            showErrorDialog(string.errorInvalidEmailAddress);
                        } else if ("email_address_not_registered".equals(errorCode)) {
                            showErrorDialog(string.errorEmailAddressNotRegistered);
                        } else if ("account_not_confirmed".equals(errorCode)) {
                            // 아직 본인 확인이 이뤄지지 않은 계정입니다.
                            showErrorDialog(string.errorAccountNotConfirmed);
                        } else {
                            showErrorDialog(string.errorInvalidAccess);
                        }
                    }
                } catch (InterruptedException ie) {
                    // 스레드가 인터럽트되었음을 토스트로 알린다.
                    uiToast.showToast(string.requestCanceled, Toast.LENGTH_SHORT);
                } catch (MultipartUploader.UploadException ue) {
                    // 서버 연결시 예외가 발생했다면 연결 불안정을 알린다.
                    showErrorDialog(string.errorConnectionFailed);
                } catch (Exception e) {
                    // 그 외 일반적인 예외 처리.
                    showErrorDialog(string.errorInvalidAccess);
                } finally {
                    // 입력 스트림 해제.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ignore) {
                            // Exception ignored.
                        }
                    }
                    // 연결 해제.
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception ignore) {
                            // Exception ignored.
                        }
                    }

                    // 작업이 끝났으므로 프로그레스 다이얼로그를 없애준다.
                    hideProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
                }
            }
        });
    }

    /* TextInputDialogFragment.TextInputDialogFragmentListener 인터페이스 구현 메서드.*/
    // 사용자가 텍스트 입력을 취소했을 때.
    @Override
    public void onTextInputCanceled (String tag) {
        // 전혀 신경안써도 됨..
    }

    // 사용자가 텍스트를 입력했을 때.
    @Override
    public void onTextInput (String tag, String text, Serializable context) {
        // Only the password-reset dialog's tag starts a request. The text is passed unchecked, so
        // an empty address still goes to the server.
        if (TAG_TEXT_INPUT_DIALOG__EMAIL_ADDRESS_FOR_PASSWORD_RESET.equals(tag)) {
            // 비밀번호를 재설정할 이메일 주소를 등록함.
            resetPassword(text);
        }
    }
}
