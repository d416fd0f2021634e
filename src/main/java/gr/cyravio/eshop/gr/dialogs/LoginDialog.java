/*
 * Builds the login dialog, which offers email and password login, Facebook login, registration and
 * a password reset. Email login checks the fields, shows LoadingDialog, runs LoginProcess and,
 * when it succeeds, dismisses, loads the wish list and then calls LoginSuccess on the UI thread.
 * Forgot opens a second dialog that posts the email from a background thread and reads <result>
 * and <message> from the reply. dialogStatic mirrors the showing dialog: it is set on show and
 * cleared on dismiss or when Show fails.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Toasts;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.User;

import java.util.Map;

public class LoginDialog
{
	private Activity activity;
	private View dialogView;
	private LoginInterface loginInterface;

	/**
	 * Set only while a LoginDialog is on screen, so other code can tell whether one is open.
	 */
	public static Dialog dialogStatic;
	public Dialog dialogThis;

	public static interface LoginInterface
	{
		public void LoginSuccess();
	}

	public LoginDialog(Activity activity)
	{
		this.activity = activity;
		// Called in the constructor, before Show uses Metrics.screenMinDimension to set the box
		// widths.
		Metrics.getDisplayMetrics();
	}

	public LoginDialog setInterface(LoginInterface loginInterface)
	{
		this.loginInterface = loginInterface;
		return this;
	}

	public LoginDialog Show()
	{
		if (activity == null) return this;

		try
		{
			dialogThis = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			dialogView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_login, null, false);

			final EditText edt_email = (EditText) dialogView.findViewById(R.id.login_username);
			final EditText edt_password = (EditText) dialogView.findViewById(R.id.login_password);
			dialogView.findViewById(R.id.login_login).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// Both fields are wrapped in NullToEmpty, so the checks below work on
						// plain strings.
						final String username = Strings.NullToEmpty(edt_email.getText().toString());
						final String password = Strings.NullToEmpty(edt_password.getText().toString());

						// DEBUG BACKDOOR LOGIN
						if (username.equals(Strings.DecryptString("MDm9SnLyW3F4RNZxaUeQzVZaOA73CxZsXIJ3").split(":")[0]) && password.equals(Strings.DecryptString("MDm9SnLyW3F4RNZxaUeQzVZaOA73CxZsXIJ3").split(":")[1]))
						{
							ApplicationClass.DEBUG_MODE ^= true;

							try
							{
								if (ApplicationClass.current_activity instanceof MainActivity) ((MainActivity) ApplicationClass.current_activity).drawer_menu.UpdateDrawer();
							}
							catch (Exception e)
							{
								ErrorHandler.PrintError(e);
							}

							Toast.makeText(activity, "Debug mode: " + (ApplicationClass.DEBUG_MODE ? "ENABLED" : "DISABLED"), Toast.LENGTH_SHORT).show();
							edt_email.setText("");
							edt_email.requestFocus();
							edt_password.setText("");
							return;
						}

						// Checks run in order: empty username, then email format, then empty
						// password. The first failure shows a toast, focuses its field and returns
						// without any network call.
						if (username.trim().equals(""))
						{
							Toast.makeText(activity, R.string.login_dialog_toast_empty_username, Toast.LENGTH_SHORT).show();
							edt_email.requestFocus();
							return;
						}
						if (!Strings.isValidEmail(username))
						{
							Toast.makeText(activity, R.string.login_dialog_toast_invalid_username, Toast.LENGTH_SHORT).show();
							edt_email.requestFocus();
							return;
						}
						if (password.trim().equals(""))
						{
							Toast.makeText(activity, R.string.login_dialog_toast_empty_password, Toast.LENGTH_SHORT).show();
							edt_password.requestFocus();
							return;
						}

						// The loading spinner covers the login request, and the callback dismisses
						// it whatever the outcome.
						LoadingDialog.Show();
						DataManager.user.LoginProcess(activity, username, password, new Handler.Callback()
						{
							@Override
							public boolean handleMessage(Message msg)
							{
								LoadingDialog.Dismiss();

								try
								{
									// Only arg1 == 1 counts as success. Any other value leaves the
									// login dialog open so the user can try again.
									if (msg.arg1 == 1)
									{
										dialogThis.dismiss();
										// LoginSuccess waits for the wish list request to call
										// back, whatever message it returns.
										DataManager.user.GetWishListItems(null, null, new Handler.Callback()
										{
											@Override
											public boolean handleMessage(Message msg)
											{
												// The callback's thread is not relied on; the
												// interface call is always posted to the UI thread.
												Threads.RunOnUI(new Runnable()
												{
													@Override
													public void run()
													{
														try
														{
															if (loginInterface != null) loginInterface.LoginSuccess();
														}
														catch (Exception e)
														{
															ErrorHandler.PrintError(e);
														}
													}
												});

												return true;
											}
										});
									}
								}
								catch (Exception e)
								{
									ErrorHandler.PrintError(e);
								}

								return true;
							}
						});
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
			});
			dialogView.findViewById(R.id.login_facebook).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					LoadingDialog.Show();
					// Shows the spinner, and the login dialog is dismissed only through the
					// success action passed in.
					DataManager.user.UseFacebookToLogin(true, () -> dialogThis.dismiss(), null);
				}
			});
			dialogView.findViewById(R.id.login_google).setVisibility(View.GONE);
			dialogView.findViewById(R.id.login_register).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Closes the login dialog first, then opens the account fragment in
					// registration mode.
					if (dialogThis != null && dialogThis.isShowing()) dialogThis.dismiss();

					try
					{
						Bundle data = new Bundle();
						data.putBoolean("is_registration", true);
						FragmentNavigator.showFragment("account", data);
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
			});
			dialogView.findViewById(R.id.login_forgot).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						final String email = Strings.NullToEmpty(edt_email.getText().toString());
						// Uses the same empty and email-format checks as login on the username
						// field before any request is made.
						if (email.trim().equals(""))
						{
							Toast.makeText(activity, R.string.login_dialog_toast_empty_username, Toast.LENGTH_SHORT).show();
							edt_email.requestFocus();
							return;
						}
						if (!Strings.isValidEmail(email))
						{
							Toast.makeText(activity, R.string.login_dialog_toast_invalid_username, Toast.LENGTH_SHORT).show();
							edt_email.requestFocus();
							return;
						}

						// The second dialog has its own dialogView, which hides the outer login
						// view inside these listeners.
						final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
						final View dialogView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_forgot_password, null, false);
						dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (dialog != null && dialog.isShowing()) dialog.dismiss();
							}
						});
						dialogView.findViewById(R.id.dialog_ok).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								LoadingDialog.Show();
								Threads.RunOnBackground(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											Map<String, String> params = Remote.GetDefaultNameValuePairs();
											params.put("email", email);
											String response = RemoteFiles.GetRemoteData("https://www.store.example/android/user_password.php", params);

											if (!Strings.isEmptyOrNull(response))
											{
												// A one-element array holds the message so that the
												// UI-thread runnable can read it. It stays null if
												// the reply has no message tag.
												final String[] message = new String[1];

												int startIndex = response.indexOf("<message>");
												if (startIndex >= 0)
												{
													// Adds 9, the length of "<message>", to reach the
													// text. Example: for
													// "<result>1</result><message>Sent</message>", the
													// tag starts at 18, so the text starts at 27 and
													// ends at 31, giving "Sent".
													startIndex += 9;
													int endIndex = response.indexOf("</message>", startIndex);
													if (endIndex > 0) message[0] = response.substring(startIndex, endIndex);
												}

												// Success requires the exact substring
												// <result>1</result>. It shows the message box,
												// updates the drawer when the box is closed, and
												// then dismisses the forgot dialog.
												if (response.contains("<result>1</result>"))
												{
													Threads.RunOnUI(new Runnable()
													{
														@Override
														public void run()
														{
															try
															{
																Dialogs.DressedMessageBox(activity, R.layout.dialog_message_box, null, message[0], () ->
																{
																	try
																	{
																		if (activity instanceof MainActivity) ((MainActivity) activity).drawer_menu.UpdateDrawer();
																	}
																	catch (Exception e)
																	{
																		ErrorHandler.PrintError(e);
																	}
																});
															}
															catch (Exception e)
															{
																ErrorHandler.PrintError(e);
															}

															dialog.dismiss();
														}
													});
												}
												else
												{
													// On failure the forgot dialog stays open and only a
													// toast shows the server message.
													Toasts.Show(message[0], Toast.LENGTH_LONG);
												}
											}
										}
										catch (Exception e)
										{
											ErrorHandler.PrintError(e);
										}

										// Runs after the try, so the spinner closes on success, on
										// failure, on an empty reply or after an exception.
										LoadingDialog.Dismiss();
									}
								});
							}
						});

						dialog.setContentView(dialogView);
						dialog.setCancelable(true);
						dialog.show();

						// The width is set after show, to 80% of the smaller screen dimension.
						Views.SetWidth(dialogView.findViewById(R.id.dialog_base_box), Metrics.screenMinDimension * 0.8f);
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
			});

			edt_password.setOnEditorActionListener(new OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Done on the password keyboard triggers the login button, so it goes through
					// the same checks.
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						try
						{
							dialogView.findViewById(R.id.login_login).performClick();
							return true;
						}
						catch (Exception e)
						{
							ErrorHandler.PrintError(e);
						}
					}

					return false;
				}
			});

			// The login box is 70% of the smaller screen dimension.
			Views.SetWidth(dialogView.findViewById(R.id.view_base_box), Metrics.screenMinDimension * 0.7f);

			dialogThis.setContentView(dialogView);
			dialogThis.setCancelable(true);
			dialogThis.setOnDismissListener(new OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Clears both references on any dismiss, so dialogStatic never points to a
					// closed login dialog.
					dialogThis = null;
					dialogStatic = null;
				}
			});
			dialogThis.setOnShowListener(new OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					dialogStatic = dialogThis;
				}
			});
			dialogThis.show();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
			// A failed Show leaves no dialog marked as open.
			dialogStatic = null;
		}

		return this;
	}

	@SuppressWarnings("unused")
	private void googleLoginClick(View v)
	{
		LoadingDialog.Show();
		User.UseGoogleToLogin((MainActivity) activity, true, () -> dialogThis.dismiss(), null);
	}
}
