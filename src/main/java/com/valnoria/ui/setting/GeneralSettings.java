/*
 * An Android settings screen that shows and edits browser preferences held in the AppSettings
 * singleton. onCreate fills the summary texts, then wires each checkbox so that toggling it writes
 * straight into settings. onSettingsItemClick receives taps on whole rows: it either flips the
 * row's checkbox, so the same listener saves the value, or opens a radio, check or input dialog
 * whose callback saves the choice and calls refreshSummaries to redraw the texts. The password
 * checkbox does not store anything itself; it starts PasswordSettings with an "order" extra, and
 * onResume re-reads the stored PIN when the user comes back.
 */
package com.valnoria.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.sailortech.browser.R;

import com.valnoria.constants.SettingsKeys;
import com.valnoria.settings.AppSettings;
import com.valnoria.ui.dialog.CheckDialogBuilder;
import com.valnoria.ui.dialog.InputDialogBuilder;
import com.valnoria.ui.dialog.RadioDialogBuilder;
import com.valnoria.ui.activity.BaseActivity;
import com.valnoria.util.AnalyticsLogger;
import com.valnoria.util.DimenUtils;
import com.valnoria.util.FileUtils;
import com.valnoria.util.IntentUtils;
import com.valnoria.util.ResourceUtils;
import com.valnoria.util.Toaster;
import com.valnoria.util.UrlUtils;

public class GeneralSettings extends BaseActivity {

