/*
 * Shows a fixed, title-less layout as a dialog, with no click handling of its own.
 */
package de.torsazo.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import de.torsazo.R;

public class NoInternetDialog extends Dialog {

    public NoInternetDialog( final Context context ) {
        super( context );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.no_internet_dialog );
    }
}
