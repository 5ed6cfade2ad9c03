/*
 * Asks whether to open a link outside the app; yes starts a view intent for the stored url and
 * then dismisses the dialog, while no only dismisses it.
 */
package de.torsazo.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import de.torsazo.R;

public class ExternLinkDialog extends Dialog implements View.OnClickListener {

    private String _url;

    public ExternLinkDialog( final Context context ) {
        super( context );
        // The no-title feature has to be requested before setContentView adds the layout.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.extern_link_dialog );

        final View btnYes = findViewById( R.id.dialog_button_yes );
        btnYes.setOnClickListener( this );

        final View btnNo = findViewById( R.id.dialog_button_no );
        btnNo.setOnClickListener( this );
    }

    @Override
    public void onClick( final View v ) {
        switch( v.getId() ) {
            case R.id.dialog_button_yes:
                // The url is read at click time, so whatever setUrl last stored is the one opened.
                final Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( _url ) );
                getContext().startActivity( intent );

            // The yes case has no break and falls through here, so the dialog closes after the
            // link is opened.
            case R.id.dialog_button_no:
                dismiss();
                break;
        }
    }

    public String getUrl() {
        return _url; }

    public void setUrl( String linkUrl ) {
        _url = linkUrl; }
}
