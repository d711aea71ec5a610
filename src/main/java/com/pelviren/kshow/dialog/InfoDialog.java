/*
 * Shows a modal confirm/cancel dialog and tells the host BaseActivity when confirm is pressed. The
 * constructor inflates the layout, wires both buttons, then sizes the window in
 * density-independent units and centres it. The setters only relabel or hide widgets found there,
 * so they work only after construction. Confirm calls the host's doConfirm and then dismisses;
 * cancel just dismisses.
 */
package com.pelviren.kshow.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelviren.kshow.BaseActivity;
import com.pelviren.kshow.R;

public class InfoDialog extends Dialog {
	private BaseActivity m_parent;
	private Button m_btnConfirm;
	private Button m_btnCancel;
	private TextView m_txtTitle;
	private TextView m_txtMessage;
	
    /**
     * Width and height are in dp, and the constructor scales them by screen density, so at density
     * 2.0 the default window is 320 by 240 pixels.
     */
    private static final int default_width = 160; // 默认宽度
    private static final int default_height = 120; // 默认高度
    
    public InfoDialog(BaseActivity context, int style) 
    {
        this(context, default_width, default_height, style);
    }
    
	public InfoDialog(BaseActivity context, int width, int height, int style) 
	{
		super(context, style);
		
	    // The layout must be set before the findViewById calls below, or they return no views.
	    setContentView(R.layout.activity_infodlg);
	    
	    m_parent = context;
	    
	    m_btnConfirm = (Button)findViewById(R.id.infodlg_confirm);
	    m_btnConfirm.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	doConfirm(v);
	        }
	    });

	    m_btnCancel = (Button)findViewById(R.id.infodlg_cancel);
	    m_btnCancel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	doCancel(v);
	        }
	    });
	    
	    m_txtTitle = (TextView)findViewById(R.id.infodlg_title);
	    m_txtMessage = (TextView)findViewById(R.id.infodlg_Message);
	    
        // 设置窗口的相关属性
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        float density = getDensity(context);
        // The cast truncates, so a size of 161 dp at density 1.5 (241.5) becomes 241 pixels.
        params.width = (int) (width * density);
        params.height = (int) (height * density);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
	    
	}
	
	public void setConfirmButton(String name)
	{
		this.m_btnConfirm.setText(name);
	}

	public void setCancelButton(String name)
	{
		this.m_btnCancel.setText(name);
	}
	
	public void setTitle(String name)
	{
		this.m_txtTitle.setText(name);
	}
	
	public void setMessage(String message)
	{
		this.m_txtMessage.setText(message);
	}
	
	/**
	 * True hides the cancel button. INVISIBLE rather than GONE keeps its space in the layout, so
	 * the confirm button stays where it is.
	 */
	public void setCancelInvisible(boolean bInvisible)
	{
		if(bInvisible)
		{
			this.m_btnCancel.setVisibility(View.INVISIBLE);
		}
		else
		{
			this.m_btnCancel.setVisibility(View.VISIBLE);
		}
	}
	
    private float getDensity(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.density;
    }
    
	/**
	 * The host's doConfirm runs before dismiss, while the dialog is still showing.
	 */
	public void doConfirm(View view)
	{
		m_parent.doConfirm();
		dismiss();
	}
	
	public void doCancel(View view)
	{
		dismiss();
	}

}
