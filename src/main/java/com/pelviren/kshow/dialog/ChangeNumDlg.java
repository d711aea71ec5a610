/*
 * Shows a small untitled dialog that lets the user tune a RoomShowActivity: one slider picks a
 * count, a second picks a light level, and a checkbox toggles a reverse mode. Each control's
 * listener forwards its new value straight to the activity, and the public setters move the
 * controls from the activity's side.
 */
package com.pelviren.kshow.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.pelviren.kshow.R;
import com.pelviren.kshow.room.RoomShowActivity;

public class ChangeNumDlg extends Dialog 
{
	private SeekBar m_number;
	private SeekBar m_light;
	private CheckBox m_contrary;
	RoomShowActivity m_parentActivity;
	private static final int MIDDLE_VALUE = 127;
	
	public ChangeNumDlg(Context context) {
		super(context);
		// The dialog only works when opened from a RoomShowActivity; any other Context makes this
		// cast throw ClassCastException.
		m_parentActivity = (RoomShowActivity)context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_chang);
		m_number = (SeekBar)findViewById(R.id.skbNumber);
		m_light = (SeekBar)findViewById(R.id.skbLight);
		// The midpoint is set before the light listener is attached, so this initial value does
		// not reach changLight.
		m_light.setProgress(MIDDLE_VALUE);
		
		m_contrary = (CheckBox)findViewById(R.id.ckbContrary);
		m_contrary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Calling setContrary below with a different state also fires this listener, so
				// the activity is told the value it just set.
				m_parentActivity.setContrary(m_contrary.isChecked());
			}
		});
		
		m_number.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The bar starts at 0 but the number starts at 1, so a progress of 0 sends 1 and a
				// progress of 4 sends 5.
				m_parentActivity.setChangeNumber(progress + 1);
			}
		});
		
		m_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				m_parentActivity.changLight(progress);
			}
		});
	}
	
	public void setNumber(int no){
		// This is the inverse of the +1 in the listener: setNumber(5) sets progress 4, and if that
		// changes the bar, the listener sends 5 back to the activity.
		m_number.setProgress(no - 1);
	}
	
	public void setLight(int progress){
		m_light.setProgress(progress);
	}

	public void setContrary(boolean contrary){
		m_contrary.setChecked(contrary);
	}
}