	private Context context;
	private Activity activity;
	private TextView searchText;
	private TextView adBlockCountText;
	private AppSettings settings;
	private CheckBox betaCheck;
	private EditText proxyHostEdit;
	private EditText proxyUserEdit;
	private EditText proxyPassEdit;
	private CheckBox passwordCheck;
	private CheckBox locationCheck;
	private CheckBox adBlockCheck;
	private CheckBox doNotTrackCheck;
	private CheckBox quickBackCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DimenUtils.setupWindow(this);
		setContentView(R.layout.b5);
		context = this;
		activity = this;
		// Must run before the setup calls below, because refreshSummaries is where the settings
		// field is assigned, and every later setup method dereferences it.
		refreshSummaries();
		setupAdBlock();
		setupQuickBackCheck();
		setupLocationCheck();
		setupDoNotTrackCheck();
		setupPasswordCheck();
		setupBetaOptions();
		updateProxyFields();
	}

	private void setupBetaOptions() {
		// The beta row is shown only when the channel string contains "beta"; on every other
		// channel the row stays GONE and betaCheck is never assigned.
		findViewById(R.id.ga).setVisibility(Toaster.getChannel(context).contains("beta") ? View.VISIBLE : View.GONE);
		// The visibility set on the line above is read back here, so the checkbox is wired only
		// when the row is actually showing.
		if(findViewById(R.id.ga).getVisibility() != View.GONE) {
			betaCheck = findViewById(R.id.gb);
			betaCheck.setChecked(settings.isDebug());
			betaCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton widget, boolean isChecked) {
					settings.setDebug(isChecked);
					// Re-running the proxy layout check makes the proxy section appear or
					// disappear at once when the debug flag changes.
					updateProxyFields();
				}
			});
		}
	}

	private void updateProxyFields() {
		// The proxy section needs both a beta channel and the debug flag to be on.
		findViewById(R.id.gc).setVisibility(Toaster.getChannel(context).contains("beta") && settings.isDebug() ?
				View.VISIBLE : View.GONE);
		if(findViewById(R.id.gc).getVisibility() != View.GONE) {
			proxyHostEdit = findViewById(R.id.gd);
			// The fields are reloaded from code slots 18, 19 and 20 each time this runs, which are
			// the same slots the R.id.gg save button writes. Any text typed but not saved is
			// replaced by the stored value.
			proxyHostEdit.setText(settings.getCode(18));
			proxyUserEdit = findViewById(R.id.gf);
			proxyUserEdit.setText(settings.getCode(19));
			proxyPassEdit = findViewById(R.id.ge);
			proxyPassEdit.setText(settings.getCode(20));
		}
	}

	private void refreshSummaries() {
		settings = AppSettings.getInstance(context);
		searchText = findViewById(R.id.gp);
		TextView imageLoadText = findViewById(R.id.gj);
		TextView orientationText = findViewById(R.id.gv);
		TextView downloadLocationText = findViewById(R.id.gs);
		// The stored engine number is used directly as an index into array d, so it must stay
		// within that array's bounds.
		searchText.setText(getResources().getStringArray(R.array.d)[settings.getSearchEngine()]);

		int orientation = settings.getBrowserOrientation();
		downloadLocationText.setText(FileUtils.getDownloadDirectory(context, settings.isDownloadInSd()));
		// The image setting is an index into array b, the same array the image dialog draws its
		// items from.
		imageLoadText.setText(getResources().getStringArray(R.array.b)[settings.getImages()]);
		// Orientation values 0 to 3 each pick a label. Any other value leaves the text as the
		// layout or an earlier call set it.
		switch (orientation) {
			case 0:
				orientationText.setText(getResources().getString(R.string.fa));
				break;
			case 1:
				orientationText.setText(getResources().getString(R.string.f8));
				break;
			case 2:
				orientationText.setText(getResources().getString(R.string.f_));
				break;
			case 3:
				orientationText.setText(getResources().getString(R.string.f9));
				break;
		}
	}

	private void showImageDialog() {
		RadioDialogBuilder builder = new RadioDialogBuilder(this).create().setTitle(getResources().getString(R.string.e_)).setCancelable(true)
				.setItemsResource(R.array.b, settings.getImages(), new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// checkedId is used both as an index into imageKeys and as the stored
						// value, so radio ids must equal item positions.
						AnalyticsLogger.logAppSelect(activity, SettingsKeys.imageKeys[checkedId]);
						// Saving is followed by refreshSummaries, so the row's summary shows the
						// new choice as soon as the dialog reports it.
						settings.setImages(checkedId);
						refreshSummaries();
					}
				});
		builder.show();
	}

	private void showSearchDialog() {
		RadioDialogBuilder builder = new RadioDialogBuilder(this).create().setTitle(getResources().getString(R.string.g3))
				.setCancelable(true).setItemsResource(R.array.d, settings.getSearchEngine(), new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						AnalyticsLogger.logAppSelect(activity, SettingsKeys.searchEngineKeys[checkedId]);
						// Item 0 is the custom engine. Picking it does not save anything yet; the
						// engine becomes 0 only when the input dialog below is confirmed, so
						// cancelling that dialog keeps the previously stored engine.
						if(checkedId == 0) {
							showCustomSearchDialog();
						} else {
							settings.setSearchEngine(checkedId);
							refreshSummaries();
						}
					}
				});
		builder.show();
	}

	private void showCustomSearchDialog() {
		InputDialogBuilder builder = new InputDialogBuilder(this).init().setTitle(getResources().getString(R.string.ca))
				.setCancelable(true).setInput("", settings.getSearchLink()).setPositiveButton(getResources().getString(R.string.bg),
						new InputDialogBuilder.InputCallback() {
							@Override
							public void onInput(String text, String secondText, String thirdText, boolean checked) {
								// Engine 0 is stored together with the search link, which is built
								// from the typed text by UrlUtils.toSearchLink.
								settings.setSearchEngine(0);
								searchText.setText(getResources().getString(R.string.ca));
								settings.setSearchLink(UrlUtils.toSearchLink(text));
								searchText.setText(getResources().getString(R.string.ca));
							}
						});
		builder.show();
	}

	private void showOrientationDialog() {
		RadioDialogBuilder builder = new RadioDialogBuilder(this).create()
				.setTitle(getResources().getString(R.string.f7)).setCancelable(true)
				.setItemsResource(R.array.c, settings.getBrowserOrientation(), new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						AnalyticsLogger.logAppSelect(activity, SettingsKeys.orientationKeys[checkedId]);
						settings.setBrowserOrientation(checkedId);
						refreshSummaries();
					}
				});
		builder.show();
	}

	private void showDownloadLocationDialog() {
		// The two location labels are listed in the order internal, then SD, so index 0 means
		// internal and index 1 means SD card.
		String[] allLocations = { ResourceUtils.getString(context, R.string.db),
				ResourceUtils.getString(context, R.string.dc) };

		String[] internalOnly = { ResourceUtils.getString(context, R.string.db) };

		// Without an SD card only the internal entry is offered. The preselected index comes from
		// the stored flag: true gives 1, false gives 0.
		RadioDialogBuilder builder = new RadioDialogBuilder(this).create()
				.setTitle(getResources().getString(R.string.dd)).setCancelable(true)
				.setItems(!FileUtils.hasSdCard(context) ? internalOnly : allLocations, settings.isDownloadInSd() ? 1 : 0, new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any index above 0 counts as the SD card.
				settings.setDownloadInSd(checkedId > 0);
				refreshSummaries();
			}
		});
		builder.show();
	}

	private void setupQuickBackCheck() {
		quickBackCheck = findViewById(R.id.h5);
		quickBackCheck.setChecked(settings.isQuickBack());
		quickBackCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setQuickBack(isChecked);
				// The alert appears only when the option is being turned on and the device runs an
				// API level above KitKat. Turning it off shows nothing.
				if(isChecked && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
					Toaster.showAlert(context, context.getString(R.string.ff),
							context.getString(R.string.fg));
				}
			}
		});
	}

	private void setupLocationCheck() {
		locationCheck = findViewById(R.id.h1);
		locationCheck.setChecked(settings.isLocation());
		locationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setLocation(isChecked);
			}
		});
	}

	private void setupDoNotTrackCheck() {
		doNotTrackCheck = findViewById(R.id.gz);
		doNotTrackCheck.setChecked(settings.isDoNotTrack());
		doNotTrackCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setDoNotTrack(isChecked);
			}
		});
	}

	private void setupPasswordCheck() {
		passwordCheck = findViewById(R.id.gx);
		// The box is checked exactly when a non-empty PIN is stored.
		passwordCheck.setChecked(!TextUtils.isEmpty(settings.getBarq()));
		passwordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box starts PasswordSettings in order 1, which sets a new PIN, and
				// unchecking it starts order 2, which removes the PIN. Whether the PIN really
				// changed is shown by the box again in onResume.
				Intent intent = new Intent(context, PasswordSettings.class);
				if(isChecked)
					intent.putExtra("order", 1);
				else
					intent.putExtra("order", 2);
				startActivity(intent);
			}
		});
	}

	private void setupAdBlock() {
		adBlockCountText = findViewById(R.id.gm);
		// When ad blocking is on, the summary shows the blocked count and the saved data formatted
		// by UrlUtils.formatSize. When it is off, a fixed string is shown instead.
		if (!settings.isAdBlockPlus()) {
			adBlockCountText.setText(ResourceUtils.getString(context, R.string.d9));
		} else {
			adBlockCountText.setText(getResources().getString(R.string.bo, String.valueOf(settings.getBlockedTimes()),
					UrlUtils.formatSize(settings.getSaveData())));
		}

		adBlockCheck = findViewById(R.id.gl);
		adBlockCheck.setChecked(settings.isAdBlockPlus());
		adBlockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AnalyticsLogger.logAppSelect(activity, "settings_adblock");
				settings.setAdBlockPlus(isChecked);
				// The flag is read back from settings after being written, and the summary is
				// chosen from that stored value.
				if(!settings.isAdBlockPlus()) {
					adBlockCountText.setText(ResourceUtils.getString(context, R.string.d9));
				} else {
					adBlockCountText.setText(getResources().getString(R.string.bo, String.valueOf(settings.getBlockedTimes()),
							UrlUtils.formatSize(settings.getSaveData())));
				}
			}
		});
	}

	private void showClearDataDialog() {
		// The first four items start checked and the fifth starts unchecked; the positions follow
		// array a.
		boolean[] clearDefaults = new boolean[] { true, true, true, true, false };
		CheckDialogBuilder builder = new CheckDialogBuilder(context).create().setTitle(getResources().getString(R.string.c5))
				.setMultiChoiceItems(getResources().getStringArray(R.array.a), clearDefaults, getResources().getString(R.string.bg),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// the selection arrives as decimal digits after a leading marker digit
								String bits = String.valueOf(whichButton).substring(1);
								for (int i = 0, size = bits.length(); i < size; i++) {
									if (bits.substring(i, i + 1).equalsIgnoreCase("1")) {
										switch (i) {
											case 0:
												UrlUtils.clearCache(context);
												break;
											case 1:
												UrlUtils.clearCookies(context);
												break;
											case 2:
												UrlUtils.clearHistory(context);
												break;
											case 3:
												UrlUtils.clearFormData();
												break;
											case 4:
												UrlUtils.clearWebStorage(context);
												break;
											default:
												break;
										}
									}
								}
								// The confirmation toast is shown after the loop whatever was
								// selected, even if nothing was.
								Toaster.showToast(context, getResources().getString(R.string.ce));
							}
						}).setNegativeButton(getResources().getString(R.string.bf), null);
		builder.show();
	}

	private void showPrivacyDialog() {
		// Each box starts from the matching clear-on-exit flag currently stored.
		boolean[] enabled = new boolean[] {
				(settings.isClearCacheOnExit()),
				(settings.isClearCookiesOnExit()),
				(settings.isClearHistoryOnExit()),
				(settings.isClearFormDataOnExit()),
				(settings.isClearWebStorageOnExit()), };
		CheckDialogBuilder builder = new CheckDialogBuilder(context)
				.create().setTitle(getResources().getString(R.string.c4))
				.setMultiChoiceItems(getResources().getStringArray(R.array.a), enabled,
						getResources().getString(R.string.bg),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								String bits = String.valueOf(whichButton).substring(1);
								int size = bits.length();
								for (int i = 0; i < size; i++) {
									// Every position writes its flag whether it is true or false,
									// so unchecking an item turns that clear-on-exit setting off.
									boolean b = bits.substring(i, i + 1)
											.equalsIgnoreCase("1");
									// Positions follow array a: 0 cache, 1 cookies, 2 history, 3
									// form data, 4 web storage.
									switch (i) {
										case 0:
											settings.setClearCacheOnExit(b);
											break;
										case 1:
											settings.setClearCookiesOnExit(b);
											break;
										case 2:
											settings.setClearHistoryOnExit(b);
											break;
										case 3:
											settings.setClearFormDataOnExit(b);
											break;
										case 4:
											settings.setClearWebStorageOnExit(b);
											break;
										default:
											break;
									}
								}
							}
						}).setNegativeButton(getResources().getString(R.string.bf), null);
		builder.show();
	}

	/**
	 * Row clicks arrive here by view id. Toggle rows flip their checkbox instead of writing
	 * settings directly, so each value is saved only through that checkbox's listener.
	 */
	public void onSettingsItemClick(View v) {
		switch(v.getId()) {
			case R.id.gh:
				AnalyticsLogger.logAppSelect(activity, "settings_images");
				showImageDialog();
				break;
			case R.id.gn:
				AnalyticsLogger.logAppSelect(activity, "settings_search");
				showSearchDialog();
				break;
			case R.id.gq:
				AnalyticsLogger.logAppSelect(activity, "settings_download_location");
				showDownloadLocationDialog();
				break;
			case R.id.gt:
				AnalyticsLogger.logAppSelect(activity, "settings_orientation");
				showOrientationDialog();
				break;
			case R.id.gw:
				AnalyticsLogger.logAppSelect(activity, "settings_privacy_psw");
				// Flipping the box fires its listener, which starts PasswordSettings in the
				// matching order.
				passwordCheck.setChecked(!passwordCheck.isChecked());
				break;
			case R.id.gk:
				adBlockCheck.setChecked(!adBlockCheck.isChecked());
				break;

			case R.id.gy:
				doNotTrackCheck.setChecked(!doNotTrackCheck.isChecked());
				break;
			case R.id.h0:
				locationCheck.setChecked(!locationCheck.isChecked());
				break;
			case R.id.h2:
				AnalyticsLogger.logAppSelect(activity, "settings_clear_data");
				showClearDataDialog();
				break;
			case R.id.h3:
				AnalyticsLogger.logAppSelect(activity, "settings_clear_data");
				showPrivacyDialog();
				break;
			case R.id.h4:
				quickBackCheck.setChecked(!quickBackCheck.isChecked());
				break;
			case R.id.h6:
				AnalyticsLogger.logAppSelect(activity, "settings_share_barq");
				IntentUtils.shareText(context, ResourceUtils.getString(context, R.string.fi));
				break;
			case R.id.h7:
				AnalyticsLogger.logAppSelect(activity, "settings_rate");
				Toaster.rateApp(activity);
				break;
			case R.id.h8:
				AnalyticsLogger.logAppSelect(activity, "settings_feedback");
				UrlUtils.sendFeedback(activity);
				break;
			case R.id.ga:
				betaCheck.setChecked(!betaCheck.isChecked());
				break;
			case R.id.gg:
				// Saves the three proxy fields back into the same code slots that
				// updateProxyFields loads them from.
				settings.setCode(18, proxyHostEdit.getText().toString());
				settings.setCode(20, proxyPassEdit.getText().toString());
				settings.setCode(19, proxyUserEdit.getText().toString());
				Toaster.showToast(context, ResourceUtils.getString(context, R.string.g8));
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,  String [] permissions,   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results are handed on to Toaster.onPermissionsResult along with the request
		// code.
		Toaster.onPermissionsResult(context, requestCode, grantResults);
	}

	public void onTitleBarBtnClick(View v) {
		switch(v.getId()) {
			case R.id.g_:
				// The title bar back button behaves like the superclass back handling.
				super.onBackPressed();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs straight after onCreate, when both fields are already set, so this
		// check only skips the work when setup has not happened.
		if(passwordCheck == null || settings == null) return;
		// The listener is removed first, so that setupPasswordCheck can reset the box from the
		// stored PIN without firing the old listener and starting PasswordSettings again.
		passwordCheck.setOnCheckedChangeListener(null);
		setupPasswordCheck();
	}

}
