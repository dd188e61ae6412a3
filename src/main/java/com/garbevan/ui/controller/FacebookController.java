/*
 * Carries out dashboard Facebook commands by chaining Facebook authorization, controller calls and
 * Graph requests. Each command marks the shared request as waiting, and a later asynchronous
 * callback sets its status and calls performCallback. Listeners are wrapped in Null*Listener
 * classes around request.defaultManagerListener or an outer listener, so events a handler does not
 * override go to that delegate; handlers that end the flow also call delegateOnComplete. link and
 * signup_with_facebook first clear cookies and stored Facebook keys. signup then tries to switch
 * to the Facebook account, and for a guest with no such account it links Facebook, names the user
 * from the profile and loads the home page.
 */
package com.garbevan.ui.controller;

import android.webkit.CookieManager;

import com.garbevan.Game;
import com.garbevan.InternalSettings;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.Splash;
import com.garbevan.User;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.manager.NullFacebookManagerListener;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.NullUserManagerListener;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.networklmpl.http.HTTPDownload;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookController extends NativeController {
	
	/**
	 * Authorization needs an active session; without one, the listener gets a login failure
	 * straight away, so callers report it on the same path as a Facebook failure.
	 */
	private void startAuthorize(FacebookManagerListener listener) {
		if(GarbevanCore.getInstance().hasActiveSession()){
			FacebookManager.authorize(listener);
		} else {
			listener.onFacebookLoginFailure("Garbevan doesn't have active session.");
		}
	}

	/**
	 * With an active session, this removes all WebView cookies and clears the stored Facebook
	 * keys, so authorization does not reuse an earlier login.
	 */
	private void deleteSettings() {
		GarbevanController garbevan = GarbevanController.getInstance();
		if (GarbevanCore.getInstance().hasActiveSession()) {
	        CookieManager.getInstance().removeAllCookie();
			garbevan.getInternalSettings().setFacebookKeys(null, null, null);
		}
	}
	
	public void link() {
		PNLog.i(LogFilter.SOCIAL, "Start link with Facebook.");
		
		request.waitForServerResponse();
		
		deleteSettings();
		
		startAuthorize(new NullFacebookManagerListener(request.defaultManagerListener) {
			@Override
			public void onFacebookLoginSuccess() {
				
				// The inner listener wraps the outer one (this), so delegate here is the outer
				// listener; link success and failure are logged and then forwarded to it.
				GarbevanController.getInstance().linkFacebook(new NullFacebookManagerListener(this) {
					
					@Override
					public void onFacebookLinkSuccess(UserModel facebookLinkedUser) {
						PNLog.i(LogFilter.SOCIAL, "onFacebookLinkSuccess. " + (facebookLinkedUser == null ? "" : facebookLinkedUser.toString()));
						((FacebookManagerListener)delegate).onFacebookLinkSuccess(facebookLinkedUser);
					}
					
					@Override
					public void onFacebookLoginFailure(String errorMsg) {
						PNLog.w("onFacebookLoginFailure. " + errorMsg);
						((FacebookManagerListener)delegate).onFacebookLoginFailure(errorMsg);
					}
				});
			}
			
			@Override
			public void onFacebookLoginFailure(String errorMsg) {
				// Login failure sets the error, sends the callback and then notifies the delegate
				// that the flow is complete.
				request.setAsError(errorMsg);
				request.performCallback();
				delegateOnComplete();
			}
			
			@Override
			public void onFacebookLoginCancel() {
				// Cancelling only moves the dashboard back, without setting a status or sending a
				// callback; the error path is used only when there is no dashboard.
				if(request.dashboard != null){
					request.dashboard.goBack();	
				} else {
					request.setAsError("Dashboard is null.");
					request.performCallback();
					delegateOnComplete();
				}
			}
		});
	}
	
	@Deprecated
	public void unlink() {
		// Errors thrown as MalformedURLException or IOException are reported with their message,
		// or with a fixed text when the message is null.
		request.waitForServerResponse();
		
		try {
			FacebookManager.logout(GarbevanController.getInstance().getAppContext());
			GarbevanController.getInstance().unlinkFacebook(new NullFacebookManagerListener(request.defaultManagerListener));
		} catch (MalformedURLException e) {
			request.setAsError(e.getMessage() == null ? "URL format is invalid." : e.getMessage());
			request.performCallback();
			e.printStackTrace();
		} catch (IOException e) {
			request.setAsError(e.getMessage() == null ? "Network problem occurs in Facebook SDK." : e.getMessage());
			request.performCallback();
			e.printStackTrace();
		}
	}
	
	public void switch_by_account() {
		
		request.waitForServerResponse();
		
		startAuthorize(new NullFacebookManagerListener(request.defaultManagerListener) {
			@Override
			public void onFacebookLoginSuccess() {
				GarbevanController garbevan = GarbevanController.getInstance();
				
				// The access token read here is the one stored by the successful authorization.
				String accessToken = garbevan.getInternalSettings().getFacebookKey();
				// Only maintenance and session creation are handled here; other session events go
				// to the outer listener.
				garbevan.switchUserBySocial(SessionManager.SocialServiceType.SocialServiceFacebook, accessToken, null, new NullSessionManagerListener(this) {
					@Override
					public void onServerMaintenance() {
						request.setAsError("Server maintenance.");
						request.performCallback();
						delegateOnComplete();
					}
					@Override
					public void onSessionCreated(String session, User user, Game game, List<Splash> splash) {
						request.setAsOk();
						request.performCallback();
						delegateOnComplete();
						
					}
				});
			}
			
			@Override
			public void onFacebookLoginFailure(String errorMsg) {
				request.setAsError(errorMsg);
				request.performCallback();
				delegateOnComplete();
			}
			
			@Override
			public void onFacebookLoginCancel() {
				if(request.dashboard != null){
					request.dashboard.goBack();	
				} else {
					request.setAsError("Dashboard is null.");
					request.performCallback();
					delegateOnComplete();
				}
			}
		});
	}
	
	public void signup_with_facebook() {
		request.waitForServerResponse();
		
		deleteSettings();
		
		startAuthorize(new NullFacebookManagerListener(request.defaultManagerListener) {
			@Override
			public void onFacebookLoginSuccess() {
				
				final GarbevanController garbevan = GarbevanController.getInstance();
				
				final String accessToken = garbevan.getInternalSettings().getFacebookKey();
				garbevan.switchUserBySocial(SessionManager.SocialServiceType.SocialServiceFacebook, accessToken, null, new NullSessionManagerListener(this) {
					// Only a guest whose Facebook account has no match (error code "not_found")
					// takes the link path; any other failure goes to the default handling.
					public void onFailure(GarbevanError error) {
						// A guest without a linked account: link it, then name the user from the Facebook profile
						if (garbevan.isGuest() && error.code.equals("not_found")) {
							garbevan.linkFacebook(new NullFacebookManagerListener(delegate) {
								@Override
								public void onFacebookLinkSuccess(UserModel facebookLinkedUser) {
									// The "me" profile is fetched with the same token to choose a
									// username.
									garbevan.getFacebookManager().requestWithOptions("me", accessToken, new HTTPDownload.DownloadJSONFromURLInBackgroundListener(){
										public void onSuccess(String json_string) {
											try {
												JSONObject obj = new JSONObject(json_string);
												// The name comes from username, else first_name,
												// else "Player" plus the user id; for example
												// {"first_name":"Ann"} gives "Ann", while "{}" or
												// unparseable JSON gives "Player42" for user 42.
												if (obj.has("username")) {
													updateUser(obj.getString("username"));
												} else if (obj.has("first_name")) {
													updateUser(obj.getString("first_name"));
												} else {
													updateUser();
												}
												
											} catch (JSONException e) {
												updateUser();
											}
											// Home is loaded and success is reported as soon as
											// the update is sent, without waiting for it; the
											// update's own outcome goes to its user-manager
											// listener.
											loadHomeScreen(request);
											request.setAsOk();
											request.performCallback();
											delegateOnComplete();
											return;
										}
										
										public void onFailure(HttpFailureException mHttpFailureException) {
											// If the profile fetch fails, signup still completes
											// with the default name.
											updateUser();
											loadHomeScreen(request);
											request.setAsOk();
											request.performCallback();
											delegateOnComplete();
											return;
										}
										
										private void updateUser() {
											updateUser("Player" + garbevan.getCurrentUser().getUserId());
										}
										
										private void updateUser(final String name) {
											List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
											params.add(new BasicNameValuePair("username", name));
											garbevan.getUserManager().update(params, new NullUserManagerListener(delegate) {
												public void onFailure(GarbevanError error) {
													// A taken custom name is retried once with the
													// default; for example, if "Ann" already exists the
													// user is renamed "Player42". If the default also
													// fails, the error goes to super, so the retries
													// stop there.
													if (error.code.equals("already_exists") && !name.equals("Player" + garbevan.getCurrentUser().getUserId())) {
														updateUser();
													} else {
														super.onFailure(error);
													}
												}
											});
										}
									});
									
								}
							});
							
						} else {
							super.onFailure(error);
						}
					}
					
					@Override
					public void onSessionCreated(String session, User user, Game game, List<Splash> splash) {
						request.setAsOk();
						request.performCallback();
						delegateOnComplete();
					}
				});
			}
			
			@Override
			public void onFacebookLoginFailure(String errorMsg) {
				request.setAsError(errorMsg);
				request.performCallback();
				delegateOnComplete();
			}
			
			@Override
			public void onFacebookLoginCancel() {
				// Unlike link, cancelling here reports an error instead of going back.
				request.setAsError("login has been canceled.");
				request.performCallback();
				delegateOnComplete();
			}
		});
	}
	
	public void profile() {
		
		request.waitForServerResponse();
		
		final GarbevanController garbevan = GarbevanController.getInstance();
		// The stored Facebook key is used; a body that does not parse still reports success, with
		// a null profile object.
		garbevan.sendRequestToFacebook("me", garbevan.getInternalSettings().getFacebookKey(), new Garbevan.RequestToFacebookListener() {
			
			@Override
			public void onSuccess(String json_string) {
				JSONObject json = null;
				try {
					json = new JSONObject(json_string);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				request.setAsOkWithObject(json, "profile");
				
				request.performCallback();
			}
			
			@Override
			public void onFailure(HttpFailureException exception) {
				PNLog.e("Facebook profile onFailure. message is " + exception.getMessage());
				request.setAsError(exception.getMessage());
				request.performCallback();
			}
		});
	}
	
	public void friend_profile() {
		request.waitForServerResponse();
		
		String user_id = request.getParams().get("user_id");
		// A missing or empty user_id is reported as an error before any request is sent.
		if (user_id == null || user_id.length() == 0) {
			PNLog.e("User_id is NULL.");
			request.setAsError();
			request.performCallback();
			return;
		}
		final GarbevanController garbevan = GarbevanController.getInstance();
		InternalSettings settings = garbevan.getInternalSettings();
		garbevan.sendRequestToFacebook(user_id, settings.getFacebookKey(), new Garbevan.RequestToFacebookListener() {
			
			@Override
			public void onSuccess(String json_string) {
				JSONObject json = null;
				try {
					json = new JSONObject(json_string);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				request.setAsOkWithObject(json, "profile");
				request.performCallback();
			}
			
			@Override
			public void onFailure(HttpFailureException exception) {
				request.setAsError();
				request.performCallback();
			}
		});
	}
	
	public void import_graph() {
	}
	
	public void post_to_wall() {
		request.waitForServerResponse();
		
		Map<String, String> params = request.getParams();
		String message = params.get("message");
		String user_id = params.get("user_id");
		// The post goes to the user's own wall ("me") unless a user_id is given.
		if (user_id == null || user_id.length() == 0) {
			user_id = "me";
		}
		final GarbevanController garbevan = GarbevanController.getInstance();
		InternalSettings settings = garbevan.getInternalSettings();
		garbevan.postToFacebookWall(user_id, settings.getFacebookKey(), message, new Garbevan.PostToFacebookWallListener() {
			
			@Override
			public void onSuccess(String message) {
				request.setAsOk();
				request.performCallback();
			}
			
			@Override
			public void onFailure(HttpFailureException exception) {
				PNLog.e("post_to_wall. Failure.");
				request.setAsError();
				request.performCallback();
			}
		});
	}
	
	public void all_users() {
		
	}
	
	public void random_users() {
		
	}
	
	public void number_of_users() {
		
	}
	
	private void loadHomeScreen(NativeRequest request) {
		// Skips loading when there is no request or no dashboard.
		if(request != null && request.dashboard != null) {
			request.dashboard.loadHome();
		}
	}

}
