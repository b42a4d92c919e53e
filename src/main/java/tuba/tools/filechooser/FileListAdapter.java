/*
 * Renders each FileItem as one list row with an icon and a label. Directories get a folder icon
 * and a leading "/"; the parent entry is labelled ".." instead of its file name. Rows are reused
 * when the list hands back an existing view, so every call resets both the icon and the text.
 */
package tuba.tools.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tuba.tools.R;
import tuba.tools.util.adapter.BaseArrayAdapter;

public class FileListAdapter extends BaseArrayAdapter<FileItem> {

  public static final String TAG = "tuba.tools.c.c";

  public FileListAdapter(Context context, List<FileItem> items) {
    super(context, 0, 0, items);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final FileItem item = getItem(position);

    View row;
    // A recycled row already holds the inflated layout, so inflation happens only when there is
    // nothing to reuse.
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(getAdapterContext());
      row = inflater.inflate(R.layout.file_choiser_row, null);
    } else {
      row = convertView;
    }

    ImageView image = row.findViewById(R.id.file_choiser_row_image);
    TextView text = row.findViewById(R.id.file_choiser_row_text);

    StringBuilder builder = new StringBuilder();
    if (item.getFile().isDirectory()) {
      image.setImageResource(R.drawable.ic_folder_white_24dp);
      builder.append("/");
    } else
      image.setImageResource(R.drawable.ic_insert_drive_file_white_24dp);
    
    // The parent entry shows ".." in place of its real name, after the "/" if it is a directory,
    // giving "/..".
    if (item.isParent()) {
    	builder.append("..");
    	} else
    builder.append(item.getFile().getName());
    text.setText(builder);
    return row;
  }

}
