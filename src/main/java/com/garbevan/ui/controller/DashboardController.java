/*
 * Carries out dashboard commands that arrive as a NativeRequest, one public method per command,
 * each reporting its outcome through setAsOk or setAsError on the shared request. Several commands
 * only acknowledge the request. Others navigate the dashboard: they load a pended URL, load the
 * home page or dismiss it. alert is asynchronous: it marks the request as waiting, shows a dialog
 * and performs the callback only when that dialog is dismissed. The inquiry command hands off to a
 * mail app through an intent, and the privacy and registration commands store a preference before
 * navigating.
 */
package com.garbevan.ui.controller;

import android.content.DialogInterface;
import android.content.Intent;

import com.garbevan.GarbevanController;
import com.garbevan.InternalSettings;
import com.garbevan.R;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeRequest;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class DashboardController extends NativeController {

	public void go_to_pended_page() {

		if (request.dashboard.getUrl().contains(QUERY_PENDED_URL)) {
			// split takes a regular expression; the marker has no special characters, so it
			// matches literally. If the marker appears twice, split[1] is only the text between
			// the two occurrences.
			String[] split = request.dashboard.getUrl().split(QUERY_PENDED_URL);
			try {
				PNLog.i(LogFilter.DASHBOARD, "Pended URL is " + split[1]);
				String pendedURL = URLDecoder.decode(split[1], "UTF-8");
				request.dashboard.loadUrl(pendedURL);
				request.setAsOk();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				request.setAsError("Pended URL is invalid");
			}
		} else {
			request.requestController.dismissDashboard();
			request.setAsOk();
		}
	}
	public static final String QUERY_PENDED_URL = "dashboard_pended_url=";
	
	public void showIndicator() {
		request.setAsOk();
	}
	
	public void hideIndicator() {
		request.setAsOk();
	}

	
	public void show_home() {
		PNLog.d(LogFilter.DASHBOARD, "DashboardController::show_home has been called.");
		if (request.dashboard != null) {
			request.dashboard.loadHome();
			request.setAsOk();
		} else {
			request.setAsError("Dashboard is null");
		}
	}
	
	public void show_indicator() {
		request.setAsOk();
	}

	public void hide_indicator() {
		request.setAsOk();
	}
	
	public void set_caption() {
		request.setAsOk();
	}

	public void set_header_buttons_mode() {
		request.setAsOk();
	}
	
	public void close() {
		if (request.requestController != null) {
			request.requestController.dismissDashboard();
			request.setAsOk();
		} else {
			request.setAsError();
		}
	}

	public void alert() {
		PNLog.d(LogFilter.DASHBOARD, "Dashboard/alert");
		GarbevanController garbevan = GarbevanController.getInstance();
		// The request is marked as waiting before the dialog opens, so its result is sent later by
		// performCallback in the dismiss listener.
		request.waitForServerResponse();
		
		Map<String, String> params = request.getParams();
		String title = params.get("title");
		String message = params.get("message");
		// Labels are comma-separated: "OK,Cancel" gives an OK/Cancel dialog, while one label, or
		// three or more, gives a single-button dialog that uses only the first label.
		String[] buttons = params.get("buttons").split(",");
		
		PNLog.d(LogFilter.DASHBOARD, title + ":" + message + ": button length " + buttons.length);
		
		if (request.dashboard.isShown()) {
			// Success is set in advance. Cancelling the dialog also dismisses it, so the cancel
			// listener can replace the status with an error before the dismiss listener sends it.
			request.setAsOk();
			
			GarbevanAlertDialog dialog = null;
			if (buttons.length == 2) {
				dialog = garbevan.garbevanAlertOKCancel(buttons[0], title, message);
				if (dialog != null) {
					dialog.getCancelButton().setText(buttons[1]);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						public void onCancel(DialogInterface dialog) {
							request.setAsError("tap cancel button.");
						}
					});
				}
			} else {
				dialog = garbevan.garbevanAlertOK(title, message);
				if (dialog != null) {
					dialog.getOkButton().setText(buttons[0]);
				}
			}
			
			
			if (dialog != null) {
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					public void onDismiss(DialogInterface dialog) {
						request.performCallback();
					}
				});
				dialog.show();
			}
		} else {
			// When the dashboard is hidden, the error is reported at once and no dialog is shown.
			PNLog.d(LogFilter.DASHBOARD, "Dashboard didn't shown.");
			request.setAsError("Dashboard didn't shown.");
			request.performCallback();
		}
	}

	/**
	 * The current user's key is encrypted with the game secret and placed after "support+" in the
	 * support address, which goes to a mail app through ACTION_SEND with type message/rfc822. No
	 * status is set on the request, and nothing happens when the key is null.
	 */
	public void open_inquiry_about_garbevan() {
		GarbevanController pnController = GarbevanController.getInstance();
		String userkey = Preferences.getUserKey(pnController.getAppContext(), pnController.getCurrentUser().getStringUserId());
		
		if( userkey != null )
		{
			String encryptedUserkey = Aes256.encryptString(GarbevanController.getInstance().getConfig().getGameSecret(), userkey);

			StringBuffer addressBuf = new StringBuffer();
			addressBuf.append("support+").append(encryptedUserkey).append("@mail.example");

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{addressBuf.toString()});
			intent.putExtra(Intent.EXTRA_SUBJECT, GarbevanController.getMainActivity().getResources().getString(R.string.PN_UI_Inquiry_About_Beeconnect));
			request.startActivityForResult(intent, new NativeRequest.StartActivityForResultCallback(){
				@Override
				public void onActivityResult(Intent data) {
					PNLog.i(LogFilter.DASHBOARD, "Sent support mail.");
				}
				
			});
		}
	}

	public void agree_privacy_policy() {
		// Stores the agreed policy version before closing the dashboard.
		Preferences.setStateOfAgreement(GarbevanController.getInstance().getAppContext(), InternalSettings.mAgreementVersion);
		request.requestController.dismissDashboard();
		request.setAsOk();
	}

	/**
	 * Marks the user as unregistered, then continues exactly as go_to_pended_page does.
	 */
	public void register_later() {
		Preferences.setUnRegisterUser(GarbevanController.getInstance().getAppContext());
		go_to_pended_page();
	}

}
