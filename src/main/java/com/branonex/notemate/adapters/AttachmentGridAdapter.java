package com.branonex.notemate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branonex.lib.notes.models.Attachment;
import com.branonex.notemate.R;
import com.branonex.notemate.activity.PhotoViewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Fills the attachment grid with one photo thumbnail and its title per attachment. A click on an
 * item opens the photo full screen in {@link PhotoViewActivity}.
 * <p/>
 * The list is shared with its owner by reference and read on every call, so the owner changes it
 * in place and then calls notifyDataSetChanged.
 */
public class AttachmentGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static class ViewHolder {
        private ImageView image;
        private TextView title;
    }

    private Context mContext;
    private List<Attachment> mAttachments;
    private LayoutInflater mInflater;

    private ImageLoader imageLoader;
    private DisplayImageOptions imgLoaderOptions;

    public AttachmentGridAdapter(Context context, List<Attachment> attachments) {
        mContext = context;
        mAttachments = attachments;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initImageLoader();
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // Recycled cells reuse the ImageView, so it is cleared before each load and never shows
        // the previous attachment's photo.
        imgLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .considerExifParams(true).resetViewBeforeLoading(true).cacheOnDisk(true).build();
    }

    @Override
    public int getCount() {
        return mAttachments.size();
    }

    @Override
    public Attachment getItem(int position) {
        return mAttachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position: the context menu's delete passes it to
        // AttachmentDrawer.deleteAttachment as the index into the list.
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_attachment_grid, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.attachment_grid_image);
            holder.title = (TextView) convertView.findViewById(R.id.attachment_grid_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Attachment attachment = getItem(position);
        holder.title.setText(attachment.getAttachmentTitle());
        imageLoader.displayImage(attachment.getAttachmentPath(), holder.image, imgLoaderOptions);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The attachment path is the photo's URI string, which is what the viewer loads.
        mContext.startActivity(PhotoViewActivity.buildIntent(mContext, getItem(position).getAttachmentPath()));
    }
}
