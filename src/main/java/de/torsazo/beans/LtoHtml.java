/*
 * Holds one news document: its url, title, subtitle, teaser, document date text, save time in
 * milliseconds, html body and page count. It can be passed between Android components as a
 * Parcelable, with the Parcel constructor reading the fields in exactly the order writeToParcel
 * writes them.
 */
package de.torsazo.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;

public class LtoHtml implements Parcelable {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );

    private String _url;
    private String _title;
    private String _subtitle;
    private String _teaser;
    private String _docDate;
    private long _inDate;
    private String _html;
    private int _maxPage;

    /**
     * Only the save time is set, to the current time; the strings stay null and the page count
     * stays 0, so isMultiPage is false.
     */
    public LtoHtml() {
        _inDate = System.currentTimeMillis();
    }

    public LtoHtml( final String url, final String title, final String subtitle, final String teaser, final long inDate, final String docDate, final String html ) {
        _url = url;
        _title = title;
        _subtitle = subtitle;
        _teaser = teaser;
        _inDate = inDate;
        _docDate = docDate;
        _html = html;
        // Documents built this way, including every one loaded by DocumentDao.select, count as a
        // single page until setMaxPage changes it.
        _maxPage = 1;
    }

    /**
     * Must read the same types in the same order as writeToParcel writes them; swapping any pair
     * would shift every later field.
     */
    public LtoHtml( final Parcel in ) {
        _url = in.readString();
        _title = in.readString();
        _subtitle = in.readString();
        _teaser = in.readString();
        _inDate = in.readLong();
        _docDate = in.readString();
        _html = in.readString();
        _maxPage = in.readInt();
    }

    public String getUrl() {
        return _url; }

    public void setUrl( final String url ) {
        _url = url; }

    public String getTeaser() {
        return _teaser; }

    public void setTeaser( final String teaser ) {
        _teaser = teaser; }

    public String getTitle() {
        return _title; }

    public void setTitle( final String title ) {
        _title = title; }

    public String getHtml() {
        return _html; }

    public void setHtml( final String html ) {
        _html = html; }

    public Long getInDate() {
        return _inDate; }

    /**
     * The Long is unboxed into the primitive field, so passing null throws a NullPointerException.
     */
    public void setInDate( final Long inDate ) {
        _inDate = inDate; }

    public String getDocDate() {
        return _docDate; }

    public void setDocDate( final String docDate ) {
        _docDate = docDate; }

    public String getSubtitle() {
        return this._subtitle; }

    public void setSubtitle( final String subtitle ) {
        this._subtitle = subtitle; }

    @Override
    public int describeContents() {
        return 0; }

    public int getMaxPage() {
        return _maxPage; }

    public void setMaxPage( final int maxPage ) {
        _maxPage = maxPage; }

    /**
     * True only for two or more pages; a count of 0 or 1 both count as a single page.
     */
    public boolean isMultiPage() {
        return _maxPage > 1; }

    /**
     * Used by the platform to rebuild instances from a Parcel; it hands the Parcel to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR
        = new Parcelable.Creator() {
            public LtoHtml createFromParcel( final Parcel in ) {
                return new LtoHtml( in );
            }

            public LtoHtml[] newArray( final int size ) {
                return new LtoHtml[size];
            }
        };

    @Override
    public void writeToParcel( final Parcel out, final int flags ) {
        out.writeString( _url );
        out.writeString( _title );
        out.writeString( this._subtitle );
        out.writeString( _teaser );
        out.writeLong( _inDate );
        out.writeString( _docDate );
        out.writeString( _html );
        out.writeInt( _maxPage );
    }
}
