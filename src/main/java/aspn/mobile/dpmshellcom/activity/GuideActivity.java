/*
 * Runs a swipeable guide whose pages live in a ViewFlipper, with a row of indicator images in
 * areaPosition. A horizontal swipe moves one page, clamped at the first and last child, and then
 * the indicators are redrawn. The finish button and the "don't repeat" checkbox are shown only
 * while the third indicator (index 2) is selected. Tapping the button saves the guide preference
 * and opens MainActivity with PAGE_NO 1 before finishing.
 */
package aspn.mobile.dpmshellcom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;

public class GuideActivity extends Activity implements View.OnTouchListener, android.view.View.OnClickListener{
	
	private final String TAG = GuideActivity.class.getName();
	private Context mContext;
	private ViewFlipper mFlipper;
	/**
	 * X position saved on ACTION_DOWN and compared on ACTION_UP to decide the swipe direction.
	 */
	private int mStartTouchPosX;
	private LinearLayout areaPosition;
	
	private Button btnGoNextStep; 
	private CheckBox chkNotRepeatGuide;
	/**
	 * Stays 1 until the button has been handled once, then becomes 0, so repeated taps before
	 * finish takes effect cannot start MainActivity twice.
	 */
	private int flag = 1;
	private ConfigUtils cu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		mContext = this;
		
		setInit();
		
		cu = new ConfigUtils(mContext);
	}
	
	private void setInit() {
		mStartTouchPosX = 0;
		chkNotRepeatGuide = (CheckBox) findViewById(R.id.chkNotRepeatGuide);
		btnGoNextStep = (Button) findViewById(R.id.btnGoNextStep);
		mFlipper = (ViewFlipper)findViewById(R.id.guideFlipper);
		areaPosition = (LinearLayout)findViewById(R.id.areaPosition);
		
		btnGoNextStep.setOnClickListener(this);
		mFlipper.setOnTouchListener(this);
	}
	
	private void moveNextView() {
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear_from_right));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear_to_left));	
		mFlipper.showNext();
	}
	
	private void movePrevView() {
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear_from_left));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear_to_right));
		mFlipper.showPrevious();		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mStartTouchPosX = (int) event.getX();					
		}
				
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int endTouchPosX = (int) event.getX();
			// A finger moving left (end x smaller than start x) goes forward. For example, with 3
			// pages and page 2 shown, 2 < 2 is false and nothing moves. Equal x values move
			// neither way.
			if (endTouchPosX < mStartTouchPosX) {
				if (mFlipper.getDisplayedChild() < mFlipper.getChildCount() - 1) {
					moveNextView();
				}
			}else if (endTouchPosX > mStartTouchPosX) {
				if (mFlipper.getDisplayedChild() > 0) {
					movePrevView();						
				}
			}
			
			// Indicators are refreshed on every ACTION_UP, even when no page change happened.
			displayCurrentImage();
			
			mStartTouchPosX = endTouchPosX;
		}
		
		return true;
	}
	
	private void displayCurrentImage() {
		// Assumes every child of areaPosition is an ImageView and that indicator i matches flipper
		// child i.
		for (int idx = 0; idx < areaPosition.getChildCount(); idx++) {
			ImageView child = (ImageView) areaPosition.getChildAt(idx);
			if (mFlipper.getDisplayedChild() == idx) {
				child.setImageResource(R.drawable.ic_position_selected);
				// Index 2 is fixed, so the button and checkbox show only on the third page
				// whatever the page count.
				if(idx == 2) {
					btnGoNextStep.setVisibility(View.VISIBLE);
					chkNotRepeatGuide.setVisibility(View.VISIBLE);
				} else {
					btnGoNextStep.setVisibility(View.INVISIBLE);
					chkNotRepeatGuide.setVisibility(View.INVISIBLE);
				}
			} else {
				child.setImageResource(R.drawable.ic_position_default);
			}
		}
	}
	
	private void goNextStep() {
		Intent intent = new Intent(mContext, MainActivity.class);
		Bundle b = new Bundle();
		b.putInt("PAGE_NO", 1);
		intent.putExtras(b);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnGoNextStep:
			if(flag == 1) {
				if(chkNotRepeatGuide.isChecked()){
					// A ticked checkbox stores setGuide(false) and an unticked one stores true.
					cu.setGuide(false);
				} else {
					cu.setGuide(true);					
				}
				goNextStep();
				flag = 0;
			}
			break;
		}
	}
}
