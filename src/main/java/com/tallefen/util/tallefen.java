/*
 * Fetches a remote JSON notice, shows it as a styled dialog or bottom sheet built in code, and
 * then raises a remote visit counter. request stores the context and activity and calls
 * initializeLogic, which builds two network helpers with their listeners and starts a
 * library-version check and a GET for the notice URL. The notice reply reaches
 * _Tallefen_without_notification, which copies settings into the "UCSP" preferences, builds the
 * views, applies cancelability and shows them unless version or one-time rules hold it back. It
 * then sends a GET for the count and a POST of count plus one through the same listener, told
 * apart by tag and by the tallefen_visit_step and tallefen_load fields.
 */
package com.tallefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Its work runs on the mContext and activity handed to request rather than on this instance's own
 * activity lifecycle, so request must be called before anything else.
 */
public class tallefen extends AppCompatActivity {
	
	/**
	 * Private preference file "UCSP" holding the notice settings copied from the JSON; the button
	 * listeners read it at tap time, and it keeps the "isOneTimes" marker between launches.
	 */
	private SharedPreferences UCSP;
	/**
	 * Carries the notice GET, the visit-count GET and the visit POST, all answered through
	 * _tallefen_request_request_listener.
	 */
	private TallefenRequestNetwork tallefen_request;
	/**
	 * Used only for the library-version check.
	 */
	private TallefenRequestNetwork tallefen_config;
	private TallefenRequestNetwork.RequestListener _tallefen_request_request_listener;
	private TallefenRequestNetwork.RequestListener _tallefen_config_request_listener;
	Context mContext;
	private Activity activity;
	private HashMap<String, Object> TallefenMap = new HashMap<>();
	/**
	 * Visit progress: 0 until the count reply arrives, 1 while the POST is prepared, 2 once it is
	 * sent; at 2 neither branch of _Tallefen_without_notification does any more work.
	 */
	private double tallefen_visit_step = 0;
	/**
	 * Set to 1 after the first notice reply so the preference copy runs once per instance.
	 */
	private double tallefen_load = 0;
	AlertDialog tallefenDialog;
	BottomSheetDialog tallefenSheet;
	private HashMap<String, Object> visitParams = new HashMap<>();
	private String libversionUrl = "https://app-notice.example/Tallefen/libversion.json";
	/**
	 * Compared with the trimmed body of the version reply.
	 */
	String libversion = "1.0";
	/**
	 * Both helpers receive activity and mContext, so this runs only after request has set them;
	 * the Bundle is not read.
	 */
	private void initialize(Bundle _savedInstanceState) {
		UCSP = mContext.getSharedPreferences("UCSP", Activity.MODE_PRIVATE);
		tallefen_request = new TallefenRequestNetwork(activity, mContext);
		tallefen_config = new TallefenRequestNetwork(activity, mContext);
		_tallefen_request_request_listener = new TallefenRequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) {
				// _Tallefen_without_notification catches its own errors, so this catch only sees
				// what escapes that handler; the message gets " 1" appended.
				try {
					_Tallefen_without_notification(_tag, _response);
				}
				catch (final Exception e) {
					if (mContext != null) {
						SketchwareUtil.showMessage(mContext, e.getMessage() + " 1");
					}
				}
			}
			
