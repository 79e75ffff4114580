/*
 * A four-digit PIN pad that works in one of three modes, chosen by the "order" extra: 0 checks the
 * PIN, 1 sets a new one, and 2 removes it. onClick turns keypad buttons into inputDigit calls,
 * with -1 meaning backspace. inputDigit builds up pinInput, fills one dot per digit, and when the
 * fourth digit arrives it judges the entry according to the mode. showResult plays the success or
 * failure animation and clears the entry, and finishUnlock unlocks the app and closes the screen.
 * The stored PIN is settings.getBarq(), and an empty value means no PIN is set.
 */
package com.valnoria.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.sailortech.browser.R;

import com.valnoria.BrowserApp;
import com.valnoria.settings.AppSettings;
import com.valnoria.util.CrashReporter;
import com.valnoria.util.DimenUtils;
import com.valnoria.util.ResourceUtils;
import com.valnoria.util.Toaster;
import com.valnoria.ui.activity.BaseActivity;

public class PasswordSettings extends BaseActivity {
	private LinearLayout lockLayout;
	private TextView hintText;
	private TextView titleText;
	private View[] pinDots;
	private Context context;
	private AppSettings settings;
	private String pinInput = "";
	private String pendingPin = null;
	private int mode;
	private View pinDot1;
	private View pinDot2;
	private View pinDot3;
	private View pinDot4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a9);
		context = this;
		settings = AppSettings.getInstance(context);
		lockLayout = findViewById(R.id.du);
		pinDot1 = findViewById(R.id.dy);
		pinDot2 = findViewById(R.id.dz);
		pinDot3 = findViewById(R.id.e0);
		pinDot4 = findViewById(R.id.e1);
		pinDots = new View[] { pinDot1, pinDot2, pinDot3, pinDot4 };
		titleText = findViewById(R.id.dv);
		hintText = findViewById(R.id.dw);
		// If there is no intent or no extra, the screen falls back to mode 0, which checks the
		// PIN.
		mode = getIntent() != null ? getIntent().getIntExtra("order", 0) : 0;
		switch(mode) {
			case 0: // unlock
				titleText.setText(ResourceUtils.getString(context, R.string.eq));
				hintText.setText(ResourceUtils.getString(context, R.string.er));
				break;
			case 1: // new
				titleText.setText(ResourceUtils.getString(context, R.string.fo));
				hintText.setText(ResourceUtils.getString(context, R.string.fp));
				// The hint button is hidden while a new PIN is being set.
				findViewById(R.id.ea).setVisibility(View.INVISIBLE);
				break;
			case 2: // remove
				titleText.setText(ResourceUtils.getString(context, R.string.eq));
				hintText.setText(ResourceUtils.getString(context, R.string.fj));
				break;
		}
	}

	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.e2:
				inputDigit(1);
				break;
			case R.id.e3:
				inputDigit(2);
				break;
			case R.id.e4:
				inputDigit(3);
				break;
			case R.id.e5:
				inputDigit(4);
				break;
			case R.id.e6:
				inputDigit(5);
				break;
			case R.id.e7:
				inputDigit(6);
				break;
			case R.id.e8:
				inputDigit(7);
				break;
			case R.id.e9:
				inputDigit(8);
				break;
			case R.id.e_:
				inputDigit(9);
				break;
			case R.id.ea: {
				String answer = settings.getBarq();
				if(!TextUtils.isEmpty(answer)) {
					// The hint shows only the first character of the stored PIN. Nothing is shown
					// if no PIN is stored.
					Toaster.showToast(context, ResourceUtils.getFormattedString(context, R.string.e0, answer.substring(0, 1)));
				}
				break;
			}
			case R.id.eb:
				inputDigit(0);
				break;
			case R.id.ec:
				inputDigit(-1);
				break;
		}
	}

	private void inputDigit(int digit) {
		// Digits are ignored once four have been entered, until showResult clears the entry.
		if(digit >= 0 && digit <= 9 && pinInput.length() < 4) {
			pinInput += String.valueOf(digit);
			int count = pinInput.length();
			// The dot at position count minus one is filled; for example, the third digit fills
			// pinDots[2].
			ResourceUtils.setBackground(pinDots[count - 1], ResourceUtils.getDrawable(context, R.drawable.ag));
			if(count == 4) {
				if(mode == 2) {
					String answer = settings.getBarq();
					if(pinInput.equals(answer)) {
						showResult(true);
						// The stored PIN is cleared only after the typed PIN matches it.
						settings.setBarq("");
						finishUnlock();
					} else {
						showResult(false);
					}
				} else if(mode == 1) {
					// pendingPin drives the steps of setting a PIN. null means the first entry, ""
					// means the old PIN was confirmed and a new one is awaited, and a four-digit
					// value is waiting to be confirmed. Example with no stored PIN: typing 1234
					// sets pendingPin to "1234", and typing 1234 again stores it. A mismatch such
					// as 1243 shakes the pad but keeps pendingPin, so the user can retry the
					// confirmation.
					if(pendingPin == null) {
						String answer = settings.getBarq();
						if(!TextUtils.isEmpty(answer)) {
							if(pinInput.equals(answer)) {
								showResult(true);
								pendingPin = "";
								titleText.setText(ResourceUtils.getString(context, R.string.fo));
								hintText.setText(ResourceUtils.getString(context, R.string.fp));
							} else {
								showResult(false);
							}
						} else {
							pendingPin = pinInput;
							showResult(true);
							titleText.setText(ResourceUtils.getString(context, R.string.c8));
							hintText.setText(ResourceUtils.getString(context, R.string.c9));
						}
					} else if("".equals(pendingPin)) {
						pendingPin = pinInput;
						showResult(true);
						titleText.setText(ResourceUtils.getString(context, R.string.c8));
						hintText.setText(ResourceUtils.getString(context, R.string.c9));
					} else if(pinInput.equals(pendingPin)) {
						settings.setBarq(pendingPin);
						showResult(true);
						pendingPin = null;
						finishUnlock();
					} else {
						showResult(false);
					}
				} else if(mode == 0) {
					String answer = settings.getBarq();
					if(pinInput.equals(answer)) {
						showResult(true);
						finishUnlock();
					} else {
						showResult(false);
					}
				}
			}
		} else if(digit == -1) {
			int count = pinInput.length();
			// A count of 0 or 1 both end with an empty entry and the first dot cleared. A count of
			// 3 drops the last digit and clears pinDots[2].
			if(count <= 1) {
				pinInput = "";
				ResourceUtils.setBackground(pinDots[0], ResourceUtils.getDrawable(context, R.drawable.af));
			} else {
				pinInput = pinInput.substring(0, count - 1);
				ResourceUtils.setBackground(pinDots[count - 1], ResourceUtils.getDrawable(context, R.drawable.af));
			}
		}
	}

	private void showResult(boolean success) {
		if(!success) {
			DimenUtils.shakeView(lockLayout);
		} else {
			DimenUtils.flashView(lockLayout);
		}
		for(View viewFor : pinDots) {
			ResourceUtils.setBackground(viewFor, ResourceUtils.getDrawable(context, R.drawable.af));
		}
		// The entry is reset so that the next digit starts again at the first dot.
		pinInput = "";
	}

	private void finishUnlock() {
		// The app is unlocked before the lock state is logged, so the log records the state after
		// unlocking.
		BrowserApp.unlock();
		CrashReporter.log("lock", "state: " + String.valueOf(BrowserApp.getLockState()));
		finish();
	}
}
