/*
 * Dialog that loads an image from a URL into a NetworkImageView and closes when the image is
 * tapped. The constructor sets the layout, wires the click handler and starts the load through
 * VolleyTool's image loader. setOnDismissListener is overridden to keep the listener in a field
 * rather than hand it to the base Dialog, so onClick calls it directly before dismiss().
 */
package aspn.mobile.dpmshellcom.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.api.VolleyTool;

import com.android.volley.toolbox.NetworkImageView;

public class ImageDetailIn extends Dialog implements View.OnClickListener {

	private Activity activity;
	private DialogInterface.OnDismissListener onDismissListener;
	private String iUrl;

	/**
	 * ImageView set
	 */
	private NetworkImageView niv_photo_detail;
	
	

	public ImageDetailIn(Context context, String url, int myDialogStyle) {
		super(context, myDialogStyle);
		setContentView(R.layout.fragment_detail_in);
		iUrl = url;

		/**
		 * ImageView set
		 */
		niv_photo_detail = (NetworkImageView) findViewById(R.id.imageView_detail_photo_in);
		niv_photo_detail.setOnClickListener(this);
		
		niv_photo_detail.setImageUrl(iUrl, VolleyTool.getInstance(activity).getImageLoader());
	}

	/**
	 * ImageView Click
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_detail_photo_in:
			if (null != onDismissListener) {
				onDismissListener.onDismiss(this);
			}
			dismiss();
			break;

		}

	}

	/**
	 * 다이얼로그 종료 리스너 설정
	 */
	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

}