			// Errors are ignored, so a failed notice fetch shows nothing and counts no visit.
			@Override
			public void onErrorResponse(String _tag, String _message) {
				
			}
		};
		
		_tallefen_config_request_listener = new TallefenRequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) {
				
				// Only a reply that is exactly libversion (trimmed) counts as current.
				if (!_response.trim().equals(libversion)) {
					// Example: a body of " 1.0\n" trims to "1.0" and shows nothing; "1.1" or any
					// other text opens this dialog.
					AlertDialog.Builder libUpdateDialog = new AlertDialog.Builder(mContext);
					libUpdateDialog.setTitle("Developer Update");
					libUpdateDialog.setMessage("The Tallefen library is outdated. Please download the latest version, If you're not the developer of this app then ignore it.");
					libUpdateDialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface _dialog, int _which) {
							// Opens the download link with ACTION_VIEW through mContext.
							Intent libUpdateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_updates"));
							mContext.startActivity(libUpdateIntent);
						}
					});
					libUpdateDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface _dialog, int _which) {
						}
					});
					libUpdateDialog.create().show();
				}
				
			}
			
			// A failed version check is silent.
			@Override
			public void onErrorResponse(String _tag, String _message) {
				
			}
		};
	}
	
	/**
	 * Starts the version check and the notice fetch one after the other; each reply has its own
	 * listener, so the update dialog and the notice can both appear.
	 */
	private void initializeLogic(String _url) {
		initialize(null);
		
		try {
			if (mContext != null) {
				// Both requests are sent only when mContext is set; an exception while starting
				// them is shown with " 85" appended.
				tallefen_config.startTallefenRequestNetwork("GET", libversionUrl, "", _tallefen_config_request_listener);
				tallefen_request.startTallefenRequestNetwork("GET", _url, "", _tallefen_request_request_listener);
			}
			else {
				SketchwareUtil.showMessage(mContext, "Context is null");
			}
		}
		catch (final Exception e) {
			if (mContext != null) {
				SketchwareUtil.showMessage(mContext, e.getMessage() + " 85");
			}
		}
	}
	
	/**
	 * Replies are told apart by tag. The first notice request uses an empty tag, so it lands in
	 * the first branch. The visit-count GET reply uses "8262562", which lands in the second
	 * branch. The POST reply uses "10272726", which re-enters the first branch but does nothing,
	 * because tallefen_visit_step is 2 by then.
	 */
	public void _Tallefen_without_notification(final String _tag, final String _response) {
		try {
			// Replies tagged "8262562" or "p" skip the notice branch; every other tag, including
			// the empty one, is treated as a notice reply.
			if (!_tag.equals("8262562") && !_tag.equals("p")) {
				if (tallefen_visit_step == 0) {
					// The app's own versionName, later compared with the stored newVersion to
					// decide whether to show the notice.
					String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
					// Gson maps JSON numbers to Double and booleans to Boolean here, so a number 2
					// becomes "2.0" after toString while true becomes "true"; newVersion must be a
					// JSON string for the comparison with versionName to match.
					TallefenMap = new Gson().fromJson(_response, new TypeToken<HashMap<String, Object>>(){}.getType());
				
					// Runs once per instance; any missing key throws on toString, and the outer
					// catch then reports it before any view is built.
					if (tallefen_load == 0){
						tallefen_load++;
					// Each commit writes to disk synchronously before the next key is stored.
					UCSP.edit().putString("dialogOption", TallefenMap.get("dialogOption").toString()).commit();
					UCSP.edit().putString("server", TallefenMap.get("server").toString()).commit();
					UCSP.edit().putString("Url", TallefenMap.get("openLinkExtra").toString()).commit();
					UCSP.edit().putString("Url1", TallefenMap.get("openLinkMain").toString()).commit();
					UCSP.edit().putString("isCancelable", TallefenMap.get("isCancelable").toString()).commit();
					UCSP.edit().putString("dialogBtnExtra", TallefenMap.get("dialogBtnExtra").toString()).commit();
					UCSP.edit().putString("dialogBtnMainClick", TallefenMap.get("dialogBtnMainClick").toString()).commit();
					UCSP.edit().putString("dialogBtnMain", TallefenMap.get("dialogBtnMain").toString()).commit();
					UCSP.edit().putString("newVersion", TallefenMap.get("newVersion").toString()).commit();
					UCSP.edit().putString("isOneTime", TallefenMap.get("isOneTime").toString()).commit();
					UCSP.edit().putString("dialogBtnExtraClick", TallefenMap.get("dialogBtnExtraClick").toString()).commit();
					UCSP.edit().putString("server", TallefenMap.get("server").toString()).commit();
					UCSP.edit().putString("alertOption", TallefenMap.get("alertOption").toString()).commit();
					UCSP.edit().putString("isOneTimeKey", TallefenMap.get("isOneTimeKey").toString()).commit();
					}
					// Texts come straight from the parsed map, not from preferences, so they are
					// read on every notice reply.
					String Title = TallefenMap.get("dialogTitle").toString();
					String Subtitle = TallefenMap.get("dialogSubtitle").toString();
					String BtnExtra = TallefenMap.get("dialogBtnExtraTxt").toString();
					String BtnMain = TallefenMap.get("dialogBtnMainTxt").toString();
				
					String dialogAccent = "";
					String dialogBack = "";
					double dialogRound = 0;
					String dialogMainTxtColor = "";
				
					String dialogBtnTxtColor = "";
					// Three preset themes share white background, 60 radius and dark text; any
					// other dialogOption value, such as "custom", takes all colours and the radius
					// from the customDialog* keys.
					if (UCSP.getString("dialogOption", "").equals("warning")){
						dialogAccent = "#BD081C";
						dialogBack = "#FFFFFF";
						dialogRound = 60;
						dialogMainTxtColor = "#212121";
					
						dialogBtnTxtColor = "#FFFFFF";
					} else if (UCSP.getString("dialogOption", "").equals("update")){
						dialogAccent = "#0084FF";
						dialogBack = "#FFFFFF";
						dialogRound = 60;
						dialogMainTxtColor = "#212121";
					
						dialogBtnTxtColor = "#FFFFFF";
					} else if (UCSP.getString("dialogOption", "").equals("message")){
						dialogAccent = "#00B489";
						dialogBack = "#FFFFFF";
						dialogRound = 60;
						dialogMainTxtColor = "#212121";
					
						dialogBtnTxtColor = "#FFFFFF";
					} else {				
						dialogAccent = TallefenMap.get("customDialogAccent").toString();
						dialogBack = TallefenMap.get("customDialogBack").toString();
						// A JSON number 24 arrives as "24.0" and parses to 24.0; text that is not
						// a number throws and stops the whole notice.
						dialogRound = Double.parseDouble(TallefenMap.get("customDialogRound").toString());
						dialogMainTxtColor = TallefenMap.get("customDialogMainTxtColor").toString();
					
						dialogBtnTxtColor = TallefenMap.get("customDialogBtnTxtColor").toString();
					};
				
					// Gives the map a default of "dialog"; the button listeners read the
					// preference copy stored above instead.
					if (!TallefenMap.containsKey("alertOption")) {
						TallefenMap.put("alertOption", "dialog");
					}
				
					// Vertical root holding the round icon holder and, below it, the card.
					LinearLayout base = new LinearLayout(mContext);
					base.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));

					base.setPadding(0, 0, 0, 0);
					base.setOrientation(LinearLayout.VERTICAL);
					base.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
					// Exactly one of tallefenSheet or tallefenDialog is created per notice. Any
					// other alertOption builds the views but attaches and shows nothing.
					if (TallefenMap.get("alertOption").toString().equals("sheet")) {
						tallefenSheet = new BottomSheetDialog(mContext);
						tallefenSheet.setContentView(base);
						// Clears the sheet's default background so only the rounded card and the
						// circle are visible.
						tallefenSheet.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
					} else if (TallefenMap.get("alertOption").toString().equals("dialog")) {
						tallefenDialog = new AlertDialog.Builder(mContext).create();
						tallefenDialog.setView(base);			
						tallefenDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					};
					GradientDrawable circle_cont_back = new GradientDrawable();
					circle_cont_back.setColor(Color.parseColor(dialogAccent));
					// A radius of 100 is more than half of the 175-pixel side set below, so the
					// holder draws as a circle.
					circle_cont_back.setCornerRadius(100);
				
					LinearLayout circle_cont = new LinearLayout(mContext);
					// Sizes, paddings and margins in this builder are raw pixels, so they look
					// smaller on dense screens.
					circle_cont.setLayoutParams(new LinearLayout.LayoutParams(175, 175, 0));

					circle_cont.setPadding(0, 0, 0, 0);
					circle_cont.setOrientation(LinearLayout.VERTICAL);
					circle_cont.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
					circle_cont.setBackground(circle_cont_back);
					base.addView(circle_cont);
				
					GradientDrawable main_cont_back = new GradientDrawable();
					main_cont_back.setColor(Color.parseColor(dialogBack));
					main_cont_back.setCornerRadius((float)(dialogRound));
					LinearLayout.LayoutParams main_cont_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					main_cont_lp.setMargins(40, 0, 40, 0);
				
					LinearLayout main_cont = new LinearLayout(mContext);
					main_cont.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));

					main_cont.setPadding(45, 140, 45, 45);
					// Replaces the params set two lines above, so the 40-pixel side margins are
					// what take effect.
					main_cont.setLayoutParams(main_cont_lp);
					main_cont.setOrientation(LinearLayout.VERTICAL);
					main_cont.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
					main_cont.setBackground(main_cont_back);
					base.addView(main_cont);
					// Worked offsets: the 175-pixel circle moves down 30 and the card moves up
					// 57.5, so the circle ends at 205 and the card starts at 117.5, an 87.5-pixel
					// overlap that is half the circle; the 140 top padding keeps the title clear
					// of it.
					main_cont.setTranslationY(-57.5f);
				
					TextView title_txt = new TextView(mContext);
					title_txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));

					title_txt.setPadding(0, 0, 0, 0);
					title_txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
					title_txt.setText(Title);
					title_txt.setTextSize(16);
					title_txt.setTypeface(null, Typeface.BOLD);
					title_txt.setTextColor(Color.parseColor(dialogMainTxtColor));title_txt.setSingleLine(true);
					main_cont.addView(title_txt);
				
					// Empty 15-pixel row used as a gap between title and subtitle.
					LinearLayout padd = new LinearLayout(mContext);
					padd.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 15, 0));

					padd.setPadding(10, 10, 10, 10);
					padd.setOrientation(LinearLayout.HORIZONTAL);
					padd.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
					main_cont.addView(padd);
				
					TextView Subtitle_txt = new TextView(mContext);
					Subtitle_txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));

					Subtitle_txt.setPadding(0, 20, 0, 20);
					Subtitle_txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
					Subtitle_txt.setText(Subtitle);
					Subtitle_txt.setTextSize(14);
					Subtitle_txt.setTypeface(Subtitle_txt.getTypeface(), Typeface.BOLD);
					Subtitle_txt.setTextColor(Color.parseColor(dialogMainTxtColor));
				
					main_cont.addView(Subtitle_txt);
				
					ImageView logo_setup = new ImageView(mContext);
					logo_setup.setLayoutParams(new LinearLayout.LayoutParams(90, 90, 0));

					logo_setup.setPadding(0, 0, 0, 0);
					// "custom" loads the customDialogIcon URL with no tint; "message" and
					// "warning" load their own icons, and every other value loads the update icon.
					if (UCSP.getString("dialogOption", "").equals("custom")){
						Glide.with(mContext).load(Uri.parse(TallefenMap.get("customDialogIcon").toString())).into(logo_setup);
					} else {
						if (UCSP.getString("dialogOption", "").equals("message")){
							Glide.with(mContext).load(Uri.parse("https://app-notice.example/asset/dia_msg.png")).into(logo_setup);
						} else {
							if (UCSP.getString("dialogOption", "").equals("warning")){
								Glide.with(mContext).load(Uri.parse("https://app-notice.example/asset/dia_warning.png")).into(logo_setup);
							} else {
								Glide.with(mContext).load(Uri.parse("https://app-notice.example/asset/dia_update.png")).into(logo_setup);
							};
						
							// Both pressed and unpressed states map to white, so the built-in
							// icons are always tinted white.
							int[] colors = new int[] {
								Color.WHITE, Color.WHITE
							};
						
							int[][] states = new int[][] {
								new int[] {-android.R.attr.state_pressed},
							new int[] {android.R.attr.state_pressed}
							};
						
							ColorStateList iconTint = new ColorStateList(states, colors);
							logo_setup.setImageTintList(iconTint);
						};
					}
				
					circle_cont.addView(logo_setup);
				
					// Raises the circle above the card, which is added later and would otherwise
					// draw over the overlapping part.
					circle_cont.setElevation(5);
					circle_cont.setTranslationY(30);
					// Shown only when the stored flag is exactly "true"; a JSON boolean true
					// becomes "true" through toString.
					if (UCSP.getString("dialogBtnExtra", "").equals("true")){
						// Added with no children, so it serves as a 50-pixel gap above the extra
						// button.
						LinearLayout buttonsContainer = new LinearLayout(mContext);
						buttonsContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50, 0));

						buttonsContainer.setPadding(8, 8, 8, 8);
						buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
						main_cont.addView(buttonsContainer);
					
						TextView buttonExtra = new TextView(mContext);
						buttonExtra.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100, 1));

						buttonExtra.setPadding(16, 8, 16, 8);
						buttonExtra.setText(BtnExtra);
						buttonExtra.setTextSize(14);
						buttonExtra.setTextColor(Color.parseColor(dialogMainTxtColor));
						buttonExtra.setGravity(Gravity.CENTER);
						main_cont.addView(buttonExtra);
					
					
						GradientDrawable buttonExtraBack = new GradientDrawable();
						// The extra button uses the card background with main text colour, while
						// the main button below uses the accent colour.
						buttonExtraBack.setColor(Color.parseColor(dialogBack));
						buttonExtraBack.setCornerRadius((float) dialogRound);
						buttonExtraBack.setStroke(0, Color.parseColor(dialogAccent));
					
						ColorStateList buttonExtraRippleColor = new ColorStateList(
							new int[][]{
								new int[]{}
							},
							new int[]{
								Color.parseColor("#0483FE")
							}
						);
					
						RippleDrawable buttonExtraRipple = new RippleDrawable(buttonExtraRippleColor, buttonExtraBack, null);
					
						buttonExtra.setBackground(buttonExtraRipple);
						// Reads the preferences at tap time, so it acts on the values stored from
						// the first notice reply.
						buttonExtra.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View _view) {
									// "exit" closes this task's activities; "browser" opens the
									// Url value; "dismiss" closes whichever container alertOption
									// names; any other value only shows a message.
									if (UCSP.getString("dialogBtnExtraClick", "").equals("exit")) {
										activity.finishAffinity();
									} else if (UCSP.getString("dialogBtnExtraClick", "").equals("browser")) {
										// With isCancelable "true" the app stays open after the
										// link opens; with "false" it opens the link and then
										// closes the app's activities.
										if (UCSP.getString("isCancelable", "").equals("true")) {
											try {
												Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UCSP.getString("Url", "")));
												mContext.startActivity(linkIntent);
											} catch (Exception e) {
												SketchwareUtil.showMessage(mContext, e.toString() + " 56");
											}
										} else if (UCSP.getString("isCancelable", "").equals("false")) {
											try {
												Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UCSP.getString("Url", "")));
												mContext.startActivity(linkIntent);
												activity.finishAffinity();
											} catch (Exception e) {
												SketchwareUtil.showMessage(mContext, e.toString() + " 76");
											}
										} else {
											SketchwareUtil.showMessage(mContext, " [CANCEL]");
										};
									} else if (UCSP.getString("dialogBtnExtraClick", "").equals("dismiss")) {
										// Exceptions here, such as a container that was never
										// created, are swallowed.
										try {
											if (UCSP.getString("alertOption", "").equals("dialog")) {
												tallefenDialog.dismiss();
											} else if (UCSP.getString("alertOption", "").equals("sheet")) {
												tallefenSheet.dismiss();
											}
										} catch (Exception e) {
											/*Non fatal*/
										};
									} else {
										SketchwareUtil.showMessage(mContext, " [DISMISS]");
									};
								}
							});
					};
					// Same rules as the extra button, but driven by dialogBtnMainClick and opening
					// the Url1 value.
					if (UCSP.getString("dialogBtnMain", "").equals("true")){
						LinearLayout buttonsMainContainer = new LinearLayout(mContext);
						buttonsMainContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30, 0));

						buttonsMainContainer.setPadding(8, 8, 8, 8);
						buttonsMainContainer.setOrientation(LinearLayout.HORIZONTAL);
						main_cont.addView(buttonsMainContainer);
					
						TextView buttonMain = new TextView(mContext);
						// A fixed 100-pixel height with no weight, unlike the extra button's
						// weight of 1.
						buttonMain.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100, 0));

						buttonMain.setPadding(16, 8, 16, 8);
						buttonMain.setText(BtnMain);
						buttonMain.setTextSize(14);
						buttonMain.setTextColor(Color.parseColor(dialogBtnTxtColor));
						buttonMain.setGravity(Gravity.CENTER);
						main_cont.addView(buttonMain);
					
						GradientDrawable buttonMainBack = new GradientDrawable();
						buttonMainBack.setColor(Color.parseColor(dialogAccent));
						buttonMainBack.setCornerRadius((float) dialogRound);
						buttonMainBack.setStroke(0, Color.parseColor(dialogAccent));
					
						ColorStateList buttonMainRippleColor = new ColorStateList(
							new int[][]{
								new int[]{}
							},
							new int[]{
								Color.parseColor("#EEEEEE")
							}
						);
					
						RippleDrawable buttonMainRipple = new RippleDrawable(buttonMainRippleColor, buttonMainBack, null);
					
						buttonMain.setBackground(buttonMainRipple);
					
					
						buttonMain.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View _view) {
									if (UCSP.getString("dialogBtnMainClick", "").equals("exit")) {
										activity.finishAffinity();
									} else if (UCSP.getString("dialogBtnMainClick", "").equals("browser")) {
										if (UCSP.getString("isCancelable", "").equals("true")) {
											try {
												Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UCSP.getString("Url1", "")));
												mContext.startActivity(linkIntent);
											} catch (Exception e) {
												SketchwareUtil.showMessage(mContext, e.toString() + " 96");
											}
										} else if (UCSP.getString("isCancelable", "").equals("false")) {
											try {
												Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UCSP.getString("Url1", "")));
												mContext.startActivity(linkIntent);
												activity.finishAffinity();
											} catch (Exception e) {
												SketchwareUtil.showMessage(mContext, e.toString() + " 99");
											}
										} else {
											SketchwareUtil.showMessage(mContext, "[CANCEL]");
										};
									} else if (UCSP.getString("dialogBtnMainClick", "").equals("dismiss")) {
										try {
											if (UCSP.getString("alertOption", "").equals("dialog")) {
												tallefenDialog.dismiss();
											} else if (UCSP.getString("alertOption", "").equals("sheet")) {
												tallefenSheet.dismiss();
											}
										} catch (Exception e) {
											/*Non fatal*/
										};
									} else {
										SketchwareUtil.showMessage(mContext, " [DISMISS]");
									};
								}
							});
					};
					// Applied only to the container that exists; a value other than "true" or
					// "false" leaves the default and shows a message.
					if (UCSP.getString("isCancelable", "").equals("false")) {
						if (TallefenMap.get("alertOption").toString().equals("sheet")) {
							tallefenSheet.setCancelable(false);
						} else if (TallefenMap.get("alertOption").toString().equals("dialog")) {
							tallefenDialog.setCancelable(false);
						}
					} else if (UCSP.getString("isCancelable", "").equals("true")) {
						if (TallefenMap.get("alertOption").toString().equals("sheet")) {
							tallefenSheet.setCancelable(true);
						} else if (TallefenMap.get("alertOption").toString().equals("dialog")) {
							tallefenDialog.setCancelable(true);
						}
					} else {
						SketchwareUtil.showMessage(mContext, " [CANCEL]");
					};
					// Example: versionName "1.2" and newVersion "1.3" differ, so the notice may
					// show; when they are equal nothing shows, though the visit request still
					// runs.
					if (!UCSP.getString("newVersion", "").equals(versionName)) {
						if (UCSP.getString("isOneTime", "").equals("true")) {
							// One-time notices show while the stored marker differs from
							// isOneTimeKey; after showing, the marker is set to that key, so a new
							// key on the server shows the notice again.
							if (!UCSP.getString("isOneTimes", "").equals(UCSP.getString("isOneTimeKey", ""))) {
								if (TallefenMap.get("alertOption").toString().equals("sheet")) {
									tallefenSheet.show();
								} else if (TallefenMap.get("alertOption").toString().equals("dialog")) {
									tallefenDialog.show();
								};
								// The marker is written even when alertOption names neither
								// container and nothing was shown.
								UCSP.edit().putString("isOneTimes", UCSP.getString("isOneTimeKey", "")).commit();
							};
						} else {
							if (TallefenMap.get("alertOption").toString().equals("sheet")) {
								tallefenSheet.show();
							} else if (TallefenMap.get("alertOption").toString().equals("dialog")) {
								tallefenDialog.show();
							}
						};
					};
					// Fetch the current visit count; its reply comes back tagged "8262562"
					try {
						// An empty server value leaves the URL ending in the path's slash;
						// start-up errors are swallowed.
						tallefen_request.startTallefenRequestNetwork("GET", "https://app-notice.example/Tallefen/visit/".concat(UCSP.getString("server", "")), "8262562", _tallefen_request_request_listener);
					}
					catch (Exception e) {
					}
				}
			}
			else if (_tag.equals("8262562")) {
				try {
					// Moves from 0 to 1 on the first count reply; at 2 the step below is skipped,
					// so later count replies send no second POST.
					if (tallefen_visit_step == 0) {
						tallefen_visit_step++;
					}
					if (tallefen_visit_step == 1 && _tag.equals("8262562")) {
						visitParams = new HashMap<>();
						visitParams.put("view", UCSP.getString("server", ""));
						// Example: a reply of "41" parses to 41.0, plus 1 gives 42.0, cast to long
						// and sent as "42"; text that is not a number throws, the catch ignores it
						// and the step stays at 1.
						visitParams.put("views", String.valueOf((long)(Double.parseDouble(_response) + 1)));
						tallefen_request.setParams(visitParams, 0);
						tallefen_request.startTallefenRequestNetwork("POST", "https://app-notice.example/Tallefen/visit/visit.php", "10272726", _tallefen_request_request_listener);
						// Set to 2 only after the POST has started.
						tallefen_visit_step++;
					}
				}
				catch (Exception e) {
				}
			}
		}
		catch (final Exception e) {
			// Reached through missing JSON keys, invalid colour strings or a failed package
			// lookup; the notice then does not appear.
			SketchwareUtil.showMessage(mContext, e.toString() + " 79");
		}
	}
	
	@Deprecated
	public void showMessage(String _s) {
		// Short toast on mContext.
		Toast.makeText(mContext, _s, Toast.LENGTH_SHORT).show();
	}
	
	
	@Deprecated
	public int getLocationX(View _v) {
		int[] _location = new int[2];
		// Position relative to the view's window, not the screen.
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	
	@Deprecated
	public int getLocationY(View _v) {
		int[] _location = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Inclusive on both ends: min 3, max 5 gives nextInt(3) plus 3, so 3 to 5; max below min
		// makes the bound zero or negative, and nextInt then throws.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		// The list needs a choice mode; with none, the platform returns null here and the loop
		// fails.
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			// The array can hold entries for positions that were unchecked, so only true values
			// are kept.
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	
	@Deprecated
	public float getDip(int _input) {
		// Converts dp to pixels, for example 10 at density 2.0 gives 20.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, mContext.getResources().getDisplayMetrics());
	}
	
	
	@Deprecated
	public int getDisplayWidthPixels() {
		// Width of the display that mContext's resources describe, in pixels.
		return mContext.getResources().getDisplayMetrics().widthPixels;
	}
	
	
	@Deprecated
	public int getDisplayHeightPixels() {
		// Height in pixels from the same display metrics.
		return mContext.getResources().getDisplayMetrics().heightPixels;
	}
	/**
	 * Entry point: it must run before any other method, because all of them read mContext and
	 * activity, and mContext is used to build dialogs.
	 */
	public void request(Context context, String url, Activity activity){
		this.mContext = context;
		this.activity = activity;
		initializeLogic(url);
	}
}
