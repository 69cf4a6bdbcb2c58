/*
 * Adapts a list of Items to rows of the item layout, showing each one's name, count, optional
 * description and icon. Row ids are the items' kind bits, which is what click handlers receive.
 */
package com.seldatix.stash;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemsListAdapter extends BaseAdapter {

	private Context ctx;
    private ArrayList<Item> ial;
    /**
     * When false, the description view in each row is left untouched.
     */
    private boolean show_descr;
    private LayoutInflater inflater;

    public ItemsListAdapter( ArrayList<Item> ial_, Context ctx_ ) {
        this( ial_, ctx_, true );
    }

    public ItemsListAdapter( ArrayList<Item> ial_, Context ctx_, boolean show_descr ) {
        ial = ial_;
        ctx = ctx_;
        this.show_descr = show_descr;
        inflater = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }
    
    @Override
    public int getCount() {
        // A null list shows as empty.
        return ial != null ? ial.size() : 0;
    }

    @Override   
    public Object getItem( int position ) {                              
        return ial != null ? ial.get( position ) : null;      
    }

    @Override
    public long getItemId( int position ) {
        // Gives -1 for a missing list or a null entry.
        if( ial == null ) return -1;
        Item i = ial.get( position );
        if( i == null ) return -1;
        return i.getID();
    }

    @Override
    public View getView( int position, View view, ViewGroup parent ) {
        // A recycled view is reused only if it is an item row; anything else is replaced by a
        // freshly inflated one.
        if( view == null || view.getId() != R.id.item_layout )
            view = inflater.inflate( R.layout.item, parent, false );
        
        if( ial == null ) return view;

        RelativeLayout rl = (RelativeLayout)view;
        Item i = ial.get( position );
        TextView iname = rl.findViewById( R.id.item_name );
        // The name is null for ids that match no kind.
        iname.setText( i.getName( ctx ) );
        TextView iqty = rl.findViewById( R.id.item_qty );
        iqty.setText( String.valueOf( i.getQuantity() ) );
        if( show_descr ) {
            TextView idesc = rl.findViewById( R.id.item_desc );
            idesc.setText( i.getDescription( ctx ) );
        }
        ImageView iic = rl.findViewById( R.id.item_icon );
        // Ids that match no kind pass -1 here.
        iic.setImageResource( i.getIconResId() );
        return rl;
    }
}
