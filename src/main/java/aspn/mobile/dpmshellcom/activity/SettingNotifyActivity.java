/*
 * Alarm settings screen with four checkboxes, each tied to a boolean key in ConfigUtils: "ACPUSH",
 * "ACPREVIEW", "ACSOUND" and "ACSHOCK". init loads each stored value into its checkbox, and each
 * click writes the checkbox's new state back under the same key.
 */
package aspn.mobile.dpmshellcom.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;

public class SettingNotifyActivity extends AspnActionBarActivity implements View.OnClickListener {

	private CheckBox cb_push;
	private CheckBox cb_preview;
	private CheckBox cb_sound;
	private CheckBox cb_shock;
	private ConfigUtils cu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_clock);
		init();
	}
	
	@Override
	protected void onPause() {
		preActivity = this.getClass().getSimpleName();
		super.onPause();
	}
	
	private void init() {
		actionBar.setTitle(R.string.str_alum);
		ctx = this;
		cu = new ConfigUtils(ctx);
		
		cb_push = (CheckBox)findViewById(R.id.checkBox_ac_push);
		cb_preview = (CheckBox)findViewById(R.id.checkBox_ac_preview);
		cb_sound = (CheckBox)findViewById(R.id.checkBox_ac_sound);
		cb_shock = (CheckBox)findViewById(R.id.checkBox_ac_shock);
		
		cb_push.setOnClickListener(this);
		cb_preview.setOnClickListener(this);
		cb_sound.setOnClickListener(this);
		cb_shock.setOnClickListener(this);
		
		setCheckBox(cb_push, "ACPUSH");
		setCheckBox(cb_preview, "ACPREVIEW");
		setCheckBox(cb_sound, "ACSOUND");
		setCheckBox(cb_shock, "ACSHOCK");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.checkBox_ac_push:
			// isChecked already returns the toggled state when onClick runs, so the stored value
			// follows what the user sees.
			cu.setBoolean("ACPUSH", cb_push.isChecked());
			break;
			
		case R.id.checkBox_ac_preview:
			cu.setBoolean("ACPREVIEW", cb_preview.isChecked());
			break;
			
		case R.id.checkBox_ac_sound:
			cu.setBoolean("ACSOUND",  cb_sound.isChecked());
			break;
			
		case R.id.checkBox_ac_shock:
			cu.setBoolean("ACSHOCK",  cb_shock.isChecked());
			break;

		default:
			break;
		}
	}
	
	/**
	 * Copies the stored boolean for name into the checkbox.
	 */
	private void setCheckBox(CheckBox cb, String name) {
		if(cu.getBoolean(name)) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}
	}
}
