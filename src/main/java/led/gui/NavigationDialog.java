/*
 * Shows an alert that offers navigation to a latitude/longitude pair. A Waze button appears only
 * when the package manager finds exactly one activity for the waze scheme, a Google Maps button is
 * always offered, and Cancel closes the alert. The dialog is kept in a static field so the Cancel
 * handler can dismiss it and clear the field. Two separate static helpers sit alongside it: a
 * background setter that depends on the Android version and a mapping from 1–20 to id strings.
 */
package led.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import java.util.List;

import led.android.GuiGlobals;

public class NavigationDialog {


    private static AlertDialog dialog=null;
    public static void showNavigationDialog(final String latitude , final String longitude){
        // The template is never formatted. The intent built from it only serves to ask the package
        // manager which activities accept the waze scheme.
        String uri = "waze://?ll=%f,%f&navigate=yes";

        final Intent intent = new Intent(Intent.ACTION_VIEW ,
                Uri.parse(uri));

// Find the currently installed Waze app.
        final PackageManager packageManager = GuiGlobals.getMainFrame().getContext().getPackageManager() ;
        final List activities = packageManager.queryIntentActivities(intent, 0);
// Waze is offered only if exactly one activity handles the intent.
        final boolean isIntentSafe = activities.size() == 1;

        final AlertDialog.Builder builder = new AlertDialog.Builder(GuiGlobals.getMainFrame().getContext());
        builder.setMessage("Navigate with: ")
                .setTitle("");


        if (isIntentSafe){
            builder.setPositiveButton("Waze", new DialogInterface.OnClickListener() {

                String url = "waze://?ll="+latitude+","+longitude+"&navigate=yes";

                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(this.url));
                    GuiGlobals.getMainFrame().getContext().startActivity(intent);

                }
            });
        }


        builder.setNeutralButton("Google Maps", new DialogInterface.OnClickListener() {
            // Built the same way as the Waze link, and offered whatever apps are installed; the
            // system picks the app that handles this http URL.
            String url = "http://maps.google.com/maps?daddr="+latitude+","+longitude+"&navigate=yes";
           public void onClick(DialogInterface dialog, int which) {
               Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(this.url));
               GuiGlobals.getMainFrame().getContext().startActivity(intent);

           }
       });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                NavigationDialog.dismissDialog();
            }
        });


        // The field is overwritten on each call, so dismissDialog only reaches the most recently
        // shown dialog.
        dialog = builder.create();
        dialog.show();
    }

    private static void dismissDialog(){
        if(dialog!=null) {
            dialog.dismiss();
            dialog = null;
        }
    }


       /**
        * View.setBackground exists from API 16 (Jelly Bean). Older releases use the deprecated
        * setBackgroundDrawable to get the same result.
        */
       public static void setBackgroundCompat(View view,  Drawable drawable)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                view.setBackground(drawable);
            }
            else
            {
                view.setBackgroundDrawable(drawable);
            }
       }

    /**
     * Maps 1 to "id1" up to 20 to "id20"; any other value, such as 0 or 21, returns a single
     * space.
     */
    public static String getIdString(int i) {

        String id = " ";
        switch(i){
            case 1: id = "id1"; break;
            case 2: id = "id2"; break;
            case 3: id = "id3"; break;
            case 4: id = "id4"; break;
            case 5: id = "id5"; break;
            case 6: id = "id6"; break;
            case 7: id = "id7"; break;
            case 8: id = "id8"; break;
            case 9: id = "id9"; break;
            case 10: id = "id10"; break;
            case 11: id = "id11"; break;
            case 12: id = "id12"; break;
            case 13: id = "id13"; break;
            case 14: id = "id14"; break;
            case 15: id = "id15"; break;
            case 16: id = "id16"; break;
            case 17: id = "id17"; break;
            case 18: id = "id18"; break;
            case 19: id = "id19"; break;
            case 20: id = "id20"; break;
        }
        return id;
    }


}
