/*
 * Shows the signed-in user's account screen and runs five account requests against the server:
 * load account info, log out, change the email address, start a password change, and delete the
 * account. Button clicks open chains of yes/no and text-input dialogs, and their callbacks, keyed
 * by fragment tag, end in one of the request methods. Each request is a Runnable on one
 * single-thread executor that posts a multipart form, reads a JSON reply and reports back through
 * dialogs or toasts. The email address loaded by getAccountInfo is kept in currentEmailAddress,
 * and the change and delete requests need it; when it is empty they reload it instead of sending.
 */
package com.lanrelia.geoobjectmap;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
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

/**
 * Acts as the listener for its own buttons and for every dialog it opens. The callbacks tell
 * dialogs apart only by the tag string each one was added under, so a tag passed to add() must
 * match a constant checked in the callbacks.
 */
public class AccountInformationActivity extends FragmentActivity implements View.OnClickListener,
		TextInputDialogFragment.TextInputDialogFragmentListener,
		YesNoDialogFragment.YesNoDialogListener, SimpleDialogFragment.SimpleDialogFragmentInterface,
		ProgressDialogFragment.OnProgressCancelListener {
	/**
	 * Tag of the shared progress dialog. showProgressDialog and hideProgressDialog act only on
	 * this tag, and onCreate removes any fragment restored under it.
	 */
	protected static final String TAG_PROGRESS_DIALOG__COMMON = "progress_dialog__common";
	protected static final String TAG_TEXT_INPUT_DIALOG__INPUT_EMAIL_ADDRESS_TO_CHANGE = "text_input_dialog__input_email_address_to_change";
	protected static final String TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_CHANGE_EMAIL_ADDRESS = "text_Input_dialog__input_password_to_change_email_address";
	protected static final String TAG_YES_NO_DIALOG__CONFIRM_CHANGING_PASSWORD = "yes_no_dialog__confirm_changing_password";
	protected static final String TAG_YES_NO_DIALOG__CONFIRM_DELETING_ACCOUNT = "yes_no_dialog__confirm_deleting_account";
	protected static final String TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_DELETE_ACCOUNT = "text_input_dialog__input_password_to_delete_account";
	/**
	 * Closing a simple dialog added under this tag finishes the activity. It is used after account
	 * deletion, after a rejected access token and when no session is stored.
	 */
	protected static final String TAG_SIMPLE_DIALOG__FINISH_THIS_ACTIVITY = "simple_dialog__finish_this_activity";
	/**
	 * Closing a simple dialog added under this tag runs logout; it is used when the server reports
	 * that the account is not found.
	 */
	protected static final String TAG_SIMPLE_DIALOG__FORCE_LOGOUT = "simple_dialog__force_logout";
	/**
	 * One worker thread, so requests run strictly one after another in submit order, and a new
	 * request waits behind any that is running.
	 */
	protected ExecutorService httpExecutor;
	/**
	 * One instance is reused by every request: it is added on show and removed on hide, and
	 * onCreate makes it non-cancelable.
	 */
	protected ProgressDialogFragment progressDialog_common;
	protected ToastHelper uiToast;
	protected TextView textView_emailAddress, textView_password;
	/**
	 * One handle per request kind, so starting a request cancels only the earlier request of the
	 * same kind; onDestroy cancels all five.
	 */
	protected Future<?> future_getAccountInfo, future_logout, future_changeEmailAddress, future_changePassword,
		future_deleteAccount;
	/**
	 * Written only on the UI thread after a successful account-info reply and null until then.
	 * While it is empty, changePassword and the change-email and delete flows show an error and
	 * reload instead of sending.
	 */
	protected String currentEmailAddress;
	/**
	 * Stays null unless the EULA was agreed when onCreate ran; onResume logs nothing while it is
	 * null.
	 */
	protected FirebaseAnalytics mFirebaseAnalytics = null;

	@Override
	public void onClick(View v) {
		// Logout needs no confirmation. Password change and deletion first go through a yes/no
		// dialog, and the email change starts by asking for the password.
		if(ViewIds.buttonLogout == v.getId()) {
			logout();
		} else if(ViewIds.buttonChangeEmailAddress == v.getId()) {
			// email address to change
			TextInputDialogFragment dialog = TextInputDialogFragment.newInstanceWithInputType(
					getString(AppResourceIds.promptInputPassword), InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_VARIATION_PASSWORD, null);
			// commitAllowingStateLoss adds the dialog even if the activity state has already been
			// saved.
			getSupportFragmentManager().beginTransaction().add(dialog,
					TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_CHANGE_EMAIL_ADDRESS).commitAllowingStateLoss();
		} else if(ViewIds.buttonChangePassword == v.getId()) {
			String title = getString(AppResourceIds.titleConfirmChangingPassword);
			String message = getString(AppResourceIds.messageConfirmChangingPassword);
			// The dialog gets this activity directly as its listener, so onYesNoDialogYes receives
			// the answer together with the tag below.
			YesNoDialogFragment dialog = new YesNoDialogFragment(title, message, this);
			getSupportFragmentManager().beginTransaction().add(dialog,
					TAG_YES_NO_DIALOG__CONFIRM_CHANGING_PASSWORD).commitAllowingStateLoss();
		} else if(ViewIds.buttonDeleteAccount == v.getId()) {
			String title = getString(AppResourceIds.titleConfirmDeletingAccount);
			String message = getString(AppResourceIds.messageConfirmDeletingAccount);
			YesNoDialogFragment dialog = new YesNoDialogFragment(title, message, this);
			getSupportFragmentManager().beginTransaction().add(dialog,
					TAG_YES_NO_DIALOG__CONFIRM_DELETING_ACCOUNT).commitAllowingStateLoss();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds2.layoutAccountInformation);
		// Created before onStart submits the first getAccountInfo request; onDestroy shuts it
		// down.
		httpExecutor = Executors.newSingleThreadExecutor();
		progressDialog_common = ProgressDialogFragment.newInstance(this, getString(AppResourceIds.messageProcessing));
		// Not cancelable, so the dialog stays until hideProgressDialog removes it.
		progressDialog_common.setCancelable(false);
		// One restored after re-creation belongs to a request onDestroy cancelled, and
		// hideProgressDialog removes only the new instance: it goes now.
		Fragment restoredProgressDialog = getSupportFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG__COMMON);
		if (restoredProgressDialog != null) getSupportFragmentManager().beginTransaction().remove(restoredProgressDialog).commitAllowingStateLoss();
		uiToast = new ToastHelper(this);
		textView_emailAddress = findViewById(ViewIds.textViewEmailAddress);
		textView_password = findViewById(ViewIds.textViewPassword);
		findViewById(ViewIds.buttonChangeEmailAddress).setOnClickListener(this);
		findViewById(ViewIds.buttonChangePassword).setOnClickListener(this);
		findViewById(ViewIds.buttonLogout).setOnClickListener(this);
		findViewById(ViewIds.buttonDeleteAccount).setOnClickListener(this);
		// Placeholders until getAccountInfo succeeds and fills in the address and a masked
		// password.
		textView_emailAddress.setText("...");
		textView_password.setText("...");
		// Called once per creation, so if the EULA is agreed later, analytics stays off until the
		// activity is created again.
		startFirebaseAnalyticsOnThisActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts a running request, which then ends at its next
		// Thread.interrupted check or in an exception. shutdownNow afterwards also drops requests
		// still waiting in the queue.
		cancelFuture(future_getAccountInfo);
		cancelFuture(future_logout);
		cancelFuture(future_changeEmailAddress);
		cancelFuture(future_changePassword);
		cancelFuture(future_deleteAccount);
		httpExecutor.shutdownNow();
	}

	@Override
	public void onDismissSimpleDialogFragment(String tag) {
		// Only the two tags below do anything; other simple dialogs, such as the success messages
		// of the email and password changes, just close.
		if(TAG_SIMPLE_DIALOG__FINISH_THIS_ACTIVITY.equals(tag)) {
			finish();
		} else if(TAG_SIMPLE_DIALOG__FORCE_LOGOUT.equals(tag)) {
			logout();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// analytics was started only if the EULA was agreed at creation, and the EULA flag is
		// checked again here before each screen-view event.
		if(((BaseMapApplication)getApplication()).isEulaAgreed() && (mFirebaseAnalytics != null)) {
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Account_Information_Screen");
			params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including a return from the background, so the shown address is
		// refreshed each time; getAccountInfo cancels a load that is still running.
		getAccountInfo();
	}

	@Override
	public void onTextInput(String tag, String resultString, Serializable requestData) {
		// Second step of the email change: the password just typed is handed to the new dialog as
		// its request data, and the next callback reads it back from requestData as the current
		// password.
		if(TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_CHANGE_EMAIL_ADDRESS.equals(tag)) {
			TextInputDialogFragment dialog = TextInputDialogFragment.newInstanceWithInputType(
					getString(AppResourceIds.promptInputNewEmailAddress), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
					resultString);
			getSupportFragmentManager().beginTransaction().add(dialog,
					TAG_TEXT_INPUT_DIALOG__INPUT_EMAIL_ADDRESS_TO_CHANGE).commitAllowingStateLoss();
		} else if(TAG_TEXT_INPUT_DIALOG__INPUT_EMAIL_ADDRESS_TO_CHANGE.equals(tag)) {
			// Here resultString is the new address and requestData is the password from the
			// previous step; the cast expects a String there.
			changeEmailAddress(currentEmailAddress, (String)requestData, resultString);
		} else if(TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_DELETE_ACCOUNT.equals(tag)) {
			// Sends the address loaded by getAccountInfo, not anything the user typed, so an empty
			// one makes deleteAccount reload instead of sending.
			deleteAccount(currentEmailAddress, resultString);
		}
	}

	/**
	 * Cancelling any text dialog simply ends its flow, because nothing has been sent yet.
	 */
	@Override
	public void onTextInputCanceled(String tag) {

	}

	@Override
	public void onYesNoDialogNo(YesNoDialogFragment dialog,String tag) {

	}

	@Override
	public void onYesNoDialogYes(YesNoDialogFragment dialog, String tag) {
		// Only these two tags lead anywhere; a yes under any other tag does nothing.
		if(TAG_YES_NO_DIALOG__CONFIRM_CHANGING_PASSWORD.equals(tag)) {
			changePassword();
		} else if(TAG_YES_NO_DIALOG__CONFIRM_DELETING_ACCOUNT.equals(tag)) {
			// Deletion asks for the password only after the yes, and onTextInput sends it when
			// this tag comes back.
			TextInputDialogFragment dialogFragment = TextInputDialogFragment.newInstanceWithInputType(
					getString(AppResourceIds.promptInputPassword), InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_VARIATION_PASSWORD, null);
			getSupportFragmentManager().beginTransaction().add(dialogFragment,
					TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_DELETE_ACCOUNT).commitAllowingStateLoss();
		}
	}

	@Override
	public void onProgressCancel(String tag) {

	}

	/**
	 * Leaves null, cancelled and finished futures alone. cancel(true) keeps a task that is still
	 * queued from ever running, and interrupts the thread of a task that is running.
	 */
	public void cancelFuture(Future<?> future) {
		if((future != null) && (!future.isCancelled()) && (!future.isDone())) {
			future.cancel(true);
		}
	}

	/**
	 * Both checks run on the calling thread. With no loaded address it shows an error and reloads;
	 * with an empty new address it shows an error only. Neither case reaches the server, and the
	 * password is not checked here.
	 */
	protected void changeEmailAddress(final String currentEmailAddress, final String currentUserPassword,
			final String newEmailAddress) {
		if(TextUtils.isEmpty(currentEmailAddress)) {
			showErrorDialog(AppResourceIds.errorUnexpected);
			getAccountInfo();
			return;
		}
		if(TextUtils.isEmpty(newEmailAddress)) {
			showErrorDialog(AppResourceIds.errorInsufficientInput);
			return;
		}
		// Any earlier email-change request still pending is cancelled before the new one is
		// queued.
		cancelFuture(future_changeEmailAddress);
		future_changeEmailAddress = httpExecutor.submit(new Runnable() {
			@Override
			public void run() {
				String errorCode;
				HttpURLConnection connection = null;
				InputStream is = null;
				try {
					// Checked before any UI or network work, so a request cancelled just as it
					// starts shows only the cancel toast, and the finally block still posts the
					// removal of the progress dialog.
					if(Thread.interrupted()) throw new InterruptedException();
					// The add is posted to the UI thread, and the finally block always posts the
					// matching removal.
					showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
					Map<String, String> multiparts = new HashMap<>();
					// Fields sent with every request: the API key bytes read as UTF-8, API version
					// "1", the package name and version name, "android", the SDK level number, the
					// device model and the default locale string, for example en_US.
					multiparts.put("app_api_key", new String(EncodedConstants.encodedKey, "UTF-8"));
					multiparts.put("server_api_version", "1");
					multiparts.put("app_identifier", getPackageName());
					multiparts.put("app_version", getPackageManager().getPackageInfo(
							getApplicationContext().getPackageName(), 0).versionName);
					multiparts.put("os_name", "android");
					multiparts.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
					multiparts.put("device_name", Build.MODEL);
					multiparts.put("language", Locale.getDefault().toString());
					multiparts.put("email_address", currentEmailAddress);
					multiparts.put("password", currentUserPassword);
					multiparts.put("new_email_address", newEmailAddress);
					String serverUrl = ServerUrls.getChangeEmailAddressUrl(AccountInformationActivity.this);
					MultipartUploader uploader = new MultipartUploader();
					// The uploader returns the open connection, and getInputStream reads the reply
					// body. An UploadException from the upload is reported below as a connection
					// failure.
					connection = uploader.upload(serverUrl, multiparts);
					is = connection.getInputStream();
					// A reply without "status" makes getString throw, and the generic catch turns
					// that into the unexpected-error dialog.
					JSONObject jResp = JsonStreamReader.readJsonObject(is);
					// A second check after the reply is read: a request cancelled while it waited
					// shows the cancel toast instead of the server's result.
					if(Thread.interrupted()) throw new InterruptedException();
					// Only status "success" counts; any other status is sorted by the error_code
					// table below.
					if("success".equals(jResp.getString("status"))) {
						String title = getString(AppResourceIds.titleConfirmationEmailSent);
						String message = getString(AppResourceIds.messageChangeEmailConfirmationSent, "accounts@service.example");
						showSimpleDialog(title, message, "simple_dialog__successful_sending_of_confirmation_email_to_change_email_address");
					} else {
						// errorCode stays null when the key is absent, so no branch matches and
						// the unexpected-error dialog appears. For example,
						// {"status":"error","error_code":"email_address_already_registered"}
						// selects errorEmailAddressAlreadyRegistered.
						errorCode = null;
						if(jResp.has("error_code")) {
							errorCode = jResp.getString("error_code");
						}
						if("server_maintenance".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorServerMaintenance);
						} else if("invalid_access".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorUnexpected);
						} else if("app_update_required".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorAppUpdateRequired);
						} else if("insufficient_input_parameters".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorInsufficientInput);
						} else if("invalid_email_address".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorInvalidEmailAddress);
						} else if("wrong_emai_address_or_password".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorWrongEmailAddressOrPassword);
							// This code also triggers a reload of the account info, which
							// refreshes currentEmailAddress.
							getAccountInfo();
						} else if("email_address_already_registered".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorEmailAddressAlreadyRegistered);
						} else if("account_not_confirmed".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorAccountNotConfirmed);
						} else {
							showErrorDialog(AppResourceIds.errorUnexpected);
						}
					}
				} catch(InterruptedException e) {
					// Reached from either interruption check; the cancel toast is shown through
					// uiToast.
					uiToast.showToast(AppResourceIds.messageCanceled, Toast.LENGTH_SHORT);
				} catch(MultipartUploader.UploadException e) {
					showErrorDialog(AppResourceIds.errorConnectionFailed);
				} catch(Exception e) {
					showErrorDialog(AppResourceIds.errorUnexpected);
				} finally {
					// The stream and connection are closed with errors ignored, and the progress
					// dialog is removed on every path, including cancel and error.
					if(is != null) try{ is.close(); } catch(Exception ignore){}
					if(connection != null) try{ connection.disconnect(); } catch(Exception ignore){}
					hideProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
				}
			}
		});
	}

	protected void changePassword() {
		// Copied into a final local because the Runnable reads it later on the worker thread; a
		// reload that changes the field meanwhile does not affect this request.
		final String currentEmailAddress = this.currentEmailAddress;
		if(TextUtils.isEmpty(currentEmailAddress)) {
			showErrorDialog(AppResourceIds.errorUnexpected);
			getAccountInfo();
			return;
		}
		cancelFuture(future_changePassword);
		future_changePassword = httpExecutor.submit(new Runnable() {
			@Override
			public void run() {
				String errorCode;
				HttpURLConnection connection = null;
				InputStream is = null;
				try {
					if(Thread.interrupted()) throw new InterruptedException();
					showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
					Map<String, String> multiparts = new HashMap<>();
					multiparts.put("app_api_key", new String(EncodedConstants.encodedKey, "UTF-8"));
					multiparts.put("server_api_version", "1");
					multiparts.put("app_identifier", getPackageName());
					multiparts.put("app_version", getPackageManager().getPackageInfo(
							getApplicationContext().getPackageName(), 0).versionName);
					multiparts.put("os_name", "android");
					multiparts.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
					multiparts.put("device_name", Build.MODEL);
					multiparts.put("language", Locale.getDefault().toString());
					multiparts.put("email_address", currentEmailAddress);
					// Only the email address is sent; unlike email change and deletion, no
					// password is asked for.
					String serverUrl = ServerUrls.getChangePasswordUrl(AccountInformationActivity.this);
					MultipartUploader uploader = new MultipartUploader();
					connection = uploader.upload(serverUrl, multiparts);
					is = connection.getInputStream();
					JSONObject jResp = JsonStreamReader.readJsonObject(is);
					if(Thread.interrupted()) throw new InterruptedException();
					if("success".equals(jResp.getString("status"))) {
						// This tag is not handled in onDismissSimpleDialogFragment, so closing the
						// dialog leaves the screen as it is.
						showSimpleDialog(
								getString(AppResourceIds.titlePasswordChangingEmailSent),
								getString(AppResourceIds.messagePasswordChangingEmailSent),
								"dialog_password_changing_email_has_been_sent");
					} else {
						errorCode = null;
						if(jResp.has("error_code")) {
							errorCode = jResp.getString("error_code");
						}
						if("server_maintenance".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorServerMaintenance);
						} else if("invalid_access".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorUnexpected);
						} else if("app_update_required".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorAppUpdateRequired);
						} else if("insufficient_input_parameters".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorInvalidAccount);
						} else if("invalid_email_address".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorInvalidAccount);
						} else if("email_address_not_registered".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorInvalidAccount);
						} else if("account_not_confirmed".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorAccountNotConfirmed);
						} else {
							showErrorDialog(AppResourceIds.errorUnexpected);
						}
					}
				} catch(InterruptedException e) {
					uiToast.showToast(AppResourceIds.messageCanceled, Toast.LENGTH_SHORT);
				} catch(MultipartUploader.UploadException e) {
					showErrorDialog(AppResourceIds.errorConnectionFailed);
				} catch(Exception e) {
					showErrorDialog(AppResourceIds.errorUnexpected);
				} finally {
					if(is != null) try{ is.close(); } catch(Exception ignore){}
					if(connection != null) try{ connection.disconnect(); } catch(Exception ignore){}
					hideProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
				}
			}
		});
	}

	/**
	 * Same guard as changeEmailAddress except that the password is not checked: an empty address
	 * reloads the account info and sends nothing.
	 */
	protected void deleteAccount(final String currentEmailAddress, final String currentUserPassword) {
		if(TextUtils.isEmpty(currentEmailAddress)) {
			showErrorDialog(AppResourceIds.errorUnexpected);
			getAccountInfo();
			return;
		}
		cancelFuture(future_deleteAccount);
		future_deleteAccount = httpExecutor.submit(new Runnable() {
			@Override
			public void run() {
				String errorCode;
				HttpURLConnection connection = null;
				InputStream is = null;
				try {
					if(Thread.interrupted()) throw new InterruptedException();
					showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
					Map<String, String> multiparts = new HashMap<>();
					multiparts.put("app_api_key", new String(EncodedConstants.encodedKey, "UTF-8"));
					multiparts.put("server_api_version", "1");
					multiparts.put("app_identifier", getPackageName());
					multiparts.put("app_version", getPackageManager().getPackageInfo(
							getApplicationContext().getPackageName(), 0).versionName);
					multiparts.put("os_name", "android");
					multiparts.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
					multiparts.put("device_name", Build.MODEL);
					multiparts.put("language", Locale.getDefault().toString());
					multiparts.put("email_address", currentEmailAddress);
					multiparts.put("password", currentUserPassword);
					String serverUrl = ServerUrls.getDeleteAccountUrl(AccountInformationActivity.this);
					MultipartUploader uploader = new MultipartUploader();
					connection = uploader.upload(serverUrl, multiparts);
					is = connection.getInputStream();
					JSONObject jResp = JsonStreamReader.readJsonObject(is);
					if(Thread.interrupted()) throw new InterruptedException();
					if("success".equals(jResp.getString("status"))) {
						// The session is cleared before the dialog, so the stored tokens are gone
						// even if the user never closes it; closing it finishes the activity.
						SessionStore.clearSession(AccountInformationActivity.this);
						String title = getString(AppResourceIds.titleAccountDeleted);
						String message = getString(AppResourceIds.messageAccountDeleted);
						showSimpleDialog(title, message, TAG_SIMPLE_DIALOG__FINISH_THIS_ACTIVITY);
					} else {
						errorCode = null;
						if(jResp.has("error_code")) {
							errorCode = jResp.getString("error_code");
						}
						if("server_maintenance".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorServerMaintenance);
						} else if("invalid_access".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorUnexpected);
						} else if("app_update_required".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorAppUpdateRequired);
						} else if("insufficient_input_parameters".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorInsufficientInput);
						} else if("invalid_email_address".equals(errorCode)) {
							// This code also triggers a reload, since the address that was sent
							// came from currentEmailAddress.
							showErrorDialog(AppResourceIds.errorUnexpected);
							getAccountInfo();
						} else if("wrong_emai_address_or_password".equals(errorCode)) {
							showErrorDialog(AppResourceIds.errorWrongEmailAddressOrPassword);
							getAccountInfo();
						} else {
							showErrorDialog(AppResourceIds.errorUnexpected);
						}
					}
				} catch(InterruptedException e) {
					uiToast.showToast(AppResourceIds.messageCanceled, Toast.LENGTH_SHORT);
				} catch(MultipartUploader.UploadException e) {
					showErrorDialog(AppResourceIds.errorConnectionFailed);
				} catch(Exception e) {
					showErrorDialog(AppResourceIds.errorUnexpected);
				} finally {
					if(is != null) try{ is.close(); } catch(Exception ignore){}
					if(connection != null) try{ connection.disconnect(); } catch(Exception ignore){}
					hideProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
				}
			}
		});
	}

	protected void getAccountInfo() {
		// The session is expected as an array with the user id at index 0 and the access token at
		// index 1; null or shorter arrays take the else branch.
		String[] userIdAndAccessToken = SessionStore.loadUserIdAndAccessToken(AccountInformationActivity.this);
		if((userIdAndAccessToken != null) && (userIdAndAccessToken.length >= 2)) {
			final String userId = userIdAndAccessToken[0];
			final String accessToken = userIdAndAccessToken[1];
			cancelFuture(future_getAccountInfo);
			future_getAccountInfo = httpExecutor.submit(new Runnable() {
				@Override
				public void run() {
					String errorCode;
					HttpURLConnection connection = null;
					InputStream is = null;
					try {
						if(Thread.interrupted()) throw new InterruptedException();
						showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
						Map<String, String> multiparts = new HashMap<>();
						multiparts.put("app_api_key", new String(EncodedConstants.encodedKey, "UTF-8"));
						multiparts.put("server_api_version", "1");
						multiparts.put("app_identifier", getPackageName());
						multiparts.put("app_version", getPackageManager().getPackageInfo(
								getApplicationContext().getPackageName(), 0).versionName);
						multiparts.put("os_name", "android");
						multiparts.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
						multiparts.put("device_name", Build.MODEL);
						multiparts.put("language", Locale.getDefault().toString());
						multiparts.put("user_id", userId);
						multiparts.put("access_token", accessToken);
						String serverUrl = ServerUrls.getAccountInfoUrl(AccountInformationActivity.this);
						MultipartUploader uploader = new MultipartUploader();
						connection = uploader.upload(serverUrl, multiparts);
						is = connection.getInputStream();
						JSONObject jResp = JsonStreamReader.readJsonObject(is);
						if(Thread.interrupted()) throw new InterruptedException();
						if("success".equals(jResp.getString("status"))) {
							// The address comes from user_information_set.email_address; a missing
							// object or key throws and leads to the unexpected-error dialog.
							JSONObject jUserInfo = jResp.getJSONObject("user_information_set");
							final String email = jUserInfo.getString("email_address");
							// The field and the views are written on the UI thread, where the
							// dialog callbacks and changePassword read currentEmailAddress.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									currentEmailAddress = email;
									textView_emailAddress.setText(email);
									// The reply holds no password; a fixed mask replaces the "..."
									// placeholder.
									textView_password.setText("******************");
								}
							});
						} else {
							errorCode = null;
							if(jResp.has("error_code")) {
								errorCode = jResp.getString("error_code");
							}
							if("server_maintenance".equals(errorCode)) {
								showErrorDialog(AppResourceIds.errorServerMaintenance);
							} else if("invalid_access".equals(errorCode)) {
								showErrorDialog(AppResourceIds.errorUnexpected);
							} else if("app_update_required".equals(errorCode)) {
								showErrorDialog(AppResourceIds.errorAppUpdateRequired);
							} else if("insufficient_input_parameters".equals(errorCode)) {
								showErrorDialog(AppResourceIds.errorInsufficientInput);
							} else if("wrong_access_token_or_user_id".equals(errorCode)) {
								// When the token is rejected, the stored session is dropped and
								// the finish tag closes the screen once the dialog is closed.
								SessionStore.clearSession(AccountInformationActivity.this);
								String title = getString(AppResourceIds.titleError);
								String message = getString(AppResourceIds.messageSessionExpired);
								showSimpleDialog(title, message, TAG_SIMPLE_DIALOG__FINISH_THIS_ACTIVITY);
							} else if("account_not_found".equals(errorCode)) {
								String title = getString(AppResourceIds.titleError);
								String message = getString(AppResourceIds.messageAccountNotFound);
								// The force-logout tag makes closing the dialog run logout, which
								// sends a logout request when a session is stored and otherwise
								// clears it and finishes.
								showSimpleDialog(title, message, TAG_SIMPLE_DIALOG__FORCE_LOGOUT);
							} else if("account_not_confirmed".equals(errorCode)) {
								showErrorDialog(AppResourceIds.errorAccountNotConfirmed);
							} else {
								showErrorDialog(AppResourceIds.errorUnexpected);
							}
						}
					} catch(InterruptedException e) {
						uiToast.showToast(AppResourceIds.messageCanceled, Toast.LENGTH_SHORT);
					} catch(MultipartUploader.UploadException e) {
						showErrorDialog(AppResourceIds.errorConnectionFailed);
					} catch(Exception e) {
						showErrorDialog(AppResourceIds.errorUnexpected);
					} finally {
						if(is != null) try{ is.close(); } catch(Exception ignore){}
						if(connection != null) try{ connection.disconnect(); } catch(Exception ignore){}
						hideProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
					}
				}
			});
		} else {
			// With no usable session, whatever is stored is cleared and the screen closes after
			// the dialog.
			SessionStore.clearSession(AccountInformationActivity.this);
			String title = getString(AppResourceIds.titleError);
			String message = getString(AppResourceIds.errorInvalidAccount);
			showSimpleDialog(title, message, TAG_SIMPLE_DIALOG__FINISH_THIS_ACTIVITY);
		}
	}

	/**
	 * The removal is posted to the UI thread, so worker threads can call this; tags other than
	 * TAG_PROGRESS_DIALOG__COMMON are ignored.
	 */
	protected void hideProgressDialog(final String tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch(tag) {
					case TAG_PROGRESS_DIALOG__COMMON:
						if(progressDialog_common != null) {
							// commitAllowingStateLoss lets the removal go through even after the
							// activity state was saved, for example when a request ends while the
							// screen is in the background.
							getSupportFragmentManager().beginTransaction().remove(
									progressDialog_common).commitAllowingStateLoss();
						}
						break;
				}
			}
		});
	}

	/**
	 * Uses the same session check as getAccountInfo; with no session the user is logged out
	 * locally without a request.
	 */
	protected void logout() {
		String[] userIdAndAccessToken = SessionStore.loadUserIdAndAccessToken(AccountInformationActivity.this);
		if((userIdAndAccessToken != null) && (userIdAndAccessToken.length >= 2)) {
			final String userId = userIdAndAccessToken[0];
			final String accessToken = userIdAndAccessToken[1];
			cancelFuture(future_logout);
			future_logout = httpExecutor.submit(new Runnable() {
				@Override
				public void run() {
					String errorCode;
					HttpURLConnection connection = null;
					InputStream is = null;
					try {
						if(Thread.interrupted()) throw new InterruptedException();
						showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
						Map<String, String> multiparts = new HashMap<>();
						multiparts.put("app_api_key", new String(EncodedConstants.encodedKey, "UTF-8"));
						multiparts.put("server_api_version", "1");
						multiparts.put("app_identifier", getPackageName());
						multiparts.put("app_version", getPackageManager().getPackageInfo(
								getApplicationContext().getPackageName(), 0).versionName);
						multiparts.put("os_name", "android");
						multiparts.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
						multiparts.put("device_name", Build.MODEL);
						multiparts.put("language", Locale.getDefault().toString());
						multiparts.put("user_id", userId);
						multiparts.put("access_token", accessToken);
						String serverUrl = ServerUrls.getLogoutUrl(AccountInformationActivity.this);
						MultipartUploader uploader = new MultipartUploader();
						connection = uploader.upload(serverUrl, multiparts);
						is = connection.getInputStream();
						JSONObject jResp = JsonStreamReader.readJsonObject(is);
						if(Thread.interrupted()) throw new InterruptedException();
						if("success".equals(jResp.getString("status"))) {
							// After the session is cleared, finish() is called from the worker
							// thread, after the toast.
							SessionStore.clearSession(AccountInformationActivity.this);
							uiToast.showToast(AppResourceIds.messageLoggedOut, Toast.LENGTH_SHORT);
							finish();
						} else {
							errorCode = null;
							if(jResp.has("error_code")) {
								errorCode = jResp.getString("error_code");
							}
							if("server_maintenance".equals(errorCode)) {
								showErrorDialog(AppResourceIds.errorServerMaintenance);
							} else if("invalid_access".equals(errorCode)) {
								showErrorDialog(AppResourceIds.errorUnexpected);
							} else if("app_update_required".equals(errorCode)) {
								showErrorDialog(AppResourceIds.errorAppUpdateRequired);
							} else if("insufficient_input_parameters".equals(errorCode)) {
								showErrorDialog(AppResourceIds.errorInsufficientInput);
							} else if("wrong_access_token_or_user_id".equals(errorCode)) {
								// A rejected token also counts as logged out, so the local session
								// is cleared just as on success.
								SessionStore.clearSession(AccountInformationActivity.this);
								uiToast.showToast(AppResourceIds.messageLoggedOut, Toast.LENGTH_SHORT);
								finish();
							} else {
								showErrorDialog(AppResourceIds.errorUnexpected);
							}
						}
					} catch(InterruptedException e) {
						uiToast.showToast(AppResourceIds.messageCanceled, Toast.LENGTH_SHORT);
					} catch(MultipartUploader.UploadException e) {
						showErrorDialog(AppResourceIds.errorConnectionFailed);
					} catch(Exception e) {
						showErrorDialog(AppResourceIds.errorUnexpected);
					} finally {
						if(is != null) try{ is.close(); } catch(Exception ignore){}
						if(connection != null) try{ connection.disconnect(); } catch(Exception ignore){}
						hideProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
					}
				}
			});
		} else {
			// No request is sent without a session; clearing and finishing happen at once on the
			// calling thread.
			SessionStore.clearSession(AccountInformationActivity.this);
			uiToast.showToast(AppResourceIds.messageLoggedOut, Toast.LENGTH_SHORT);
			finish();
		}
	}

	/**
	 * Every error dialog shares the tag "error_dialog", which no dismiss callback acts on, so
	 * closing one only hides it, and several can be open at once.
	 */
	protected void showErrorDialog(final String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String title = getString(AppResourceIds.titleError);
				SimpleDialogFragment dialog = SimpleDialogFragment.createWithTitleAndMessage(title, errorMessage);
				getSupportFragmentManager().beginTransaction().add(dialog, "error_dialog").commitAllowingStateLoss();
			}
		});
	}

	/**
	 * getString runs on the calling thread, then the String overload posts the dialog.
	 */
	protected void showErrorDialog(int resid) {
		showErrorDialog(getString(resid));
	}

	/**
	 * The same fragment instance is added each time. Requests run one at a time and each request
	 * posts its hide after its show, so each add is removed before the next request posts its own.
	 */
	protected void showProgressDialog(final String tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch(tag) {
					case TAG_PROGRESS_DIALOG__COMMON:
						if(progressDialog_common != null) {
							getSupportFragmentManager().beginTransaction().add(
									progressDialog_common, tag).commitAllowingStateLoss();
						}
						break;
				}
			}
		});
	}

	/**
	 * Posted to the UI thread so workers can call it; the tag decides what
	 * onDismissSimpleDialogFragment does when the dialog closes.
	 */
	protected void showSimpleDialog(final String title, final String message, final String tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SimpleDialogFragment dialog = SimpleDialogFragment.createWithTitleAndMessage(title, message);
				getSupportFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
			}
		});
	}

	/**
	 * Creates the instance only if the EULA is agreed and the field is still null; otherwise the
	 * field stays null and onResume logs nothing.
	 */
	protected void startFirebaseAnalyticsOnThisActivity(){
		if(((BaseMapApplication)getApplication()).isEulaAgreed()) {
			if(mFirebaseAnalytics == null) {
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			}
		}
	}
}
