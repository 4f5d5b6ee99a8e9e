/*
 * Builds the shared dialog, picker, chip and caption-plus-value widgets for the ledger screens,
 * taking colors and shapes from Design and text views from Components. The dialog builder and the
 * choose picker both restyle their window, list and buttons in an on-show listener, so the styling
 * runs when the dialog appears. The label method turns stored codes into display text. The choose
 * method runs each option through label, so the picker shows readable names while still handing
 * the caller the chosen index.
 */
package com.obvaria.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntConsumer;

final class LedgerUi {
  /**
   * Returns a builder whose create override attaches the styling listener. Any dialog built from
   * it, whether through create or show, gets the rounded surface background, a surface-colored
   * list and primary-colored buttons.
   */
  static AlertDialog.Builder dialog(Context c){
    return new AlertDialog.Builder(c){
      @Override public AlertDialog create(){
        AlertDialog dialog=super.create();
        dialog.setOnShowListener(di->{
          dialog.getWindow().setBackgroundDrawable(Design.shape(Design.surface(c),20,c));
          // A plain message dialog has no list view, so the list is styled only when one exists.
          // Each of the three buttons is null-checked because a dialog may define any subset of
          // them.
          if(dialog.getListView()!=null)dialog.getListView().setBackgroundColor(Design.surface(c));
          for(int button:new int[]{AlertDialog.BUTTON_POSITIVE,AlertDialog.BUTTON_NEGATIVE,AlertDialog.BUTTON_NEUTRAL})
            if(dialog.getButton(button)!=null)dialog.getButton(button).setTextColor(Design.primary(c));
        });
        return dialog;
      }
      // Routes show through the overridden create, so the listener is attached before the dialog
      // appears.
      @Override public AlertDialog show(){AlertDialog d=create();d.show();return d;}
    };
  }
  /**
   * Known codes map to fixed text. Any other value passes through with a trailing tag emoji, and
   * the whitespace before it, stripped: "Food 🏷️" becomes "Food", while "Food" is unchanged. A
   * null value throws from the switch.
   */
  static String label(String value){
    switch(value){
      case"WALLET":return"Wallet";case"BANK":return"Bank account";case"CARD":return"Credit card";case"CASH":return"Cash";
      case"EXPENSE":return"Expense";case"INCOME":return"Income";case"TRANSFER":return"Transfer";case"REFUND":return"Refund";
      case"ADJUSTMENT":return"Adjust balance";case"LEND":return"Lend money";case"BORROW":return"Borrow money";
      case"REPAYMENT_IN":return"Money received";case"REPAYMENT_OUT":return"Money repaid";
      case"FRIEND_PAID":return"Friend paid for me";case"WRITE_OFF_RECEIVABLE":return"Write off debt";
      case"FORGIVE_PAYABLE":return"Debt forgiven";case"LENA/DENA":return"Lena / Dena";
      default:return value.replaceAll("\\s*🏷️?$","");
    }
  }
  /**
   * Builds and shows a list dialog at once, then returns it. The options are raw codes shown
   * through label. The action receives the tapped row's index into options, not its label, and
   * Cancel does nothing.
   */
  static AlertDialog choose(Context c,String title,List<String> options,int selected,IntConsumer action){
    TextView view=Components.text(c,title,20,Design.text(c),Typeface.BOLD);
    view.setPadding(Design.dp(c,24),Design.dp(c,24),Design.dp(c,24),Design.dp(c,16));
    ArrayAdapter<String> adapter=new ArrayAdapter<String>(c,android.R.layout.simple_list_item_1,options){
      @Override public View getView(int position,View recycled,ViewGroup parent){
        // Each call builds a fresh TextView and ignores the recycled one. The row at selected is
        // drawn bold in the primary color on a muted primary background. A selected value such as
        // -1 highlights no row.
        TextView row=Components.text(c,label(getItem(position)),16,position==selected?Design.primary(c):Design.text(c),position==selected?Typeface.BOLD:Typeface.NORMAL);
        row.setGravity(Gravity.CENTER_VERTICAL);row.setMinHeight(Design.dp(c,56));row.setPadding(Design.dp(c,24),Design.dp(c,14),Design.dp(c,24),Design.dp(c,14));
        row.setBackgroundColor(position==selected?Design.primaryMuted(c):Design.surface(c));return row;
      }
    };
    // Uses a plain builder rather than dialog(), so the picker styles itself in its own listener
    // below. Only the negative button exists here, which is why only that button is recolored.
    AlertDialog dialog=new AlertDialog.Builder(c).setCustomTitle(view).setAdapter(adapter,(d,which)->action.accept(which)).setNegativeButton("Cancel",null).create();
    dialog.setOnShowListener(d->{dialog.getWindow().setBackgroundDrawable(Design.shape(Design.surface(c),20,c));dialog.getListView().setBackgroundColor(Design.surface(c));dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Design.primary(c));});
    dialog.show();return dialog;
  }
  /**
   * Active chips get a primary fill with on-primary text, and inactive ones a surface fill with
   * soft text. The selected state mirrors active.
   */
  static Button chip(Context c,String label,boolean active){
    Button b=Components.textButton(c,label);b.setTextSize(14);b.setSelected(active);b.setTextColor(active?Design.onPrimary(c):Design.textSoft(c));
    b.setBackground(Design.shape(active?Design.primary(c):Design.surface(c),12,c));b.setPadding(Design.dp(c,16),Design.dp(c,10),Design.dp(c,16),Design.dp(c,10));b.setMinHeight(Design.dp(c,48));return b;
  }
  /**
   * Stacks a 12sp soft-colored caption above a 19sp bold value in the given ink color, with a 6dp
   * gap between them.
   */
  static LinearLayout fact(Context c,String label,String value,int ink){
    LinearLayout row=new LinearLayout(c);row.setOrientation(LinearLayout.VERTICAL);row.addView(Components.text(c,label,12,Design.textSoft(c),Typeface.NORMAL));
    TextView amount=Components.text(c,value,19,ink,Typeface.BOLD);amount.setPadding(0,Design.dp(c,6),0,0);row.addView(amount);return row;
  }
}
