/*
 * Lets a user create an account: the register button checks the password locally, then a single
 * background thread sends the email address, password and device details as a multipart request
 * and reads a JSON reply. Results reach the screen through runOnUiThread, as a progress dialog, an
 * error dialog, a toast or a success dialog. On success the activity's result is set to RESULT_OK
 * with the address as an extra, and dismissing the success dialog finishes the activity. onDestroy
 * cancels the request and stops the thread.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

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

public class AccountRegistrationActivity extends FragmentActivity implements ProgressDialogFragment.OnProgressCancelListener, TextInputDialogFragment.TextInputDialogFragmentListener, SimpleDialogFragment.SimpleDialogFragmentInterface, View.OnClickListener {

	protected ProgressDialogFragment progressDialog_common;
	protected ExecutorService httpExecutor;
	/**
	 * Latest registration task; a new click interrupts any unfinished one before submitting again.
	 */
	protected Future<?> future_registerAccount;

	protected ToastHelper uiToast;

	protected EditText editText_emailAddress;
	protected EditText editText_password;

	protected FirebaseAnalytics mFirebaseAnalytics = null;

	protected static final String TAG_PROGRESS_DIALOG__COMMON = "progress_dialog__common";
	protected static final String TAG_SIMPLE_DIALOG__SUCCESS = "simple_dialog__success";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds2.accountRegistration);
		httpExecutor = Executors.newSingleThreadExecutor();
		// Created once and reused for every request; hideProgressDialog removes this exact
		// instance.
		progressDialog_common = ProgressDialogFragment.newInstance(this, getString(AppResourceIds.progressDialogMessage));
		progressDialog_common.setCancelable(false);
		// One restored after re-creation belongs to a request onDestroy cancelled, and
		// hideProgressDialog removes only the new instance: it goes now.
		Fragment restoredProgressDialog = getSupportFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG__COMMON);
		if (restoredProgressDialog != null) getSupportFragmentManager().beginTransaction().remove(restoredProgressDialog).commitAllowingStateLoss();
		uiToast = new ToastHelper(this);

		editText_emailAddress = findViewById(ViewIds.emailAddressEditText);
		editText_password = findViewById(ViewIds.passwordEditText);
		findViewById(ViewIds.registerButton).setOnClickListener(this);

		startFirebaseAnalyticsOnThisActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption trips the worker's interrupted checks, and shutdownNow also
		// interrupts a running task and lets no queued one start.
		cancelFuture(future_registerAccount);
		httpExecutor.shutdownNow();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Screen views are logged only when the EULA was agreed and the analytics instance was
		// created in onCreate; if the instance is still null, nothing is logged.
		if (((BaseMapApplication) getApplication()).isEulaAgreed()) {
			if (mFirebaseAnalytics != null) {
				Bundle event = new Bundle();
				event.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Account_Registration_Screen");
				event.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, event);
			}
		}
	}

	@Override public void onClick(View v) {
		final int id = v.getId();

		if (id == ViewIds.registerButton) {
			registerAccount();
		}
	}

	/**
	 * Required by the dialog listener interfaces; this screen opens no text-input dialog and its
	 * progress dialog is not cancelable, so these do nothing.
	 */
	@Override
	public void onTextInput(String dialogTag, String input, Serializable dialogOption) {
	}

	@Override
	public void onTextInputCanceled(String dialogTag) {
	}

	@Override
	public void onProgressCancel(String tag) {
	}

	@Override
	public void onDismissSimpleDialogFragment(String tag) {
		// Only the success dialog closes the screen; dismissing an error dialog leaves the form
		// open for another try.
		if (TAG_SIMPLE_DIALOG__SUCCESS.equals(tag)) {
			finish();
		}
	}

	protected void registerAccount() {
		final String emailAddress = editText_emailAddress.getText().toString();
		final String password = editText_password.getText().toString();

		// Example: a 7-character password stops here with the message formatted with "8", and
		// nothing is sent.
		if (password.length() < 8) {
			showErrorDialog(getString(AppResourceIds.passwordMinLengthError, String.valueOf(8)));
			return;
		}

		// Every character must be printable ASCII, space through tilde; "pässwort1" fails on the
		// ä, and a tab or newline fails too.
		if (!password.matches("^[ -~]+$")) {
			showErrorDialog(AppResourceIds.passwordInvalidCharactersError);
			return;
		}

		cancelFuture(future_registerAccount);
		future_registerAccount = httpExecutor.submit(new Runnable() {
			@Override public void run() {
				InputStream httpInputStream = null;
				HttpURLConnection urlConnection = null;
				try {
					// A task cancelled while still queued stops here, before the progress dialog
					// or any network call.
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}

					showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);

					Map<String, String> params = new HashMap<>();
					// The key bytes are decoded as UTF-8 text; an unsupported-encoding error lands
					// in the generic catch.
					params.put("app_api_key", new String(EncodedConstants.encodedKey, "UTF-8"));
					params.put("server_api_version", "1");
					params.put("app_identifier", getPackageName());
					params.put("app_version", getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
					params.put("os_name", "android");
					params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
					params.put("device_name", android.os.Build.MODEL);
					params.put("language", Locale.getDefault().toString());
					params.put("email_address", emailAddress);
					params.put("password", password);

					String url = ServerUrls.getRegisterUrl(AccountRegistrationActivity.this);
					urlConnection = new MultipartUploader().upload(url, params);

					httpInputStream = urlConnection.getInputStream();
					JSONObject response = JsonStreamReader.readJsonObject(httpInputStream);

					// Checked again after the reply is read, so a request cancelled mid-flight
					// shows the canceled toast instead of its result.
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}

					// A reply without a "status" key makes getString throw a JSONException, which
					// the generic catch reports as invalid access.
					if ("success".equals(response.getString("status"))) {
						String title = getString(AppResourceIds.registrationSuccessTitle);
						String message = getString(AppResourceIds.registrationSuccessMessage, "accounts@app-service.example");
						showSimpleDialog(title, message, TAG_SIMPLE_DIALOG__SUCCESS);
						Intent data = new Intent();
						data.putExtra("email_address", emailAddress);
						// The address goes back to the caller as an extra; the activity itself
						// finishes only when the success dialog is dismissed.
						setResult(Activity.RESULT_OK, data);

					} else {

						// Stays null when the reply has no error_code, so it falls through to the
						// final else.
						String errorCode = null;
						if (response.has("error_code")) {
							errorCode = response.getString("error_code");
						}
						if ("server_maintenance".equals(errorCode)) {
							showErrorDialog(AppResourceIds.serverMaintenanceError);
						} else if ("invalid_access".equals(errorCode)) {
							showErrorDialog(AppResourceIds.invalidAccessError);
						} else if ("app_update_required".equals(errorCode)) {
							showErrorDialog(AppResourceIds.appUpdateRequiredError);
						} else if ("insufficient_input_parameters".equals(errorCode)) {
							showErrorDialog(AppResourceIds.insufficientInputError);
						} else if ("invalid_email_address".equals(errorCode)) {
							showErrorDialog(AppResourceIds.invalidEmailAddressError);
						} else if ("email_address_already_registered".equals(errorCode)) {
							showErrorDialog(AppResourceIds.emailAlreadyRegisteredError);
						} else {
							// Unknown codes are shown as invalid access, the same as a reply with
							// no code.
							showErrorDialog(AppResourceIds.invalidAccessError);
						}
					}

				} catch (InterruptedException e) {
					uiToast.showToast(AppResourceIds.canceledMessage, Toast.LENGTH_SHORT);
				} catch (MultipartUploader.UploadException e) {
					showErrorDialog(AppResourceIds.uploadError);
				} catch (Exception e) {
					showErrorDialog(AppResourceIds.invalidAccessError);
				} finally {
					if (httpInputStream != null) {
						try { httpInputStream.close(); } catch (Exception ignored) {}
					}
					if (urlConnection != null) {
						try { urlConnection.disconnect(); } catch (Exception ignored) {}
					}
					// Runs on every path, cancellation included; its removal is posted through
					// runOnUiThread after the add posted by showProgressDialog.
					hideProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
				}
			}
		});
	}

	protected void hideProgressDialog(final String tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the common tag is handled; any other tag does nothing.
				switch (tag) {
					case TAG_PROGRESS_DIALOG__COMMON:
						if (progressDialog_common != null) {
							// commitAllowingStateLoss lets the removal go through even after the
							// activity has saved its state, as when the reply arrives while the
							// screen is stopped.
							getSupportFragmentManager().beginTransaction().remove(progressDialog_common).commitAllowingStateLoss();
						}
						break;
				}
			}
		});
	}

	protected void showErrorDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SimpleDialogFragment errorDialog = SimpleDialogFragment.createWithTitleAndMessage(getString(AppResourceIds.errorDialogTitle), message);
				// Each call adds a new dialog under the same tag, so several errors can be on
				// screen at once.
				getSupportFragmentManager().beginTransaction().add(errorDialog, "error_dialog").commitAllowingStateLoss();
			}
		});
	}

	protected void showErrorDialog(int resId) {
		showErrorDialog(getString(resId));
	}

	protected void showProgressDialog(final String name) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (name) {
					case TAG_PROGRESS_DIALOG__COMMON:
						if (progressDialog_common != null) {
							getSupportFragmentManager().beginTransaction().add(progressDialog_common, name).commitAllowingStateLoss();
						}
						break;
				}
			}
		});
	}

	protected void showSimpleDialog(final String title, final String message, final String tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SimpleDialogFragment dialog = SimpleDialogFragment.createWithTitleAndMessage(title, message);
				getSupportFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
			}
		});
	}

	public void cancelFuture(Future<?> future) {
		// Null, cancelled or finished futures are left alone; cancel(true) interrupts the worker
		// thread if the task is running.
		if (future != null && !future.isCancelled() && !future.isDone()) {
			future.cancel(true);
		}
	}

	protected void startFirebaseAnalyticsOnThisActivity() {
		// The analytics instance is created only once the EULA has been agreed.
		if (((BaseMapApplication) getApplication()).isEulaAgreed()) {
			if (mFirebaseAnalytics == null) {
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			}
		}
	}
}
