/*
 * Backs a ListView of Channels, one row per channel with its logo, name and info text. getView
 * reuses rows through a ViewHolder tag and asks ImageUtil for the logo. A bitmap that ImageUtil
 * already has is shown at once. Otherwise a default drawable is shown until the callback delivers
 * the image, which is then placed on whichever view still carries that url as its tag.
 */
package com.calrolin.android.pay;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.android.model.Channels;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.ImageUtil;

import java.util.List;

public class PayAdapter extends BaseAdapter {

	private Context context;

	private List<Channels> list;
	
	private ListView listView;

	private static final String LIST_ITEMIMG = "ItemImage_pay";
	private static final String LIST_ITEMTIT = "ItemTitle_pay";
	private static final String LIST_ITEMTEX = "ItemText_pay";

	private static final String PAY_DEFAULT_IMG = "elex_loading_default";
	
	ImageUtil imgu = null;

	public PayAdapter(Context context, List<Channels> list,ListView listView) {
		this.list = list;
		this.context = context;
		this.listView = listView;
		imgu = ImageUtil.getInstance();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Channels getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Channels chan = null;
		if(convertView == null)
		{
			holder = new ViewHolder();			
			
			convertView = LayoutInflater.from(context).inflate(ClassUtil.getLayout(context, "mobilev2_337_pay_listchannelsitem"), null);
			holder.itemImage = (ImageView)convertView.findViewById(ClassUtil.getIDfromR(context, "id", LIST_ITEMIMG));
			holder.itemTitle = (TextView)convertView.findViewById(ClassUtil.getIDfromR(context, "id", LIST_ITEMTIT));
			holder.itemText = (TextView)convertView.findViewById(ClassUtil.getIDfromR(context, "id", LIST_ITEMTEX));
			convertView.setTag(holder);			
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		chan = getItem(position);
		String imgurl = chan.getLogo();
		String title = chan.getName();
		String text = chan.getInfo();
		// The image view is optional; if the layout has none, only the two text fields are filled.
		if (holder.itemImage != null) {
			// the image view is tagged with its url so the async callback can find it if it is still shown
			holder.itemImage.setTag(imgurl);
			Bitmap img = imgu.getBitmapByUrl(imgurl, new ImageUtil.ImageCallback() {

				@Override
				public void imageLoad(Bitmap bmp, String url) {
					// A recycled row gets a new tag before this callback runs, so a view that has
					// scrolled on to another channel no longer matches and the late bitmap is
					// dropped.
					ImageView tagview = (ImageView) listView.findViewWithTag(url);
					if(tagview!=null){
						tagview.setImageBitmap(bmp);
					}
				}

			});
			// A null result means the image is not yet available; the default drawable also
			// replaces any logo left over from the row's previous item.
			if(img==null){
				holder.itemImage.setImageResource(ClassUtil.getIDfromR(context, "drawable", PAY_DEFAULT_IMG));
			}else{
				holder.itemImage.setImageBitmap(img);
			}
		}
		holder.itemText.setText(text);
		holder.itemTitle.setText(title);
		return convertView;
	}
	
	static class ViewHolder {
		ImageView itemImage;
		TextView itemTitle;
		TextView itemText;
	}

}
