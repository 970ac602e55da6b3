package jp.alvono.android.store.purchase;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.AlbumDetailRequest;
import jp.alvono.android.store.conn.appfront.v2.request.AppFrontRequest;
import jp.alvono.android.store.conn.appfront.v2.request.CloudDevicesRequest;
import jp.alvono.android.store.conn.appfront.v2.request.CloudRightsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.PurchaseListRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RecommendDiscountRequest;
import jp.alvono.android.store.conn.appfront.v2.request.TrackRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse4;
import jp.alvono.android.store.conn.appfront.v2.response.DeviceResponse;
import jp.alvono.android.store.conn.appfront.v2.response.PurchaseListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RightListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.DeviceInfo;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.login.LoginTask;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;

public class PurchaseDialogFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener, RequestListener, PurchaseBase.PurchaseListener {

    private BaseActivity activity;
    private PurchaseBase purchaseController;
    private View contentView;
    private View secondaryView;

    private Handler handler;

    private Purchase purchase;
    private Right2 purchasedRight;

    private LoginHelper loginManager;
    private PurchaseThread checkThread;

    PurchaseItemInfo purchaseItem;

    public boolean confirmed = false;
    private boolean infoLoaded = false;
    private boolean hasLogin = false;
    private TextView commentText;
    private boolean isFetchingTracks = false;

    private boolean hires = false;

    /**
     * Login form inside the purchase dialog. The login button stays disabled until the password
     * field has text, and submitting blocks a second send until setLoginFailed resets it.
     */
    private class LoginViewHolder extends ClickableViewHolder implements TextWatcher, LoginTask.FinishListener {

        private TextView mailAddressView;
        private EditText passwordField;
        private CheckBox extendCheckBox;
        private TextView extendNotice;
        private Button loginButton;
        private TextView reminderView;
        private TextView failedNotice;

        private boolean submitting;

        public LoginViewHolder(View itemView) {
            super(itemView);

            mailAddressView = (TextView) itemView.findViewById(R.id.login_mail_address);

            passwordField = (EditText) itemView.findViewById(R.id.login_password);
            passwordField.addTextChangedListener(this);

            extendCheckBox = (CheckBox) itemView.findViewById(R.id.login_extend);

            extendNotice = (TextView) itemView.findViewById(R.id.login_extend_notice);
            loginButton = (Button) itemView.findViewById(R.id.login_btn);
            reminderView = (TextView) itemView.findViewById(R.id.login_reminder);
            
            
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            mailAddressView.setText(pref.getString("key_alvono_member_mail_address", null) );
            
            extendNotice.setOnClickListener(this);
            loginButton.setOnClickListener(this);
            reminderView.setOnClickListener(this);
            (itemView.findViewById(R.id.browser_login_btn)).setOnClickListener(this);
            // The button starts disabled because no password has been typed yet. afterTextChanged
            // enables it.
            loginButton.setEnabled(false);
            
            
            failedNotice = (TextView) itemView.findViewById(R.id.login_failed_notice);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.login_extend_notice:
                    openExtendNotice();
                    break;
                case R.id.login_btn:
                    // submitting guards against repeated taps while a send is in flight. Only
                    // setLoginFailed clears it again.
                    if (!submitting) {
                        submitting = true;
                        view.setEnabled(false);
                        showProgress();
                        sendMailAddress(passwordField.getText()
                                .toString().trim(), extendCheckBox.isChecked());
                        hideKeyboard(view);
                    }
                    break;
                case R.id.login_reminder:
                    openReminder();
                    break;
                case R.id.browser_login_btn:
					LoginLauncher.startLogin(activity, 13);
                    break;
                default:
                    break;
            }
        }

        private void openExtendNotice() {
            activity.openBrowser(ExternalUrls
                    .getLoginExtendNoticeUrl(activity));
        }

        private void openReminder() {
            activity.openBrowser(ExternalUrls
                    .getLoginPasswordReminderUrl(activity));
        }

        /**
         * A login that finished before the item info was loaded starts the full purchase check.
         * Otherwise only page 1 is shown, and only if the controller exists.
         */
        @Override
        public void onFinished() {
            if (!infoLoaded) {
                startPurchaseCheck();
            } else if (purchaseController!=null) {
	            handler.post(new Runnable() {
	                @Override
	                public void run() {
	                	showPage(1);
	                }
	            });
           }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(s!=null && s.toString().length()>0) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }

