/*
 * Shows a five-star rating dialog as an activity, saves the chosen count in AppSettings, reports
 * it with device details through WebRequest, and for a full score offers to open the store page.
 * onCreate sizes the window, tints two shared drawables and wires up the stars and buttons. Star
 * taps set rating and call updateStars. The OK button runs submitRating, which branches on rating
 * into a prompt, a store offer or a thanks dialog. Back presses and outside taps are ignored, so
 * the user closes it only through the buttons or dialog callbacks, and orientation stays locked to
 * portrait until onDestroy.
 */
package com.zenrilin.voiprecorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.zenrilin.base.AlertDialogFragment;
import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.WebRequest;

import java.net.URLEncoder;

public class ActivityRank extends BaseActivity {
	private static final String RANK_STAR_COUNT_KEY = "rank_star_count";
	private Drawable yesDrawable = null;
	private Drawable noDrawable = null;
	/**
	 * Index i holds star i+1, so rating n lights indexes 0 to n-1.
	 */
	private ImageView[] starViews = new ImageView[5]; //Must match the stars in the activity_rank layout
	/**
	 * Number of selected stars; 0 means none picked, and submitRating accepts only 1 to
	 * starViews.length.
	 */
	private int rating = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the task is restored from recents, the dialog is not built; the else branch opens
		// the main screen and finishes instead.
		boolean launchedFromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
		if(launchedFromHistory == false) {
			setContentView(R.layout.activity_rank);
	
			setFinishOnTouchOutside(false);
			
			//Set the width of the root dialog view
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			// Portrait uses 90% of the width; landscape uses 70% of the width capped at 1.5 times
			// the height. Example: 1080x2340 gives 972; 2340x1080 gives 1638, capped to 1620.
			if(screenWidth < screenHeight) {
				layoutParams.width = screenWidth * 9 / 10;
				layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			}
			else {
				layoutParams.width = screenWidth * 7 / 10;
				int maxWidth = screenHeight * 3 / 2;
				if(layoutParams.width > maxWidth) {
					layoutParams.width = maxWidth;
				}
				layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			}
			getWindow().setAttributes(layoutParams);

			
			// Both drawables are wrapped and tinted once, then the same two instances are set on
			// every star by updateStars.
			yesDrawable = ((ImageView)findViewById(R.id.imageYes)).getDrawable();
			yesDrawable = DrawableCompat.wrap(yesDrawable);
			DrawableCompat.setTint(yesDrawable, AppHelper.getThemeColor(this, R.attr.colorGreen));
			
			noDrawable = ((ImageView)findViewById(R.id.imageNo)).getDrawable();
			noDrawable = DrawableCompat.wrap(noDrawable);
			DrawableCompat.setTint(noDrawable, AppHelper.getThemeColor(this, android.R.attr.textColorPrimary));
			
			starViews[0] = findViewById(R.id.imageStar1);
			starViews[1] = findViewById(R.id.imageStar2);
			starViews[2] = findViewById(R.id.imageStar3);
			starViews[3] = findViewById(R.id.imageStar4);
			starViews[4] = findViewById(R.id.imageStar5);
			
			// Start with no stars lit.
			rating = 0;
			updateStars();
			
			View.OnClickListener starOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reset first so a view id matching no star leaves rating at 0; a match sets
					// the 1-based position, e.g. the third star gives 3.
					rating = 0;
					int id = v.getId();
					
					for(int i = 0; i < starViews.length; i++) {
						if(id == starViews[i].getId()) {
							rating = i + 1;
							break;
						}
					}
					
					updateStars();
				}
			};
			
			// One listener serves all five stars and tells them apart by view id.
			for(int i = 0; i < starViews.length; i++) {
				starViews[i].setOnClickListener(starOnClickListener);
			}
			
			Button leftButton = findViewById(R.id.buttonLeft);
			Button rightButton = findViewById(R.id.buttonRight);
			View.OnClickListener rightOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitRating();
				}
			};
			View.OnClickListener leftOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			};
			
			// The right button confirms via submitRating; the left one closes without saving
			// anything.
			rightButton.setText(getString(R.string.general_ok));
			rightButton.setOnClickListener(rightOnClickListener);
			leftButton.setText(getString(R.string.general_cancel));
			leftButton.setOnClickListener(leftOnClickListener);
			
			// Paired with unlockOrientation in onDestroy.
			lockOrientation(Configuration.ORIENTATION_PORTRAIT);
		}
		else {
			ActivityMain.launch(this, ActivityMain.DEST_HOME, false);
			finish();
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		unlockOrientation(Configuration.ORIENTATION_PORTRAIT);
		super.onDestroy();
	}

	/**
	 * Returning true consumes back presses; together with setFinishOnTouchOutside(false) the user
	 * can leave only through the buttons.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//The back key does not close this dialog
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
//---------------Private functions--------------------------

	private void updateStars() {
		// Out-of-range values leave the stars unchanged.
		if(rating < 0 || rating > starViews.length) return;
		
		// Stars before index rating get the tinted yes drawable, the rest the no drawable; rating
		// 3 lights indexes 0 to 2 and rating 0 lights none.
		for(int i = 0; i < starViews.length; i++) {
			if(rating >= 1 && i < rating) {
				starViews[i].setImageDrawable(yesDrawable);
			}
			else {
				starViews[i].setImageDrawable(noDrawable);
			}
		}
	}

	private void openStorePage() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PathConstants.MARKET_URL));
		boolean succ = false;
		// Called before any launch attempt, whether or not one succeeds.
		ActivityMain.markExpectingResult();
		try {
			startActivity(intent);
			succ = true;
		}
		catch(Exception e) {
		}

		// succ stays false when startActivity threw, for example when nothing handles the market
		// link; a failure of the fallback is also ignored.
		if(succ == false) {
			//The Play Store app is not available
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PathConstants.PLAY_STORE_URL));
			try {
				startActivity(intent);
			}
			catch(Exception e) {
			}
		}
	}

	private void submitRating() {
		// No star chosen: show the tap prompt and keep the dialog open.
		if(rating <= 0 || rating > starViews.length) {
			String tapString = getString(R.string.rank_tap);
			AlertDialogFragment adf = new AlertDialogFragment();
			adf.setMessage(tapString);
			adf.show(getSupportFragmentManager(), "dlg");
			return;
		}
		
		// Top score: nothing is saved or sent until the user accepts the store offer.
		if(rating == starViews.length) {
			//Open store app
			AlertDialogFragment.AlertClickListener listener = new AlertDialogFragment.AlertClickListener() {
				@Override
				public void onClick(int which) {
					// Only the positive button saves, reports and opens the store; either button
					// then closes this activity.
					if(which == DialogInterface.BUTTON_POSITIVE) {
						AppSettings.setRankStarCount(rating);
						sendRankRequest();
						openStorePage();
					}
					finish();
				}
			};
			
			String wowString = getString(R.string.rank_wow);
			AlertDialogFragment adf = new AlertDialogFragment();
			adf.setTwoButtons(true);
			adf.setOnClickListener(listener);
			adf.setMessage(wowString);
			adf.show(getSupportFragmentManager(), "dlg");
			return;
		}
		
		// Ratings 1 to 4 are saved and reported at once, and the activity finishes when the thanks
		// dialog is dismissed.
		AppSettings.setRankStarCount(rating);
		
		sendRankRequest();
		
		//Finish this activity
		AlertDialogFragment.AlertDismissListener listener = new AlertDialogFragment.AlertDismissListener() {
			@Override
			public void onDismiss() {
				finish();
			}
		};
		String thanksString = getString(R.string.rank_thanks);
		AlertDialogFragment adf = new AlertDialogFragment();
		adf.setOnDismissListener(listener);
		adf.setMessage(thanksString);
		adf.show(getSupportFragmentManager(), "dlg");
	}
	
	/**
	 * Builds a query of install time, its hashLong digest, version tag, device name, OS info,
	 * locale, version code and rank_star_count, then hands it to WebRequest.send.
	 */
	private void sendRankRequest() {
		StringBuilder queryBuilder = new StringBuilder(256);
		
		long installTime = BBBaseFunc.getFirstInstallTime();
		queryBuilder.append("install_time=" + installTime);
		queryBuilder.append("&");
		queryBuilder.append("install_time_digest=" + BBBaseFunc.hashLong(installTime));
		// Text values are UTF-8 URL-encoded; if any step throws, the catch keeps the pairs
		// appended so far and that shorter query is still sent.
		try {
			queryBuilder.append("&");
			queryBuilder.append("instance_id=" + URLEncoder.encode(AppHelper.getAppVersionTag(), "UTF-8"));
			queryBuilder.append("&");
			queryBuilder.append("device_model=" + URLEncoder.encode(BBBaseFunc.getDeviceName(), "UTF-8"));
			queryBuilder.append("&");
			queryBuilder.append("device_version=" + URLEncoder.encode(BBBaseFunc.getOsInfo(null), "UTF-8"));
			queryBuilder.append("&");
			queryBuilder.append("device_language=" + URLEncoder.encode(BBBaseFunc.getLocaleString(), "UTF-8"));
			queryBuilder.append("&");
			queryBuilder.append("app_vercode=" + BBBaseFunc.getVersionCode());
			queryBuilder.append("&");
			// rating is read at call time, so it must be set before submitRating runs.
			queryBuilder.append(RANK_STAR_COUNT_KEY + "=" + rating);
		}
		catch(Exception ee) {}
		
		WebRequest.send("https://www.app-vendor.example/android/voip/rank.php", false, null, queryBuilder.toString(), 0, 0,
				null, false);
	}
}
