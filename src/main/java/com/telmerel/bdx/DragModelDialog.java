/*
 * Shows a titleless dialog with three drag-model options. A tap stores the chosen code in the
 * static SelectedModel, sets ModelSelected, and dismisses the dialog. The custom option is hidden
 * unless Global.isElite() recognises the stored rangefinder name.
 */
package com.telmerel.bdx;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public class DragModelDialog extends Dialog implements
                         android.view.View.OnClickListener
{

  public static final int DC_G1 = 0;
  public static final int DC_G7 = 1;
  public static final int DC_CUSTOM = 10;
  /**
   * Static, so the last choice outlives the dialog and is shared by every instance; nothing in
   * this class sets ModelSelected back to false.
   */
  public static int       SelectedModel  = DC_G1;
  public static boolean       ModelSelected  = false;

  public DragModelDialog(Context context)
  {
    super(context);

    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.dialog_drag_model);
    this.findViewById(R.id.tv_g1).setOnClickListener(this);
    this.findViewById(R.id.tv_g7).setOnClickListener(this);
    this.findViewById(R.id.tv_cdc).setOnClickListener(this);

    if(!Global.isElite())
    {
      this.findViewById(R.id.tv_cdc).setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v)
  {

    switch(v.getId())
    {
      // Any view id not listed also falls back to DC_G1.
      case R.id.tv_g1:
      default:
        SelectedModel = DC_G1;
        break;
      case R.id.tv_cdc:
        SelectedModel = DC_CUSTOM;
        break;

      case R.id.tv_g7:
        SelectedModel = DC_G7;
        break;
    }
    ModelSelected = true;
    this.dismiss();
  }

}
