/*
 * Shows and sells the ad-removal subscription through the Play Billing client. onCreate builds the
 * client, dialogs and views and puts the screen into the Unknown state, and onStart then calls
 * connectBillingClient. Once setup succeeds, the owned subscriptions are queried to pick one
 * SubscriptionState, which setViewStateBySubscriptionState maps onto button visibility and enabled
 * flags, while the product details fill the description text. The subscribe button runs
 * startBillingFlow, the cancel button asks for confirmation and then opens the Play Store app, and
 * onPurchasesUpdated re-queries state after any purchase change. The connected flag goes through
 * synchronized accessors because billing callbacks may arrive off the main thread, and onDestroy
 * cancels pending reconnects and ends the connection.
 */
package com.lanrelia.geoobjectmap;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for purchase updates, button clicks, progress cancel, yes/no answers
 * and EULA buttons, so every callback of these dialogs and of the billing client lands on this one
 * instance.
 */
public class DisableAdsActivity extends FragmentActivity implements PurchasesUpdatedListener, View.OnClickListener, ProgressDialogFragment.OnProgressCancelListener, YesNoDialogFragment.YesNoDialogListener, EULADialogFragment.EULADialogListener
{
	/**
	 * Tag under which the loading dialog is added; showProgressDialogForInitialLoading and
	 * hideProgressDialogForInitialLoading act only when passed this exact string.
	 */
	protected final static String TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING = "tag_progress_dialog_for_initial_loading";
	/**
	 * Tag given to the unsubscribe confirmation; onYesNoDialogYes opens the Play Store only when
	 * the answering dialog reports this tag.
	 */
	protected final static String TAG_YES_NO_DIALOG_FOR_UNSUBSCRIBE = "tag_yes_no_dialog_for_unsubscribe";
	/**
	 * Built in onCreate and null before that; connectBillingClient returns at once while it is
	 * null.
	 */
	protected BillingClient mBillingClient = null;
	/**
	 * Set true only after an OK setup result, and false on disconnect, failed setup or
	 * endConnection; every billing query checks it first and falls back to the Unknown state when
	 * it is false.
	 */
	protected volatile boolean billingClientConnected = false;
	protected Handler handler = new Handler(Looper.getMainLooper());  //通常为UI线程的Handler，即主线程的Handler
	/**
	 * Posted 1.5 seconds after the service disconnects so that connectBillingClient runs again;
	 * onDestroy removes it so no reconnect fires after the activity is gone.
	 */
	protected Runnable reconnectRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			connectBillingClient();
		}
	};
	/**
	 * Refreshed after each purchase update, then released and nulled in onDestroy.
	 */
	protected DisableAdsOptionStateManager disableAdsOptionStateManager;
	/**
	 * Stays null until the EULA is agreed, so each analytics call checks it first.
	 */
	protected FirebaseAnalytics mFirebaseAnalytics = null;

	//以下是所有的UI控件对象
	protected ProgressDialogFragment progressDialogForInitialLoading;
	protected TextView textViewDescription;
	protected TextView textViewAnnotation;
	protected TextView textViewAlreadySubscribed;
	protected Button buttonSubscribe;
	protected Button buttonCancelSubscription;
	protected Button buttonReturnWithoutSubscribing;
	protected TextView textViewEULALink;

	/**
	 * Outcomes of the purchase query; Unknown covers every case without an answer, such as no
	 * connection, no subscription support or a failed request.
	 */
	public enum SubscriptionState
	{
		Subscribed,  //表示本程序的去除广告订阅已经订阅，且在自动续费中
		SubscribedButNotAutoRenewing,  //表示本程序的去除广告订阅已经订阅，但不在自动续费中
		NotSubscribed,  //表示本程序的去除广告订阅未订阅
		Unknown  //表示去除广告订阅的状态未知
	}

	/**
	 * 从Google Play服务端连接BillingClient，连接成功，则从服务端查询已有订阅购买状态和价格信息并显示
	 */
	protected void connectBillingClient()
	{
		// Nothing can connect before onCreate has built the client.
		if(mBillingClient == null)
			return;
		// When already connected, as on a later onStart, only the purchase state is re-read; the
		// price query is not repeated on this path.
		if(isBillingClientConnected())
		{
			getAndAffectPurchaseState(true);
			return;
		}
		// The loading dialog covers the asynchronous setup and is removed in both callbacks below.
		showProgressDialogForInitialLoading(TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING);
		mBillingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingServiceDisconnected()
			{
				hideProgressDialogForInitialLoading(TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING);
				// Losing the service clears the flag and disables subscribing until a later
				// reconnect brings back a known state.
				setBillingClientConnected(false);
				setViewStateBySubscriptionState(SubscriptionState.Unknown);
				handler.postDelayed(reconnectRunnable, 1500);  //连接失败1.5秒后重试
			}
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				hideProgressDialogForInitialLoading(TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING);
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					// Purchase state is queried with error dialogs and the price without them, so
					// a missing price just leaves the default text set in onCreate.
					setBillingClientConnected(true);
					getAndAffectPurchaseState(true);
					getAndAffectItemPrice(false);
				}
				else
				{
					setBillingClientConnected(false);
					setViewStateBySubscriptionState(SubscriptionState.Unknown);
					showErrorDialog(R.string.error_billing_client_not_connected);
				}
			}
		});
	}

	/**
	 * 断开BillingClient的连接
	 */
	protected void disconnectBillingClient()
	{
		// endConnection is called only on a connected client, and the flag is cleared so later
		// queries report Unknown instead of using a closed client.
		if((mBillingClient != null) && (isBillingClientConnected()))
		{
			mBillingClient.endConnection();
			setBillingClientConnected(false);
		}
	}

	/**
	 * 获取去除广告订阅的价格信息并显示到UI上，一般在BillingClient连接成功后被调用
	 * @param showErrors  表示出错时是否显示错误信息，true为显示，false为不显示
	 */
	protected void getAndAffectItemPrice(final boolean showErrors)
	{
		if(!isBillingClientConnected())
		{
			if(showErrors)
				showErrorDialog(R.string.error_billing_client_not_connected);
			return;
		}
		// Subscription support is checked on each call, since the query below asks only for the
		// SUBS product type.
		BillingResult br = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		if(br.getResponseCode() != BillingClient.BillingResponseCode.OK)  //本设备不支持订阅内购
		{
			if(showErrors)
				showErrorDialog(R.string.error_subscriptions_not_supported);
			return;
		}
		// Only the one ad-removal product id is requested, yet the response is still scanned for
		// that id because the list may hold other entries or none.
		final String skuId = getSkuIdOfDisablingAdsSubscription();
		List<String> skuList = new ArrayList<>();
		skuList.add(skuId);
		SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(skuList).build();
		mBillingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
			{
				// A null list, or one without the id, leaves the description unchanged; the result
				// code is not consulted.
				if(skuDetailsList != null)
				{
					for(SkuDetails skuDetails : skuDetailsList)
					{
						if(skuId.equals(skuDetails.getSku()))
						{
							setViewStateByOptionDetails(skuDetails);
							return;
						}
					}
				}
			}
		});
	}

	/**
	 * 获取订阅购买状态并显示到UI上
	 * @param showErrors  表示出错时是否显示错误信息，true为显示，false为不显示
	 */
	protected void getAndAffectPurchaseState(final boolean showErrors)
	{
		// Each early exit first marks the state Unknown, so the subscribe button is disabled while
		// the answer is missing.
		if(!isBillingClientConnected())
		{
			setViewStateBySubscriptionState(SubscriptionState.Unknown);
			if(showErrors)
				showErrorDialog(R.string.error_billing_client_not_connected);
			return;
		}
		BillingResult br = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		if(br.getResponseCode() != BillingClient.BillingResponseCode.OK)  //本设备不支持订阅内购
		{
			setViewStateBySubscriptionState(SubscriptionState.Unknown);
			if(showErrors)
				showErrorDialog(R.string.error_subscriptions_not_supported);
			return;
		}
		QueryPurchasesParams purchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build();
		mBillingClient.queryPurchasesAsync(purchasesParams, new PurchasesResponseListener()
		{
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, final List<Purchase> purchases)
			{
				// A failed query shows Unknown rather than NotSubscribed, so the subscribe button
				// stays disabled.
				if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					setViewStateBySubscriptionState(SubscriptionState.Unknown);
					if(showErrors)
						showErrorDialog(R.string.error_billing_request_failed);
					return;
				}
				String skuId = getSkuIdOfDisablingAdsSubscription();
				SubscriptionState state = SubscriptionState.NotSubscribed;  //默认是未订阅去除广告内购
				if(purchases != null)
				{
					// The first purchase whose product list holds the id decides the state; e.g. a
					// match with isAutoRenewing false gives SubscribedButNotAutoRenewing, and no
					// match at all keeps NotSubscribed.
					for(Purchase purchase : purchases)
					{
						// Null product lists and null ids are skipped instead of failing the whole
						// scan.
						List<String> skuList = purchase.getSkus();
						if(skuList != null)
						{
							boolean found = false;
							for(String sku : skuList)
							{
								if((sku != null) && sku.equals(skuId))
								{
									found = true;
									break;
								}
							}
							if(found)
							{
								if(purchase.isAutoRenewing())
									state = SubscriptionState.Subscribed;  //表示本程序的去除广告订阅已经订阅，且在自动续费中
								else
									state = SubscriptionState.SubscribedButNotAutoRenewing;  //表示本程序的去除广告订阅已经订阅，但不在自动续费中
								break;
							}
						}
					}
				}
				// Copied into a final local so the anonymous Runnable can capture it; the view
				// update is posted to the UI thread because this listener may run on another
				// thread.
				final SubscriptionState state1 = state;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setViewStateBySubscriptionState(state1);
					}
				});
			}
		});
	}

	/**
	 * 开始内购的流程
	 */
	protected void startBillingFlow()
	{
		// Connection and feature checks are repeated because the click can come after the
		// connection dropped; only the first check resets the views to Unknown.
		if(!isBillingClientConnected())
		{
			setViewStateBySubscriptionState(SubscriptionState.Unknown);
			showErrorDialog(R.string.error_billing_client_not_connected);
			return;
		}
		BillingResult br = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		if(br.getResponseCode() != BillingClient.BillingResponseCode.OK)  //本设备不支持订阅内购
		{
			showErrorDialog(R.string.error_subscriptions_not_supported);
			return;
		}
		final String skuId = getSkuIdOfDisablingAdsSubscription();
		List<String> skuList = new ArrayList<>();
		skuList.add(skuId);
		SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(skuList).build();
		// Fresh product details are fetched on each click, because launchBillingFlow needs a
		// SkuDetails object for the product.
		mBillingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
			{
				SkuDetails skuDetails1 = null;
				if(skuDetailsList != null)
				{
					for(SkuDetails skuDetails : skuDetailsList)
					{
						if(skuId.equals(skuDetails.getSku()))
						{
							skuDetails1 = skuDetails;
							break;
						}
					}
				}
				final SkuDetails skuDetails2 = skuDetails1;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// No matching details means the id was not returned, reported with its own
						// message rather than as a request failure.
						if(skuDetails2 == null)
							showErrorDialog(R.string.error_subscription_item_not_found);
						else
						{
							BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails2).build();
							// Runs on the UI thread with this activity; the purchase outcome
							// arrives later through onPurchasesUpdated, and this result only tells
							// whether the flow could start.
							BillingResult br = mBillingClient.launchBillingFlow(DisableAdsActivity.this, params);
							if(br.getResponseCode() != BillingClient.BillingResponseCode.OK)
								showErrorDialog(R.string.error_billing_request_failed);
						}
					}
				});
			}
		});
	}

	/**
	 * 获取去除广告订阅的SkuId
	 * @return  去除广告订阅的SkuId
	 */
	protected String getSkuIdOfDisablingAdsSubscription()
	{
		//noinspection UnnecessaryLocalVariable
		String skuId = getString(R.string.sku_id_of_disabling_ads_subscription);  //本程序的去除广告订阅的SkuId存储在资源strings.xml中
		// Every query and comparison here reads the id through this method, so changing the
		// resource changes all of them.
		return skuId;
	}

	/**
	 * 根据给出的去除广告订阅的详细设置相关控件的显示内容
	 * @param skuDetails  去除广告订阅的详细设置，本参数可以为null
	 */
	protected void setViewStateByOptionDetails(SkuDetails skuDetails)
	{
		String description;
		String annotation = "";
		// Falls back to the default price unless the details exist, match the id, carry a
		// non-empty price, are a subscription and have a period of exactly P1M, the ISO 8601
		// one-month duration; a period of P1Y, for example, shows the default text.
		if((skuDetails == null) || (!skuDetails.getSku().equals(getSkuIdOfDisablingAdsSubscription())) || (TextUtils.isEmpty(skuDetails.getPrice())) || (!BillingClient.SkuType.SUBS.equals(skuDetails.getType())) || (!"P1M".equals(skuDetails.getSubscriptionPeriod())))
		{
			String price = getString(R.string.disable_ads_default_price);
			// The first format argument is the trial text, left empty here so no trial is
			// mentioned.
			description = getString(R.string.disable_ads_description_format, "", price);
		}
		else
		{
			// A stored true flag hides both the trial sentence and the annotation even when the
			// product lists a trial; the flag defaults to false, so a user with no stored value
			// sees the trial.
			boolean isTrialUnavailable = getSharedPreferences("map", MODE_PRIVATE).getBoolean("is_free_trial_of_disable_ads_option_confirmed_not_available_for_this_user", false);
			String trialText = "";
			String price = skuDetails.getPrice();
			if(!isTrialUnavailable)
			{
				// Any exception while building the trial text is swallowed and leaves trialText
				// empty, so the description still shows the price.
				try
				{
					// Holds the free-trial period string; it is passed through
					// PriceFormatter.format and the result fills the trial sentence, placed after
					// a blank line.
					String priceMicrosStr = skuDetails.getFreeTrialPeriod();
					if(!TextUtils.isEmpty(priceMicrosStr))
					{
						priceMicrosStr = PriceFormatter.format(this, priceMicrosStr);
						trialText = "\n\n" + getString(R.string.disable_ads_free_trial_format, priceMicrosStr);
					}
				}
				catch(Exception ignored)
				{
				}
			}
			description = getString(R.string.disable_ads_description_format, trialText, price);
			// The annotation appears only with a non-empty trial period and no stored flag;
			// otherwise it stays empty.
			if(!TextUtils.isEmpty(skuDetails.getFreeTrialPeriod()))
			{
				if(!isTrialUnavailable)
					annotation = "\n" + getString(R.string.disable_ads_free_trial_annotation);
			}
		}
		// Also called with null from onCreate, so both views must already be found when this runs.
		textViewDescription.setText(description);
		textViewAnnotation.setText(annotation);
	}

	/**
	 * 根据给出的订阅状态设置相关控件的显示内容
	 * @param state  订阅状态
	 */
	protected void setViewStateBySubscriptionState(SubscriptionState state)
	{
		// Exactly one of subscribe and cancel is visible in each branch; only Subscribed shows
		// cancel and hides return, and only Unknown shows subscribe but disabled.
		switch(state)
		{
			case Subscribed:
				textViewAlreadySubscribed.setText(R.string.already_subscribed);
				textViewAlreadySubscribed.setVisibility(View.VISIBLE);
				buttonSubscribe.setVisibility(View.GONE);
				// Hidden buttons still get their text and enabled flag set, so each branch leaves
				// every control fully defined whatever the previous state was.
				buttonSubscribe.setText(R.string.subscribe);
				buttonSubscribe.setEnabled(false);
				buttonReturnWithoutSubscribing.setVisibility(View.GONE);
				buttonReturnWithoutSubscribing.setEnabled(false);
				buttonCancelSubscription.setVisibility(View.VISIBLE);
				buttonCancelSubscription.setEnabled(true);
				break;
			case SubscribedButNotAutoRenewing:
				textViewAlreadySubscribed.setText(R.string.already_subscribed_but_not_auto_renewing);
				textViewAlreadySubscribed.setVisibility(View.VISIBLE);
				buttonSubscribe.setVisibility(View.VISIBLE);
				// A subscription that will not renew is offered again under the resubscribe label.
				buttonSubscribe.setText(R.string.resubscribe);
				buttonSubscribe.setEnabled(true);
				buttonReturnWithoutSubscribing.setVisibility(View.VISIBLE);
				buttonReturnWithoutSubscribing.setEnabled(true);
				buttonCancelSubscription.setVisibility(View.GONE);
				buttonCancelSubscription.setEnabled(false);
				break;
			case NotSubscribed:
				textViewAlreadySubscribed.setText(R.string.already_subscribed);
				textViewAlreadySubscribed.setVisibility(View.GONE);
				buttonSubscribe.setVisibility(View.VISIBLE);
				buttonSubscribe.setText(R.string.subscribe);
				buttonSubscribe.setEnabled(true);
				buttonReturnWithoutSubscribing.setVisibility(View.VISIBLE);
				buttonReturnWithoutSubscribing.setEnabled(true);
				buttonCancelSubscription.setVisibility(View.GONE);
				buttonCancelSubscription.setEnabled(false);
				break;
			// Covers Unknown; a null state would throw before any case is reached.
			default:
				textViewAlreadySubscribed.setText(R.string.already_subscribed);
				textViewAlreadySubscribed.setVisibility(View.GONE);
				buttonSubscribe.setVisibility(View.VISIBLE);
				buttonSubscribe.setText(R.string.subscribe);
				buttonSubscribe.setEnabled(false);  //不知道去除广告订阅的当前状态的话，为了安全起见设置为不可用
				buttonReturnWithoutSubscribing.setVisibility(View.VISIBLE);
				buttonReturnWithoutSubscribing.setEnabled(true);
				buttonCancelSubscription.setVisibility(View.GONE);
				buttonCancelSubscription.setEnabled(false);
				break;
		}
	}

	/**
	 * 转移至Google Play应用，以取消订阅等操作
	 */
	protected void gotoGooglePlayStoreApp()
	{
		try
		{
			// The Play Store package is set explicitly, so ActivityNotFoundException is thrown
			// when that app cannot take the intent, instead of a browser opening the page.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://play.google.com/store/"));
			intent.setPackage("com.android.vending");
			startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			try
			{
				// Second attempt opens this app's own store page; if that also fails, only an
				// error dialog is shown.
				String packageName = getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
				intent.setPackage("com.android.vending");
				startActivity(intent);
			}
			catch(ActivityNotFoundException e1)
			{
				showErrorDialog(R.string.error_cannot_open_google_play_store);
			}
		}
	}

	/**
	 * 开始取消订阅的流程，弹出确认对话框，用户确认后转移至Google Play应用
	 */
	protected void startUnsubscribeFlow()
	{
		String title = getString(R.string.unsubscribe_dialog_title);
		String yesNoPrompt = getString(R.string.unsubscribe_dialog_message);
		// Added under TAG_YES_NO_DIALOG_FOR_UNSUBSCRIBE with this activity as listener;
		// commitAllowingStateLoss lets the add go through even after state has been saved.
		YesNoDialogFragment yesNoDialogFragment = new YesNoDialogFragment(title, yesNoPrompt, this);
		getSupportFragmentManager().beginTransaction().add(yesNoDialogFragment, TAG_YES_NO_DIALOG_FOR_UNSUBSCRIBE).commitAllowingStateLoss();
	}

	/**
	 * 启动本Activity上的Firebase Analytics统计功能
	 */
	protected void startFirebaseAnalyticsOnThisActivity()
	{
		// Analytics starts only after the EULA is agreed, and a repeated call keeps the existing
		// instance.
		if(!((BaseMapApplication) getApplication()).isEulaAgreed())
			return;
		if(mFirebaseAnalytics != null)
			return;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	/**
	 * 显示EULA对话框，显示失败时1秒后再次尝试
	 */
	protected void showEULADialog(final boolean viewOnly)
	{
		final EULADialogFragment eulaDialogFragment = new EULADialogFragment(viewOnly, this);
		try
		{
			// If show throws, the same fragment is added with a plain transaction one second later
			// on the main looper; no further retry follows.
			eulaDialogFragment.show(getSupportFragmentManager(), "");
		}
		catch(Exception e)
		{
			new Handler(getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					getSupportFragmentManager().beginTransaction().add(eulaDialogFragment, "").show(eulaDialogFragment).commitAllowingStateLoss();
				}
			}, 1000);
		}
	}

	protected void showErrorDialog(final String message)
	{
		// Posting to the UI thread lets billing callbacks call this from any thread; each call
		// adds a new fragment under the same tag.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String title = getString(R.string.error_title);
				SimpleDialogFragment dialogFragment = SimpleDialogFragment.createWithTitleAndMessage(title, message);
				getSupportFragmentManager().beginTransaction().add(dialogFragment, "error_dialog").commitAllowingStateLoss();
			}
		});
	}  //弹出一个错误信息对话框，可在非主线程中调用，不等待用户关闭对话框

	protected void showErrorDialog(int messageResId)
	{
		String message = getString(messageResId);
		showErrorDialog(message);
	}  //弹出一个错误信息对话框(messageResId是本错误信息的文字在strings.xml中的资源Id)，可在非主线程中调用

	/**
	 * 显示读取中对话框，可在非主线程中调用
	 */
	protected void showProgressDialogForInitialLoading(final String tag)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Only the loading tag does anything, and only when the dialog has been created in
				// onCreate.
				switch(tag)
				{
					case TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING:
						if(progressDialogForInitialLoading != null)
							getSupportFragmentManager().beginTransaction().add(progressDialogForInitialLoading, tag).commitAllowingStateLoss();
						break;
				}
			}
		});
	}

	/**
	 * 关闭读取中对话框，可在非主线程中调用
	 */
	protected void hideProgressDialogForInitialLoading(final String tag)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				switch(tag)
				{
					case TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING:
						// Removal also uses commitAllowingStateLoss, so it can run after the
						// activity state is saved.
						if(progressDialogForInitialLoading != null)
							getSupportFragmentManager().beginTransaction().remove(progressDialogForInitialLoading).commitAllowingStateLoss();
						break;
				}
			}
		});
	}

	/**
	 * Both accessors lock on the activity and the field is also volatile, so a value set in a
	 * billing callback is seen by the next UI click.
	 */
	protected synchronized boolean isBillingClientConnected()
	{
		return billingClientConnected;
	}

	protected synchronized void setBillingClientConnected(boolean connected)
	{
		billingClientConnected = connected;
	}

	//以下是实现PurchasesUpdatedListener接口的函数群
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases)
	{
		// The event is logged for an OK result only when the EULA is agreed and analytics was
		// started; cancelled or failed purchases skip it.
		if((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (((BaseMapApplication) getApplication()).isEulaAgreed()))
		{
			if(mFirebaseAnalytics != null)
			{
				Bundle bundle = new Bundle();
				mFirebaseAnalytics.logEvent("Subscribe_Premium_Plan", bundle);
			}
		}
		// State is re-queried for every result code, including cancellation, since the purchase
		// list passed in is not used; the state manager is refreshed too.
		getAndAffectPurchaseState(true);
		disableAdsOptionStateManager.refresh();
	}

	//以下是实现YesNoDialogFragment.YesNoDialogListener接口的函数群
	@Override
	public void onYesNoDialogYes(YesNoDialogFragment dialog, String tag)
	{
		if(TAG_YES_NO_DIALOG_FOR_UNSUBSCRIBE.equals(tag))
			gotoGooglePlayStoreApp();
	}

	@Override
	public void onYesNoDialogNo(YesNoDialogFragment dialog, String tag)
	{
	}

	//以下是实现ProgressDialogFragment.OnProgressCancelListener接口的函数群
	@Override
	public void onProgressCancel(String tag)
	{
	}

	//以下是实现EULADialogFragment.EULADialogListener接口的函数群
	@Override
	public void onClickEULADialogButton(boolean viewOnly, String tag)
	{
		// View-only dialogs, as opened from the link, record nothing; otherwise agreement is
		// written at once with commit into the map preferences.
		if(viewOnly)
			return;
		SharedPreferences preferences = getSharedPreferences("map", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("is_eula_2.0_agreed", true);
		editor.commit();
	}

	//以下是实现OnClickListener接口的函数群
	@Override
	public void onClick(View v)
	{
		// Dispatches by view id; clicks from any other view are ignored.
		int id = v.getId();
		if(id == R.id.button_subscribe)
			startBillingFlow();  //开始内购的流程
		else if(id == R.id.button_return_without_subscribing)
			finish();  //不购买，关闭本Activity
		else if(id == R.id.button_cancel_subscription)
			startUnsubscribeFlow();  //取消内购
	}

	//以下是Activity相关Override函数群
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disable_ads);
		setTitle(R.string.disable_ads_title);

		//创建各个对话框
		progressDialogForInitialLoading = ProgressDialogFragment.create(this, getString(R.string.loading));
		// Not cancelable, so the dialog stays up until a setup callback removes it.
		progressDialogForInitialLoading.setCancelable(false);

		//创建BillingClient，连接在Activity的onStart()函数中进行
		mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
		disableAdsOptionStateManager = new DisableAdsOptionStateManager(this);

		//取得并设置各个控件对象
		textViewDescription = (TextView) findViewById(R.id.text_view_description);
		textViewAlreadySubscribed = (TextView) findViewById(R.id.text_view_already_subscribed);
		buttonSubscribe = (Button) findViewById(R.id.button_subscribe);
		buttonSubscribe.setOnClickListener(this);
		buttonReturnWithoutSubscribing = (Button) findViewById(R.id.button_return_without_subscribing);
		buttonReturnWithoutSubscribing.setOnClickListener(this);
		buttonCancelSubscription = (Button) findViewById(R.id.button_cancel_subscription);
		buttonCancelSubscription.setOnClickListener(this);
		textViewEULALink = (TextView) findViewById(R.id.text_view_eula_link);
		String linkString = getString(R.string.eula_link_text);
		String eulaPrompt = getString(R.string.eula_prompt_format, linkString);
		// Only the link part of the prompt is clickable, and it opens the EULA in view-only mode,
		// so closing it stores no agreement.
		SpanUtils.linkify(textViewEULALink, eulaPrompt, linkString, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showEULADialog(true);
			}
		});
		textViewAnnotation = (TextView) findViewById(R.id.text_view_annotation);
		// Starts in Unknown with the default price text, so subscribe stays disabled until the
		// first purchase query succeeds.
		setViewStateBySubscriptionState(SubscriptionState.Unknown);
		setViewStateByOptionDetails(null);

		//初始化FirebaseAnalytics统计功能
		startFirebaseAnalyticsOnThisActivity();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Connecting here means each return to the foreground either connects or, when already
		// connected, re-reads the purchase state.
		connectBillingClient();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A screen-view event is logged on every resume, but only when analytics has been started.
		if(((BaseMapApplication) getApplication()).isEulaAgreed())
		{
			if(mFirebaseAnalytics != null)
			{
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Subscribe_Premium_Plan_Screen");
				bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pending reconnects are removed before the connection ends so none restarts it
		// afterwards; the state manager is released and dropped last.
		handler.removeCallbacks(reconnectRunnable);
		disconnectBillingClient();
		disableAdsOptionStateManager.release();
		disableAdsOptionStateManager = null;
	}
}
