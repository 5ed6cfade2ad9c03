/*
 * Backs a list view of saved documents: each row shows one LtoHtml's title, subtitle, document
 * date and save date, and its delete button carries that item as its tag. The adapter holds the
 * caller's list itself rather than a copy, so remove edits that same list, update swaps in another
 * one, and getView reads whichever list is current by position.
 */
package de.torsazo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.torsazo.R;
import de.torsazo.beans.LtoHtml;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NewsListAdapter extends BaseAdapter {

    /**
     * Shared by all adapter instances; it turns the save timestamp in milliseconds into a
     * day.month.year string with two-digit day and month.
     */
    private static SimpleDateFormat _format = new SimpleDateFormat( "dd.MM.yyyy" );

    private LayoutInflater _inflater = null;
    private List<LtoHtml> _data = null;

    public NewsListAdapter( final Activity activity, final List<LtoHtml> data ) {
        _data = data;
        _inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    public int getCount() {
        return _data.size(); }

    public Object getItem( final int position ) {
        return _data.get( position ); }

    /**
     * The row position doubles as the id, so an id stays tied to an item only while the list order
     * is unchanged.
     */
    public long getItemId( final int position ) {
        return position; }

    /**
     * Removes from the caller's own list, since the adapter keeps no copy of it.
     */
    public void remove( final LtoHtml item ) {
        _data.remove( item ); }

    public void update( final List<LtoHtml> data ) {
        _data = data; }

    public View getView( final int position, View convertView, final ViewGroup parent ) {
        View vi = convertView;

        // inflate only one time the layout
        if( convertView == null ) {
            vi = _inflater.inflate( R.layout.news_list_row, null );
        }

        final LtoHtml item = _data.get( position );

        // The tag is reset on every bind, so a recycled row's button never keeps the item of the
        // row it showed before.
        final ImageButton deleteBtn = (ImageButton) vi.findViewById( R.id.newsDeleteBtn );
        deleteBtn.setTag( item );

        final TextView titleText = (TextView) vi.findViewById( R.id.title );
        final TextView subtitleText = (TextView) vi.findViewById( R.id.subtitle );
        final TextView docDateText = (TextView) vi.findViewById( R.id.newsDate );
        final TextView inDateText = (TextView) vi.findViewById( R.id.newsSave );

        titleText.setText( item.getTitle() );
        subtitleText.setText( item.getSubtitle() );
        docDateText.setText( item.getDocDate() );
        inDateText.setText( _format.format( new Date(item.getInDate()) ) );

        return vi;
    }
}
