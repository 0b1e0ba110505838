/*
 * Shows a grid of thumbnails decoded from the byte arrays in imgs, followed by one trailing
 * add-photo cell while the list is below a configured limit. getCount reads that limit from
 * PreHandler under "imageNum", and getView uses the same boundary, imgs.size(), to decide whether
 * a position is a photo or the add cell. The list is kept by reference, so changes the caller
 * makes to it appear after the grid is refreshed.
 */
package com.alibaba.sdk.android.msf.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.sdk.android.msf.common.db.PreHandler;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.util.LinkedList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter	  {
	private Context context;
	public List<byte[]> imgs = new LinkedList<byte[]>();

	public GridViewAdapter(Context context, List<byte[]> imgs){
		super();
		this.context = context;
		this.imgs = imgs;
	}

	@Override
	public int getCount() {
		int size = imgs.size();
		int num = PreHandler.getIntValue(context, "imageNum");
		// A stored 0 is treated as no limit set and replaced by 4. With that limit, 2 images give
		// 3 cells, and 4 images give 4 cells with no add cell.
		if(num == 0){
			num = 4;
		}
		// one extra cell for the "add photo" item while below the limit
		if(size < num){
			size++;
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if(position < imgs.size()){
			byte[] imgdata = imgs.get(position);
			Bitmap bitmap= BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
			
			boolean useSystemCamera = PreHandler.getBooleanValue(context, "useSystemCamera");
			// When useSystemCamera is false, the decoded bitmap is rotated 90 degrees.
			// createBitmap with filtering on returns a new bitmap whose width and height are
			// swapped.
			if(!useSystemCamera){
				Matrix matrix = new Matrix();
			    matrix.reset();
			    matrix.setRotate(90);
			    bitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
			}
			
			// convertView is not reused, so each call inflates a new item view and decodes its
			// image again. The layout and the view ids are looked up by name through
			// ResourceUtils.
			view= LayoutInflater.from(context).inflate(ResourceUtils.getRLayout("msf_activity_verifygriditem"), parent,false);
			LinearLayout vlayout = (LinearLayout)view.findViewById(ResourceUtils.getRId("msf_img_layout"));
			ImageView imgView = (ImageView)view.findViewById(ResourceUtils.getRId("msf_gridImageView"));
			BitmapDrawable bd = new BitmapDrawable(vlayout.getResources(), bitmap);
		    imgView.setBackgroundDrawable(bd);
		}else{
			view= LayoutInflater.from(context).inflate(ResourceUtils.getRLayout("msf_activity_verifygriditem"), parent,false);
			ImageView img = (ImageView)view.findViewById(ResourceUtils.getRId("msf_gridImageView"));
			img.setImageResource(ResourceUtils.getRDrawable("msf_paizhao_tianjia"));
		}
		return view;
	}

}