        public void setLoginFailed(boolean failed) {
            if (failedNotice != null) {
                failedNotice.setVisibility(failed ? View.VISIBLE : View.GONE);
            }
            // Clearing the password also fires afterTextChanged, which disables the login button
            // again.
            if (!failed) {
                // フラグがおりている場合はパスワード欄を空にする
                passwordField.setText("");
                extendCheckBox.setChecked(true);
            }
            
            submitting = false;
        }
    }

    /**
     * Base for view holders that handle their own clicks. The subclass decides how each view id is
     * handled.
     */
    private abstract class ClickableViewHolder implements View.OnClickListener {
        protected View itemView;
        
        public ClickableViewHolder(View itemView) {
            this.itemView = itemView;
        }

    }

    /**
     * Background purchase check. It also serves as the click and dismiss listener of the
     * device-check dialog, which it waits on through latch.
     */
    private class PurchaseThread extends Thread implements DialogInterface.OnClickListener, DeviceCheckConfirmDialog.DismissListener {

        private CountDownLatch latch;
        private boolean cancelled = false;
        private boolean dismissed = false;
        
        /**
         * Runs off the UI thread. It logs in (member) or refreshes the session (guest), checks the
         * device, loads the item and checks whether it is already owned. All UI work is posted to
         * handler, and cancelled is checked after each blocking request because cancel() can be
         * called from the dialog at any time.
         */
        @Override
        public void run() {
        	LoginHelper.LoginResult loginResult;
        	if (isMemberLoggedIn()) {
	            Logger.logDebug("PurchaseDialogFragment", "purchase: MEMBER");
	            loginResult = loginManager.login();
        	} else {
	            Logger.logDebug("PurchaseDialogFragment", "purchase: GUEST");
	            loginResult = loginManager.refreshSession();
        	}
            
            // An optional-update result is treated as success only after the user has confirmed
            // it. Every other result is reported through completePurchase on the handler thread.
            if(loginResult == LoginHelper.LoginResult.SUCCESS
            		|| ( loginResult == LoginHelper.LoginResult.ERROR_OPTIONAL_UPDATE
            		&& BaseActivity.isOptionalUpdateConfirmed(activity)) ) {
                
                if (cancelled) {
                	return;
                }

                if (isMemberLoggedIn()) {
                    CloudDevicesRequest devicesRequest = new CloudDevicesRequest(
                            activity, getMemberId(), false);
                    ApiResult deviceResponse = AppFrontApiHelper.request(
                            activity, devicesRequest);
                    if (deviceResponse instanceof DeviceResponse) {
                        DeviceResponse devicesResponse = (DeviceResponse)deviceResponse;
                        DeviceInfo deviceInfo = devicesResponse.getDeviceInfo();
                        if(deviceInfo != null) {
                            // The dialog is shown only when rights are not available and the
                            // action is something other than "REGISTER". A missing action or
                            // missing device info ends the run with handlePurchaseResponse(null).
                            if(!Boolean.valueOf(deviceInfo.rightsStatus)) {
                                if ( deviceInfo.action != null ) {
                                    if ( !"REGISTER".equals(deviceInfo.action) ) {
                                        showDeviceCheckDialog(deviceInfo.action);
                                        // 次のアクション待ち
                                        try {
                                            latch = new CountDownLatch(1);
                                            // The worker thread blocks here until the device-check
                                            // dialog's positive button, negative button or
                                            // dismissal counts the latch down; the negative button
                                            // also sets cancelled, so the check below ends the
                                            // run.
                                            latch.await();
                                        } catch (InterruptedException e) {
                                        	Logger.logWarningException("PurchaseDialogFragment", e);
                                        	cancelled = true;
                                        	dismissAllowingStateLoss();
                                        }
                                    }
                                } else {
                                	handlePurchaseResponse(null);
                                	return;
                                }
                            }
                        } else {
                        	handlePurchaseResponse(null);
                        	return;
                        }
                    } else {
                    	handlePurchaseResponse(deviceResponse);
                    	return;
                    }
                }

                if (cancelled) {
                	return;
                }

                if (getArguments().containsKey("purchase_album")) {
                    String authToken = PreferenceStore.getMemberAuthToken(activity);
                    Album2 album = getArguments().getParcelable("purchase_album");
                    boolean cmaCheck = getArguments().getBoolean("purchase_cma_check", false);
                    
                    if ( cmaCheck ) {
                    	// cma情報が利用可能かチェックし、不可能な場合は取得しない
                    	// price情報も含めこれらの情報がなければ正常なダイアログ等は出力できない
                    	if ( album.price!=null && !album.price.isEmpty() && album.discountPrice!=null && !album.discountPrice.isEmpty() ) {

	                    	String includePrice = album.price.get("include");
	                    	String includeDiscountPrice = album.discountPrice.get("include");
	                    	if ( !TextUtils.isEmpty(includePrice) && !TextUtils.isEmpty(includeDiscountPrice) ) {
	                    		cmaCheck = false;
	                    		// 定価と割引価格が異なる場合のみcmaチェックを行う
	                    		try{
		                    		int nIncludePrice = Integer.parseInt(includePrice);
		                    		int nIncludeDiscountPrice = Integer.parseInt(includeDiscountPrice);
		                    		// cmaCheck stays true only when both "include" prices parse as
		                    		// integers and differ. For example, "1500" and "1200" keep it
		                    		// true, "1500" and "1500" clear it, and a value that does not
		                    		// parse also leaves it false. When it is true, the discount
		                    		// request below is skipped and the passed album is used.
		                    		if ( nIncludeDiscountPrice < nIncludePrice ) {
		                    			cmaCheck = true;
		                    		} else if ( nIncludePrice < nIncludeDiscountPrice ) {
		                    			cmaCheck = true;
		                    		}
	                    		} catch(Exception e) {

	                    		}
	                    		
	                    	} else {
	                    		cmaCheck = false;
	                    	}
	                    	
                    	} else {
                    		// 情報不足
                    		cmaCheck = false;
                    	}
                    }
                    
                    // The discount lookup runs only for a logged-in member with an auth token and
                    // without the cma check. A non-list response ends the run through
                    // handlePurchaseResponse, while an empty or null list falls back to the album
                    // from the arguments.
                    if (!TextUtils.isEmpty(authToken) && isMemberLoggedIn() && !cmaCheck) {
                        String[] albumArray = new String[]{ album.id };
                        RecommendDiscountRequest discountRequest = new RecommendDiscountRequest(
                                activity, authToken, "ALBUM", albumArray,
                                0, 1);
                        discountRequest.setEp(true);
                        ApiResult discountResponse = AppFrontApiHelper.request(activity, discountRequest);

                        if ( discountResponse instanceof AlbumListResponse4) {
                            AlbumListResponse4 response = (AlbumListResponse4)discountResponse;
                            List<Album2> albums = response.getAlbums();
                            if(albums != null && albums.size() > 0 && albums.get(0) != null) {
                                purchaseItem = new PurchaseItemInfo(albums.get(0));
                            } else {
                                purchaseItem = new PurchaseItemInfo(album);
                            }
                        } else {
                        	handlePurchaseResponse(discountResponse);
                        	return;
                        }
                    } else {
                        purchaseItem = new PurchaseItemInfo(album);
                    }
                    // A null album size means the track list is not loaded yet, so the tracks are
                    // fetched separately and isFetchingTracks marks that request as pending.
                    if(album.size == null) {
                        isFetchingTracks = true;
                        requestTracksById(album.id);
                    }
                } else if (getArguments().containsKey("purchase_track")
                        || (getArguments().containsKey("purchase_id") && getArguments()
                        .containsKey("purchase_id_type"))) {
                    String purchaseId;
                    int purchaseIdType;
                    if(getArguments().containsKey("purchase_track")) {
                        Track2 track = getArguments().getParcelable("purchase_track");
                        purchaseId = track != null ? track.id : null;
                        // A track argument always uses type 0. An explicit purchase_id_type of 1
                        // requests album detail, and any other value is requested as a track.
                        purchaseIdType = 0;
                    } else {
                        purchaseId = getArguments().getString("purchase_id");
                        purchaseIdType = getArguments().getInt("purchase_id_type");
                    }

                    // A missing id cannot be looked up, so error -99 is shown on the handler
                    // thread and no request is made.
                    if (TextUtils.isEmpty(purchaseId)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                PurchaseDialogFragment.this.showErrorDialog(-99, null);
                            }
                        });
                        return;
                    }
                    
                    AppFrontRequest infoRequest = null;
                    // 楽曲詳細取得
                    if ( purchaseIdType == 1 )
                        infoRequest = new AlbumDetailRequest(activity, purchaseId); // アルバム
                    else
                        infoRequest = new TrackRequest(activity, purchaseId); // シングル
                    
                    ApiResult response = AppFrontApiHelper.request(activity, infoRequest);

                    if (cancelled) {
                    	return;
                    }
                    
                    if ( response instanceof TrackResponse) {
                        purchaseItem = new PurchaseItemInfo(((TrackResponse) response).getTrack());
                    } else if ( response instanceof AlbumDetailResponse) {
                    	Album2 album = ((AlbumDetailResponse)response).getAlbum();
                        String memberToken = PreferenceStore.getMemberAuthToken(activity);
                        if (!TextUtils.isEmpty(memberToken) && isMemberLoggedIn()) {
                            RecommendDiscountRequest discountRequest = new RecommendDiscountRequest(activity, memberToken,
                                    "ALBUM", new String[]{purchaseId}, 0, 1);
                            discountRequest.setEp(true);
                            ApiResult discountResponse = AppFrontApiHelper.request(activity, discountRequest);
                        	if ( discountResponse instanceof AlbumListResponse4) {
                        		AlbumListResponse4 response2 = (AlbumListResponse4)discountResponse;
                                List<Album2> albums = response2.getAlbums();
                                if ( albums != null && albums.size() > 0 ) {
                                	album = albums.get(0);
                                }
                        	} else {
                        		handlePurchaseResponse(discountResponse);
	                        	return;
                        	}
                        }
                        purchaseItem = new PurchaseItemInfo(album);
                        if (album.size == null) {
                            isFetchingTracks = true;
                            requestTracksById(album.id);
                        }
                    } else {
                    	handlePurchaseResponse(response);
                    	return;
                    }
                   
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(-99, null);
                        }
                    });
                    return;
                }
                
                if (cancelled) {
                	return;
                }
                
                AppFrontRequest checkRequest = null;
                
                // 購入済みかチェックする
                if (isMemberLoggedIn()) {
                    CloudRightsRequest cloudRightsRequest = new CloudRightsRequest(activity, getMemberId());
                    cloudRightsRequest.setIdAndType(purchaseItem.getPurchaseId(), purchaseItem.getPurchaseType());
                    checkRequest = cloudRightsRequest;
                } else {
                    checkRequest = new PurchaseListRequest(activity, getAuthId(), null, purchaseItem.getPurchaseId());
                }
                
                boolean retry;
                boolean purchased = false;
                
                do {
                	retry = false;
                	ApiResult purchasedResponse = AppFrontApiHelper.request(activity, checkRequest );
                	
                    if (cancelled) {
                    	return;
                    }
                    
                    // A member's cloud right whose rightsStatus is not true is not treated as
                    // final. The guest session is refreshed and the same item is checked again
                    // through the guest purchase list. Only this branch sets retry, so the loop
                    // repeats only after a rights response.
                    if ( purchasedResponse instanceof RightListResponse) {
                        RightListResponse purchaseListResponse = (RightListResponse) purchasedResponse;
                        Right2 rights = purchaseListResponse.getRight();
                        if ( rights!=null && Boolean.valueOf(rights.rightsStatus)) {
                        	purchasedRight = rights;
                            
                            // A right counts as owned only when its id matches the item being
                            // bought. A true rightsStatus for another id leaves both hasLogin and
                            // purchased false.
                            if(purchasedRight.id != null && purchasedRight.id.equals(purchaseItem.getPurchaseId())) {
                            	hasLogin = true;
                            	
                            	// 購入済み
                            	purchased = true;
                            }
                            
                        } else {
                        	// 未購入
                            if(!loadGuestInfo()) {
                            	// 前のゲストログインでエラーがあったら抜ける
                            	return;
                            }
                            
                            if (cancelled) {
                            	return;
                            }
                            
                            // ゲストとして購入履歴を取得し直す
                            checkRequest = new PurchaseListRequest(activity, getAuthId(), null, purchaseItem.getPurchaseId());
                            retry = true;
                        }
                    } else if ( purchasedResponse instanceof PurchaseListResponse ) {
                        PurchaseListResponse purchaseListResponse = (PurchaseListResponse) purchasedResponse;
                        List<Purchase> purchaseList = purchaseListResponse.getPurchases();
                        if(purchaseList != null && purchaseList.size() > 0) {
                            purchase = purchaseList.get(0);

                            if(purchase != null) {
                                // hasLogin is set whenever the first purchase entry matches the
                                // item id, even if its rightsStatus is not true. Only the first
                                // entry of the list is examined.
                                if(purchase.id != null && purchase.id.equals(purchaseItem.getPurchaseId())) {
                                	hasLogin = true;
                                	
                                	if ( Boolean.valueOf(purchase.rightsStatus) ) {
                                		// 購入済み
                                		purchased = true;
                                	}
                                }
                            }
                        }
                    } else {
                    	handlePurchaseResponse(purchasedResponse);
                    	return;
                    }
                    
                } while(retry);
                
                // infoLoaded is set before the UI is updated, so a later login finish in
                // LoginViewHolder.onFinished shows the page instead of running this whole check
                // again.
                infoLoaded = true;
                hires = purchaseItem.getIsHires();
                
                final boolean ownedFinal = purchased;
                
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                    	// ここまで到達してもキャンセルされている場合があるので
                        if (cancelled) {
                        	return;
                        }
                        showPurchaseSelect(hasLogin, true, ownedFinal);
                    }
                });
                
            } else {
                // The result is copied into a final local so the posted runnable can capture it.
                final LoginHelper.LoginResult snapshot = loginResult;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        completePurchase(snapshot, loginManager.getLastError());
                    }
                });
            }
        }

        /**
         * Refreshes the guest session before the guest purchase list is requested. On failure the
         * result is reported through completePurchase and false is returned, so the caller must
         * stop without posting anything else.
         */
        private boolean loadGuestInfo() {
            boolean succeeded = true;
            
            LoginHelper.LoginResult loginResult = loginManager.refreshSession();
            if (loginResult != LoginHelper.LoginResult.SUCCESS) {
            	final LoginHelper.LoginResult snapshot = loginResult;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        completePurchase(snapshot, loginManager.getLastError());
                    }
                });
                succeeded = false;
            }
            return succeeded;
        }

        /**
         * Does nothing if no wait has been set up yet.
         */
        public void releaseLatch() {
            if (latch!=null) {
                latch.countDown();
            }
        }
        
        /**
         * Only sets the flag. The thread stops at its next cancelled check, not immediately.
         */
        public void cancel() {
        	cancelled = true;
        }
        
        /**
         * The dialog is shown only while this fragment is resumed. It is built on the handler
         * thread, and this thread receives its button and dismiss callbacks.
         */
        public void showDeviceCheckDialog(final String token) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceCheckConfirmDialog dialogFragment = DeviceCheckConfirmDialog.newInstance(token);
                    dialogFragment.setClickListener(PurchaseThread.this);
                    dialogFragment.setDismissListener(PurchaseThread.this);
                    if(isResumed()) {
                        dialogFragment.show(getFragmentManager(),
                                "DeviceCheckConfirmDialog");
                    }
                }
            });
        }

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				// The dismissed flag tells onDismissed that a button already handled the latch, so
				// closing the dialog afterwards does not release it a second time.
				dismissed = true;
				releaseLatch();
				break;
			// The order matters: cancelled is set before the latch is released, so the resumed
			// thread sees it at its next check and returns without posting any result.
			case DialogInterface.BUTTON_NEGATIVE:
				dismissed = true;
				cancel();
				releaseLatch();
				dismissAllowingStateLoss();
				break;
			default:
				break;
			}
		}

		/**
		 * A dialog closed without pressing a button releases the waiting thread too. Since
		 * cancelled stays false, the purchase check then goes on as if the positive button had
		 * been pressed.
		 */
		@Override
		public void onDismissed() {
			// ボタンを押さずにダイアログが閉じられた場合も待機中のスレッドを再開させる
			if ( !dismissed ) {
				releaseLatch();
				dismissed = false;
			}
		}
    }

}
