/*
 * Lists the server choices by PC name and marks one chosen row with a visible check box. The
 * chosen row is the index stored by setSelectedId; the start value, -1, marks none. Rows are
 * reused through a ViewHolder kept in the view tag.
 */
package com.galnovik.android.melridex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.bean.ServerBean;

import java.util.List;

public class ServerAddrAdapter extends ArrayAdapter<ServerBean>{

    private LayoutInflater inflater;
    private int selected = -1;

    public ServerAddrAdapter(Context context, List<ServerBean> list){
        super(context,R.layout.lw_list_choose_server_item , list);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Only stores the index; call notifyDataSetChanged to redraw the check marks.
     */
    public void setSelectedId(int selected){
        this.selected = selected;
    }

    public int getSelectedId(){
        return selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ServerBean server = getItem(position);
        ViewHolder holder = null;
        if(convertView==null){
            // Inflated with no parent, so the layout attributes on the item's root are not
            // applied.
            convertView = inflater.inflate(R.layout.lw_list_choose_server_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tvListTitle);
            holder.status = (CheckBox) convertView.findViewById(R.id.cbListArraw);
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(server.getPc());
        // INVISIBLE rather than GONE keeps the check box's space, so titles line up on every row.
        if(position==selected){
            holder.status.setVisibility(View.VISIBLE);
        }else{
            holder.status.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private static class ViewHolder{
        TextView name;
        CheckBox status;
    }

}
